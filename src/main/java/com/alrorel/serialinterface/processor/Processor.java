/*
 * Contract a processor fulfils: lifecycle hooks around per-request processing on a Jetty WebSocket
 * session, plus configuration, category and port queries. AbstractProcessor gives defaults for all
 * of these except process.
 */
package com.alrorel.serialinterface.processor;

import DrateFen.Tools.Parameters;

import com.alrorel.serialinterface.websocket.data.WebSocketRequestParameter;

import org.eclipse.jetty.websocket.api.Session;

public interface Processor {
	public void init(Session session);
	
	public void init(Parameters parameters, Session session);

	public void process(WebSocketRequestParameter request, Session session);
	
	public void destroy();

	public boolean support(String command);
	
	public void setParameter(Parameters parameters);
	
	public ProcessorCategory getCategory();

	public void setCategory(ProcessorCategory category);
	
	public int getPort();
	
	public int getExtraPort();
}
