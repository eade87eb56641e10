package com.alrorel.multilingual;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * StaticResourceUtil class.
 *
 */
public class StaticResourceUtil
{

    private static final String KEY_NAME = "StaticResource";

    public static final Locale DEFAULT_LOCALE = Locale.US;

    private static final Map<String, StaticResource> singletonMap = new ConcurrentHashMap<String, StaticResource>();

    /**
     * Get resource by specify key and Locale.
     * Use "key" & "Default Locale" if not found.
     * Single quotes are escaped before formatting.
     *
     * @param key           key
     * @param currentLocale currentLocale
     * @param paras         paras
     * @return String
     */
    public static String getResource(String key, Locale currentLocale, String... paras)
    {
        return getResource(key, currentLocale, true, paras);
    }

    /**
     * Get resource by specify key and Locale.
     * Use "key" & "Default Locale" if not found.
     *
     * @param key           key
     * @param currentLocale currentLocale
     * @return String
     */
    public static String getResource(String key, Locale currentLocale)
    {
        // Check-then-put is not atomic, so two threads may each create an instance; the later put
        // wins and both results are usable.
        if (!singletonMap.containsKey(KEY_NAME))
        {
            singletonMap.put(KEY_NAME, new DefaultStaticResource());
        }

        return singletonMap.get(KEY_NAME).getResource(key, currentLocale);

    }


    /**
     * Get resource by specify key and Locale.
     * Use "key" & "Default Locale" if not found.
     *
     * @param key             key
     * @param currentLocale   currentLocale
     * @param isReplaceSingleQuote isReplaceSingleQuote
     * @param paras           paras
     * @return String
     */
    public static String getResource(String key, Locale currentLocale, boolean isReplaceSingleQuote, String... paras)
    {
        String ret = getResource(key, currentLocale);
        if (isReplaceSingleQuote)
        {
            ret = replaceSingleQuote(ret);
        }

        // Quotes are doubled first because MessageFormat treats a single ' as the start of a
        // quoted section, which would leave placeholders after it unreplaced.
        return MessageFormat.format(ret, paras);
    }

    /**
     * Replace a single ' with '' when it is both preceded and followed by a character other than '.
     * Quotes at the start or end of the text, and quotes already doubled, remain unchanged.
     * <p/>
     * Sample:
     * Can't --> Can''t
     * Don' --> Don'
     * 'Ca --> 'Ca
     * Sample'; --> Sample'';
     * Sample';' --> Sample'';'
     * Sample'' --> Sample''
     * @param text text
     * @return String
     */
    static String replaceSingleQuote(String text)
    {
        // The lookarounds need a non-quote character on both sides, so quotes at the ends of the
        // text and already doubled '' are left as they are, e.g. "Can't" becomes "Can''t", "''"
        // stays unchanged.
        return text.replaceAll("(?<=[^'])'(?=[^'])", "''");
    }
}
