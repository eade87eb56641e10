/*
 * Converts request-style parameters to and from text. Getters read a key through extractString,
 * which trims the value or takes the first array element, and turn it into a typed value: dates,
 * times, numbers, decimals, emails, phone numbers, SSN/EIN or bit strings. Bad input is rejected
 * with NumberFormatException. Putters go the other way: they render typed values as strings, and
 * their its_a_form flag picks between raw editable text and display text such as "--", or removes
 * the key. Integer values can be stored and read in a legacy encrypted form or an AES form, and
 * getInt detects either automatically. Every store ends in the overridden put, which replaces null
 * values and, when TraceDebug is on, records which caller wrote each key.
 */
package DrateFen.Tools;

import static com.alrorel.multilingual.StaticResourceUtil.DEFAULT_LOCALE;

import DrateFen.Tools.AddressUtility.Format;
import DrateFen.Tools.Times.DateFormatType;
import DrateFen.Tools.Times.TimeFormatType;
import DrateFen.Tools.Times.WeekDay;
import com.alrorel.multilingual.StaticResourceUtil;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Keys are strings and values are arbitrary objects, mostly String but also Boolean, String[],
 * List and int[]. The typed getters below accept all of these shapes.
 */
public class Parameters extends Hashtable<String, Object> {

    /**
     * Fixed serial version for serialized instances of this table.
     */
    private static final long serialVersionUID = 200802L;

    /**
     * Shared legacy cipher. It encrypts in putPublicInt and decrypts in getPublicInt and
     * getPublicInts, and getInt uses it to recognise legacy-encrypted text.
     */
    private @TrulyStatic("Valid static final object - not modified, only used for encryptXxx calls")
    final static Encryption encrypt = new Encryption();

    public @TrulyStatic("Valid static final object - not modified, only used as prefix for putting transient local cache ")
    final static String transientLocalCachePrefix = "transientLocalCache_";
    /**
     * Maps each key to the filtered call path of its latest put. The constructor creates it only
     * when TraceDebug is enabled; putPuttingPoint creates it lazily if tracing is turned on later.
     */
    private HashMap<String, String> puttingPoint = null;

    @Deprecated
    public static Encryption getEncrypt() {
        return encrypt;
    }

    /**
     * Looks up the AES helper from EncryptionUtil on every call rather than caching it. All AES
     * encrypt, decrypt and isEncrypted checks go through here.
     */
    public static AESEncryption publicEncryption() {
        return EncryptionUtil.getParametersEncrypt();
    }

    /**
     * Stores Boolean true under "for_cui". getBoolean returns a stored Boolean directly, so
     * getBoolean("for_cui") is true for these instances.
     */
    public static Parameters initForCUI() {
        Parameters p = new Parameters();
        p.put("for_cui", true);
        return p;
    }

    public Parameters() {
        super();
        if (TraceDebug.isEnabled()) {
            puttingPoint = new HashMap<String, String>();
        }
    }

    /**
     * Normalises any stored value to trimmed text. It returns null only when the key is absent,
     * because put never stores null. A String[] yields its first element trimmed, or "" for an
     * empty array: {" 12 ", "x"} gives "12". Any other object yields its trimmed toString().
     */
    private String extractString(String field_name) {
        Object o = get(field_name);
        if (o == null)
            return null;
        if (o instanceof String)
            return ((String) o).trim();
        if (o instanceof String[]) {
            String[] sa = (String[]) o;
            return sa.length > 0 ? sa[0].trim() : "";
        }
        return o.toString().trim();
    }

    /**
     * an overloaded version of getZip, default<br>
     * value is empty string ""
     */
    public String getZip(String name, int postal_code_type)
            throws NumberFormatException {
        return getZip(name, postal_code_type, "");
    }

    /**
     * postal_code_type is an index into Format.values(). An index below zero or at or beyond the
     * array length falls back to Format.freeform, and no country is passed.
     */
    public String getZip(String name, int postal_code_type,
            String default_value) throws NumberFormatException {
        Format format = Format.freeform;
        if (postal_code_type >= 0
                && postal_code_type < Format.values().length) {
            format = Format.values()[postal_code_type];
        }
        return getZip(name, format, default_value, null);
    }

    /**
     * Same index-to-Format mapping as the three-argument overload, but with an explicit country.
     */
    public String getZip(String name, int postal_code_type,
            String default_value, String country) throws NumberFormatException {
        Format format = Format.freeform;
        if (postal_code_type >= 0
                && postal_code_type < Format.values().length) {
            format = Format.values()[postal_code_type];
        }
        return getZip(name, format, default_value, country);
    }

    /**
     * An absent key returns default_value unchanged. A present value goes to AddressUtility
     * together with the Locale stored under "currentLoacle"; the cast throws ClassCastException if
     * that key holds something other than a Locale.
     */
    public String getZip(String name, Format postalCodeFormat,
            String default_value, String country) throws NumberFormatException {
        String s = extractString(name);
        if (s == null)
            return default_value;
        return AddressUtility.getPostalCodeValue(postalCodeFormat, s,
                (Locale) get("currentLoacle"), country);
    }

    /**
     * an overload version of getEmail().
     * default value is empty string ""
     */
    public String getEmail(String name) throws NumberFormatException {
        return getEmail(name, "");
    }

    /**
     * an overload version of getEmail().<br>
     * Allows for a defaullt value to be set.
     */
    public String getEmail(String name, String default_value)
            throws NumberFormatException {
        String s = extractString(name);
        if (s == null)
            return default_value;
        if (s.length() == 0)
            return s;

        String err = Email.validateEmail(s);
        if (err != null)
            throw new NumberFormatException(err);
        return s;
    }

    public Date getMonthDay(String name) throws NumberFormatException {
        return getMonthDay(name, Times.baseDate());
    }

    /**
     * An absent key returns default_value, and a blank value returns Times.baseDate(). Otherwise
     * the text goes through parseDate, so the year-1900 and far-future range checks apply; with
     * the appended year 1970 the year check always passes.
     */
    public Date getMonthDay(String name, Date default_value)
            throws NumberFormatException {
        String s = extractString(name);
        if (s == null)
            return default_value;
        if (s.length() == 0)
            return Times.baseDate();

        return parseDate(s + ", 1970", // add a dummy year, which won't affect the Month/Day order
                default_value);
    }

    public Date getDate(String name) throws NumberFormatException {
        return getDate(name, Times.baseDate());
    }

    /**
     * Uses the caller's DateFormat. An absent key reaches parseDate as null, which yields
     * Times.baseDate(), the default passed here.
     */
    public Date getDate(String name, DateFormat df)
            throws NumberFormatException {
        return parseDate(extractString(name), Times.baseDate(), df);
    }

    public Date getDate(String name, Date default_value)
            throws NumberFormatException {
        return parseDate(extractString(name), default_value);
    }

