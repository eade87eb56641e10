/*
 * Turns dates into localized display strings. Each public method first picks a SimpleDateFormat
 * from a DateTimeFormatConfiguration. formatDate formats a single date and may put a French
 * article in front of it. The other format methods fill the formatted dates into a multilingual
 * template, whose resource key is built from the configuration flags and the pattern.
 * Configurations come from the nested builder, which rejects a missing locale. formatDateToDate
 * also changes the configuration it is given.
 */
package DrateFen.Tools;

import com.alrorel.multilingual.StaticResourceUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

public class DateTimeFormat {

    private static final String MULTILINGUAL_RESOURCES_PREFIX = "common.dateAndTime.";

    private static final String MULTILINGUAL_RESOURCES_FRENCH_SPECIAL_HANDLING_PREFIX = "frenchSpecialHandling.";

    private static final String MULTILINGUAL_RESOURCES_START_WITH_UPPER_CAE_PREFIX = "startsWithUpperCase.";

    private static final String MULTILINGUAL_RESOURCE_FROM_DATE = "fromDate";

    private static final String MULTILINGUAL_RESOURCE_TO_DATE = "toDate";

    private static final String MULTILINGUAL_RESOURCE_DATE_TO_DATE = "dateToDate";

    private static final String MULTILINGUAL_RESOURCE_FROM_DATE_TO_DATE = "fromDateToDate";

    /**
     * This pattern will match date format like "dd MMM yyyy", "ddMMMyyyy",  "dMMM yy" etc
     */
    private static final Pattern DATE_FORMAT_PATTERN_NEEDS_FRENCH_SPECIAL_HANDLING = Pattern.compile("^\\s*d+\\s*M{3,}.*");

    /**
     * The result is the article prefix plus the formatted date. For Canadian French with a pattern
     * such as "dd MMM yyyy", the prefix is "le ", or "Le " when capitalization is on; in all other
     * cases it is empty.
     */
    public static String formatDate(java.util.Date date, DateTimeFormatConfiguration configuration) {
        SimpleDateFormat dateFormatter = getDateFormatFromConfiguration(configuration);
        String prefix = getPrefix(configuration, dateFormatter);
        return prefix + dateFormatter.format(date);
    }

    /**
     * The single formatted date is passed as the template argument under the "toDate" key. No
     * article prefix is added here, so any wording comes from the template.
     */
    public static String formatToDate(Date date, DateTimeFormatConfiguration config) {
        SimpleDateFormat dateFormatter = getDateFormatFromConfiguration(config);
        return getDateDescription(config, dateFormatter, MULTILINGUAL_RESOURCE_TO_DATE, date);
    }

    public static String formatFromDate(Date date, DateTimeFormatConfiguration config) {
        SimpleDateFormat dateFormatter = getDateFormatFromConfiguration(config);
        return getDateDescription(config, dateFormatter, MULTILINGUAL_RESOURCE_FROM_DATE, date);
    }

    /**
     * Both dates go through the same formatter, and the template gets them in the order fromDate,
     * endDate.
     */
    public static String formatFromDateToDate(Date fromDate, Date endDate, DateTimeFormatConfiguration config) {
        SimpleDateFormat dateFormatter = getDateFormatFromConfiguration(config);
        return getDateDescription(config, dateFormatter, MULTILINGUAL_RESOURCE_FROM_DATE_TO_DATE, fromDate, endDate);
    }

    // Note: sets capitalizeTheFirstLetter to false on the given config
    public static String formatDateToDate(final Date beginDate, final Date endDate, DateTimeFormatConfiguration config) {

        // Define a format of the date according to the config and the Locale
        SimpleDateFormat simpleDateFormat = getDateFormatFromConfiguration(config);

        // Capitalization is turned off before the prefix and the template key are chosen, so the
        // prefix is always lowercase "le " and the key never gets the startsWithUpperCase segment.
        // The flag stays false on the caller's config, so later calls that reuse this config also
        // lose capitalization.
        config.capitalizeTheFirstLetter = false;

        String prefix = getPrefix(config, simpleDateFormat);

        // The article prefix goes in front of the whole filled template, not in front of each date
        // inside it.
        return prefix + getDateDescription(config, simpleDateFormat, MULTILINGUAL_RESOURCE_DATE_TO_DATE, beginDate, endDate);

    }


