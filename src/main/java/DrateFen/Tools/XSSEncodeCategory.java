package DrateFen.Tools;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * XSS 安全编码分类
 */
public class XSSEncodeCategory {


    /**
     * Filled once by the static block and only read afterwards.
     */
    private static final Map<String, XSSEncodeCategory> categories = Maps.newHashMap();

    /**
     * OWASP Java Encoder Library中适用于HTML的转码 <br/>
     * org.owasp.encoder.Encode.forHtml()
     */
    public static final String XSS_HTML_TOKEN = "html";

    /**
     * OWASP Java Encoder Library中适用于HTML正文的转码 <br/>
     * org.owasp.encoder.Encode.forHtmlContent()
     */
    public static final String XSS_HTML_CONTENT_TOKEN = "html_content";

    /**
     * OWASP Java Encoder Library中适用于HTML标记中Attribute的转码 <br/>
     * org.owasp.encoder.Encode.forHtmlAttribute()
     */
    public static final String XSS_HTML_ATTRIBUTE_TOKEN = "html_attr";

    /**
     * OWASP Java Encoder Library中适用于HTML标记中无引号Attribute的转码 <br/>
     * org.owasp.encoder.Encode.forHtmlUnquotedAttribute()
     */
    public static final String XSS_HTML_UNQUOTED_ATTRIBUTE_TOKEN = "html_uq_attr";

    /**
     * OWASP Java Encoder Library中适用于CSS String的转码 <br/>
     * org.owasp.encoder.Encode.forCssString()
     */
    public static final String XSS_CSS_STRING_TOKEN = "css_string";

    /**
     * OWASP Java Encoder Library中适用于CSS url的转码 <br/>
     * org.owasp.encoder.Encode.forCssUrl()
     */
    public static final String XSS_CSS_URL_TOKEN = "css_url";

    /**
     * OWASP Java Encoder Library中适用于JavaScript Block的转码 <br/>
     * org.owasp.encoder.Encode.forJavaScriptBlock()
     */
    public static final String XSS_JAVASCRIPT_BLOCK_TOKEN = "js_block";

    /**
     * OWASP Java Encoder Library中适用于JavaScript Attribute的转码 <br/>
     * org.owasp.encoder.Encode.forJavaScriptAttribute()
     */
    public static final String XSS_JAVASCRIPT_ATTRIBUTE_TOKEN = "js_attr";

    /**
     * OWASP Java Encoder Library中适用于URI Component的转码 <br/>
     * org.owasp.encoder.Encode.forUriComponent()
     */
    public static final String XSS_URI_COMPONENT_TOKEN = "uri_component";

    static {

        categories.put(XSS_HTML_TOKEN, new XSSEncodeCategory(XSS_HTML_TOKEN));
        categories.put(XSS_HTML_CONTENT_TOKEN, new XSSEncodeCategory(XSS_HTML_CONTENT_TOKEN));
        categories.put(XSS_HTML_ATTRIBUTE_TOKEN, new XSSEncodeCategory(XSS_HTML_ATTRIBUTE_TOKEN));
        categories.put(XSS_HTML_UNQUOTED_ATTRIBUTE_TOKEN, new XSSEncodeCategory(XSS_HTML_UNQUOTED_ATTRIBUTE_TOKEN));
        categories.put(XSS_CSS_STRING_TOKEN, new XSSEncodeCategory(XSS_CSS_STRING_TOKEN));
        categories.put(XSS_CSS_URL_TOKEN, new XSSEncodeCategory(XSS_CSS_URL_TOKEN));
        categories.put(XSS_JAVASCRIPT_BLOCK_TOKEN, new XSSEncodeCategory(XSS_JAVASCRIPT_BLOCK_TOKEN));
        categories.put(XSS_JAVASCRIPT_ATTRIBUTE_TOKEN, new XSSEncodeCategory(XSS_JAVASCRIPT_ATTRIBUTE_TOKEN));
        categories.put(XSS_URI_COMPONENT_TOKEN, new XSSEncodeCategory(XSS_URI_COMPONENT_TOKEN));

    }


    /**
     * Empty or null tokens and unknown tokens all give null.
     */
    public static XSSEncodeCategory valueOf(String token) {

        if (org.apache.commons.lang.StringUtils.isEmpty(token)) {
            return null;
        }

        return categories.get(token);
    }


    private String token;

    public XSSEncodeCategory(String token) {
        this.token = token;

    }


    public String getToken() {
        return token;
    }

}