    /**
     * Tries formats in a fixed order and returns the first that parses. The order is
     * Times.dateTimeFormat(), then every DateFormatType pattern joined by a space with every
     * TimeFormatType pattern, then the JVM's SHORT/SHORT, MEDIUM/SHORT and LONG/SHORT date-time
     * formats. Unlike parseDate it applies no year or future range check. Only the last failure's
     * message is reported.
     */
    public static Date parseDateTime(String d, Date default_value)
            throws NumberFormatException {
        if (d == null)
            return default_value;
        if (d.length() == 0)
            return Times.baseDate();

        DateFormat dformat = Times.dateTimeFormat();

        try {
            return dformat.parse(d);
        } catch (ParseException e) {
            String pattern = null;
            // Enum declaration order decides which pattern wins when text matches more than one
            // combination. Each attempt builds a fresh SimpleDateFormat from the combined pattern.
            for (DateFormatType dfType : Times.DateFormatType.values()) {
                for (TimeFormatType tfType : Times.TimeFormatType.values()) {
                    pattern = dfType.format().toPattern() + " " + tfType.format().toPattern();

                    dformat = new SimpleDateFormat(pattern);
                    try {
                        return dformat.parse(d);
                    } catch (ParseException e1) {
                        continue;
                    }
                }
            }
            try { // try format2
                return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).parse(d);
            } catch (ParseException pe) {
                try { // try format3
                    return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).parse(d);
                } catch (ParseException pee) {
                    try { // try format4
                        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).parse(d);
                    } catch (ParseException peee) {
                        throw new NumberFormatException(peee.getMessage());
                    }
                }
            }
        }
    }

    public static Date parseDate(String d, Date default_value)
            throws NumberFormatException {
        return parseDate(d, default_value, DEFAULT_LOCALE);
    }

    /**
     * null returns default_value; "" and an unparseable result both return Times.baseDate(). A
     * parsed date is then range-checked: it must not lie more than 1576800000000 milliseconds past
     * the current clock, and its year must not be below 1900. Each check throws a message looked
     * up for the given locale.
     */
    public static Date parseDate(String d, Date default_value, Locale locale)
            throws NumberFormatException {
        if (d == null)
            return default_value;
        if (d.length() == 0)
            return Times.baseDate();
        Date date = Times.parseDate(d, Times.dateFormat(), default_value);

        if (date == null) {
            return Times.baseDate();
        }
        // Measured against System.currentTimeMillis() at call time, so the same text can pass
        // today and fail later once it falls outside the window.
        if (date.getTime() - System.currentTimeMillis() > 1576800000000L) {
            throw new NumberFormatException(StaticResourceUtil.getResource("package.parameter.date.lenth.tofar", locale));
        }
        // Calendar.getInstance() uses the default time zone, so the year check sees the year in
        // that zone.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        if (c.get(Calendar.YEAR) < 1900)
            throw new NumberFormatException(StaticResourceUtil.getResource("package.parameter.date.lenth.toold", locale));
        return date;
    }

    public static Date parseDate(String d, Date default_value, DateFormat df)
            throws NumberFormatException {

        return parseDate(d, default_value, df, DEFAULT_LOCALE);
    }

    /**
     * Same null, empty and range rules as the Locale overload, but parsing uses the caller's
     * DateFormat instead of Times.dateFormat().
     */
    public static Date parseDate(String d, Date default_value, DateFormat df, Locale locale)
            throws NumberFormatException {
        if (d == null)
            return default_value;
        if (d.length() == 0)
            return Times.baseDate();
        Date date = Times.parseDate(d, df, default_value);

        if (date == null) {
            return Times.baseDate();
        }
        if (date.getTime() - System.currentTimeMillis() > 1576800000000L) {
            throw new NumberFormatException(StaticResourceUtil.getResource("package.parameter.date.lenth.tofar", locale));
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        if (c.get(Calendar.YEAR) < 1900)
            throw new NumberFormatException(StaticResourceUtil.getResource("package.parameter.date.lenth.toold", locale));
        return date;
    }

    public Date getTime(String name) throws NumberFormatException {
        return getTime(name, Times.baseDate());
    }

    public Date getTime(String name, Date default_value)
            throws NumberFormatException {
        return parseTime(extractString(name), default_value);
    }

    public Date getTimeLength(String hours, String minutes, String seconds)
            throws NumberFormatException {
        return getTimeLength(hours, minutes, seconds, Times.baseDate());
    }

    /**
     * Returns default_value only when all three keys are absent. Each present key is read with
     * getInt, so an absent or blank one counts as 0 while invalid text throws and removes that
     * key. For example hours "2", minutes absent and seconds "30" become parseTimeLength(2, 0,
     * 30).
     */
    public Date getTimeLength(String hours, String minutes, String seconds,
            Date default_value) throws NumberFormatException {
        String h = extractString(hours);
        String m = extractString(minutes);
        String s = extractString(seconds);
        if (h == null && m == null && s == null)
            return default_value;

        int hrs = this.getInt(hours);
        int min = this.getInt(minutes);
        int sec = this.getInt(seconds);

        return Times.parseTimeLength(hrs, min, sec);
    }

    public static Date parseTime(String d, Date default_value)
            throws NumberFormatException {

        return parseTime(d, default_value, DEFAULT_LOCALE);
    }

    /**
     * Tries Times.timeFormat(), then each TimeFormatType, then the JVM's SHORT, MEDIUM and LONG
     * time formats. If none of these parses the text, it falls back to parseElapsedTime, whose
     * failure message is localized for the given locale. Every successful parse is reduced to its
     * time of day by buildTime.
     */
    public static Date parseTime(String d, Date default_value, Locale locale)
            throws NumberFormatException {
        if (d == null)
            return default_value;
        if (d.length() == 0)
            return Times.baseDate();

        try { // try format1
            return buildTime(d, Times.timeFormat());
        } catch (ParseException e) {
            for (TimeFormatType ftype : Times.TimeFormatType.values()) {
                try {
                    return buildTime(d, ftype.format());
                } catch (ParseException e1) {
                    continue;
                }
            }
            try { // try format2
                return buildTime(d, DateFormat.getTimeInstance(DateFormat.SHORT));
            } catch (ParseException pe) {
                try { // try format3
                    return buildTime(d, DateFormat.getTimeInstance(DateFormat.MEDIUM));
                } catch (ParseException pee) {
                    try { // try format4
                        return buildTime(d, DateFormat.getTimeInstance(DateFormat.LONG));
                    } catch (ParseException peee) {
                        // try Elapse format
                        return parseElapsedTime(d, locale);
                    }
                }
            }
        }
    }

    /**
     * Lets ParseException escape so that the parseTime chains move on to their next format.
     * Successful parses are passed through Times.timePart.
     */
    private static Date buildTime(String s, DateFormat format)
            throws ParseException {
        return Times.timePart(format.parse(s));
    }

    public Date getDateTime(String name) throws NumberFormatException {
        return getDateTime(name, Times.baseDate());
    }

    /**
     * Joins two keys: "d_" + name for the date and "t_" + name for the time, which is how
     * putDateTime writes them in form mode. Only the date key decides whether default_value is
     * returned. A missing time key makes getTime supply Times.baseDate(), whose clock fields are
     * then copied.
     */
    public Date getDateTime(String name, Date default_value)
            throws NumberFormatException {
        String s = extractString("d_" + name);
        if (s == null)
            return default_value;

        Calendar d = Calendar.getInstance();
        d.setTime(getDate("d_" + name));
        Calendar t = Calendar.getInstance();
        t.setTime(getTime("t_" + name));

        // Only hour, minute and second are copied, so the millisecond field of the parsed date
        // survives in the result.
        d.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
        d.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
        d.set(Calendar.SECOND, t.get(Calendar.SECOND));

        return d.getTime();
    }

    public String getSSN(String name) {
        return getSSN(name, "");
    }

    /**
     * The default value passes through the same check as stored text. Spaces and dashes are
     * skipped, any other non-digit throws, no digits at all returns "", and anything other than 9
     * digits throws. For example "123 45 6789" becomes "123-45-6789".
     */
    public String getSSN(String name, String default_value) {
        int number_digits = 0;
        StringBuilder new_ssn = new StringBuilder();
        String ssn = getString(name, default_value);

        for (int i = 0; i < ssn.length(); i++) {
            char c = ssn.charAt(i);
            if (c == ' ' || c == '-')
                continue;
            if (!Character.isDigit(c)) {
                throw new NumberFormatException(
                        "The social security number contains invalid characters.");
            }
            new_ssn.append(c);
            number_digits++;
        }
        if (number_digits == 0)
            return "";
        if (number_digits != 9)
            throw new NumberFormatException(
                    "The social security number must be 9 digits.");
        return new_ssn.substring(0, 3) + "-" + new_ssn.substring(3, 5) + "-"
                + new_ssn.substring(5, 9);
    }

    public String getEIN(String name) {
        return getEIN(name, "");
    }

    /**
     * Same digit rules as getSSN but grouped 2-7: "12 345-6789" becomes "12-3456789".
     */
    public String getEIN(String name, String default_value) {
        int number_digits = 0;
        StringBuilder new_ssn = new StringBuilder();
        String ssn = getString(name, default_value);

        for (int i = 0; i < ssn.length(); i++) {
            char c = ssn.charAt(i);
            if (c == ' ' || c == '-')
                continue;
            if (!Character.isDigit(c)) {
                throw new NumberFormatException(
                        "The employer id number contains invalid characters.");
            }
            new_ssn.append(c);
            number_digits++;
        }
        if (number_digits == 0)
            return "";
        if (number_digits != 9)
            throw new NumberFormatException(
                    "The employer id number must be 9 digits.");
        return new_ssn.substring(0, 2) + "-" + new_ssn.substring(2, 9);
    }

    public double getDouble(String name) throws NumberFormatException {
        return getDouble(name, 0);
    }

    /**
     * An absent or blank value returns default_value. Otherwise Double.parseDouble decides, so
     * forms such as "1e3" or "NaN" are accepted. A failure is rethrown with the offending text in
     * the message.
     */
    public double getDouble(String name, double default_value)
            throws NumberFormatException {
        String s = extractString(name);
        if (s == null || s.length() == 0)
            return default_value;
        double d = 0;
        try {
            d = Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Invalid double (" + s + ") - " //$NON-NLS-2$
                    + e.getMessage());
        } catch (Exception e) {
            throw new NumberFormatException("Invalid double: " + e.toString()); //$NON-NLS-1$
        }
        return d;
    }

    public BigDecimal getDecimal(String name, int scale)
            throws NumberFormatException {
        return getDecimal(name, scale, BigDecimal.ZERO);
    }

    // use BigDecimal for currency types
    public BigDecimal getDecimal(String name, int scale,
            BigDecimal default_value) throws NumberFormatException {
        return getDecimalHelper(extractString(name), scale, default_value);
    }

    /**
     * Shared by getDecimal and getDecimals. Accounting-style parentheses mean a negative amount:
     * "(12.50)" is parsed as "-12.50". The length check keeps "()" from being turned into "-".
     * When BigDecimal rejects the text, the original string is tried with the default-locale
     * currency parser. The result is finally rescaled with HALF_UP, so "2.345" at scale 2 gives
     * 2.35. Blank input returns default_value without rescaling.
     */
    private BigDecimal getDecimalHelper(String s, int scale,
            BigDecimal default_value) {
        if (s == null || s.length() == 0)
            return default_value;
        BigDecimal bd = null;
        try {
            String t = s;
            if (t.length() > 2 && t.startsWith("(") && t.endsWith(")")) {
                t = "-" + t.substring(1, t.length() - 1);
            }
            bd = new BigDecimal(t);
        } catch (NumberFormatException e) {
            try {
                // Parses the original s, parentheses included, not the rewritten t. A Long result
                // converts exactly; a Double result goes through new BigDecimal(double), taking
                // the exact binary value before the final rounding.
                Number n = NumberFormat.getCurrencyInstance().parse(s);
                if (n instanceof Long)
                    bd = BigDecimal.valueOf((Long) n);
                else if (n instanceof Double)
                    bd = new BigDecimal((Double) n);
                else {
                    throw new NumberFormatException("Invalid decimal format: "
                            + s);
                }
            } catch (ParseException ee) {
                throw new NumberFormatException("Invalid decimal format - " //$NON-NLS-1$
                        + ee.getMessage());
            }
        } catch (Exception e) {
            throw new NumberFormatException("Invalid decimal format - " //$NON-NLS-1$
                    + e.toString());
        }
        if (bd.scale() == scale)
            return bd;
        return bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    public BigDecimal[] getDecimals(String name, int scale)
            throws NumberFormatException {
        return getDecimals(name, scale, BigDecimal.ZERO);
    }

    /**
     * Applies getDecimalHelper to every element from getStrings with no comma splitting. Elements
     * are not trimmed the way extractString trims single values, and blank elements become
     * default_value.
     */
    public BigDecimal[] getDecimals(String name, int scale,
            BigDecimal default_value) throws NumberFormatException {
        String[] string_decimals = getStrings(name);
        BigDecimal[] decimals = new BigDecimal[string_decimals.length];
        for (int i = 0; i < string_decimals.length; i++) {
            decimals[i] = getDecimalHelper(string_decimals[i], scale,
                    default_value);
        }
        return decimals;
    }

    /**
     * A stored Boolean is returned as is. Otherwise any non-empty text other than "false" (in any
     * letter case) counts as true, for example "Checked", "True" or "0". An absent key is false.
     */
    public boolean getBoolean(String name) {
        Object o = get(name);
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        String str = getString(name, "");
        return str.length() > 0 && !str.equalsIgnoreCase("false");
    }

    /**
     * Apart from a stored Boolean, the result depends only on whether the text is non-empty: even
     * "false" counts as true. An absent key is judged by default_value's emptiness.
     */
    public boolean getBoolean(String name, String default_value) {
        Object o = get(name);
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        return getString(name, default_value).length() > 0;
    }

    /**
     * Only text equal to "true", ignoring letter case, counts as true; "Checked" or "1" are false
     * here.
     */
    public boolean getBooleanValue(String name) {
        return getString(name, "").equalsIgnoreCase("true");
    }

    /**
     * @return the string with HTML entities decoded.
     */
    public String getStringRaw(String name) {
        final String s = extractString(name);
        return s == null ? s : decode(s);
    }

    public String getStringRaw(String name, String default_value) {
        final String s = extractString(name);
        return s == null ? default_value : decode(s);
    }

    private String decode(final String s) {
        // Decodes twice, so doubly-encoded entities such as "&amp;amp;" come back as "&".
        String value = HtmlSanitizer.decode(s);
        value = HtmlSanitizer.decode(value);
        return value;
    }

    /**
     * @return a string decoded for xml
     * @see MaliciousCharacters#decode(String)
     */
    public String getXMLString(String name) {
        final String s = extractString(name);
        return s == null ? s : MaliciousCharacters.decode(s);
    }

    /**
     * Reads the index written by putTristate. An absent or blank key gives 0.
     */
    public int getTristate(String name) throws NumberFormatException {
        return getInt(name, 0);
    }

    public long getLong(String name) throws NumberFormatException {
        return getLong(name, 0);
    }

    /**
     * An absent key returns default_value, but a blank value returns 0. A leading "#" means
     * hexadecimal, so "#ff" gives 255. Unlike getInt there is no decryption and the key is not
     * removed on failure.
     */
    public long getLong(String name, long default_value)
            throws NumberFormatException {
        String s = extractString(name);
        if (s == null)
            return default_value;
        try {
            if (s.length() <= 0)
                return 0;
            if (s.startsWith("#")) { //$NON-NLS-1$
                return Long.parseLong(s.substring(1), 16);
            }
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new NumberFormatException(
                    "Invalid number in field '" + name + "': " //$NON-NLS-1$
                            + e.getMessage());
        }
    }

    /**
     * Gets an encrypted int parameter.
     *
     * @param name
     *            Name of the parameter to store an encrypted integer value.
     * @return The decrypted parameter value to int or 0 if the parameter doesn't
     *         exists or the value is not an int.
     * @throws NumberFormatException
     *             If the decryption process fail.
     * @deprecated Replaced by {@link #getPublicDecryptedInt(String)}.
     */
    @Deprecated
    public int getPublicInt(String name) throws NumberFormatException {
        if (encrypt == null)
            throw new NumberFormatException("Unable to decrypt string");

        int id = 0;
        String str_id = encrypt.decryptString(getString(name, "0"));
        if (str_id.isEmpty()) {
            return id;
        }
        try {
            id = Integer.parseInt(str_id);
        } catch (Exception e) {
            AppLogger.error(e);
        }
        return id;
    }

    /**
     * Gets an encrypted int parameter.
     *
     * @param name
     *            Name of the parameter to store an encrypted integer value.
     * @return The decrypted parameter value to int or 0 if the parameter doesn't
     *         exists or the value is not an int.
     * @throws NumberFormatException
     *             If the decryption process fail.
     */
    public int getPublicDecryptedInt(String name) throws NumberFormatException {
        // AES counterpart of getPublicInt. An absent key passes "0" to decrypt, an empty result
        // gives 0, and a non-integer result is logged and gives 0.
        int id = 0;
        String str_id = publicEncryption().decrypt(getString(name, "0"));
        if (str_id.isEmpty()) {
            return id;
        }
        try {
            id = Integer.parseInt(str_id);
        } catch (Exception e) {
            AppLogger.error(e);
        }
        return id;
    }

    /**
     * Gets an encrypted int[] parameter.
     *
     * @param field_name
     *            Name of the parameter to store encrypted integer values.
     * @return The array of integer values.
     * @deprecated Replaced by {@link #getPublicDecryptedInts(String)}.
     */
    @Deprecated
    public int[] getPublicInts(String field_name) {
        if (encrypt == null)
            throw new NumberFormatException("Unable to decrypt string");

        Object o = get(field_name);
        if (o instanceof int[]) {
            return (int[]) o;
        }

        String[] sa = getStrings(field_name);
        List<String> decrypt_sa = null;
        for (int i = 0; i < sa.length; i++) {
            String str_id = encrypt.decryptString(sa[i]);
            if (str_id.isEmpty()) {
                continue;
            }
            if (decrypt_sa == null) {
                decrypt_sa = new ArrayList<String>();
            }
            decrypt_sa.add(str_id);
        }
        if (decrypt_sa == null) {
            return new int[0];
        }

        int[] ints = new int[decrypt_sa.size()];
        for (int i = 0; i < decrypt_sa.size(); i++) {
            try {
                ints[i] = Integer.parseInt(decrypt_sa.get(i));
            } catch (NumberFormatException e) {
                ints[i] = 0;
            }
        }
        return ints;
    }

    /**
     * Gets an encrypted int[] parameter.
     *
     * @param field_name
     *            Name of the parameter to store encrypted integer values.
     * @return The array of integer values.
     */
    public int[] getPublicDecryptedInts(String field_name) {
        if (publicEncryption() == null)
            throw new NumberFormatException("Unable to decrypt string");

        Object o = get(field_name);
        if (o instanceof int[]) {
            return (int[]) o;
        }

        String[] sa = getStrings(field_name);
        List<String> decrypt_sa = null;
        for (int i = 0; i < sa.length; i++) {
            String str_id = publicEncryption().decrypt(sa[i]);
            if (str_id.isEmpty()) {
                continue;
            }
            if (decrypt_sa == null) {
                decrypt_sa = new ArrayList<String>();
            }
            decrypt_sa.add(str_id);
        }
        if (decrypt_sa == null) {
            return new int[0];
        }

        int[] ints = new int[decrypt_sa.size()];
        for (int i = 0; i < decrypt_sa.size(); i++) {
            try {
                ints[i] = Integer.parseInt(decrypt_sa.get(i));
            } catch (NumberFormatException e) {
                ints[i] = 0;
            }
        }
        return ints;
    }

    /**
     * Gets an optionally encrypted number.
     *
     * @param name
     *            Name of the parameter to store the (eventually) encrypted integer value.
     * @param encrypted
     *            If the value is encrypted and it needs to be decrypted.
     * @return The integer value or decrypted integer value.
     *
     * @deprecated Replaced by {@link #getPublicDecryptedInt(String, boolean)}.
     */
    @Deprecated
    public int getPublicInt(String name, boolean encrypted)
            throws NumberFormatException {
        return encrypted ? getPublicInt(name) : getInt(name);
    }

    /**
     * Gets an optionally encrypted number.
     *
     * @param name
     *            Name of the parameter to store the (eventually) encrypted integer value.
     * @param encrypted
     *            If the value is encrypted and it needs to be decrypted.
     * @return The integer value or decrypted integer value.
     */
    public int getPublicDecryptedInt(String name, boolean encrypted)
            throws NumberFormatException {
        return encrypted ? getPublicDecryptedInt(name) : getInt(name);
    }

    public int getInt(String name) throws NumberFormatException {
        return getInt(name, 0);
    }

    /**
     * Absent, blank or literal "null" text returns default_value, and a "#" prefix is parsed as
     * hexadecimal. Legacy-encrypted text is checked before AES text and routed to the matching
     * decrypting getter. Because the hex test comes first, "#..." text is never decrypted. On a
     * parse failure the key is removed and the exception is rethrown with its message cleaned by
     * HtmlSanitizer.
     */
    public int getInt(String name, int default_value)
            throws NumberFormatException {
        String s = extractString(name);
        if (s == null || s != null && s.isEmpty() || "null".equalsIgnoreCase(s))
            return default_value;

        try {
            if (s.length() <= 0)
                return 0;
            if (s.startsWith("#")) { //$NON-NLS-1$
                return Integer.parseInt(s.substring(1), 16);
            }
            if (encrypt.isEncrypted(s)) {
                /* Legacy encryption. */
                return getPublicInt(name);
            }
            if (publicEncryption().isEncrypted(s)) {
                /* AES encryption. */
                return getPublicDecryptedInt(name);
            }
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // Removing the bad value means a second getInt on the same key finds it absent and
            // returns the default instead of throwing again.
            this.remove(name);
            throw new NumberFormatException("Invalid number in field '" + name + "': " + HtmlSanitizer.scan(e.getMessage()).getCleanHTML());
        }
    }

    /**
     * Keeps only the digit characters: "(555) 123-4567" becomes "5551234567". An absent key gives
     * "".
     */
    public String getDigits(String field_name) {
        StringBuilder digits = new StringBuilder();

        String s = getString(field_name);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    public String getMemo(String field_name) {
        return getMemo(field_name, "");
    }

    public String getMemo(String field_name, String default_value) {
        return getString(field_name, default_value);
    }

    public String getString(String field_name) {
        return getString(field_name, "");
    }

    public String getString(String field_name, String default_value) {
        String s = extractString(field_name);
        return s == null ? default_value : s;
    }

    /**
     * The tag-stripping regex is used only to test whether any text remains outside tags. The
     * returned value is the original, tags included. "<br>" yields default_value, while "<b>x</b>"
     * is returned unchanged.
     */
    public String getString(String field_name, String default_value, boolean remove_html) {
        String s = extractString(field_name);
        if (null == s) {
            s = default_value;
        } else if (remove_html && s.replaceAll("<[^>]*(>|$)", "").isEmpty()) {
            s = default_value;
        }
        return s;
    }

    public String[] getStrings(String field_name) {
        return getStrings(field_name, false);
    }

    /**
     * Converts each stored shape to an array. An absent key or an empty String gives an empty
     * array, List and Object[] elements are converted with toString, and a String[] is copied. Any
     * other object becomes a one-element array. A single String is not trimmed.
     */
    public String[] getStrings(String field_name, boolean split_comma) {
        Object o = get(field_name);
        if (o == null)
            return new String[0];
        if (o instanceof List) {
            List al = (List) o;
            String[] sa = new String[al.size()];
            for (int i = 0; i < sa.length; i++)
                sa[i] = al.get(i).toString();

            return sa;
        }
        if (o instanceof String) {
            if (((String) o).length() == 0)
                return new String[0];

            // If requested and there is a comma in the string, split it.
            if (split_comma && getString(field_name).contains(",")) {
                return getString(field_name).split(",");
            }

            String[] sa = new String[1];
            sa[0] = (String) o;
            return sa;
        }
        if (o instanceof String[]) {
            String[] sa = new String[((String[]) o).length];
            System.arraycopy(o, 0, sa, 0, ((String[]) o).length);
            return sa;
        }
        if (o instanceof Object[]) {
            Object[] ol = (Object[]) o;
            String[] sa = new String[ol.length];
            for (int i = 0; i < sa.length; i++)
                sa[i] = ol[i].toString();

            return sa;
        }
        String[] sa = new String[1];
        sa[0] = o.toString();
        return sa;
    }

    /**
     * Each element is parsed with the full parseTime chain. Blank elements give Times.baseDate(),
     * and an element no format accepts throws.
     */
    public Date[] getTimes(String field_name) {
        String[] string_times = getStrings(field_name);
        Date[] times = new Date[string_times.length];
        for (int i = 0; i < string_times.length; i++) {
            times[i] = parseTime(string_times[i], Times.baseDate());
        }
        return times;
    }

    /**
     * A stored int[] is returned as the same array. Otherwise comma splitting is on and each part
     * is parsed untrimmed, with failures becoming 0: "1, 2" gives [1, 0] because " 2" is rejected
     * by Integer.parseInt.
     */
    public int[] getInts(String field_name) {
        Object o = get(field_name);
        if (o instanceof int[]) {
            return (int[]) o;
        }
        String[] sa = getStrings(field_name, true);
        int[] ints = new int[sa.length];
        for (int i = 0; i < sa.length; i++) {
            try {
                ints[i] = Integer.parseInt(sa[i]);
            } catch (NumberFormatException e) {
                ints[i] = 0;
            }
        }
        return ints;
    }

    public Integer[] getIntegers(String field_name) {
        int[] int_array = getInts(field_name);
        Integer[] ary = new Integer[int_array.length];
        for (int i = 0; i < int_array.length; i++) {
            ary[i] = int_array[i];
        }
        return ary;
    }

    public String getPhone(String prefix) throws NumberFormatException {
        return getPhone(prefix, "");
    }

    public String getPhone(String prefix, String default_value)
            throws NumberFormatException {

        return getPhone(prefix, default_value, DEFAULT_LOCALE);
    }

    /**
     * Reads four keys: prefix + "_calling_code" (with underscore) and prefix + "area", "phone" and
     * "ext" (without). The country is the last two characters of a calling code longer than two
     * characters, so "+61AU" gives "AU". A shorter calling code leaves the country empty, and that
     * case follows the US/CA rules. The valid result concatenates the calling code with the
     * checked parts, in a layout that depends on the country.
     */
    public String getPhone(String prefix, String default_value, Locale locale)
            throws NumberFormatException {
        String calling_code = getString(prefix + "_calling_code");
        String area_code = getString(prefix + "area");
        String phone = getString(prefix + "phone");
        String ext = getString(prefix + "ext");
        String country_code = "";
        if (calling_code.length() > 2) {
            country_code = calling_code.substring(calling_code.length() - 2);
        }
        // If country is US or CAN
        if (country_code.isEmpty() || country_code.equals("US")
                || country_code.equals("CA")) {
            // With no area code, a typed number is an error. Otherwise the result separates a key
            // that was never supplied (default_value) from one supplied empty (""), so an existing
            // number can be cleared.
            if (area_code.length() == 0) {
                if (phone.length() != 0) // something was entered
                    throw new NumberFormatException(
                            StaticResourceUtil.getResource("package.parameter.arecode.required", locale));
                // must be 'null' field - NOT just what we passed in
                return get(prefix + "area") == null ? default_value : ""; // we
                // want
                // to
                // be
                // able
                // to
                // remove
                // the
                // phone
                // number
                // from
                // the
                // object,
                // not
                // just
                // return
                // the
                // default_value!
            }
            // US/CA rules: a 3-digit area code, exactly 7 digits after removing spaces, dots and
            // dash punctuation, and an all-digit or empty extension. For example "+1US", "555",
            // "123-4567" and "" give "+1US5551234567".
            if (area_code.length() != 3) {
                throw new NumberFormatException(
                        StaticResourceUtil.getResource("package.parameter.arecode.length.three", locale));
            }
            if (!isNumeric(area_code)) {
                throw new NumberFormatException(
                        StaticResourceUtil.getResource("package.parameter.arecode.mustnumeric", locale, area_code));
            }
            if (phone.length() == 0) {
                throw new NumberFormatException(
                        StaticResourceUtil.getResource("package.parameter.phonenumber.miss", locale));
            }
            // Separators are dropped rather than rejected; any other non-digit throws and names
            // the character in the localized message.
            StringBuilder digits = new StringBuilder();
            for (int i = 0; i < phone.length(); i++) { // only allow numbers
                // -- strip all else
                char c = phone.charAt(i);
                if (Character.isDigit(c)) {
                    digits.append(c);
                } else if (c == ' ' || c == '.'
                        || Character.getType(c) == Character.DASH_PUNCTUATION) {
                    continue;
                } else {
                    throw new NumberFormatException(
                            StaticResourceUtil.getResource("package.parameter.phonenumber.invalid.character", locale, c + ""));
                }
            }
            if (digits.length() != 7) {
                throw new NumberFormatException(
                        StaticResourceUtil.getResource("package.parameter.phonenumber.lenth.seven", locale));
            }
            // isNumeric("") is true, so an empty extension is accepted and adds nothing to the
            // result.
            if (!isNumeric(ext)) {
                throw new NumberFormatException(
                        StaticResourceUtil.getResource("package.parameter.ext.mustnumeric", locale, ext));
            }
            return calling_code + area_code + digits + ext;
        }
        // If country is AU
        if (country_code.equals("AU")) {
            // For prefix "c" the area code is ignored and the number alone must have 10 digits;
            // the result is the calling code followed by those digits.
            if (prefix.equals("c")) {
                if (phone.isEmpty()) {
                    // must be 'null' field - NOT just what we passed in
                    return get(prefix + "phone") == null ? default_value : ""; // we want to be able to remove the
                    // phone number from the object, not just return the default_value!
                }
                StringBuilder digits = new StringBuilder();
                for (int i = 0; i < phone.length(); i++) { // only allow numbers -- strip all else
                    char c = phone.charAt(i);
                    if (Character.isDigit(c)) {
                        digits.append(c);
                    } else if (c == ' ' || c == '.'
                            || Character.getType(c) == Character.DASH_PUNCTUATION) {
                        continue;
                    } else {
                        throw new NumberFormatException(
                                StaticResourceUtil.getResource("package.parameter.phonenumber.invalid.character",
                                        locale, c + ""));
                    }
                }
                if (digits.length() != 10) {
                    throw new NumberFormatException(
                            StaticResourceUtil.getResource("package.parameter.phonenumber.lenth.ten", locale));
                }
                return calling_code + digits;
            } else {
                // For other AU prefixes the area code must be 2 digits and the number 8 digits,
                // with the same extension rule as US/CA.
                if (area_code.length() == 0) {
                    if (phone.length() != 0) { // something was entered
                        throw new NumberFormatException(StaticResourceUtil.getResource("package.parameter.arecode.required", locale));
                    }
                    // must be 'null' field - NOT just what we passed in
                    return get(prefix + "area") == null ? default_value : ""; // we want to be able to remove the
                    // phone number from the object, not just return the default_value!
                }
                if (area_code.length() != 2) {
                    throw new NumberFormatException(
                            StaticResourceUtil.getResource("package.parameter.arecode.length.two", locale));
                }
                if (!isNumeric(area_code)) {
                    throw new NumberFormatException(
                            StaticResourceUtil.getResource("package.parameter.arecode.mustnumeric", locale, area_code));
                }
                if (phone.length() == 0) {
                    throw new NumberFormatException(
                            StaticResourceUtil.getResource("package.parameter.phonenumber.miss", locale));
                }
                StringBuilder digits = new StringBuilder();
                for (int i = 0; i < phone.length(); i++) { // only allow numbers -- strip all else
                    char c = phone.charAt(i);
                    if (Character.isDigit(c)) {
                        digits.append(c);
                    } else if (c == ' ' || c == '.'
                            || Character.getType(c) == Character.DASH_PUNCTUATION) {
                        continue;
                    } else {
                        throw new NumberFormatException(StaticResourceUtil.getResource("package.parameter.phonenumber.invalid.character", locale, c + ""));
                    }
                }
                if (digits.length() != 8) {

                    throw new NumberFormatException(StaticResourceUtil.getResource("package.parameter.phonenumber.lenth.eight", locale));

                }
                if (!isNumeric(ext)) {
                    throw new NumberFormatException(StaticResourceUtil.getResource("package.parameter.ext.mustnumeric", locale, ext));
                }
                return calling_code + area_code + digits + ext;
            }
        }
        // if country is NZ
        if (country_code.equals("NZ")) {
            // For NZ prefix "c", area code and number are joined without stripping separators or
            // checking characters. Only a combined length from 9 to 11 passes: "21" + "1234567"
            // gives "+64NZ211234567", while 8 or fewer, or more than 11, characters throw.
            if (prefix.equals("c")) {
                if (phone.isEmpty()) {
                    // must be 'null' field - NOT just what we passed in
                    return get(prefix + "phone") == null ? default_value : ""; // we want to be able to remove
                    // the phone number from the object, not just return the default_value!
                }
                // Combine area code and phone number
                String strAreaPhone = area_code + phone;
                if (strAreaPhone.length() >= 1 && strAreaPhone.length() <= 8) {
                    throw new NumberFormatException(StaticResourceUtil.getResource("package.parameter.phonenumber.lenth.ninetoeleven", locale));
                } else if (strAreaPhone.length() > 11) {
                    throw new NumberFormatException(StaticResourceUtil.getResource("package.parameter.phonenumber.lenth.ninetoeleven", locale));
                }
                return calling_code + strAreaPhone;
            } else { /// NZ home/biz phone
                // For other NZ prefixes the area code must be 2 digits, the number 7 to 9 digits
                // after removing separators, and the extension numeric.
                if (area_code.length() == 0) {
                    if (phone.length() != 0) { // something was entered
                        throw new NumberFormatException(StaticResourceUtil.getResource("package.parameter.arecode.required", locale));
                    }
                    // must be 'null' field - NOT just what we passed in
                    return get(prefix + "area") == null ? default_value : ""; // we want to be able to remove the phone number from the object, not just return the default_value!
                }
                if (area_code.length() != 2) {
                    throw new NumberFormatException(StaticResourceUtil.getResource("package.parameter.arecode.length.two", locale));
                }
                if (!isNumeric(area_code)) {
                    throw new NumberFormatException(StaticResourceUtil.getResource("package.parameter.arecode.mustnumeric", locale, area_code));
                }
                if (phone.length() == 0) {
                    throw new NumberFormatException(StaticResourceUtil.getResource("package.parameter.phonenumber.miss", locale));
                }
                StringBuilder digits = new StringBuilder();
                for (int i = 0; i < phone.length(); i++) { // only allow numbers -- strip all else
                    char c = phone.charAt(i);
                    if (Character.isDigit(c)) {
                        digits.append(c);
                    } else if (c == ' ' || c == '.'
                            || Character.getType(c) == Character.DASH_PUNCTUATION) {
                        continue;
                    } else {
                        throw new NumberFormatException(
                                StaticResourceUtil.getResource("package.parameter.phonenumber.invalid.character", locale, c + ""));
                    }
                }
                if (area_code.equals("02")) {
                    if (digits.length() < 7 || digits.length() > 9) {
                        throw new NumberFormatException(
                                StaticResourceUtil.getResource("package.parameter.phonenumber.lenth.seventonine", locale));
                    }
                } else {
                    if (digits.length() < 7 || digits.length() > 9) {
                        throw new NumberFormatException(
                                StaticResourceUtil.getResource("package.parameter.phonenumber.lenth.seventonine", locale));
                    }
                }
                if (!isNumeric(ext)) {
                    throw new NumberFormatException(
                            StaticResourceUtil.getResource("package.parameter.ext.mustnumeric", locale, ext));
                }
                // Unlike the other branches, the result is dash-separated, for example
                // "+64NZ-09-1234567-12". putPhone splits a "+64NZ" number on these dashes to
                // restore the form fields.
                return calling_code + "-" + area_code + "-" + digits + (ext.isEmpty() ? "" : "-" + ext);
            }
        }
        // other countries: only basic digit and length validation
        if (phone.isEmpty()) {
            // must be 'null' field - NOT just what we passed in
            return get(prefix + "phone") == null ? default_value : ""; // we want to be able to remove the
            // phone number from the object, not just return the default_value!
        }
        // For prefix "c" no extension is appended; other prefixes add "-" plus a numeric extension
        // when one is present.
        if (prefix.equals("c")) {
            // strip all but integer values
            StringBuilder digits = new StringBuilder();
            for (int i = 0; i < phone.length(); i++) { // only allow numbers -- strip all else
                char c = phone.charAt(i);
                if (Character.isDigit(c)) {
                    digits.append(c);
                } else if (c == ' ' || c == '.'
                        || Character.getType(c) == Character.DASH_PUNCTUATION) {
                    continue;
                } else {
                    throw new NumberFormatException(
                            StaticResourceUtil.getResource("package.parameter.phonenumber.invalid.character",
                                    locale, c + ""));
                }
            }
            if (digits.length() > 20) {
                throw new NumberFormatException(
                        StaticResourceUtil.getResource("package.parameter.phonenumber.lenth.max", locale));
            }
            return calling_code + digits;
        } else {
            StringBuilder digits = new StringBuilder();
            for (int i = 0; i < phone.length(); i++) { // only allow numbers -- strip all else
                char c = phone.charAt(i);
                if (Character.isDigit(c)) {
                    digits.append(c);
                } else if (c == ' ' || c == '.'
                        || Character.getType(c) == Character.DASH_PUNCTUATION) {
                    continue;
                } else {
                    throw new NumberFormatException(
                            StaticResourceUtil.getResource(
                                    "package.parameter.phonenumber.invalid.character", locale, c + ""));
                }
            }
            if (digits.length() > 20) {
                throw new NumberFormatException(
                        StaticResourceUtil.getResource("package.parameter.phonenumber.lenth.max", locale));
            }
            if (!isNumeric(ext)) {
                throw new NumberFormatException(
                        StaticResourceUtil.getResource("package.parameter.ext.mustnumeric", locale, ext));
            }
            return calling_code + digits + (ext.isEmpty() ? "" : "-" + ext);
        }
    }

    /**
     * Rules: one leading apostrophe is stripped. With international_phone_number set and a leading
     * '+', the text splits at the first space into calling code and number. The calling code, "+"
     * included, may have at most 4 characters and the number 1 to 26 characters. For example "+64
     * 9-123-4567" is valid because "+64" allows dash punctuation, while "+1 555 1234" fails
     * because the number part "555 1234" contains a space.
     */
    public boolean validatePhone(String whole_phone,
            boolean international_phone_number) {
        if (whole_phone == null || whole_phone.isEmpty())
            return false;

        if (whole_phone.startsWith("'"))
            whole_phone = whole_phone.substring(1);
        if (whole_phone.isEmpty())
            return false;

        String calling_code = "";
        String phone = whole_phone;
        // Without the international flag the whole text must be digits, so "+15551234" is rejected
        // because '+' is not a digit.
        if (international_phone_number && whole_phone.charAt(0) == '+') {
            int index = whole_phone.indexOf(' ');
            if (index < 0 || whole_phone.length() <= index + 1)
                return false;
            calling_code = whole_phone.substring(0, index);
            phone = whole_phone.substring(index + 1);
        }

        if (calling_code.length() > 4 || phone.length() < 1
                || phone.length() > 26) {
            return false;
        }

        // Calling codes whose phone numbers may contain dashes
        List<String> arrCountriesDashes = Lists.newArrayList("+64");

        if (arrCountriesDashes.contains(calling_code)) {
            if (!isNumericDashes(phone)) {
                return false;
            }
        } else if (!isNumeric(phone)) {
            return false;
        }

        return true;
    }

    public String getWeekdays(String prefix) {
        return getWeekdays(prefix, "0000000");
    }

    /**
     * Reads the keys prefix + "1" to prefix + "7" with getBoolean and builds a '1'/'0' string. For
     * example, with only d1 and d3 set it gives "1010000". If no day is set, default_value is
     * returned instead of "0000000".
     */
    public String getWeekdays(String prefix, String default_value) {
        StringBuilder sb = new StringBuilder();
        boolean specified = false;
        // For seven days.
        for (int i = 0; i < 7; i++) {
            sb.append(getBoolean(prefix + (i + 1)) ? '1' : '0');
            if (!specified && getBoolean(prefix + (i + 1))) {
                specified = true;
            }
        }

        if (!specified) {
            // Return default value.
            return default_value;
        } else {
            return sb.toString();
        }
    }

    public String getWeeksOfMonth(String prefix) {
        return getWeeksOfMonth(prefix, "00000");
    }

    /**
     * Same scheme as getWeekdays over five keys, prefix + "1" to prefix + "5".
     */
    public String getWeeksOfMonth(String prefix, String default_value) {
        StringBuilder sb = new StringBuilder();
        boolean specified = false;
        // For five weeks.
        for (int i = 0; i < 5; i++) {
            sb.append(getBoolean(prefix + (i + 1)) ? '1' : '0');
            if (!specified && getBoolean(prefix + (i + 1))) {
                specified = true;
            }
        }
        if (!specified) {
            // Return default value.
            return default_value;
        } else {
            return sb.toString();
        }
    }

    public String getMonthsOfYear(String prefix) {
        return getMonthsOfYear(prefix, "000000000000");
    }

    /**
     * Same scheme over twelve keys, prefix + "1" to prefix + "12".
     */
    public String getMonthsOfYear(String prefix, String default_value) {
        StringBuilder sb = new StringBuilder();
        boolean specified = false;
        // For twelve months.
        for (int i = 0; i < 12; i++) {
            sb.append(getBoolean(prefix + (i + 1)) ? '1' : '0');
            if (!specified && getBoolean(prefix + (i + 1))) {
                specified = true;
            }
        }

        if (!specified) {
            // Return default value.
            return default_value;
        } else {
            return sb.toString();
        }
    }

    /**
     * Returns true for the empty string, which is what lets an extension be left blank.
     * Character.isDigit also accepts non-ASCII Unicode digits.
     */
    private boolean isNumeric(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Like isNumeric but also accepts any dash-punctuation character; it is used only for calling
     * codes listed in validatePhone.
     */
    private boolean isNumericDashes(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isDigit(c)
                    && Character.getType(c) != Character.DASH_PUNCTUATION) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns "" for an absent or blank value and null when the value is rejected or field_name
     * matches no CustomizableHtmlValue name. If that setting's default is a six-digit hex color,
     * with or without "#", the input must be one too: "#A1B2C3" passes and "red" gives null. Other
     * settings accept any text that does not contain "expression".
     */
    public String getCSSSetting(String field_name) {
        String s = extractString(field_name);
        if (s == null || s.isEmpty()) {
            return "";
        }
        for (HTML.CustomizableHtmlValue custom_val : HTML.CustomizableHtmlValue.values()) {
            if (field_name.equals(custom_val.name())) {
                if (Pattern.matches(
                        "^#?[a-fA-F0-9]{6}$", custom_val.defaultValue())) {
                    if (Pattern.matches("^#?[a-fA-F0-9]{6}$", s)) {
                        return s;
                    } else {
                        return null;
                    }
                } else {
                    if (s.contains("expression")) {
                        return null;
                    } else {
                        return s;
                    }
                }
            }
        }
        return null;
    }

    public void putList(String field_name, HTMLList list, boolean its_a_form) {
        // Form mode stores the rendered select markup after HTML.stringSubstitute has run over it
        // with this table; display mode stores only the list's current value.
        if (its_a_form) {
            put(field_name, HTML.stringSubstitute(list.toHTMLSelect(field_name),
                    this, null));
        } else {
            put(field_name, list.currentValue());
        }
    }

    public void putList(String field_name, String id_name, HTMLList list,
            boolean its_a_form) {
        // Same as the three-argument putList, but the select element is rendered under id_name
        // while the result is stored under field_name.
        if (its_a_form) {
            put(field_name, HTML.stringSubstitute(list.toHTMLSelect(id_name),
                    this, null));
        } else {
            put(field_name, list.currentValue());
        }
    }

    public void putTristate(String field_name, int i, boolean its_a_form) {
        // An out-of-range index is clamped to 0 before it indexes HTML.tristate_options.
        if (i < 0 || i >= HTML.tristate_options.length) {
            i = 0;
        }
        if (its_a_form) {
            put(field_name, HTML.blankYesNoOptions(field_name, null, i));
        } else {
            put(field_name, HTML.tristate_options[i]);
        }
    }

    /**
     * Put all seven bits for a weekday bitmap.
     */
    public void putWeekdays(String prefix, String weekdays, boolean its_a_form) {
        // Writes keys prefix + "1" to prefix + "7", one per character. A null string or a missing
        // position means false. Values are stored as "Checked"/"" in form mode or "Yes"/"No"
        // otherwise, and getWeekdays reads them back.
        for (int i = 0; i < 7; i++) {
            boolean val = false;
            if (weekdays == null) {
                val = false;
            } else if (i < weekdays.length()) {
                val = weekdays.charAt(i) == '1';
            }

            put(prefix + (i + 1), val, its_a_form);
        }
    }

    /**
     * Put the textual description of weekdays to the specified field.<br>
     * This is most likely not to be used in Forms but on display to the user.
     *
     * @param field_name
     *            the name of the field to put the text description.
     * @param weekdays
     *            the input value.
     */
    public void putWeekdaysText(String field_name, String weekdays) {
        // A null string stores nothing and leaves any earlier value in place, and "1111111" is
        // stored as "Every day". Otherwise string position j uses WeekDay.values()[j + 1], so
        // "1010000" lists the names of constants 1 and 3 separated by ", ".
        if (weekdays == null) {
            return;
        } else if (weekdays.equals("1111111")) {
            this.put(field_name, "Every day");
            return;
        }

        StringBuilder week_string = new StringBuilder();
        for (int j = 0; j < weekdays.length(); j++) {
            char c = weekdays.charAt(j);
            if (c == '1') {
                if (week_string.length() > 0) {
                    week_string.append(", ");
                }
                week_string.append(WeekDay.values()[j + 1].minimumName());
            }
        }
        this.put(field_name, week_string.toString());
    }

    public void putWeeksOfMonth(String prefix, String weeks_of_month,
            boolean its_a_form) {
        // Unlike putWeekdays, a null string sets all five weeks to true.
        for (int i = 0; i < 5; i++) {
            boolean val = false;
            if (weeks_of_month == null) {
                val = true;
            } else if (i < weeks_of_month.length()) {
                val = weeks_of_month.charAt(i) == '1';
            }

            put(prefix + (i + 1), val, its_a_form);
        }
    }

    /**
     * Put the brief textual description of weeks in month to the specified field.<br>
     * This is most likely not to be used in Forms but on display to the user.
     *
     * @param field_name
     *            the name of the field to put the text description.
     * @param weeks_of_month
     *            the input value. Format: "00000".
     */
    public void putWeeksOfMonthText(String field_name, String weeks_of_month) {
        // A null string stores nothing and "11111" is stored as "Every week". Otherwise each '1'
        // at position j adds Times.des_weeks_of_month[j] to a ", "-separated list.
        if (weeks_of_month == null) {
            return;
        } else if (weeks_of_month.equals("11111")) {
            this.put(field_name, "Every week");
            return;
        }

        StringBuilder week_string = new StringBuilder();
        for (int j = 0; j < weeks_of_month.length(); j++) {
            char c = weeks_of_month.charAt(j);
            if (c == '1') {
                if (week_string.length() > 0) {
                    week_string.append(", ");
                }
                week_string.append(Times.des_weeks_of_month[j]);
            }
        }
        this.put(field_name, week_string.toString());
    }

    public void putMonthsOfYear(String prefix, String months_of_year,
            boolean its_a_form) {
        // A null string sets all twelve months to true, the same as putWeeksOfMonth.
        for (int i = 0; i < 12; i++) {
            boolean val = false;
            if (months_of_year == null) {
                val = true;
            } else if (i < months_of_year.length()) {
                val = months_of_year.charAt(i) == '1';
            }

            put(prefix + (i + 1), val, its_a_form);
        }
    }

    /**
     * In form mode, splits a combined number back into the area, phone and ext keys that getPhone
     * reads; null or empty text removes those keys. In display mode, one leading and one trailing
     * dash are trimmed, and the number is formatted by HTML.formatPhone with a cell flag set for
     * prefix "c" or "cell"; null or empty text stores "--".
     */
    public void putPhone(String prefix, String phone, boolean its_a_form) {
        String countryCode = "";
        if (its_a_form) {
            if (phone == null || phone.isEmpty()) {
                remove(prefix + "area");
                remove(prefix + "phone");
                remove(prefix + "ext");
            } else {

                // A leading '+' marks a calling code. The code runs through the first letter plus
                // the next character, so in "+64NZ-09-1234567" the letter 'N' at index 3 yields
                // "+64NZ". That code is removed and edge dashes are trimmed, leaving "09-1234567".
                if (phone.charAt(0) == '+') {
                    for (int i = 1; i < phone.length(); i++) {
                        if (Character.isLetter(phone.charAt(i))) {
                            countryCode = phone.substring(0, i + 2);
                            phone = phone.replace(countryCode, "");
                            if (phone.startsWith("-")) {
                                phone = phone.substring(1);
                            }
                            if (phone.endsWith("-")) {
                                phone = phone.substring(0, phone.length() - 1);
                            }
                            break;
                        }
                    }
                }
                List<String> arrPhoneParts = Arrays.asList(phone.split("-"));

                // NZ numbers carry the dash layout produced by getPhone. With two or more parts
                // they map to area, phone and an optional ext; without dashes the fallback below
                // uses fixed positions.
                if (countryCode.equalsIgnoreCase("+64NZ")) {
                    if (arrPhoneParts.size() >= 2) {
                        put(prefix + "area", arrPhoneParts.get(0));
                        put(prefix + "phone", arrPhoneParts.get(1));

                        if (arrPhoneParts.size() >= 3) {
                            put(prefix + "ext", arrPhoneParts.get(2));
                        }
                    } else {
                        // Prefix "c" takes a 2-character area and up to 9 following characters as
                        // the number, with an empty ext. Other prefixes take a 2-character area,
                        // characters 2 to 8 as the number, and up to 6 more characters from
                        // position 9 as the ext.
                        if (prefix.equals("c")) {
                            put(prefix + "area", phone.substring(0,
                                    Math.min(2, phone.length())));

                            if (phone.length() > 2) {
                                put(prefix + "phone", phone.substring(2,
                                        Math.min(11, phone.length())));
                            }

                            put(prefix + "ext", "");
                        } else {
                            put(prefix + "area", phone.substring(0,
                                    Math.min(2, phone.length())));

                            if (phone.length() > 2) {
                                put(prefix + "phone", phone.substring(2,
                                        Math.min(9, phone.length())));
                            }

                            if (phone.length() > 9) {
                                put(prefix + "ext", phone.substring(9,
                                        Math.min(15, phone.length())));
                            }
                        }
                    }
                } else {
                    // Non-NZ numbers use fixed positions: 3 characters of area, 7 of number and
                    // the rest as ext. "+1US5551234567" becomes area "555" and phone "1234567".
                    // The calling code is not stored back.
                    put(prefix + "area",
                            phone.substring(0, Math.min(3, phone.length())));

                    if (phone.length() > 3) {
                        put(prefix + "phone",
                                phone.substring(3, Math.min(10, phone.length())));
                    }

                    if (phone.length() > 10) {
                        put(prefix + "ext", phone.substring(10));
                    }
                }
            }
        } else {
            if (phone != null && !phone.isEmpty()) {
                if (phone.startsWith("-")) {
                    phone = phone.substring(1);
                }

                if (phone.endsWith("-")) {
                    phone = phone.substring(0, phone.length() - 1);
                }
            }

            put(prefix + "phone",
                    phone != null && phone.length() > 0 ? HTML.formatPhone(
                            phone, prefix.equals("c") || prefix.equals("cell"))
                    : "--");
        }
    }

    public void putCurrency(String field_name, BigDecimal bd,
            boolean its_a_form) {
        // Null or zero is stored as "" in form mode and "$0" in display mode. Other amounts are
        // stored as raw toString() for forms and through Numbers.formatCurrency for display.
        if (bd == null || bd.signum() == 0) {
            put(field_name, its_a_form ? "" : "$0");
        } else if (its_a_form) {
            put(field_name, bd.toString());
        } else {
            put(field_name, Numbers.formatCurrency(bd));
        }
    }

    public void putCurrency(String field_name, BigDecimal bd,
            boolean its_a_form, Locale currentLocale) {
        // Unlike the three-argument overload, a zero or null amount in display mode also goes
        // through Numbers.formatCurrency with the given locale.
        if (bd == null || bd.signum() == 0) {
            put(field_name, its_a_form ? "" : Numbers.formatCurrency(bd, currentLocale));
        } else {
            put(field_name, its_a_form ? bd.toString() : Numbers.formatCurrency(
                    bd, currentLocale));
        }
    }

    public void putPercent(String field_name, BigDecimal bd,
            boolean its_a_form) {
        // Null or zero is stored as "" in form mode and "0" in display mode; other values are raw
        // text for forms or Numbers.formatPercent output for display.
        if (bd == null || bd.signum() == 0) {
            put(field_name, its_a_form ? "" : "0");
        } else if (its_a_form) {
            put(field_name, bd.toString());
        } else {
            put(field_name, Numbers.formatPercent(bd));
        }
    }

    public void put(String field_name, BigDecimal bd, boolean its_a_form) {
        // The form flag matters only for null or zero. Any other value keeps its scale in
        // toString(), so 1.50 is stored as "1.50".
        if (bd == null || bd.signum() == 0)
            put(field_name, its_a_form ? "" : "0");
        else {
            put(field_name, bd.toString());
        }

    }

    /**
     * Format for user display an amount of hours
     */
    public void putHours(String field_name, BigDecimal bd, boolean its_a_form) {
        // Form mode stores the decimal text; display mode stores the wording built by
        // formatFractionalHours.
        if (its_a_form) {
            put(field_name, bd, true);
        } else {
            put(field_name, formatFractionalHours(bd));
        }
    }

    /**
     * Whole hours come from intValue() truncation, and minutes are the fractional part times 60,
     * rounded HALF_UP. For example 1.5 gives "1 hour 30 minutes", 2.25 gives "2 hours 15 minutes",
     * 0.0166 gives "1 minute", and 0 gives "0".
     */
    public String formatFractionalHours(BigDecimal bd) {
        int hours = bd.intValue();
        int minutes = bd.subtract(BigDecimal.valueOf(hours))
                .multiply(BigDecimal.valueOf(60)).setScale(0, BigDecimal.ROUND_HALF_UP)
                .intValue();
        StringBuilder s = new StringBuilder();

        if (hours > 0) {
            s.append(hours).append(" hour");
            if (hours > 1) {
                s.append("s");
            }
            if (minutes > 0) {
                s.append(" ").append(minutes).append(" minute");
                if (minutes > 1) {
                    s.append("s");
                }
            }
        } else if (minutes > 0) {
            s.append(minutes).append(" minute");
            if (minutes > 1) {
                s.append("s");
            }
        } else {
            s.append("0");
        }
        return s.toString();
    }

    public void put(String field_name, double d, boolean its_a_form) {
        // Zero is stored as "" for forms or "0" for display; other values use Double.toString, so
        // 2.5 gives "2.5" and 1e7 gives "1.0E7".
        put(field_name, 0 == d ? its_a_form ? "" : "0" : Double.toString(d));
    }

    /**
     * Also stores a JavaScript-escaped copy under "js_" + field_name. Both go through the same
     * empty-value handling, so blank text removes or dashes both keys together.
     */
    public void putJS(String field_name, String s, boolean its_a_form) {
        put(field_name, s, its_a_form);
        put("js_" + field_name, Strings.toJavascriptString(s), its_a_form);
    }

    /**
     * Display mode runs the text through HTML.displayString before storing; form mode stores it
     * unchanged.
     */
    public void putMemo(String field_name, String s, boolean its_a_form) {
        if (its_a_form) {
            put(field_name, s, its_a_form);
        } else {
            put(field_name, HTML.displayString(s), its_a_form);
        }
    }

    /**
     * For blank display text, the field is removed and "no" + field_name is set to "--" as a
     * marker. Otherwise the marker is removed and the text is stored with form rules, so blank
     * form text removes the field.
     */
    public void putEmpty(String field_name, String s, boolean its_a_form) {
        final String no_field = "no" + field_name;
        if (!its_a_form && (s == null || s.length() <= 0)) {
            remove(field_name);
            put(no_field, "--");
        } else {
            remove(no_field);
            put(field_name, s, true);
        }
    }

    /**
     * A null array is stored as an empty int[]. Stored arrays are returned by getInts and the
     * getPublic*Ints methods without parsing.
     */
    public void put(String field_name, int[] int_array) {
        put(field_name, (Object) (int_array == null ? new int[0] : int_array));
    }

    public void put(String field_name, StringBuilder sb, boolean its_a_form) {
        put(field_name, sb == null ? null : sb.toString(), its_a_form);
    }

    /**
     * Core string rule: non-empty text is stored, blank display text becomes "--", and blank form
     * text removes the key, so later getters see it as absent and fall back to their defaults.
     */
    public void put(String field_name, String s, boolean its_a_form) {
        if (s != null && s.length() > 0) {
            put(field_name, s);
        } else if (!its_a_form) {
            put(field_name, "--");
        } else {
            remove(field_name);
        }
    }

    /**
     * The form flag has no effect here; the number is always stored as decimal text.
     */
    public void put(String field_name, int i, boolean its_a_form) {
        put(field_name, Integer.toString(i));
    }

    public void put(String field_name, int i) {
        put(field_name, i, false);
    }

    /**
     * Puts an encrypted integer, together with its AES encrypted version.
     *
     * @param field_name
     *            The field to store an encrypted integer.
     * @param value
     *            Integer value.
     */
    @Deprecated
    public void putPublicInt(String field_name, int value) {
        if (encrypt == null)
            throw new NumberFormatException("Unable to encrypt string");
        put(field_name, encrypt.encryptString(Integer.toString(value)));
        putAESPublicInt(field_name, value);
    }

    /**
     * Stores only the AES form under field_name; getInt recognises it and decrypts through
     * getPublicDecryptedInt.
     */
    public void putPublicEncryptedInt(String field_name, int value) {
        if (publicEncryption() == null)
            throw new NumberFormatException("Unable to encrypt string");
        put(field_name, publicEncryption().encrypt(Integer.valueOf(value)));
    }

    /**
     * Puts AES encrypeted public int under "AES_" + field_name.
     *
     * @param field_name
     *            The field to store an encrypted integer.
     * @param value
     *            Integer value.
     */
    private void putAESPublicInt(String field_name, int value) {
        put("AES_" + field_name, publicEncryption().encrypt(Integer.valueOf(value)));
    }

    /**
     * A null Integer is stored as "0".
     */
    public void put(String field_name, Integer i, boolean its_a_form) {
        put(field_name, i == null ? 0 : i.intValue(), its_a_form);
    }

    public void put(String field_name, long l) {
        put(field_name, l, false);
    }

    /**
     * The form flag has no effect; the value is stored with Long.toString.
     */
    public void put(String field_name, long l, boolean its_a_form) {
        put(field_name, Long.toString(l));
    }

    public void put(String field_name, Integer i) {
        put(field_name, i, false);
    }

    /**
     * Stores the enum's ordinal as text, or "-1" for null.
     */
    public void put(String field_name, Enum e, boolean its_a_form) {
        put(field_name, e == null ? -1 : e.ordinal(), its_a_form);
    }

    public void put(String field_name, Enum e) {
        put(field_name, e, false);
    }

    /**
     * Form mode stores "Checked" or ""; the "" goes straight to put, so the key stays present.
     * Display mode stores "Yes" or "No".
     */
    public void put(String field_name, boolean b, boolean its_a_form) {
        if (its_a_form) {
            put(field_name, b ? "Checked" : "");
        } else {
            put(field_name, b ? "Yes" : "No");
        }
    }

    /**
     * true stores "True" and false removes the key, so getBoolean reads back the same value.
     */
    public void put(String field_name, boolean b) {
        if (b) {
            put(field_name, "True");
        } else {
            remove(field_name);
        }
    }

    public void put(String field_name, Date d, boolean its_a_form) {
        // Only dates whose date part is after Times.baseDate() are formatted; others become "--"
        // in display mode or are removed in form mode.
        if (d != null && Times.datePart(d).after(Times.baseDate())) {
            try {
                put(field_name, Times.dateFormat().format(d));
            } catch (Exception e) {
                // If the shared format throws, the date is formatted again with a cloned copy, so
                // the second attempt does not use the shared instance.
                put(field_name,
                        ((SimpleDateFormat) Times.dateFormat().clone()).format(d));
            }
            if (!its_a_form) {
                // Display mode also stores the abbreviated day name under field_name + "_day",
                // using the default locale.
                put(field_name + "_day", new SimpleDateFormat("E").format(d));
            }
        } else if (!its_a_form) {
            put(field_name, "--");
        } else {
            remove(field_name);
        }
    }

    public static String constructTimeDescription(long t) {
        return constructTimeDescription(t, DEFAULT_LOCALE);
    }

    /**
     * t is a count of minutes. Hours are t / 60 and minutes t % 60, each with a singular or plural
     * word from the locale's resources, joined by "&nbsp;&nbsp;". For example 125 gives "2
     * <hours>&nbsp;&nbsp;5 <mins>", 60 gives "1 <hour>" and 0 gives "".
     */
    public static String constructTimeDescription(long t, Locale locale) {
        StringBuilder sb = new StringBuilder();
        long l = t / 60; // hours
        if (l == 1) {
            sb.append(l).append(" " + StaticResourceUtil.getResource("common.hour", locale));
        }
        if (l > 1) {
            sb.append(l).append(" " + StaticResourceUtil.getResource("common.hours", locale));
        }
        l = t % 60; // minutes
        if (l == 0) {
            return sb.toString();
        }
        if (sb.length() > 0) {
            sb.append("&nbsp;&nbsp;");
        }
        if (l == 1) {
            sb.append(l).append(" " + StaticResourceUtil.getResource("common.min", locale));
        }
        if (l > 1) {
            sb.append(l).append(" " + StaticResourceUtil.getResource("common.mins", locale));
        }
        return sb.toString();
    }

    /**
     * Compact form of the same minute count: 90 gives "1h30m", 60 gives "1h", and 0 gives "".
     */
    public static String constructDurationDescription(long t) {
        StringBuilder sb = new StringBuilder();
        long l = t / 60; // hours
        if (l != 0) {
            sb.append(l).append("h");
        }
        l = t % 60; // minutes
        if (l != 0) {
            sb.append(l).append("m");
        }
        return sb.toString();
    }

    public void putTime(String field_name, long t, boolean its_a_form) {

        // Form mode splits the minutes into field_name + "_h" and field_name + "_m"; for example
        // 125 stores "2" and "5". Display mode stores the description, or "--" when it is empty.
        if (its_a_form) {
            put(field_name + "_h", Long.toString(t / 60));
            put(field_name + "_m", Long.toString(t % 60));
        } else {
            String s = constructTimeDescription(t);
            put(field_name, s.length() > 0 ? s : "--");
        }
    }

    /**
     * Any non-null date is formatted with Times.timeFormat(). A null date becomes "--" in display
     * mode or removes the key in form mode.
     */
    public void putTime(String field_name, Date d, boolean its_a_form) {
        if (d != null) {
            put(field_name, Times.timeFormat().format(d));
        } else if (!its_a_form) {
            put(field_name, "--");
        } else {
            remove(field_name);
        }
    }

    public void putDuration(String field_name, long t, boolean its_a_form) {

        // Same split as putTime in form mode; display mode uses the compact "1h30m" style.
        if (its_a_form) {
            put(field_name + "_h", Long.toString(t / 60));
            put(field_name + "_m", Long.toString(t % 60));
        } else {
            String s = constructDurationDescription(t);
            put(field_name, s.length() > 0 ? s : "--");
        }
    }

    public void putElapsedTime(String field_name, Date d, boolean its_a_form, boolean include_seconds) {

        // HH formats the hour of day in the default time zone, so only the clock reading of the
        // Date is shown.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        if (d != null) {
            if (include_seconds)
                sdf = new SimpleDateFormat("HH:mm:ss");

            put(field_name, sdf.format(d));
        } else if (!its_a_form) {
            put(field_name, "--");
        } else {
            remove(field_name);
        }

    }

    public Date getElapsedTime(String name) throws NumberFormatException {
        return parseElapsedTime(getString(name));
    }

    public static Date parseElapsedTime(String value) throws NumberFormatException {
        return parseElapsedTime(value, DEFAULT_LOCALE);
    }

    /**
     * Tries HH:mm:ss and then HH:mm, and blank input returns Times.baseDate(). Lenient parsing
     * rolls hours of 24 or more into a later day. When the parsed date part lies after the parsed
     * "00:00:00" base, the result combines the time part via Times.addDate with Times.diffDates
     * between the base and the parsed value; otherwise only the time part is returned.
     */
    public static Date parseElapsedTime(String value, Locale locale) throws NumberFormatException {

        if (value == null || value.length() == 0)
            // dafult date
            return Times.baseDate();

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

        try {

            Date dt = sdf.parse(value);
            Date sdf_base = sdf.parse("00:00:00");

            if (Times.datePart(dt).after(sdf_base))
                return Times.addDate(Times.timePart(dt), Times.diffDates(sdf_base, dt));
            else
                return Times.timePart(dt);

        } catch (ParseException e) {

            try {// try format2
                sdf = new SimpleDateFormat("HH:mm");
                Date dt = sdf.parse(value);
                // With the HH:mm pattern, parse reads only the "00:00" prefix of "00:00:00" and
                // ignores the rest, so the base is still midnight.
                Date sdf_base = sdf.parse("00:00:00");

                if (Times.datePart(dt).after(sdf_base))
                    return Times.addDate(Times.timePart(dt), Times.diffDates(sdf_base, dt));
                else
                    return Times.timePart(dt);
            } catch (ParseException ee) {
                throw new NumberFormatException(StaticResourceUtil.getResource("package.parameter.time.invalid", locale, value, ee.getMessage()));
            }
        }

    }

    /**
     * A date whose time part is not after Times.baseDate() is removed even in display mode instead
     * of being shown as "--".
     */
    public void putTimeNonEmpty(String field_name, Date d, boolean its_a_form) {
        if (d != null) {
            if (Times.timePart(d).after(Times.baseDate()))
                put(field_name, Times.timeFormat().format(d));
            else
                remove(field_name);
        } else if (!its_a_form) {
            put(field_name, "--");
        } else {
            remove(field_name);
        }
    }

    public void putTimeRange(String field_beg, Date beg_time, String field_end,
            Date end_time, boolean its_a_form) {
        // If either end is null, each end is handled on its own by putTime.
        if (beg_time == null || end_time == null) {
            putTime(field_beg, beg_time, its_a_form);
            putTime(field_end, end_time, its_a_form);
        } else if (beg_time.equals(end_time)) {
            if (!its_a_form || beg_time.after(Times.baseDate())) {
                putTime(field_beg, beg_time, its_a_form);
                putTime(field_end, end_time, its_a_form);
            } else {
                remove(field_beg);
                remove(field_end);
            }
        } else {
            DateFormat df = Times.timeFormat();
            put(field_beg, df.format(beg_time));
            put(field_end, df.format(end_time));
        }

    }

    /**
     * Form mode writes the "d_" and "t_" keys that getDateTime joins back together. Display mode
     * writes the formatted date-time under field_name and those same two keys, but only when
     * Times.isDateSpecified(d) holds; otherwise it stores "--".
     */
    public void putDateTime(String field_name, Date d, boolean its_a_form) {
        if (its_a_form) {
            put("d_" + field_name, d, true);
            putTime("t_" + field_name, d, true);
        } else if (Times.isDateSpecified(d)) {
            put(field_name, Times.dateTimeFormat().format(d));
            put("d_" + field_name, d, true);
            putTime("t_" + field_name, d, true);
        } else {
            put(field_name, "--");
        }
    }

    public void putDay(String field_name, Date d, boolean its_a_form) {
        if (d != null) {
            put(field_name, new SimpleDateFormat("EEEE").format(d));
        } else if (!its_a_form) {
            put(field_name, "--");
        } else {
            remove(field_name);
        }
    }

    public void putMonthDay(String field_name, Date d, boolean its_a_form) {
        if (d != null) {
            put(field_name, Times.monthDateFormat().format(d));
        } else if (!its_a_form) {
            put(field_name, "--");
        } else {
            remove(field_name);
        }
    }

    /**
     * Stores the exception message, or toString() when the message is null.
     */
    public void put(String field_name, Exception e) {
        if (e.getMessage() != null) {
            put(field_name, e.getMessage());
        } else {
            put(field_name, e.toString());
        }
    }

    /**
     * Every typed put in this class ends here. A null value is replaced with the text "Unspecified
     * parameter value", so a later getInt on that key throws instead of returning its default.
     * Hashtable itself rejects a null key.
     */
    @Override
    public synchronized Object put(String key, Object value) {
        if (null == value)
            value = "Unspecified parameter value";
        if (TraceDebug.isEnabled()) {
            putPuttingPoint(key);
        }
        return super.put(key, value);
    }

    /**
     * Creates the map on first use, which covers tracing that was enabled after this instance was
     * constructed.
     */
    private void putPuttingPoint(String key) {
        if (puttingPoint == null) {
            puttingPoint = new HashMap<String, String>();
        }
        puttingPoint.put(key, getStackTracePath(Thread.currentThread().getStackTrace()));
    }

    /**
     * Starts at frame 3 to skip Thread.getStackTrace, putPuttingPoint and put. Only frames whose
     * class name starts with "AN" or "Active" are kept, one per line, and every line after the
     * first is indented.
     */
    private String getStackTracePath(StackTraceElement[] traces) {
        StringBuilder s = new StringBuilder();
        for (int i = 3; i < traces.length; i++) {
            StackTraceElement trace = traces[i];
            if (trace.getClassName().startsWith("AN") || trace.getClassName().startsWith("Active")) {
                if (i != 3) {
                    s.append("    ");
                }
                s.append(trace.getClassName()).append(".").append(trace.getMethodName()).append(":").append(trace.getLineNumber()).append('\n');
            }
        }
        return s.toString();
    }

    /**
     * Throws when TraceDebug is disabled. When it is enabled, a key never stored since tracing
     * began gives null.
     */
    public String getPuttingPoint(String key) {
        if (TraceDebug.isEnabled()) {
            return puttingPoint.get(key);
        } else {
            throw new UnsupportedOperationException("Can't get putting point if TraceDebug is not enabled.");
        }
    }

    /**
     * Unit suffixes indexed by the unit order worked out in putFileSize.
     */
    private static final String[] file_size_unit_name = {
        "b",
        "kb",
        "mb",
        "gb"
    };
    private static final int file_size_unit_order_max = 3;

    /**
     * Form mode stores the raw byte count. Display mode shifts the count right by 10 bits per
     * step, multiplying the unit by 1024 each time, divides by the unit, rounds to two decimals
     * and drops a ".0". For example 1536 gives "1.5kb", 2048 gives "2kb" and 500 gives "500b".
     */
    public void putFileSize(String field_name, int file_size,
            boolean its_a_form) {
        if (its_a_form) {
            put(field_name, file_size);
        } else {
            int unit_order = 0;
            int unit_size = 1;
            int n = file_size;
            while ((n >>= 10) > 0) {
                unit_order++;
                unit_size <<= 10;
                if (unit_order > file_size_unit_order_max) {
                    break;
                }
            }
            BigDecimal amount = new BigDecimal((double) file_size / unit_size);
            double dv = amount.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .doubleValue();
            int iv = (int) dv;
            String str = "";
            // An integral rounded value is printed as an int, so 2.0 appears as "2" rather than
            // "2.0".
            if (dv == iv)
                str = Integer.toString(iv);
            else {
                str = Double.toString(dv);
            }
            put(field_name, str + file_size_unit_name[unit_order]);
        }
    }

    /**
     * Removes matching keys through the key-set iterator. Calling remove on the table inside this
     * loop would instead make the iterator throw ConcurrentModificationException.
     */
    public void clearWithPrefix(String prefix) {
        for (Iterator<String> itr = keySet().iterator(); itr.hasNext();) {
            if (itr.next().startsWith(prefix)) {
                itr.remove();
            }
        }

    }

    /**
     * Same fallback chain as the three-argument parseTime, except that the caller's format is
     * tried first instead of Times.timeFormat().
     */
    public static Date parseTime(String d, Date default_value,
            DateFormat tf, Locale locale)
            throws NumberFormatException {
        if (d == null)
            return default_value;
        if (d.length() == 0)
            return Times.baseDate();

        try { // try format1
            return buildTime(d, tf);
        } catch (ParseException e) {
            for (TimeFormatType ftype : Times.TimeFormatType.values()) {
                try {
                    return buildTime(d, ftype.format());
                } catch (ParseException e1) {
                    continue;
                }
            }
            try { // try format2
                return buildTime(d, DateFormat.getTimeInstance(DateFormat.SHORT));
            } catch (ParseException pe) {
                try { // try format3
                    return buildTime(d, DateFormat.getTimeInstance(DateFormat.MEDIUM));
                } catch (ParseException pee) {
                    try { // try format4
                        return buildTime(d, DateFormat.getTimeInstance(DateFormat.LONG));
                    } catch (ParseException peee) {
                        // try Elapse format
                        return parseElapsedTime(d, locale);
                    }
                }
            }
        }
    }
}
