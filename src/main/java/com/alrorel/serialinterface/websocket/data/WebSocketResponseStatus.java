package com.alrorel.serialinterface.websocket.data;

/**
 * WebSocket Response Status Types
 * 
 * 
 */
public enum WebSocketResponseStatus {
	/**
	 * Renaming a constant changes its name() text wherever that is sent or logged.
	 */
	success,

	failed,

	exception;
}
