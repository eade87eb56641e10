/*
 * Starts the WebSocket server on a port taken from the first command-line argument, or on 4444.
 * Before that it reads JVM system properties: it logs the proxy settings and copies the SSL flag
 * into GlobalConfig. If startup fails, the error is logged, and the JVM exits only when the
 * failure is a BindException.
 */
package com.alrorel.serialinterface;

import DrateFen.Tools.Strings;

import com.alrorel.serialinterface.common.GlobalConfig;
import com.alrorel.serialinterface.websocket.WebSocketServer;

import java.net.BindException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Run the Websocket service
 *
 */
public class SerialInterface
{
	private static final Logger logger = LoggerFactory.getLogger(SerialInterface.class);
	private static final int DEFAULT_PORT = 4444;

    public static void main( String[] args )
    {

    	WebSocketServer server = new WebSocketServer();
    	try  {
    	    String proxyHost = System.getProperty("activenet.proxy.host");
    	    String proxyPort = System.getProperty("activenet.proxy.port");
    	    // The proxy is only logged here; AbstractProcessor.getProxy reads the same two
    	    // properties when it builds HTTP clients.
    	    if ((!Strings.isEmpty(proxyHost)) && (!Strings.isEmpty(proxyPort))) {
    	      logger.info(String.format("Use proxy host %s, proxy port %s", proxyHost, proxyPort));
    	    }
    	    String useSSL = System.getProperty("activenet.entrypoint.ssl");
    	    // An unset or empty property keeps the current GlobalConfig value.
    	    // Boolean.parseBoolean gives true only for "true", ignoring case, so "yes" sets false.
    	    if (!Strings.isEmpty(useSSL)) {
    	    	       GlobalConfig.USE_SSL_FOR_ENTRYPOINT = Boolean.parseBoolean(useSSL);
    	    	      }
    	    int overridePort = getOverridePort(args);
    	    server.start(overridePort);
    	}
    	catch(Exception e) {
    		if(logger.isErrorEnabled()) {logger.error("Websocket server startup failed, message is " + e.getMessage());}
    		// This checks the exception and its direct cause, so a BindException wrapped one level
    		// deep also ends the JVM, with status 0. Any other failure is only logged and main
    		// returns.
    		if (e instanceof BindException || e.getCause() instanceof BindException) {
    			System.exit(0);
    		}
    		
    	}

    }
    
    /**
     * Only args[0] is used: "8080" gives 8080, while "abc" or no arguments give DEFAULT_PORT,
     * 4444.
     */
    private static int getOverridePort(String[] args) {
    	int port = DEFAULT_PORT;
    	if(args != null && args.length > 0) {
    		if(logger.isDebugEnabled()) {
    			for (int i = 0; i < args.length; i++) {
    				logger.debug(String.format("args[%s] %s",i,args[i]));
    			}
    		}
    		try {
    			port = Integer.parseInt(args[0]);
    		}catch(NumberFormatException e) {
    			// do nothing, using default port		
    		}
    	}
    	return port;
    }
}
