/*
 * Answers a page's websocket request by sending an HTTP GET to a gate controller's kick path and
 * reporting whether it replied. init must run first, because it stores the host and port that
 * process uses to build the URL and that getPort returns. Every path sends a response carrying the
 * request's method and a true or false value.
 */
package com.alrorel.serialinterface.processor.membership;

import com.alrorel.serialinterface.common.GlobalConfig;
import com.alrorel.serialinterface.processor.AbstractProcessor;
import com.alrorel.serialinterface.websocket.data.WebSocketRequestParameter;
import com.alrorel.serialinterface.websocket.data.WebSocketResponse;
import com.alrorel.serialinterface.websocket.data.WebSocketResponseStatus;
import com.alrorel.serialinterface.websocket.util.ANHttpClientUtility;

import DrateFen.Tools.Strings;

import org.eclipse.jetty.websocket.api.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gate-kicker: asked by the page, it has the membership entry point's gate controller open the
 * gate. The controller is reached at the host and port of the init parameters, over https when
 * -Dactivenet.entrypoint.ssl=true.
 */
public final class EntryPointProcessor extends AbstractProcessor {
	private static final Logger logger = LoggerFactory.getLogger(EntryPointProcessor.class);
	private static final String KICK_PATH = "/kick";
	private static final int TIMEOUT_SECONDS = 10;

	private String host;
	private int port;

	@Override
	public void init(Session session) {
		super.init(session);
		host = getParameter("host");
		port = getInt(getParameter("port"));
		logger.info("Entry point processor was initialized, gate controller " + host + ":" + port);
	}

	@Override
	public void process(WebSocketRequestParameter request, Session session) {
		WebSocketResponse<Boolean> response = new WebSocketResponse<Boolean>();
		response.setMethod(request.getMethod());
		// With SSL off and port 8080, the URL is http, then the host, then :8080/kick; it is
		// rebuilt on each request from the values init stored.
		String url = (GlobalConfig.USE_SSL_FOR_ENTRYPOINT ? "https" : "http") + "://" + host + ":" + port + KICK_PATH;
		try {
			String reply = ANHttpClientUtility.get(url, TIMEOUT_SECONDS);
			// A null or empty reply counts as a failure, just like an unreachable controller.
			if (Strings.isEmpty(reply)) {
				response.setValue(false);
				response.sendResponse(WebSocketResponseStatus.failed, "The gate controller did not answer", session);
				return;
			}
			logger.info("Gate kicked at " + url + ": " + reply);
			response.setValue(true);
			response.sendResponse(WebSocketResponseStatus.success, reply, session);
		} catch (Exception e) {
			logger.error("Gate kick failed at " + url, e);
			response.setValue(false);
			response.sendResponse(WebSocketResponseStatus.failed, "Cannot reach the gate controller at " + url + ": " + e.getMessage(), session);
		}
	}

	@Override
	public int getPort() {
		return port;
	}
}
