package DrateFen.Tools;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The <code>BaseRecord</code> class provides basic functionality to a class that extends
 * the <code>Record</code> interface.
 *
 */
public abstract class BaseRecord implements Record {

	@Override
	public boolean getBoolean(String column_name)
	{
		if (isInvalidColumnName(column_name))
			return false;

		Object o = getValue(column_name);
		if (o == null)
			return false;

		if (o instanceof Boolean) {
			return ((Boolean)o).booleanValue();
		}

		// Any other non-null value goes through getInt, so a non-numeric string makes this throw
		// NumberFormatException instead of returning false.
		return (getInt(column_name) != 0);
	}

	@Override
	public byte[] getBytes(String column_name)
	{
		if (isInvalidColumnName(column_name))
			return new byte[0];

		Object o = getValue(column_name);

		if (o instanceof byte[]) {
			return (byte[])o;
		}

		return new byte[0];
	}

	@Override
	public Date getDate(String column_name)
	{
		if (isInvalidColumnName(column_name))
			return Times.baseDate();

		Object o = getValue(column_name);
		if (o == null)
			return Times.baseDate();

		// Timestamp extends Date, so it has to be tested first or the Date branch would take it;
		// the copy keeps only the millisecond time.
		if (o instanceof java.sql.Timestamp) {
		    //
		    // So and SQL timestamp is a subclass of java DAte therefore we have to test
		    // first
		    //
			return new Date(((Timestamp)o).getTime());
		}
		else if (o instanceof Date) {
			return (Date)o;
		}
		else {
			return Times.baseDate();
		}
	}

	@Override
	public BigDecimal getDecimal(String column_name)
	{
		return getDecimal(column_name,0);
	}

	@Override
	public BigDecimal getDecimal(String column_name, int scale)
	{
		if (isInvalidColumnName(column_name))
			return BigDecimal.ZERO;

		Object o = getValue(column_name);
		if (o == null)
			return BigDecimal.ZERO;

		if (o instanceof BigDecimal) {
			BigDecimal bd = (BigDecimal)o;

			//
			// Return what is requested
			//
			if (bd.scale() == scale)
				return bd;

			//
			// First we have to get the decimal scale down to desired
			//
			BigDecimal temp = bd.setScale(scale,BigDecimal.ROUND_HALF_UP);

			//
			// If the requested scale is not bigger than what is there and rounding
			// changed the value, return the original.
			//
			if (bd.scale() >= scale && temp.compareTo(bd) != 0)
				return bd;

			return temp;
		}
		else if (o instanceof Double) {
			// Built from the binary double, so 0.1 gives a long expansion until setScale rounds
			// it.
			return new BigDecimal(((Double)o).doubleValue()).setScale(scale,BigDecimal.ROUND_HALF_UP);
		}
		else if (o instanceof Float) {
			return new BigDecimal(((Float)o).doubleValue()).setScale(scale,BigDecimal.ROUND_HALF_UP);
		}
		else if (o instanceof String) {
			//
			// Try a currency instance first
			//
			String s = (String)o;
			// The currency parse runs first, so a string like a formatted amount parses here; a
			// plain number usually fails it and falls through to the general format.
			NumberFormat nf = NumberFormat.getCurrencyInstance();
			try {
				return new BigDecimal(nf.parse(s).doubleValue()).setScale(scale,BigDecimal.ROUND_HALF_UP);
			}
			catch (Exception e) {
			}

			//
			// Fall back on general number instance
			//
			nf = NumberFormat.getInstance();
			try {
				return new BigDecimal(nf.parse(s).doubleValue()).setScale(scale,BigDecimal.ROUND_HALF_UP);
			}
			catch (Exception x) {
				AppLogger.error("Column="+column_name+", o="+o.toString()+", except="+x.toString());
			}
		}

		// Reached for Integer, Long and strings that both parsers rejected; getLong then throws for
		// non-numeric text, and setScale without rounding cannot fail on a whole number.
		return BigDecimal.valueOf(getLong(column_name)).setScale(scale);
	}