    // Formats each date and fills them into the multilingual template for the given resource key
    private static String getDateDescription(DateTimeFormatConfiguration configuration,
                                             SimpleDateFormat dateFormatter,
                                             String multilingualResourceFromDate,
                                             java.util.Date... dates) {
        // All dates are checked before any formatting, so a single null element throws
        // IllegalArgumentException, and nothing is looked up.
        if (dates == null || dates.length == 0 || Arrays.stream(dates).anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Invalid dates to format.");
        }
        // The key is built before formatting. It depends only on the configuration and the
        // pattern, not on the dates themselves.
        String multilingualTemplateKey = getMultilingualResourceKey(configuration, dateFormatter, multilingualResourceFromDate);
        String[] datesStr = new String[dates.length];
        for (int i = 0; i < dates.length; i++) {
            datesStr[i] = dateFormatter.format(dates[i]);
        }
        // The formatted strings are passed positionally as template arguments, so template
        // placeholders must match the order of the dates given to this method.
        return StaticResourceUtil.getResource(multilingualTemplateKey, configuration.locale, datesStr);
    }

    /**
     * Only formatDate and formatDateToDate call this helper. The other methods rely on the
     * template key variant to supply any article.
     */
    private static String getPrefix(DateTimeFormatConfiguration config, SimpleDateFormat dateFormatter) {
        String prefix = "";
        if (needSpecialFrenchHandling(config, dateFormatter)) {
            if (config.capitalizeTheFirstLetter) {
                prefix = "Le ";
            } else {
                prefix = "le ";
            }
        }
        return prefix;
    }

    private static String getMultilingualResourceKey(DateTimeFormatConfiguration config, SimpleDateFormat dateFormatter, String resourceKey) {
        // Example of key assembly: a Canadian French locale, the pattern "dd MMM yyyy",
        // capitalization on and the resource "toDate" give
        // "common.dateAndTime.frenchSpecialHandling.startsWithUpperCase.toDate". The pattern "MMM
        // d" with capitalization off gives just "common.dateAndTime.toDate".
        String multilingualTemplateKey = MULTILINGUAL_RESOURCES_PREFIX;
        // This test calls locale.equals directly, so the locale must not be null here. The builder
        // path ensures this, but setLocale does not.
        if (config.enableUpdatedFrenchTranslation && config.locale.equals(Locale.CANADA_FRENCH)
                && patternNeedSpecialFrenchHandling(dateFormatter.toPattern())) {
            multilingualTemplateKey += MULTILINGUAL_RESOURCES_FRENCH_SPECIAL_HANDLING_PREFIX;
        }
        if (config.capitalizeTheFirstLetter) {
            multilingualTemplateKey += MULTILINGUAL_RESOURCES_START_WITH_UPPER_CAE_PREFIX;
        }
        multilingualTemplateKey += resourceKey;
        return multilingualTemplateKey;
    }

    private static boolean needSpecialFrenchHandling(DateTimeFormatConfiguration configuration, SimpleDateFormat dateFormatter) {
        // All three conditions must hold: the translation flag is on, the locale is Canadian
        // French, and the pattern puts the day before a textual month.
        return configuration.enableUpdatedFrenchTranslation && localeNeedSpecialFrenchHandling(configuration.locale) &&
                patternNeedSpecialFrenchHandling(dateFormatter.toPattern());
    }

    private static SimpleDateFormat getDateFormatFromConfiguration(DateTimeFormatConfiguration config) {
        // Define a format of the date according to the config and the Locale
        SimpleDateFormat formatter;
        // A pattern string takes precedence over a supplied formatter, even when both are set.
        // When neither is set, the locale default is used.
        if (config.dateFormatPattern != null) {
            // Generate a correct format for the current locale according to the provided pattern
            formatter = Times.convertDateTime(new SimpleDateFormat(config.dateFormatPattern), config.locale);
        } else if (config.dateTimeFormat != null) {
            // The configuration's own formatter object is returned as is, so every call that uses
            // this configuration shares it.
            formatter = config.dateTimeFormat;
        } else {
            // Otherwise use the default date format for the locale
            formatter = Times.dateFormat(config.locale);
        }
        return formatter;
    }

    private static boolean patternNeedSpecialFrenchHandling(String pattern) {
        // The whole pattern must match. "d MMMM yyyy" and "ddMMMyy" match. "dd/MM/yyyy" does not,
        // because the month is numeric, and "MMM d" does not, because the day does not come first.
        return DATE_FORMAT_PATTERN_NEEDS_FRENCH_SPECIAL_HANDLING.matcher(pattern).matches();
    }

    private static boolean localeNeedSpecialFrenchHandling(Locale locale) {
        return locale != null && locale.equals(Locale.CANADA_FRENCH);
    }

