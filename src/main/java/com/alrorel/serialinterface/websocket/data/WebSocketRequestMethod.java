package com.alrorel.serialinterface.websocket.data;

/**
 * 
 * Supported WebSocket Request Method Types
 * 
 * 
 */
public enum WebSocketRequestMethod {
	/**
	 * Jackson matches the JSON "method" text to these names exactly, so renaming a constant
	 * changes what clients must send.
	 */
	initialize,

	execute,

	heartbeat,

	statistics,

	deviceid,

	exit;
}
