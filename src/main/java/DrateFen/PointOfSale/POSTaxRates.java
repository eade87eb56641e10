package DrateFen.PointOfSale;

import java.io.Serializable;

import DrateFen.Tools.SerialVersion;

/**
 * A site's tax names, one per POS tax slot, as the web app sends them.
 */
public class POSTaxRates implements Serializable
{
	private static final long serialVersionUID = SerialVersion.serial_version;

	/**
	 * One name per slot, indexed by whichTax ordinal; entries start null.
	 */
	public String[] tax_name = new String[POSTax.values.length];
}
