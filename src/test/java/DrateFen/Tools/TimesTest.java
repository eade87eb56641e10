/*
 * JUnit tests for billing-interval date steps, 12-hour and 24-hour time parsing, per-locale time
 * formats, ordinal day names, and locale-aware date-range phrases. Dates are built and shown
 * through the same yyyy-MM-dd pattern, so comparisons depend only on the calendar day. The Canada
 * French test switches a shared org-context flag and must switch it back for the other tests.
 */
package DrateFen.Tools;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.alrorel.libcontext.LibOrgContext;

/** L2: date arithmetic, parsing and per-locale display. */
class TimesTest
{
	/**
	 * Parsing and formatting both use the default time zone and the same pattern, so day() and
	 * show() round-trip a date unchanged.
	 */
	private static Date day(String yyyyMMdd) throws Exception
	{
		return new SimpleDateFormat("yyyy-MM-dd").parse(yyyyMMdd);
	}

	private static String show(Date d)
	{
		return new SimpleDateFormat("yyyy-MM-dd").format(d);
	}

	@Test
	void billingIntervalsMoveTheDueDate() throws Exception
	{
		assertEquals("2026-01-22", show(Times.DateInterval.weekly.getNext(day("2026-01-15"))));
		assertEquals("2026-04-15", show(Times.DateInterval.quarterly.getNext(day("2026-01-15"))));
		assertEquals("2026-04-15", show(Times.DateInterval.quarterly.getNextDueDate(day("2026-01-15"))));
		assertEquals("2026-07-15", show(Times.DateInterval.every_six_months.getNextDueDate(day("2026-01-15"))));
		// Unlike quarterly and six-monthly, the weekly due date stays at the start date, even
		// though getNext moves it a week.
		assertEquals("2026-01-15", show(Times.DateInterval.weekly.getNextDueDate(day("2026-01-15"))));
	}

	@Test
	void timesKeepTheirHalfOfTheDay()
	{
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
		// Both spacings before the meridiem parse to the same 24-hour time. Text without digits
		// such as "noon" gives null rather than throwing.
		assertEquals("13:30", hm.format(Times.parseTime("1:30 PM", null)));
		assertEquals("13:30", hm.format(Times.parseTime("1:30PM", null)));
		assertEquals("01:30", hm.format(Times.parseTime("1:30 AM", null)));
		assertEquals("17:05", hm.format(Times.parseTime("17:05", null)));
		assertNull(Times.parseTime("noon", null));
	}

	@Test
	void eachCallerGetsItsOwnCanadaFrenchTimeFormat() throws Exception
	{
		// This flag lives in the shared org context, so the finally block must clear it again or
		// later tests would see Canada French formatting.
		LibOrgContext.getOrgContext().setEnableCanadaFrenchTimeFormat(true);
		try {
			Date at = new SimpleDateFormat("HH:mm").parse("13:05");
			SimpleDateFormat first = Times.TimeFormatType.time_format_24hr.format(Locale.CANADA_FRENCH);
			String expected = first.format(at);
			// Changing the first returned format to a year pattern must not affect the next call,
			// which proves each call hands back its own SimpleDateFormat.
			first.applyPattern("yyyy");
			assertEquals(expected, Times.TimeFormatType.time_format_24hr.format(Locale.CANADA_FRENCH).format(at));
		} finally {
			LibOrgContext.getOrgContext().setEnableCanadaFrenchTimeFormat(false);
		}
	}

	@Test
	void daysOfTheMonthHaveTheirOrdinals()
	{
		// The array is zero-based, so index 22 holds the 23rd day.
		assertEquals("23rd", Times.des_days_of_month[22]);
		assertEquals("22nd", Numbers.toShortString(22));
		assertEquals("1er", Numbers.toShortString(1, Locale.CANADA_FRENCH));
	}

	@Test
	void dateRangesReadInTheLocale() throws Exception
	{
		DateTimeFormat.DateTimeFormatConfiguration us = DateTimeFormat.DateTimeFormatConfiguration.builder()
				.locale(Locale.US).dateFormatPatter("MMM d, yyyy").capitalizeTheFirstLetter(true).build();
		assertEquals("From Jan 15, 2026 to Feb 1, 2026", DateTimeFormat.formatFromDateToDate(day("2026-01-15"), day("2026-02-01"), us));
		DateTimeFormat.DateTimeFormatConfiguration fr = DateTimeFormat.DateTimeFormatConfiguration.builder()
				.locale(Locale.CANADA_FRENCH).dateFormatPatter("d MMMM yyyy").build();
		assertEquals("le 15 janvier 2026 au 1 février 2026", DateTimeFormat.formatDateToDate(day("2026-01-15"), day("2026-02-01"), fr));
		// A null date is rejected with IllegalArgumentException rather than formatted.
		assertThrows(IllegalArgumentException.class, () -> DateTimeFormat.formatToDate(null, us));
	}
}
