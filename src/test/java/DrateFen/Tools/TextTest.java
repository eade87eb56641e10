/*
 * JUnit tests that pin exact output for four areas: localized text lookup, HTML escaping and
 * unescaping, markup scanning with text extraction, and CSV writing and splitting. Each test
 * builds its inputs inline and compares against literal strings, so changing a bundle entry or an
 * escaping rule shows up as an exact mismatch.
 */
package DrateFen.Tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.alrorel.multilingual.StaticResourceUtil;

/** L4, L6, L7: localised text, encoding and sanitising, CSV. */
class TextTest
{
	@Test
	void textComesFromTheBundleInTheLocale()
	{
		// The trailing argument fills the entry's placeholder. The French date entry below is read
		// with no argument, so its {0} comes back as written.
		assertEquals("The extension '12a' must be numeric.", StaticResourceUtil.getResource("package.parameter.ext.mustnumeric", Locale.US, "12a"));
		assertEquals("heures", StaticResourceUtil.getResource("common.hours", Locale.CANADA_FRENCH));
		assertEquals("mins", StaticResourceUtil.getResource("common.mins", Locale.CANADA_FRENCH));
		assertEquals("à partir du {0}", StaticResourceUtil.getResource("common.dateAndTime.frenchSpecialHandling.fromDate", Locale.CANADA_FRENCH));
	}

	@Test
	void htmlIsEncodedAndSanitised()
	{
		String encoded = MaliciousCharacters.encode("<a href='x'>&amp; `t`</a>");
		assertEquals("&lt;a href='x'&gt;&amp; &#096;t&#096;&lt;/a&gt;", encoded);
		assertTrue(encoded.contains("&amp;"), encoded);
		assertEquals("<a href='x'>& `t`</a>", MaliciousCharacters.decode(encoded));
		// Only one level of escaping is removed, so the double-escaped input still yields one
		// &amp;.
		assertEquals("&amp;", HtmlSanitizer.decode("&amp;amp;"));

		AntiSamyUtility.AntiSamyScanResult result = AntiSamyUtility.scan("<p onclick=\"x()\">Hi<script>alert(1)</script></p>");
		assertEquals("<p>Hi</p>", result.getCleanHTML());
		assertFalse(AntiSamyUtility.scanSB("<input type=\"submit\" value=\"Pay now\" />").isNotOk());
		// A submit input passes when it stands alone but is flagged once bold text follows it.
		assertTrue(AntiSamyUtility.scanSB("<input type=\"submit\" value=\"Pay now\" /> <b>now!</b>").isNotOk());
		assertEquals("Line one\r\n\r\nLine two\r\nthree", HtmlSanitizer.getTextFromHtmlWithReturns("<p>Line one</p><p>Line two<br>three</p>"));
	}

	@Test
	void csvRecordsQuoteAndSplitTheirFields()
	{
		CSV csv = new CSV(",", "\"");
		csv.add("Smith, \"J\"").add(42).add("");
		StringWriter out = new StringWriter();
		csv.write(new PrintWriter(out, true));
		// Worked trace: the first field contains a comma and quotes, so it is wrapped in the
		// qualifier and each inner quote is doubled. 42 is written bare, the empty field leaves
		// nothing after the last comma, and the record ends in CRLF.
		assertEquals("\"Smith, \"\"J\"\"\",42,\r\n", out.toString());
		assertEquals("1,2,3", CSV.arrayToCSV(new int[] {1, 2, 3}));
		// A field that does not parse as a number becomes 0.
		assertArrayEquals(new int[] {1, 0, 3}, CSV.csvToArray("1,x,3"));
		List<String> fields = Collections.list(new CSV(",", "\"").fields("a,\"b,c\",d"));
		assertEquals(Arrays.asList("a", "b,c", "d"), fields);
		CSV plain = new CSV();
		plain.setQualifier("");
		// With the qualifier cleared, an empty field between two commas must still come back as an
		// empty string; the five-second preemptive timeout makes a split that never ends fail
		// instead of stalling the run.
		assertEquals(Arrays.asList("a", "", "b"), assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> Collections.list(plain.fields("a,,b"))));
	}
}
