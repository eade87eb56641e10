/*
 * Serves localized strings from the "multilingual" resource bundles, loaded through UTF8Control
 * and cached per Locale. A lookup tries the requested locale first and falls back to en_US when
 * that yields an empty or missing value. Lookup failures give "" rather than an exception.
 */
package com.alrorel.multilingual;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class DefaultStaticResource
        implements StaticResource
{

    /**
     * resource bundle name
     */
    private static final String RESOURCE_BASE_NAME = "multilingual";
    /**
     * Language=EN, Country=US.
     */
    private static final Locale DEFAULT_LOCALE = new Locale("en", "US");


    /**
     * cache
     * Map<Locale, ResourceBundle>
     */
    private Map<Locale, ResourceBundle> cachedResourceBundles = new ConcurrentHashMap<Locale, ResourceBundle>();

    public DefaultStaticResource()
    {
        super();
    }

    /**
     * get resource
     *
     * @param key           key
     * @param currentLocale currentLocale
     * @return String
     */
    public String getResource(String key, Locale currentLocale)
    {
        // An empty key or null locale short-circuits to "" with no bundle access.
        if (StringUtils.isEmpty(key) || (currentLocale == null))
        {
            return "";
        }

        // Trace: key "title" with fr_FR. If the French lookup returns "" (missing key, missing
        // bundle or an empty value), the key is retried against en_US. If that also misses, the
        // result is "".
        String ret = getResourceOnlyBySpecialLocale(key, currentLocale);
        if (!StringUtils.isEmpty(ret))
        {
            return ret;
        }
        // When the caller already asked for en_US, the fallback would repeat the same lookup, so
        // the empty result is returned directly.
        if (currentLocale.equals(DEFAULT_LOCALE))
        {
            return ret;
        }
        return getResourceOnlyBySpecialLocale(key, DEFAULT_LOCALE);
    }

    /**
     * get resource
     *
     * @param key           key
     * @param currentLocale currentLocale
     * @param paras         paras
     * @return String
     */
    public String getResource(String key, Locale currentLocale, String... paras)
    {
        String ret = getResource(key, currentLocale);
        // The looked-up text is used as a MessageFormat pattern, so single quotes in it follow
        // MessageFormat quoting rules. A missing key formats to "".
        return MessageFormat.format(ret, paras);
    }

    /**
     * get resource
     *
     * @param key           key
     * @param currentLocale currentLocale
     * @return String
     */
    private String getResourceOnlyBySpecialLocale(String key, Locale currentLocale)
    {
        if (StringUtils.isEmpty(key) || (currentLocale == null))
        {
            return "";
        }
        ResourceBundle rb = getResourceBundleFromCache(currentLocale);
        if (rb == null)
        {
            return "";
        }
        String ret = null;
        try
        {
            ret = rb.getString(key);
        }
        catch (MissingResourceException e)
        {
            // A missing key becomes "" so that getResource can try the default locale.
            ret = "";
        }
        return ret;
    }


    /**
     * getResourceBundle from cache
     *
     * @param currentLocale currentLocale
     * @return ResourceBundle
     */
    private ResourceBundle getResourceBundleFromCache(Locale currentLocale)
    {
        if (currentLocale == null)
        {
            return null;
        }
        // A failed load returns before caching, so each call for that locale retries getBundle.
        // Successful bundles are reused for later lookups.
        if (!cachedResourceBundles.containsKey(currentLocale))
        {
            ResourceBundle rb = null;
            try
            {
                rb = ResourceBundle.getBundle(RESOURCE_BASE_NAME, currentLocale, new UTF8Control());
            }
            catch (MissingResourceException e)
            {
                return null;
            }
            cachedResourceBundles.put(currentLocale, rb);
        }
        return cachedResourceBundles.get(currentLocale);
    }

}
