package DrateFen.PointOfSale;

import java.io.Serializable;
import java.math.BigDecimal;

import DrateFen.Tools.SerialVersion;
import DrateFen.Tools.Tax;

/**
 * One fee line of a receipt: its amount, quantity and unit price, and its tax in each tax slot.
 */
public class POSFeeDetail implements Serializable
{
	private static final long serialVersionUID = SerialVersion.serial_version;

	public String description = "";
	public BigDecimal fee_portion = BigDecimal.ZERO;
	public BigDecimal qty = BigDecimal.ONE;
	public BigDecimal unit_price = BigDecimal.ZERO;
	/**
	 * One amount per POS tax slot, indexed by the POSTax.whichTax ordinal, as tax() and
	 * POSReceipt.charges read it.
	 */
	public BigDecimal[] taxes = Tax.newSet(BigDecimal.ZERO);

	public BigDecimal tax(POSTax.whichTax which_tax)
	{
		return taxes[which_tax.ordinal()];
	}

	/**
	 * The fee with all its taxes.
	 */
	public BigDecimal total()
	{
		// Starts from the fee and adds every slot, so a fee with all taxes zero totals the fee
		// alone.
		BigDecimal total = fee_portion;
		for (BigDecimal tax : taxes)
			total = total.add(tax);
		return total;
	}
}
