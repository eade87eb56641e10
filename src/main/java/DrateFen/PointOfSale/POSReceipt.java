/*
 * Carries one receipt's header, display flags, site details, line items and fee amounts for
 * printing. charges() walks the fee lines of the items, skips payments, and adds them into a
 * single POSFeeDetail; the getters return the fee fields as stored.
 */
package DrateFen.PointOfSale;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import DrateFen.Tools.SerialVersion;

/**
 * A saved receipt as the web app sends it to be printed.
 */
public class POSReceipt implements Serializable
{
	private static final long serialVersionUID = SerialVersion.serial_version;

	/**
	 * The site's name and address in the receipt's language.
	 */
	public static class SiteInfo implements Serializable
	{
		private static final long serialVersionUID = SerialVersion.serial_version;

		public String siteName;
		public String address1;
		public String address2;
		public String siteCity;
	}

	public int receipt_header_id;
	public String receipt_number = "";
	public String caption = "";
	public String receipt_text = "";
	public String POSProducts_disclaimers = "";
	public boolean open_cash_drawer;
	public boolean short_description;
	public boolean hide_personal_information;
	public boolean enableFrenchCurrencyFormat;
	public boolean enableCanadaFrenchTimeFormat;
	/**
	 * dateFormat and siteInfo have no initializer, so they stay null until the sender sets them.
	 */
	public SimpleDateFormat dateFormat;
	public SiteInfo siteInfo;
	public ArrayList<POSReceiptItem> receipt_items = new ArrayList<POSReceiptItem>();
	public String convenience_fee_label = "";
	public BigDecimal convenience_fee = BigDecimal.ZERO;
	public BigDecimal conv_fee_surcharge_discount = BigDecimal.ZERO;
	public BigDecimal cc_fee = BigDecimal.ZERO;

	/**
	 * The fees and taxes of all the charge lines added up.
	 */
	public POSFeeDetail charges()
	{
		// A new POSFeeDetail starts at zero fee and zero taxes, so a receipt with no charge lines
		// returns all zeros.
		POSFeeDetail charges = new POSFeeDetail();
		for (POSReceiptItem item : receipt_items) {
			// Payment items are left out; charges and server entries both count.
			if (item.isPayment())
				continue;
			for (POSFeeDetail fee : item.fee_details) {
				charges.fee_portion = charges.fee_portion.add(fee.fee_portion);
				// Each slot's ordinal picks the same index in both tax arrays. Example: fees of
				// 10.00 with tax1 0.50 and 5.00 with tax1 0.25 give fee_portion 15.00 and tax1
				// 0.75.
				for (POSTax.whichTax which_tax : POSTax.values)
					charges.taxes[which_tax.ordinal()] = charges.taxes[which_tax.ordinal()].add(fee.tax(which_tax));
			}
		}
		return charges;
	}

	public BigDecimal getConvenienceFee()
	{
		return convenience_fee;
	}

	public String getConvenienceFeeLabel()
	{
		return convenience_fee_label;
	}

	public BigDecimal getConvFeeSurchargeDiscount()
	{
		return conv_fee_surcharge_discount;
	}

	public BigDecimal getCCFee()
	{
		return cc_fee;
	}
}
