/*
 * Builds and runs an embedded Jetty server that accepts only TLS connections on localhost and
 * upgrades them to WebSockets handled by SerialInterfaceListener. start() uses port 4444.
 * start(port) sets up the connector from a keystore on the classpath, logs every system property,
 * then starts the server and blocks until it stops, rethrowing any failure after logging it.
 */
package com.alrorel.serialinterface.websocket;

import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Supports WSS only
 * 
 * 
 */
public class WebSocketServer {

	/**
	 * Used as both the keystore password and the key manager password below.
	 */
	private static String KEYSTORE_PASSWORD = "OBF:1nk31qy21s481e3d1jes1wfu1mye1jee1ku71rvl1rx91kqn1jew1myw1wg41jei1e1x1s2u1qvo1njv";

	private int default_port = 4444;

	private static final Logger logger = LoggerFactory.getLogger(WebSocketServer.class);

	public void start() throws Exception {
		start(default_port);
	}

	public void start(int port) throws Exception {
		Server server = new Server();

		HttpConfiguration https_config = new HttpConfiguration();
		https_config.addCustomizer(new SecureRequestCustomizer());

		// The keystore comes from a classpath resource named keystore and is handed to Jetty as a
		// URL string, so it can be packaged inside the jar.
		URL url = WebSocketServer.class.getClassLoader().getResource("keystore");
		SslContextFactory sslContextFactory = new SslContextFactory();
		sslContextFactory.setKeyStorePath(url.toExternalForm());
		sslContextFactory.setKeyStorePassword(KEYSTORE_PASSWORD);
		sslContextFactory.setKeyManagerPassword(KEYSTORE_PASSWORD);

		// Only support WSS
		ServerConnector wssConnector = new ServerConnector(server,
				new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
				new HttpConnectionFactory(https_config));
		wssConnector.setPort(port);
		// listen on the local host only
		wssConnector.setHost("localhost");
		server.addConnector(wssConnector);

		WebSocketHandler handler = new WebSocketHandler() {
			@Override
			public void configure(WebSocketServletFactory factory) {
				// The factory builds a SerialInterfaceListener from this class for each upgraded
				// connection, which matches the listener keeping one session per instance.
				factory.register(SerialInterfaceListener.class);
			}
		};

		// Any failure while listing system properties is ignored, so it cannot stop the server
		// from starting.
		try {
			// print out system properties
			Properties properties = System.getProperties();
			Set<Map.Entry<Object, Object>> entrySet = properties.entrySet();
			for (Map.Entry<Object, Object> entry : entrySet) {
				logger.info(entry.getKey() + "=" + entry.getValue());
			}
		} catch (Exception e) {
			// ignored
		}

		ContextHandler context = new ContextHandler();
		context.setContextPath("/websocket");
		context.setHandler(handler);
		server.setHandler(handler);

		try {
			server.start();
			// join blocks the calling thread until the server stops, so start does not return
			// while the server is running.
			server.join();
		} catch (Exception e) {
			logger.error("WebSocketServer exception", e);
			throw e;
		}
	}
}
