package DrateFen.PointOfSale;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

import DrateFen.Tools.SerialVersion;

/**
 * One line of a receipt: a charge with its fees, a server entry, or a payment, told apart by type.
 */
public class POSReceiptItem implements Serializable
{
	private static final long serialVersionUID = SerialVersion.serial_version;

	/**
	 * Lines other than payments must keep codes below TYPE_CASH, and new payment types must use
	 * TYPE_CASH or above, for isPayment to tell them apart.
	 */
	public static final int TYPE_CHARGE = 1;
	public static final int TYPE_SERVER_ENTRY = 2;
	/** Payments have a type of TYPE_CASH or above. */
	public static final int TYPE_CASH = 4;
	public static final int TYPE_CREDIT_CARD = 5;
	public static final int TYPE_CHECK = 6;
	public static final int TYPE_OTHER_PAYMENT = 8;

	public int type = TYPE_CHARGE;
	public boolean visible = true;
	public String description = "";
	public String server_description = "";
	public String customer_notes = "";
	public String receipt_notes = "";
	public String id_number = "";
	/**
	 * Unlike the other strings, card_number, customer and groupedFeeDetails start null.
	 */
	public String card_number;
	public POSReceiptCustomer customer;
	public ArrayList<POSFeeDetail> fee_details = new ArrayList<POSFeeDetail>();
	public ArrayList<POSFeeDetail> groupedFeeDetails;
	public BigDecimal payment_amount = BigDecimal.ZERO;
	public BigDecimal cash_change_amount = BigDecimal.ZERO;
	public BigDecimal cash_rounded_amount = BigDecimal.ZERO;
	public BigDecimal ccFeeAmount = BigDecimal.ZERO;

	public boolean isVisible()
	{
		return visible;
	}

	public boolean isPayment()
	{
		// A range test: any type from TYPE_CASH up counts as a payment, including codes not listed
		// here.
		return type >= TYPE_CASH;
	}

	/**
	 * Paid in money (cash, check or card), as opposed to other tenders such as credit on account.
	 */
	public boolean isCashPayment()
	{
		// TYPE_OTHER_PAYMENT is a payment but not a cash payment.
		return type == TYPE_CASH || type == TYPE_CHECK || type == TYPE_CREDIT_CARD;
	}

	public boolean isCCPayment()
	{
		return type == TYPE_CREDIT_CARD;
	}

	public boolean isServerEntry()
	{
		return type == TYPE_SERVER_ENTRY;
	}
}
