/*
 * Checks currency and percent formatting, percentage and discount arithmetic, proration whose
 * shares add up to the total, and how the tax slots map to GL and POS taxes. Expected values are
 * BigDecimal, whose equality also compares scale.
 */
package DrateFen.Tools;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import DrateFen.PointOfSale.POSTax;

/** L3: money formatting and arithmetic, and the tax slots. */
class MoneyTest
{
	@Test
	void amountsFormatAndDivide()
	{
		assertEquals("$1,234.50", Numbers.formatCurrency(new BigDecimal("1234.5"), Locale.US));
		CurrencyFormat.CurrencyFormatConfiguration fr = CurrencyFormat.CurrencyFormatConfiguration.builder()
				.locale(Locale.CANADA_FRENCH).enableFrenchCurrencyFormat(true).build();
		// The French format puts a negative in parentheses with the symbol last; non-breaking
		// spaces are replaced before comparing.
		assertEquals("(1 234,50 $)", CurrencyFormat.formatCurrency(new BigDecimal("-1234.50"), fr).replace('\u00a0', ' '));
		// Without the French flag, the same locale gives -$12.50.
		assertEquals("-$12.50", CurrencyFormat.formatCurrency(new BigDecimal("-12.50"), CurrencyFormat.CurrencyFormatConfiguration.builder().locale(Locale.CANADA_FRENCH).build()));
		assertEquals(new BigDecimal("30.00"), Numbers.percentage(new BigDecimal("200.00"), new BigDecimal("15")));
		// 15% of 19.99 is 2.9985, which is expected as 3.00.
		assertEquals(new BigDecimal("3.00"), Numbers.discount(new BigDecimal("19.99"), new BigDecimal("15")));
		assertEquals("12.50%", Numbers.formatPercent(new BigDecimal("12.5"), Locale.US));
		assertEquals("0%", Numbers.formatPercent(BigDecimal.ZERO, Locale.US));
	}

	@Test
	void proratedSharesAddUpToTheTotal()
	{
		// 10.00 split over three equal weights: if the first two shares are 3.33, the last must be
		// 3.34 to reach 10.00.
		ProRater rater = new ProRater(new BigDecimal("10.00"), new BigDecimal("3"));
		BigDecimal first = rater.nextProrate(BigDecimal.ONE, false);
		BigDecimal second = rater.nextProrate(BigDecimal.ONE, false);
		BigDecimal last = rater.nextProrate(BigDecimal.ONE, true);
		assertEquals(new BigDecimal("3.33"), first);
		assertEquals(new BigDecimal("10.00"), first.add(second).add(last));
		// Once the last share is taken, further calls give zero.
		assertEquals(BigDecimal.ZERO, rater.nextProrate(BigDecimal.ONE, true));
	}

	@Test
	void taxSlotsPairWithTheirGLAndPOSTaxes()
	{
		assertEquals(8, Tax.number_of_taxes);
		assertEquals("3", Tax.whichTax.tax3.index());
		assertEquals(GLTax.whichTax.tax3, Tax.whichTax.tax3.whichGLTax());
		assertEquals(POSTax.whichTax.tax3, Tax.whichTax.tax3.whichPOSTax());
		// tax3 sits at ordinal 2 of the POS slots.
		assertEquals(2, Tax.whichTax.tax3.whichPOSTax().ordinal());
		BigDecimal[] copy = Tax.copySet(new BigDecimal[] {BigDecimal.ONE});
		assertEquals(BigDecimal.ONE, copy[0]);
		// copySet pads a short array with zeros out to all eight slots.
		assertEquals(BigDecimal.ZERO, copy[7]);
	}
}
