/*
 * Builds HTML objects over a per-test temporary directory and checks template substitution,
 * help-button names, attribute encoding, paging links, token insertion on send and select
 * building. html(boolean) points the html_path property at html_dir; the help-name test passes
 * true.
 */
package DrateFen.Tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** L5: templates with substitutions, conditional blocks and paging links. */
class HTMLTest
{
	/**
	 * JUnit injects a new temporary directory for each test.
	 */
	@TempDir
	Path html_dir;

	private HTML html(boolean debug_help)
	{
		Properties config = new Properties();
		config.setProperty("html_path", html_dir.toString());
		return new HTML(config, debug_help, false, false, false);
	}

	@Test
	void templatesAreFilledFromParameters() throws Exception
	{
		// Backquoted names take parameter values; with member false the elseif branch yields
		// guest.
		Files.writeString(html_dir.resolve("Hello.html"), "<p>Hello `name`</p>`if(member)`<b>member</b>`elseif`guest`endif`");
		Parameters p = new Parameters();
		p.put("name", "Ann");
		p.put("member", false);
		assertEquals("<p>Hello Ann</p>guest", HTML.stringSubstitute(html(false).get("Hello"), p, null).trim());
	}

	@Test
	void aHelpFileNamesTheReportsHelp() throws Exception
	{
		Files.writeString(html_dir.resolve("Report.html"), "help:^PageHelpButton^");
		HTML html = html(true);
		// get takes the name without .html; the placeholder becomes page_ plus the file name, or
		// RptHelp_ plus the report when a report name is given.
		assertEquals("help:page_Report.html", html.get("Report").trim());
		assertEquals("help:RptHelp_Sales", html.get("Report", "Sales").trim());
		// A template with no file throws ServletException.
		assertThrows(javax.servlet.ServletException.class, () -> html.get("Missing"));
	}

	@Test
	void xssTokensEncodeTheirValue()
	{
		XSSEncodeUtil.init();
		Parameters p = new Parameters();
		p.put("q", "<script>\"x\"</script>");
		// The $html_attr$ suffix encodes < and double quotes but leaves >, per the expected text.
		assertEquals("<input value=\"&lt;script>&#34;x&#34;&lt;/script>\">", HTML.stringSubstitute("<input value=\"`q$html_attr$`\">", p, null));
	}

	@Test
	void pageLinksKeepTheActionUnderAPrefix()
	{
		// 95 records at 30 per page make 4 pages: 30, 30, 30 and 5.
		Page page = new Page(95, 0, 2, 30);
		Parameters p = new Parameters();
		p.put("action_sdi", "search.sdi");
		// Every field written takes the a_ prefix, and links point at the value of action_sdi.
		page.put(html(false), p, 10, "a_");
		String index = p.getString("a_PageIndex");
		assertEquals(4, p.getInt("a_page_count"));
		assertTrue(index.contains("href=\"search.sdi?a_page_size=30&a_page_count=4&a_record_count=95&a_page_number=3&"), index);
		assertTrue(index.contains("(2/4)"), index);
	}

	@Test
	void formsGetTheirTokenAndKeepTheirText() throws Exception
	{
		StringWriter sent = new StringWriter();
		// A proxy answers getWriter with a writer into sent and returns null for every other
		// method.
		HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
				(proxy, method, args) -> method.getName().equals("getWriter") ? new PrintWriter(sent) : null);
		Parameters p = new Parameters();
		// send reads the token from the thread's Parameters, which is removed in finally so no
		// later test on this thread sees it.
		p.put(HTML.SERVER_CSRF_TOKEN, "T0K");
		LibGlobals.parameters.set(p);
		try {
			html(false).send("<form action=\"pay.sdi\">Caf\u00e9 \u2013 r\u00e9sum\u00e9</form>", res, false);
		} finally {
			LibGlobals.parameters.remove();
		}
		assertTrue(sent.toString().contains("T0K"), sent.toString());
		// Accented letters and the dash pass through unchanged.
		assertTrue(sent.toString().contains("Caf\u00e9 \u2013 r\u00e9sum\u00e9</form>"), sent.toString());
	}

	@Test
	void aLabelWithNoValueIsLeftOutOfTheSelect()
	{
		String select = HTML.selectStatement("site", null, "Pick one", null, Collections.emptyList(), 0, true, false);
		assertFalse(select.contains("Error"), select);
		// With no values, the select still offers a None option with value -1.
		assertTrue(select.contains("<option value=-1>None"), select);
	}
}
