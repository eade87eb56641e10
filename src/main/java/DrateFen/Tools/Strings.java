package DrateFen.Tools;

import org.apache.commons.lang.StringEscapeUtils;

public class Strings
{
	public static boolean isEmpty(String s)
	{
		return s == null || s.isEmpty();
	}

	/**
	 * True for one or more digits and nothing else.
	 */
	public static boolean isNumeric(String s)
	{
		// Only ASCII 0 to 9, so "-1", "1.5", "" and null all give false.
		return !isEmpty(s) && s.chars().allMatch(c -> c >= '0' && c <= '9');
	}

	/**
	 * Doubles each quote, for a value placed inside a quoted SQL string.
	 */
	public static String escapeForSP(String s)
	{
		// null is returned as null, not as an empty string.
		return s == null ? null : s.replace("'", "''");
	}

	/**
	 * Escapes the text for use inside a quoted JavaScript string.
	 */
	public static String toJavascriptString(String s)
	{
		return s == null ? "" : StringEscapeUtils.escapeJavaScript(s);
	}
}
