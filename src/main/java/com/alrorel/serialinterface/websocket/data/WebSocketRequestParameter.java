/*
 * Carries one parameter entry of a request: a processor name, a method name, a key=value string
 * and a raw JSON string. getParameters splits the key=value string into a Parameters map each time
 * it is called. getJsonParameterToObject parses the JSON into a class the caller chooses. toString
 * builds a log line in which password values are replaced by the result of
 * EncryptionUtil.encryptValue.
 */
package com.alrorel.serialinterface.websocket.data;

import DrateFen.Tools.EncryptionUtil;
import DrateFen.Tools.Parameters;

import com.alrorel.serialinterface.websocket.util.JsonUtils;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * <pre>
 * { processor: "processor Name", method: "method Name", parameters: "key1=value1&key2=value2...",
 *   jsonParameter: object
 * }
 * </pre>
 * 
 */
public class WebSocketRequestParameter {
	private String processor;
	private String method;
	private String parameters;
	private String jsonParameter;

	public String getProcessor() {
		return processor;
	}

	@JsonProperty("processor")
	public void setProcessor(String processor) {
		this.processor = processor;
	}

	public String getMethod() {
		return method;
	}

	@JsonProperty("method")
	public void setMethod(String method) {
		this.method = method;
	}

	public Parameters getParameters() {
		// Splits on "&", keeps only tokens whose "=" comes after the first character, and cuts at
		// the first "=". For example, " port = 1 &flag&a=b=c&=x" gives port→"1" and a→"b=c", while
		// "flag" and "=x" are dropped.
		StringTokenizer st = new StringTokenizer(this.parameters, "&");
		Parameters p = new Parameters();
		while (st.hasMoreElements()) {
			String e = st.nextToken();
			if (e.indexOf("=") > 0) {
				p.put(e.substring(0, e.indexOf("=")).trim(), e.substring(e.indexOf("=") + 1, e.length()).trim());
			}
		}
		return p;
	}

	@JsonProperty("parameters")
	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	@JsonProperty("jsonParameter")
	public void setJsonParameter(String jsonParameter) {
		this.jsonParameter = jsonParameter;
	}

	public String getJsonParameter() {
		return jsonParameter;
	}

	public <T> T getJsonParameterToObject(Class<T> clazz) {
		// With no JSON the result is null, and no parse is attempted.
		if (jsonParameter == null) {
			return null;
		}
		return JsonUtils.readValue(jsonParameter, clazz);
	}

	@Override
	public String toString() {
		// There are two passes. The first hides JSON-style values such as "password":"pw1", and
		// the second hides key=value ones such as password=pw1& in the parameters text. Both
		// ignore case and also catch longer keys that start with password, such as
		// passwordConfirm.
		Pattern patternJSON = Pattern.compile("\"*(?i)password.*?\":\"(.*?)\\\"");
		// a password value ends at the next "&", or after the last parameter at ", jsonParameter="
		Pattern pattern = Pattern.compile("(?i)password.*?=(.*?)(?:&|, jsonParameter=)");
		String parameter = "WebSocketRequestParameter [processor=" + processor + ", method=" + method + ", parameters="
				+ parameters + ", jsonParameter=" + jsonParameter + "]";
		return encrypt(encrypt(parameter, patternJSON), pattern);
	}

	private String encrypt(String s, Pattern pattern) {
		String matched = null;
		StringBuffer buffer = new StringBuffer();
		Matcher matcher = pattern.matcher(s);
		// Each match is rebuilt with every copy of its captured value swapped for the encrypted
		// form, so "password=pw1&" becomes "password=" + encryptValue("pw1") + "&". Any exception
		// stops the loop, and appendTail then copies the rest of the text unchanged from the end
		// of the last replaced match.
		try {
			while (matcher.find()) {
				matched = matcher.group();
				// the password is replaced literally, not as a regular expression
				matcher.appendReplacement(buffer, Matcher.quoteReplacement(matched.replaceAll(
						Pattern.quote(matcher.group(1)),
						Matcher.quoteReplacement(EncryptionUtil.encryptValue(matcher.group(1))))));
			}

		} catch (Exception e) {
			// ignore all exception.
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}

}
