/*
 * Wraps a pluggable IAPD payment-device implementation in the AbstractProcessor contract,
 * forwarding initialization, request processing and COM-port lookup to it unchanged.
 */
package com.alrorel.serialinterface.processor.payment;

import DrateFen.Tools.Parameters;

import com.alrorel.serialinterface.processor.AbstractProcessor;
import com.alrorel.serialinterface.processor.payment.apdinterface.IAPD;
import com.alrorel.serialinterface.websocket.data.WebSocketRequestParameter;

import org.eclipse.jetty.websocket.api.Session;

@SuppressWarnings("Duplicates")
public class APDEMVProcessor extends AbstractProcessor
{
    private IAPD apdemv;

    public APDEMVProcessor(IAPD apdemv)
    {
        this.apdemv = apdemv;
        // Hands this processor's library directory to the implementation at construction, before
        // any init call can reach it.
        this.apdemv.setLibPath(getLibPath());
    }

    @Override
    public void init(Parameters p, Session session)
    {
        super.init(session);
        apdemv.init(p, session);
    }

    @Override
    public void process(WebSocketRequestParameter p, Session session)
    {
        apdemv.process(p, session);
    }

    @Override
    public int getPort()
    {
        return apdemv.getComPort();
    }
}
