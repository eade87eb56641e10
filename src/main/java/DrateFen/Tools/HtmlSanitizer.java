package DrateFen.Tools;

import org.jsoup.parser.Parser;

import net.htmlparser.jericho.Source;

public class HtmlSanitizer
{
	/**
	 * Turns HTML entities back into characters, one level: "&amp;amp;" gives "&amp;".
	 */
	public static String decode(String s)
	{
		// false decodes the text as body content rather than as an attribute value.
		return s == null ? null : Parser.unescapeEntities(s, false);
	}

	public static AntiSamyUtility.AntiSamyScanResult scan(String html)
	{
		return AntiSamyUtility.scan(html);
	}

	/**
	 * The text of a body, with its own line breaks, its line break tags and its paragraphs kept as new lines.
	 */
	public static String getTextFromHtmlWithReturns(String html)
	{
		// Each newline becomes a <br> first, or the renderer would treat it as a space; link URLs
		// are left out of the text.
		return html == null ? "" : new Source(html.replace("\n", "<br>\n")).getRenderer().setIncludeHyperlinkURLs(false).toString();
	}
}
