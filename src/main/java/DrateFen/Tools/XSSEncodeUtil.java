/*
 * Picks an OWASP Encoder method by category token and applies it to text, and finds or strips
 * $token$ markers in strings. init must run first, because until it compiles the pattern every
 * method returns its input or null and encoding is skipped.
 */
package DrateFen.Tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XSSEncodeUtil {


    /**
     * Greedy match, e.g. in "a$html$b$x$" group 1 is "html$b$x", which names no category.
     */
    private static final String XSS_TOKEN_REGEX = "\\$(.*)\\$";

    @TrulyStatic("Servlet attribute, not org-specific")
    private static Pattern XSS_TOKEN_PATTERN = null;

    /**
     * Each call compiles the pattern anew and replaces the shared one.
     */
    public static void init() {
        synchronized (XSSEncodeUtil.class) {
            XSS_TOKEN_PATTERN = Pattern.compile(XSS_TOKEN_REGEX);
        }

    }

    public static XSSEncodeCategory findXSSEncodeCategory(String htmlToken) {

        if (null == XSS_TOKEN_PATTERN || org.apache.commons.lang.StringUtils.isEmpty(htmlToken)) {
            return null;
        }

        Matcher matcher = XSS_TOKEN_PATTERN.matcher(htmlToken);

        // groupCount is 1 for this pattern, so once find succeeds group 1 is looked up, e.g.
        // "x$js_attr$" gives the js_attr category.
        if (matcher.find() && matcher.groupCount() > 0) {
            return XSSEncodeCategory.valueOf(matcher.group(1));
        }

        return null;
    }

    public static String encodeWithXSSEncodeCategory(String html, String category) {

        // An unknown category name also returns html unencoded.
        if (null == XSS_TOKEN_PATTERN || org.apache.commons.lang.StringUtils.isEmpty(category) || org.apache.commons.lang.StringUtils.isEmpty(html)) {
            return html;
        }

        XSSEncodeCategory xssEncodeCategory = XSSEncodeCategory.valueOf(category);

        if (null == xssEncodeCategory) {
            return html;
        }

        return encodeWithXSSEncodeCategory(html, xssEncodeCategory);
    }

    public static String encodeWithXSSEncodeCategory(String html, XSSEncodeCategory xssEncodeCategory) {

        if (null == XSS_TOKEN_PATTERN || null == xssEncodeCategory || org.apache.commons.lang.StringUtils.isEmpty(html)) {
            return html;
        }

        // A switch on String compares with equals; a token outside these cases reaches default and
        // the text is returned unchanged.
        switch (xssEncodeCategory.getToken()) {

            case XSSEncodeCategory.XSS_HTML_TOKEN :
                html = org.owasp.encoder.Encode.forHtml(html);
                break;
            case XSSEncodeCategory.XSS_HTML_CONTENT_TOKEN :
                html = org.owasp.encoder.Encode.forHtmlContent(html);
                break;
            case XSSEncodeCategory.XSS_HTML_ATTRIBUTE_TOKEN:
                html = org.owasp.encoder.Encode.forHtmlAttribute(html);
                break;
            case XSSEncodeCategory.XSS_HTML_UNQUOTED_ATTRIBUTE_TOKEN:
                html = org.owasp.encoder.Encode.forHtmlUnquotedAttribute(html);
                break;
            case XSSEncodeCategory.XSS_CSS_STRING_TOKEN:
                html = org.owasp.encoder.Encode.forCssString(html);
                break;
            case XSSEncodeCategory.XSS_CSS_URL_TOKEN:
                html = org.owasp.encoder.Encode.forCssUrl(html);
                break;
            case XSSEncodeCategory.XSS_JAVASCRIPT_BLOCK_TOKEN:
                html = org.owasp.encoder.Encode.forJavaScriptBlock(html);
                break;
            case XSSEncodeCategory.XSS_JAVASCRIPT_ATTRIBUTE_TOKEN:
                html = org.owasp.encoder.Encode.forJavaScriptAttribute(html);
                break;
            case XSSEncodeCategory.XSS_URI_COMPONENT_TOKEN:
                html = org.owasp.encoder.Encode.forUriComponent(html);
                break;

            default:
                break;

        }


        return html;
    }






    /**
     * Removes every $...$ span, and because of the greedy match "a$x$b$y$c" becomes "ac".
     */
    public static String purgeTokenForXSSEncode(String htmlToken) {

        if (null == XSS_TOKEN_PATTERN || org.apache.commons.lang.StringUtils.isEmpty(htmlToken)) {
            return htmlToken;
        }

        Matcher matcher = XSS_TOKEN_PATTERN.matcher(htmlToken);

        if (matcher.find() && matcher.groupCount() > 0) {
            // replaceAll resets the matcher first, so the earlier find does not cause the first
            // span to be skipped.
            return matcher.replaceAll("");
        }

        return htmlToken;

    }

}
