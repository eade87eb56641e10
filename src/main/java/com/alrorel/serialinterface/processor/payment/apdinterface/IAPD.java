/*
 * Contract for a payment device adapter: takes a library path, initializes from parameters and a
 * Jetty WebSocket session, processes requests and reports a COM port.
 */
package com.alrorel.serialinterface.processor.payment.apdinterface;

import DrateFen.Tools.Parameters;

import com.alrorel.serialinterface.websocket.data.WebSocketRequestParameter;

import org.eclipse.jetty.websocket.api.Session;

public interface IAPD {

  void setLibPath(String aLibPath);
  
  public void init(Parameters tParameters, Session aSession);
  
  public <T> void process(WebSocketRequestParameter tTxData, Session aSession);

  int getComPort();
}
