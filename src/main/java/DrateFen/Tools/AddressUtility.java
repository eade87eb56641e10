package DrateFen.Tools;

import java.util.Locale;

public class AddressUtility
{
	/**
	 * How a postal code is checked and written; the ordinal is the postal code type callers pass.
	 */
	public static enum Format
	{
		/**
		 * Callers pass the ordinal, so a new format must go at the end.
		 */
		freeform, usa, canada
	}

	/**
	 * Checks the value against the format and returns it in its standard form: "12345" or
	 * "12345-6789" for usa, "A1A 1A1" for canada, trimmed text for freeform.
	 *
	 * @throws NumberFormatException when the value does not fit the format
	 */
	public static String getPostalCodeValue(Format format, String value, Locale locale, String country) throws NumberFormatException
	{
		String s = value.trim();
		// Blank input comes back as "" for every format rather than failing.
		if (s.isEmpty() || format == Format.freeform)
			return s;
		// Spaces and dashes are dropped first, so "k1a-0b1" gives "K1A 0B1" and "123456789" gives
		// "12345-6789".
		String compact = s.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
		if (format == Format.usa && compact.matches("\\d{5}(\\d{4})?"))
			return compact.length() == 5 ? compact : compact.substring(0, 5) + "-" + compact.substring(5);
		if (format == Format.canada && compact.matches("[A-Z]\\d[A-Z]\\d[A-Z]\\d"))
			return compact.substring(0, 3) + " " + compact.substring(3);
		throw new NumberFormatException("Invalid postal code: " + value);
	}
}