	/**
	 * This function will remove every
     * character that is not a digit. It will get the entire field from the database, remove all non-
     * digits, and return the remaining string. In this way is is similar to trimming, but also does
	 * other work.
	 *
     * @param column_name name of the column.
     * @return string of digits in the field with all other characters removed; or empty string
	 */
	@Override
	public String getDigitString(String column_name)
	{
		// getString never returns null and encodes its value, so only digits that survive the
		// encoding are kept.
		String s = getString(column_name);
		StringBuilder digits = new StringBuilder();
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isDigit(c))
				digits.append(c);
		}

		return digits.toString();
	}

	@Override
	public double getDouble(String column_name)
	{
		if (isInvalidColumnName(column_name))
			return 0.0;

		Object o = getValue(column_name);
		if (o == null)
			return 0.0;

		if (o instanceof BigDecimal) {
			return ((BigDecimal)o).doubleValue();
		}
		else if (o instanceof Double) {
			return ((Double)o).doubleValue();
		}
		else if (o instanceof Number) {
			return ((Number)o).doubleValue();
		}
		else if (o instanceof String) {
			try {
				return Double.parseDouble(((String)o).trim());
			}
			catch (NumberFormatException nfe) {
			}
		}

		return 0.0;
	}

	@Override
	public int getInt(String column_name)
	{
		if (isInvalidColumnName(column_name))
			return 0;

		Object o = getValue(column_name);
		if (o == null)
			return 0;

		if (o instanceof Integer) {
			return ((Integer)o).intValue();
		}
		else if (o instanceof BigInteger) {
			return ((BigInteger)o).intValue();
		}
		else if (o instanceof BigDecimal) {
			// Rounds half up via the double, so 2.5 gives 3 and -2.5 gives -2; values outside int
			// range saturate at the int limits.
			return (int)Math.round(((BigDecimal)o).doubleValue());
		}
		else if (o instanceof Double) {
			return (int)Math.round(((Double)o).doubleValue());
		}
		else {
			//
			// Attempt to create from String representation
			//
			String s = getString(column_name);
			if (s != null && s.length() > 0) {
				try {
					return Integer.parseInt(s);
				}
				catch (NumberFormatException nfe) {
					AppLogger.error("Column="+column_name+", o="+o.toString()+", except="+nfe.toString());
					throw nfe;
				}
			}
		}

		return 0;
	}

	@Override
	public long getLong(String column_name)
	{
		if (isInvalidColumnName(column_name))
			return 0L;

		Object o = getValue(column_name);
		if (o == null)
			return 0L;

		if (o instanceof Long) {
			return ((Long)o).longValue();
		}
		else if (o instanceof Integer) {
			return ((Integer)o).intValue();
		}
		else if (o instanceof BigInteger) {
			return ((BigInteger)o).longValue();
		}
		else if (o instanceof BigDecimal) {
			// The double step loses precision for values with more than about 15 significant
			// digits.
			return Math.round(((BigDecimal)o).doubleValue());
		}
		else if (o instanceof Double) {
			return Math.round(((Double)o).doubleValue());
		}
		else {
			//
			// Attempt to create from String representation
			//
			String s = getString(column_name);
			if (s != null && s.length() > 0) {
				try {
					return Long.parseLong(s);
				}
				catch (NumberFormatException nfe) {
					AppLogger.error("Column="+column_name+", o="+o.toString()+", except="+nfe.toString());
					throw nfe;
				}
			}
		}

		return 0L;
	}

	@Override
	public String getMemo(String column_name)
	{
		//
		// This trims the string if needed
		//
		return (getString(column_name));
	}

	@Override
	public String getMemo(String column_name, String default_value)
	{
		String s = getMemo(column_name);
		// An empty or blank field yields default_value, which may be null.
		return (s.length()==0)?default_value:s;
	}

	@Override
	public Object getObject(String column_name)
	{
		if (isInvalidColumnName(column_name))
			return null;

		return getValue(column_name);
	}

	@Override
	public String getString(String column_name)
	{
		return getString(column_name, true);
	}

	/**
	 * Return the string held in the named field. This function will return an empty string
	 * if the field does not exist.<p>
	 *
	 * @param	column_name	is the name of a field in the this <code>Record</code>.
	 * @param   do_encode   when true, encodes the return value.
	 *
	 * @return an encoded string for the field's current value or an empty string if no such field.
	 */
	protected String getString(String column_name, boolean do_encode)
	{
		if (isInvalidColumnName(column_name))
			return "";

		//
		// Get the value from the underlying data store
		//
		Object o = getValue(column_name);
		if (o == null)
			return "";

		// Whitespace is trimmed before encoding, so a blank field reads as empty.
		String s = o.toString().trim();
		if (s.length() == 0)
			return "";
		else
			return (do_encode)? MaliciousCharacters.encode(s): s;
	}

	@Override
	public String getStringRaw(String column_name)
	{
		return getString(column_name, false); // don't encode
	}

	@Override
	public Date getTime(String column_name)
	{
		//
		// Keep the time of day but move the date to Dec 30, 1899
		//
		Calendar c = Calendar.getInstance();
		c.setTime(getDate(column_name));
		// Month is zero-based, so 11 is December; the result keeps the default time zone's time of
		// day.
		c.set(Calendar.YEAR,1899);
		c.set(Calendar.MONTH,11);
		c.set(Calendar.DAY_OF_MONTH,30);

		return c.getTime();
	}

	protected abstract boolean isInvalidColumnName(String column_name);
	protected abstract Object getValue(String column_name);
}
