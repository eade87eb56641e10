/*
 * Reports to a websocket client, on its own thread, which processors are initialized for the
 * request's identifier and on which ports. One entry is built per ProcessorCategory in declaration
 * order, plus an extra entry after the receipt printer category, and the list is sent under method
 * "statistics".
 */
package com.alrorel.serialinterface.statistics;

import com.alrorel.serialinterface.processor.Processor;
import com.alrorel.serialinterface.processor.ProcessorCategory;
import com.alrorel.serialinterface.processor.ProcessorFactory;
import com.alrorel.serialinterface.websocket.data.WebSocketRequest;
import com.alrorel.serialinterface.websocket.data.WebSocketResponse;
import com.alrorel.serialinterface.websocket.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.websocket.api.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsThread extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(StatisticsThread.class);

	private WebSocketRequest request = null;

	private Session session = null;

	public StatisticsThread(WebSocketRequest request, Session session) {
		this.request = request;
		this.session = session;
	}

	public void run() {
		if (session == null || request == null) {
			logger.error("Invalid request");
			return;
		}

		// Processors are looked up by identifier plus "_" plus category name, e.g. identifier
		// "abc" and category posprintreceipt give "abc_posprintreceipt".
		String groupName = request.getIdentifier() + "_";

		WebSocketResponse<List<Statistics>> response = new WebSocketResponse<>();
		response.setMethod("statistics");
		List<Statistics> statistics = new ArrayList<>();
		response.setValue(statistics);

		ProcessorCategory[] category = ProcessorCategory.values();

		try {
			for (int i = 0; i < category.length; i++) {
				ProcessorCategory pc = category[i];
				Processor processor = ProcessorFactory.getProcessor(groupName + pc.name());
				Statistics stat = new Statistics();
				stat.setName(pc.description());
				// A missing processor still gets an entry, marked not initialized and with no port
				// set.
				stat.setInitialized(processor != null);
				if (processor != null) {
					stat.setPort(processor.getPort());
				}
				statistics.add(stat);

				// The pole display entry comes from the same receipt processor, so it shares its
				// initialized flag and takes the processor's extra port.
				if (pc == ProcessorCategory.posprintreceipt) {
					Statistics extra_stat = new Statistics();
					extra_stat.setName("POS Pole Display");
					extra_stat.setInitialized(processor != null);
					if (processor != null) {
						extra_stat.setPort(processor.getExtraPort());
					}
					statistics.add(extra_stat);
				}
			}
		} catch (Exception e) {
			logger.error("Run statistics failed, message is " + e.getMessage());
			// On any exception the partial list is cleared, so the failed response carries an
			// empty list rather than some of the entries.
			response.failed();
			response.getValue().clear();
			response.setMessage("Run statistics failed");
			session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
			return;
		}
		response.success();
		session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
		return;
	}
}
