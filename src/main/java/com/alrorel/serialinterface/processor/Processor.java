package com.alrorel.serialinterface.processor;

import DrateFen.Tools.Parameters;

import com.alrorel.serialinterface.websocket.data.WebSocketRequestParameter;

import org.eclipse.jetty.websocket.api.Session;

public interface Processor {
	public abstract void init(Session paramSession);
	
	public abstract void init(Parameters parameters, Session paramSession);

	public abstract void process(WebSocketRequestParameter paramWebSocketRequest, Session paramSession);
	
	public abstract void destroy();

	public abstract boolean support(String paramString);
	
	public abstract void setParameter(Parameters paramDataRequestParameter);
	
	public abstract ProcessorCategory getCategory();

	public abstract void setCategory(ProcessorCategory paramProcessorCategory);
	
	public int getPort();
	
	public int getExtraPort();
}
