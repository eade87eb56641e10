package DrateFen.PointOfSale;

/**
 * The eight POS tax slots; tax1 has ordinal 0, so a slot's ordinal indexes the tax arrays.
 */
public class POSTax
{
	public static enum whichTax { tax1, tax2, tax3, tax4, tax5, tax6, tax7, tax8 };

	/**
	 * One shared array from values(); a write into it would change it for every caller.
	 */
	public static final whichTax[] values = whichTax.values();
}
