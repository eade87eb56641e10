/*
 * Static helpers for English or resource-based ordinal suffixes, percentage and discount
 * arithmetic on BigDecimal, and percent and currency formatting. The arithmetic methods keep the
 * scale of the input amount, so money values keep their decimal places. The locale-aware suffix
 * and currency-format methods read resource text and an organisation setting through
 * StaticInvokerHelper.
 */
package DrateFen.Tools;

import com.alrorel.libcontext.LibOrgContext;
import com.alrorel.multilingual.StaticResourceUtil;
import com.alrorel.util.legacy.StaticInvokerHelper;
import com.alrorel.util.legacy.functions.NoneParameterFunction;
import com.alrorel.util.legacy.functions.TwoParametersFunction;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public abstract class Numbers {
  public static String toShortString(int num) {
    String s = Integer.toString(num);
    int remainder = num % 10;
    if (remainder == 1 && num != 11)
      return s + "st";
    if (remainder == 2 && num != 12)
      return s + "nd";
    if (remainder == 3 && num != 13)
      return s + "rd";
    return s + "th";
  }

  /**
   * Uses the same 11/12/13 exclusions as the plain overload, but takes the suffix from the
   * resource keys common.first/second/third/fourth.short for the locale. "fourth" covers every
   * other ending.
   */
  public static String toShortString(int num, Locale locale) {
    String s = Integer.toString(num);
    int remainder = num % 10;
    if (remainder == 1 && num != 11)
      return s + StaticInvokerHelper.call((Serializable & TwoParametersFunction<String, Locale, String>) (resourceKey, resourceLocale) -> StaticResourceUtil.getResource(resourceKey, resourceLocale), "common.first.short", locale);
    if (remainder == 2 && num != 12)
      return s + StaticInvokerHelper.call((Serializable & TwoParametersFunction<String, Locale, String>) (resourceKey, resourceLocale) -> StaticResourceUtil.getResource(resourceKey, resourceLocale), "common.second.short", locale);
    if (remainder == 3 && num != 13)
      return s + StaticInvokerHelper.call((Serializable & TwoParametersFunction<String, Locale, String>) (resourceKey, resourceLocale) -> StaticResourceUtil.getResource(resourceKey, resourceLocale), "common.third.short", locale);
    return s + StaticInvokerHelper.call((Serializable & TwoParametersFunction<String, Locale, String>) (resourceKey, resourceLocale) -> StaticResourceUtil.getResource(resourceKey, resourceLocale), "common.fourth.short", locale);
  }

  public static String toString(int num) {
    return Integer.toString(num);
  }

  public static BigDecimal percentage(BigDecimal amount, BigDecimal percent) {
    return percentage(amount, percent, BigDecimal.ROUND_HALF_UP);
  }

  /**
   * Null or zero percent gives BigDecimal.ZERO at scale 0. Otherwise, for example, 200.00 at 15
   * becomes 200.00 × 0.15 = 30.0000, set back to scale 2 as 30.00. amount must not be null.
   */
  public static BigDecimal percentage(BigDecimal amount, BigDecimal percent, int rounding) {
    if (percent == null || percent.signum() == 0)
      return BigDecimal.ZERO;
    return amount.multiply(percent.movePointLeft(2)).setScale(amount.scale(), rounding);
  }

  public static String formatPercent(BigDecimal percentage) {
    return formatPercent(percentage, Locale.getDefault(Locale.Category.FORMAT));
  }

  /**
   * The percent instance multiplies by 100 when formatting, so the point is first shifted left by
   * the same two places. For example, 12.5 becomes 0.125 and prints as "12.50%". Zero is not
   * shifted and prints with no decimals.
   */
  public static String formatPercent(BigDecimal percentage, Locale locale) {
    NumberFormat nf = NumberFormat.getPercentInstance(locale);
    int decimals = (percentage.signum() == 0)?0:2;
    nf.setMinimumFractionDigits(decimals);
    return nf.format(percentage.movePointLeft(decimals));
  }

  public static String formatCurrency(BigDecimal number) {
    return NumberFormat.getCurrencyInstance().format(number);
  }

  public static String formatCurrency(BigDecimal number, Locale locale) {
    return getCurrencyFormat(locale).format(number);
  }

  /**
   * The Canadian French currency flag comes from the organisation context, so the result can
   * differ between organisations for the same locale.
   */
  public static NumberFormat getCurrencyFormat(Locale locale) {
    final LibOrgContext ctx = StaticInvokerHelper.call((Serializable & NoneParameterFunction<LibOrgContext>) LibOrgContext::getOrgContext);
    final CurrencyFormat.CurrencyFormatConfiguration currencyFormatConfig = CurrencyFormat.CurrencyFormatConfiguration.builder().enableFrenchCurrencyFormat(ctx.isEnableCanadaFrenchCurrencyFormat()).locale(locale).build();
    return CurrencyFormat.getCurrencyFormat(currencyFormatConfig);
  }

  /**
   * Currency.getInstance throws IllegalArgumentException if the default locale has no supported
   * country, for example a language-only locale.
   */
  public static String currencySymbol() {
    return Currency.getInstance(Locale.getDefault()).getSymbol();
  }

  public static BigDecimal discount(BigDecimal list, BigDecimal discount) {
    return discount(list, discount, list.scale());
  }

  /**
   * Returns the discount amount, not the discounted price. The price is rounded first, so the
   * discount absorbs the rounding. For example, 19.99 at 10: 19.99 − 1.9990 = 17.9910, rounded to
   * 17.99, so the result is 2.00. A null discount gives ZERO.
   */
  public static BigDecimal discount(BigDecimal list, BigDecimal discount, int scale) {
    if (discount == null)
      return BigDecimal.ZERO;
    BigDecimal discounted_price = list.subtract(list.multiply(discount).movePointLeft(2)).setScale(scale, BigDecimal.ROUND_HALF_UP);
    return list.subtract(discounted_price);
  }
}
