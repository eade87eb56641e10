/*
 * Launches the service in a separate JVM, using the test's java binary and class path and the port
 * as its only argument. It gives the service a fresh temporary library folder that also holds its
 * combined output log. Callers construct a Service, wait with awaitListening, open Clients with
 * connect, and close the Service to destroy the process. Each Client queues text replies in
 * arrival order, so ask returns the oldest unread reply, not one matched to its request. request
 * builds the JSON messages the tests send.
 */
package com.alrorel.serialinterface;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * The service started as its README starts it, in a process of its own, and a WSS client that
 * trusts its certificate.
 */
public class Service implements AutoCloseable
{
	public final int port;
	public final Path lib;
	public final Process process;
	public final Path log;

	public Service(List<String> system_properties) throws Exception
	{
		// The port is free when chosen but not reserved, so another process could bind it first.
		this(freePort(), system_properties);
	}

	public Service(int port, List<String> system_properties) throws Exception
	{
		this.port = port;
		this.lib = Files.createTempDirectory("activenet-lib");
		this.log = lib.resolve("service.log");
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		// Added before the caller's properties, so a caller's own activenet.library.path comes
		// later and wins.
		command.add("-Dactivenet.library.path=" + lib);
		command.addAll(system_properties);
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("com.alrorel.serialinterface.SerialInterface");
		command.add(String.valueOf(port));
		process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
	}

	/** Waits until the service listens, or fails if its process ends first. */
	public Service awaitListening() throws Exception
	{
		// Polls every 100 ms for up to 30 s with a plain TCP connect. A dead process is checked
		// first so that its log is reported at once.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			if (!process.isAlive())
				throw new IllegalStateException("The service ended: " + Files.readString(log));
			// Success only means something accepts on the port; if the port was already taken,
			// that may be another process.
			try (Socket s = new Socket("localhost", port)) {
				return this;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("The service does not listen: " + Files.readString(log));
	}

	public Client connect() throws Exception
	{
		return new Client(port, null);
	}

	/** A connection as a browser page of the origin given makes it. */
	public Client connect(String origin) throws Exception
	{
		return new Client(port, origin);
	}

	@Override
	public void close()
	{
		process.destroy();
	}

	public static int freePort() throws Exception
	{
		// Port 0 lets the OS pick an unused port; the socket closes on return, so the port is free
		// only as of that moment.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** One WSS connection to the service; replies queue up in the order they come. */
	public static class Client extends WebSocketAdapter implements AutoCloseable
	{
		private static final ObjectMapper json = new ObjectMapper();
		/**
		 * Unbounded and thread-safe: the WebSocket thread adds and test threads poll.
		 */
		private final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
		private final WebSocketClient client;
		/**
		 * Written by the WebSocket thread and polled by tests; volatile makes the change visible
		 * to them.
		 */
		public volatile boolean closed = false;

		Client(int port, String origin) throws Exception
		{
			// The JKS store on the class path is loaded with a null password, which KeyStore
			// accepts without an integrity check. As the trust store, it makes the service's
			// certificate accepted.
			KeyStore trust = KeyStore.getInstance("JKS");
			try (InputStream in = Service.class.getResourceAsStream("/keystore")) {
				trust.load(in, null);
			}
			SslContextFactory.Client ssl = new SslContextFactory.Client();
			ssl.setTrustStore(trust);
			client = new WebSocketClient(ssl);
			client.start();
			ClientUpgradeRequest upgrade = new ClientUpgradeRequest();
			if (origin != null)
				upgrade.setHeader("Origin", origin);
			// Blocks up to 10 s for the upgrade and throws from the constructor on failure or
			// timeout, so a built Client has a session.
			client.connect(this, new URI("wss://localhost:" + port + "/"), upgrade).get(10, TimeUnit.SECONDS);
		}

		@Override
		public void onWebSocketText(String message)
		{
			replies.add(message);
		}

		@Override
		public void onWebSocketClose(int statusCode, String reason)
		{
			closed = true;
		}

		public void send(String request) throws Exception
		{
			Session session = getSession();
			// Does not wait for a reply; any reply stays queued for the next ask or next.
			session.getRemote().sendString(request);
		}

		/** Sends a request and answers its reply, or null when none comes within the seconds given. */
		public JsonNode ask(String request, int seconds) throws Exception
		{
			send(request);
			return next(seconds);
		}

		public JsonNode next(int seconds) throws Exception
		{
			// Returns null after the given seconds with nothing queued; otherwise returns the
			// reply parsed into a tree.
			String reply = replies.poll(seconds, TimeUnit.SECONDS);
			return reply == null ? null : json.readTree(reply);
		}

		/** Drops the replies that came in and any that come within 300 ms. */
		public void drain() throws Exception
		{
			// Ends only after a 300 ms pause, so steady traffic keeps it looping.
			while (replies.poll(300, TimeUnit.MILLISECONDS) != null)
				;
		}

		@Override
		public void close() throws Exception
		{
			client.stop();
		}
	}

	/** A request of the page: method, then one processor with its method, parameters and JSON parameter. */
	public static String request(String org, String method, String processor, String processor_method, String parameters, String json)
	{
		// Values go in unescaped, except that quotes in json are escaped so it travels as a JSON
		// string. A null processor leaves parameter empty, and a null parameters or json omits its
		// key. Example: request("heartbeat", null, null, null) passes org1 through the
		// five-argument form and yields
		// {"method":"heartbeat","organization":"org1","parameter":[]}.
		return "{\"method\":\"" + method + "\",\"organization\":\"" + org + "\",\"parameter\":["
				+ (processor == null ? "" : "{\"processor\":\"" + processor + "\",\"method\":\"" + processor_method + "\""
						+ (parameters == null ? "" : ",\"parameters\":\"" + parameters + "\"")
						+ (json == null ? "" : ",\"jsonParameter\":\"" + json.replace("\"", "\\\"") + "\"") + "}")
				+ "]}";
	}

	public static String request(String org, String method, String processor, String processor_method, String parameters)
	{
		return request(org, method, processor, processor_method, parameters, null);
	}

	public static String request(String method, String processor, String processor_method, String parameters)
	{
		return request("org1", method, processor, processor_method, parameters);
	}
}
