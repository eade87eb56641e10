/*
 * Builds NumberFormat currency formatters from a configuration made through a builder. Only one
 * case differs from US formatting: the French flag set together with the Canada French locale.
 * That case uses the locale's own format with negatives wrapped as "(" ... " $)"; every other
 * combination yields the US format.
 */
package DrateFen.Tools;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class CurrencyFormat {
    /**
     * Format a BigDecimal value according to configuration - use <strong>{@link CurrencyFormatConfiguration#builder()}</strong> to construct format config
     * The default configuration uses the US currency format.
     * If the French format is enabled and the locale is Canadian French, negative amounts end with " $)".
     */
    public static String formatCurrency(BigDecimal amount, CurrencyFormatConfiguration configuration) {
        // A null amount is rejected here; a null configuration is rejected by getCurrencyFormat.
        if (amount == null) {
            throw new IllegalArgumentException("Invalid currency format parameters: the currency amount is null.");
        }
        // A new formatter is built on every call.
        final NumberFormat formatter = getCurrencyFormat(configuration);
        return formatter.format(amount);
    }

    public static NumberFormat getCurrencyFormat(CurrencyFormatConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("Invalid parameters for currency format: the format configuration is null");
        }
        NumberFormat currencyFormat;
        // Both conditions must hold. The flag with Locale.FRANCE, or Locale.CANADA_FRENCH without
        // the flag, both fall to the US format, so the configured locale is otherwise ignored.
        if (configuration.enableFrenchCurrencyFormat && Locale.CANADA_FRENCH.equals(configuration.locale)) {
            currencyFormat = NumberFormat.getCurrencyInstance(configuration.locale);
            // override the negative prefix and suffix of the locale's DecimalFormat
            DecimalFormat frenchCurrencyFormat = null;
            try {
                frenchCurrencyFormat = (DecimalFormat) currencyFormat;
            } catch (ClassCastException castException) {
                throw new ClassCastException("Cannot get a proper decimal formatter when format currency");
            }

            // Only the negative pattern changes: a negative amount prints as "(", then the
            // locale's digits, then " $)". Positive amounts keep the locale's own format.
            frenchCurrencyFormat.setNegativePrefix("(");
            frenchCurrencyFormat.setNegativeSuffix(" $)");
        } else {
            // otherwise the US currency format is used
            currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
        }

        return currencyFormat;
    }

    public static class CurrencyFormatConfiguration {
        boolean enableFrenchCurrencyFormat;
        /**
         * Defaults to US and is overwritten by the builder's locale.
         */
        Locale locale = Locale.US;

        private CurrencyFormatConfiguration(CurrencyFormatConfigurationBuilder builder) {
            // The builder also defaults its locale to US, so this fires only after an explicit
            // locale(null).
            if (builder.locale == null) {
                throw new IllegalArgumentException("Require locale context to format currency.");
            }
            this.locale = builder.locale;
            this.enableFrenchCurrencyFormat = builder.enableFrenchCurrencyFormat;
        }

        private CurrencyFormatConfiguration() {
        }
        
        public static CurrencyFormatConfigurationBuilder builder() {
            return new CurrencyFormatConfigurationBuilder();
        }

        public static class CurrencyFormatConfigurationBuilder {
            boolean enableFrenchCurrencyFormat;
            Locale locale = Locale.US;

            private CurrencyFormatConfigurationBuilder() {
            }

            public CurrencyFormatConfigurationBuilder enableFrenchCurrencyFormat(boolean enableFrenchCurrencyFormat) {
                this.enableFrenchCurrencyFormat = enableFrenchCurrencyFormat;
                return this;
            }

            public CurrencyFormatConfigurationBuilder locale(Locale locale) {
                this.locale = locale;
                return this;
            }

            /**
             * Each build returns a new configuration holding the builder's current values, so the
             * builder can be reused.
             */
            public CurrencyFormatConfiguration build() {
                return new CurrencyFormatConfiguration(this);
            }
        }
    }
}
