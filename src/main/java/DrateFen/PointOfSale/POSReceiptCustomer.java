/*
 * Serializable customer name and postal address for a receipt line; the text fields start empty
 * and customer_id starts at zero.
 */
package DrateFen.PointOfSale;

import java.io.Serializable;

import DrateFen.Tools.SerialVersion;

public class POSReceiptCustomer implements Serializable
{
	private static final long serialVersionUID = SerialVersion.serial_version;

	public int customer_id;
	public String name = "";
	public String address1 = "";
	public String address2 = "";
	public String city = "";
	public String state = "";
	public String zip = "";
}
