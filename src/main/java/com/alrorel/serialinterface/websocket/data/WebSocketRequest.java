/*
 * Holds one request decoded by Jackson from the browser's JSON, with each setter mapped to a
 * property name, and reports which of the six methods it carries. getIdentifier and toString both
 * replace a missing organization with "ORG" and a missing external identifier with "IDENTIFIER".
 * The identifier is what the listener puts in the log context and what InternalWorker puts in
 * front of a processor name.
 */
package com.alrorel.serialinterface.websocket.data;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 
 * JSON data transferred from the web application to SerialInterface through WebSocket
 * 
 * <pre>
 * { method : "execute", organization : "...", workstationId : 1, externalIdentifier : "...",
 *   parameter : [ { "processor": "...", "method": "...", "parameters": "key1=value1&key2=value2", "jsonParameter": "{}" } ] }
 * </pre>
 * 
 */
public class WebSocketRequest implements Serializable {
	private static final long serialVersionUID = 3941951364490645530L;
	private static final String ORG = "ORG";
	private static final String IDENTIFIER = "IDENTIFIER";
	private static final String DELIMITER = "_";

	private WebSocketRequestMethod method;
	private String organization = null;
	/**
	 * This is a primitive, so a request whose JSON lacks workstationId reads as 0.
	 */
	int workstationId;
	private String externalIdentifier = null;
	/**
	 * InternalWorker uses only the first element of this list.
	 */
	List<WebSocketRequestParameter> parameter;

	public WebSocketRequestMethod getMethod() {
		return method;
	}

	@JsonProperty("method")
	public void setMethod(WebSocketRequestMethod method) {
		this.method = method;
	}

	public String getOrganization() {
		return organization;
	}

	@JsonProperty("organization")
	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public int getWorkstationId() {
		return workstationId;
	}

	@JsonProperty("workstationId")
	public void setWorkstationId(int workstationId) {
		this.workstationId = workstationId;
	}

	public String getExternalIdentifier() {
		return externalIdentifier;
	}

	@JsonProperty("externalIdentifier")
	public void setExternalIdentifier(String externalIdentifier) {
		this.externalIdentifier = externalIdentifier;
	}

	public List<WebSocketRequestParameter> getParameter() {
		return parameter;
	}

	@JsonProperty("parameter")
	public void setParameter(List<WebSocketRequestParameter> parameter) {
		this.parameter = parameter;
	}

	/**
	 * Each is* check compares method with one enum constant, so for a request whose method is set
	 * exactly one of them is true.
	 */
	public boolean isHeartbeat() {
		return this.method.equals(WebSocketRequestMethod.heartbeat);
	}

	public boolean isExit() {
		return this.method.equals(WebSocketRequestMethod.exit);
	}

	public boolean isInitializeRequest() {
		return this.method.equals(WebSocketRequestMethod.initialize);
	}

	public boolean isCommonRequest() {
		return this.method.equals(WebSocketRequestMethod.execute);
	}

	public boolean isStatisticsRequest() {
		return this.method.equals(WebSocketRequestMethod.statistics);
	}

	public boolean isDeviceIdRequest() {
		return this.method.equals(WebSocketRequestMethod.deviceid);
	}

	/**
	 * Returns the organization, workstation id and external identifier joined with "_"
	 */
	public String getIdentifier() {
		// Example: organization "shop", workstationId 3 and no external identifier give
		// "shop_3_IDENTIFIER"; with none of them set the result is "ORG_0_IDENTIFIER".
		return (this.organization == null ? ORG : this.organization) + DELIMITER + this.workstationId
				+ DELIMITER + (this.externalIdentifier == null ? IDENTIFIER : this.externalIdentifier);
	}

	@Override
	public String toString() {
		// The parameter list is printed through WebSocketRequestParameter.toString, which hides
		// password values; any exception while building the text yields an empty string.
		try {
			return "WebSocketRequest [method=" + method + ", organization="
					+ (organization == null ? ORG : organization) + ", workstation_id=" + workstationId
					+ ", externalIdentifier=" + (externalIdentifier == null ? IDENTIFIER : externalIdentifier)
					+ ", parameter=" + parameter + "]";
		} catch (Exception e) {
			return "";
		}
	}
}