    /**
     * Unlike needSpecialFrenchHandling, this ignores the enableUpdatedFrenchTranslation flag and
     * only checks the pattern and the locale.
     */
    public static boolean isNeedSpecialFrenchHandling(String pattern, Locale locale) {
        return patternNeedSpecialFrenchHandling(pattern) && localeNeedSpecialFrenchHandling(locale);
    }

    /**
     * Holds the formatting options read by the static methods. It can only be created through the
     * builder, but the setters can change fields afterwards without running the locale check
     * again.
     */
    public static class DateTimeFormatConfiguration {
        private boolean enableUpdatedFrenchTranslation = true;
        private Locale locale;
        private String dateFormatPattern;
        private SimpleDateFormat dateTimeFormat;
        private boolean capitalizeTheFirstLetter;

        private DateTimeFormatConfiguration() {
        }

        public static DateTimeFormatConfigurationBuilder builder() {
            return new DateTimeFormatConfigurationBuilder();
        }

        private void validateConfiguration() {
            if (locale == null) {
                throw new IllegalArgumentException("Must provide locale to format dates");
            }
        }

        public boolean isEnableUpdatedFrenchTranslation() {
            return enableUpdatedFrenchTranslation;
        }

        public void setEnableUpdatedFrenchTranslation(boolean enableUpdatedFrenchTranslation) {
            this.enableUpdatedFrenchTranslation = enableUpdatedFrenchTranslation;
        }

        public Locale getLocale() {
            return locale;
        }

        public void setLocale(Locale locale) {
            this.locale = locale;
        }

        public String getDateFormatPattern() {
            return dateFormatPattern;
        }

        public void setDateFormatPattern(String dateFormatPattern) {
            this.dateFormatPattern = dateFormatPattern;
        }

        public SimpleDateFormat getDateTimeFormat() {
            return dateTimeFormat;
        }

        public void setDateTimeFormat(SimpleDateFormat dateTimeFormat) {
            this.dateTimeFormat = dateTimeFormat;
        }

        public boolean isCapitalizeTheFirstLetter() {
            return capitalizeTheFirstLetter;
        }

        public void setCapitalizeTheFirstLetter(boolean capitalizeTheFirstLetter) {
            this.capitalizeTheFirstLetter = capitalizeTheFirstLetter;
        }

        /**
         * Copies every builder field and then validates. An unset locale makes construction throw
         * IllegalArgumentException.
         */
        private DateTimeFormatConfiguration(DateTimeFormatConfigurationBuilder builder) {
            dateFormatPattern = builder.dateFormatPatter;
            enableUpdatedFrenchTranslation = builder.enableUpdatedFrenchTranslation;
            locale = builder.locale;
            dateTimeFormat = builder.dateTimeFormat;
            capitalizeTheFirstLetter = builder.capitalizeTheFirstLetter;
            validateConfiguration();
        }

        /**
         * Defaults: the updated French translation is enabled, capitalization is off, and the
         * locale, pattern and formatter start out null. The dateFormatPatter value becomes the
         * configuration's dateFormatPattern.
         */
        public static class DateTimeFormatConfigurationBuilder {
            private boolean enableUpdatedFrenchTranslation = true;
            private Locale locale;
            private String dateFormatPatter;
            private SimpleDateFormat dateTimeFormat;
            private boolean capitalizeTheFirstLetter = false;

            private DateTimeFormatConfigurationBuilder() {
            }

            public DateTimeFormatConfigurationBuilder capitalizeTheFirstLetter(boolean capitalizeTheFirstLetter) {
                this.capitalizeTheFirstLetter = capitalizeTheFirstLetter;
                return this;
            }

            public DateTimeFormatConfigurationBuilder enableUpdatedFrenchTranslation(boolean enableUpdatedFrenchTranslation) {
                this.enableUpdatedFrenchTranslation = enableUpdatedFrenchTranslation;
                return this;
            }

            public DateTimeFormatConfigurationBuilder locale(Locale locale) {
                this.locale = locale;
                return this;
            }

            public DateTimeFormatConfigurationBuilder dateFormatPatter(String dateFormatPatter) {
                this.dateFormatPatter = dateFormatPatter;
                return this;
            }

            public DateTimeFormatConfigurationBuilder dateTimeFormat(SimpleDateFormat dateTimeFormat) {
                this.dateTimeFormat = dateTimeFormat;
                return this;
            }

            /**
             * Each call builds a new, independent configuration from the builder's current values.
             * It throws if no locale has been set.
             */
            public DateTimeFormatConfiguration build() {
                return new DateTimeFormatConfiguration(this);
            }
        }
    }
}
