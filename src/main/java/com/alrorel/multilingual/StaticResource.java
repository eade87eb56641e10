package com.alrorel.multilingual;

import java.util.Locale;

/**
 * Generic Static Resource class
 *
 */
public interface StaticResource
{
    /**
     * Get resource by specify key and Locale.
     * Use "key" & "Default Locale" if not found.
     *
     * @param key           key
     * @param currentLocale currentLocale
     * @return String
     */
    public String getResource(String key, Locale currentLocale);

    /**
     * Get resource by specify key and Locale.
     * Use "key" & "Default Locale" if not found.
     *
     * @param key           key
     * @param currentLocale currentLocale
     * @param paras  MessageFormat
     * @return String
     */
    public String getResource(String key, Locale currentLocale, String... paras);
}
