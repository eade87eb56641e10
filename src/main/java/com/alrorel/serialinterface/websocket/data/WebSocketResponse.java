/*
 * Collects one reply's status, message, method name and typed value, and sends itself over a Jetty
 * WebSocket session as JSON written by JsonUtils. Callers fill method and value through the
 * setters, then either call sendResponse, which sets status and message last, or set the status
 * through success, failed or exception.
 */
package com.alrorel.serialinterface.websocket.data;

import com.alrorel.serialinterface.websocket.util.JsonUtils;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.eclipse.jetty.websocket.api.Session;

/**
 * JSON data sent back to the web application through WebSocket
 *
 * <pre>
 * { status : "success|failed|exception", message : "...", method : "...", value : ... }
 * </pre>
 */
public class WebSocketResponse<T> {
	private WebSocketResponseStatus status;
	private String message;
	private String method;
	private T value;

	public void success() {
		this.status = WebSocketResponseStatus.success;
	}

	public void failed() {
		this.status = WebSocketResponseStatus.failed;
	}

	public void exception() {
		this.status = WebSocketResponseStatus.exception;
	}

	@JsonIgnore
	public boolean isFailedOrException() {
		// A status that was never set stays null and counts as neither.
		return this.status == WebSocketResponseStatus.failed || this.status == WebSocketResponseStatus.exception;
	}

	public WebSocketResponseStatus getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	/**
	 * Sets the status and message and sends this response to the page.
	 */
	public void sendResponse(WebSocketResponseStatus status, String message, Session session) {
		this.status = status;
		this.message = message;
		// The text is queued and this returns without waiting for delivery; the returned Future is
		// not kept.
		session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(this));
	}
}
