/*
 * Runs one "execute" request off the listener's thread. The constructor keeps the request, its
 * first parameter entry and the session, and run checks all three, looks up a processor and hands
 * it the parameter and session. A missing piece or an unknown processor is logged and the session
 * closed. A failure inside the processor is instead answered with a response marked by exception()
 * that carries the error message, and the session stays open.
 */
package com.alrorel.serialinterface.websocket;

import com.alrorel.serialinterface.processor.Processor;
import com.alrorel.serialinterface.processor.ProcessorFactory;
import com.alrorel.serialinterface.websocket.data.WebSocketRequest;
import com.alrorel.serialinterface.websocket.data.WebSocketRequestParameter;
import com.alrorel.serialinterface.websocket.data.WebSocketResponse;
import com.alrorel.serialinterface.websocket.util.JsonUtils;

import java.util.Map;

import org.eclipse.jetty.websocket.api.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to hand a request to its processor and report failures back over the WebSocket
 */
public class InternalWorker extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(InternalWorker.class);

	public InternalWorker(WebSocketRequest request, Session session) {
		this.request = request;
		// Only the first entry of the parameter list is used; with a null or empty list
		// requestParameter stays null, and run then closes the session.
		if (request.getParameter() != null && request.getParameter().size() > 0) {
			this.requestParameter = request.getParameter().get(0);
		}
		this.session = session;
	}

	WebSocketRequest request = null;
	WebSocketRequestParameter requestParameter = null;
	Session session = null;

	@Override
	public void run() {
		// ensure a sane request has been provided
		if (this.session == null) {
			logger.error("Invalid session for request");
			return;
		} else if (this.request == null) {
			logger.error("No request found to execute");
			this.session.close();
			return;
		} else if (this.requestParameter == null) {
			logger.error("No requestParameter found for request");
			this.session.close();
			return;
		}

		// identify the processor requested
		Processor processor = ProcessorFactory.getProcessor(this.request.getIdentifier() + "_"
				+ this.requestParameter.getProcessor());
		// The lookup key is the request identifier, then "_", then the processor name. For
		// example, organization shop, workstation 3, no external identifier and processor scale
		// give "shop_3_IDENTIFIER_scale", so the same processor name under another workstation is
		// a different key.
		if (processor == null) {
			logger.error("Requested Processor '" + this.requestParameter.getProcessor() + "' is unavailable.");
			this.session.close();
			return;
		}

		// process the request
		try {
			processor.process(this.requestParameter, this.session);
		} catch (Throwable e) {
			// report an exception
			logger.error("Exception trying to process request for '" + this.requestParameter.getProcessor() + "':"
					+ e.toString(), e);
			// Throwable is caught, so errors as well as exceptions reach the browser; the send
			// below is not awaited.
			WebSocketResponse<Map> response = new WebSocketResponse<Map>();
			response.exception();
			response.setMessage(e.getMessage());
			this.session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
		}
	}
}
