/*
 * Receives each text message of one WebSocket connection, parses it as a WebSocketRequest and
 * dispatches on its method. exit may stop the JVM, heartbeat is only logged, and initialize is
 * handled on the calling thread. execute is queued on the pool as an InternalWorker, and
 * statistics and deviceid each start a new thread. All of them use the session stored by
 * onWebSocketConnect, so the connection must be open before its first text arrives.
 */
package com.alrorel.serialinterface.websocket;

import DrateFen.Tools.Strings;

import com.alrorel.serialinterface.processor.ProcessorFactory;
import com.alrorel.serialinterface.statistics.DeviceMacThread;
import com.alrorel.serialinterface.statistics.StatisticsThread;
import com.alrorel.serialinterface.websocket.data.WebSocketRequest;
import com.alrorel.serialinterface.websocket.pool.PoolExecutor;
import com.alrorel.serialinterface.websocket.util.JsonUtils;

import java.util.Arrays;
import java.util.Objects;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@SuppressWarnings("deprecation")
public class SerialInterfaceListener implements WebSocketListener {

	private static final Logger logger = LoggerFactory.getLogger(SerialInterfaceListener.class);

	@Override
	public void onWebSocketBinary(byte[] payload, int offset, int length) {
		// Binary frames are not accepted; every binary message raises an exception.
		throw new UnsupportedOperationException();
	}

	Session session;
	boolean isInit = false;

	@Override
	public void onWebSocketClose(int statusCode, String reason) {
	}

	@Override
	public void onWebSocketConnect(Session session) {
		// Kept for the dispatch in onWebSocketText; the listener holds a single session, so each
		// instance serves one connection.
		this.session = session;
	}

	@Override
	public void onWebSocketError(Throwable e) {
		logger.error("Web socket server error, " + e.getMessage());
	}

	@Override
	public void onWebSocketText(String message) {
		// Empty text and text that JsonUtils cannot turn into a request both end in an
		// IllegalArgumentException after a log line.
		if (Strings.isEmpty(message)) {
			logger.error("Invalid web socket request");
			throw new IllegalArgumentException();
		}

		// Parse request JSON
		WebSocketRequest request = JsonUtils.readValue(message, WebSocketRequest.class);

		if (request == null) {
			logger.error("Invalid web socket request");
			throw new IllegalArgumentException();
		}

		// store the orgName for MDC
		MDC.put("orgName", request.getIdentifier());

		// The orgName entry put just above holds the whole identifier, such as
		// "shop_3_IDENTIFIER", not the organization alone.
		logger.info("Receive request from browser, " + request);

		// handle the various request types
		if (request.isExit()) {
			// a browser names the page's origin: only the origins listed in -Dactivenet.allowed.origins
			// (comma separated) may end the service; a client that names none is not a page
			String origin = this.session.getUpgradeRequest().getOrigin();
			if (origin == null || Arrays.asList(System.getProperty("activenet.allowed.origins", "").split(",")).contains(origin)) {
				exitJVM();
			} else {
				// A refused origin leaves the service running; the request is only logged.
				logger.error("Exit refused for origin " + origin);
			}
		} else if (request.isHeartbeat()) {
			logger.info("Heart beat received ..");
			// do nothing
		} else if (request.isInitializeRequest()) {
			logger.info("Received initialize request, organization is {}, workstation is {}, externalIdentifier is {}",
					request.getOrganization(), request.getWorkstationId(), request.getExternalIdentifier());

			// Initialization runs synchronously here, unlike the execute, statistics and deviceid
			// branches, which hand their work to other threads.
			ProcessorFactory.initialize(request, this.session);
		} else if (request.isCommonRequest()) {
			PoolExecutor.execute(new InternalWorker(request, this.session));
		} else if (request.isStatisticsRequest()) {
			logger.info("Statistic received ..");
			new StatisticsThread(request, this.session).start();
		} else if (request.isDeviceIdRequest()) {
			logger.info("Device id received ..");
			new DeviceMacThread(request, this.session).start();
		} else {
			// unknown request method
			logger.error("Invalid message.");
		}
	}

	private void exitJVM() {
		logger.info("Exit WSS");
		// System.exit does not return when it succeeds; the catch only logs an exception such as a
		// SecurityException raised when the exit is refused.
		try {
			System.exit(0);
		} catch (Exception exp) {
			logger.error("Exit WSS error: " + Objects.toString(exp.getMessage(), ""), exp);
		}
	}
}
