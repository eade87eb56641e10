// Stand-in for a membership entry point's gate controller (a device, not part of this product):
// answers GET /kick by opening its pretend gate, and records each kick it gets.
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

public class GateControllerStandIn
{
	private final HttpServer server;
	/** When each kick came in, in milliseconds. */
	public final List<Long> kicks = new CopyOnWriteArrayList<Long>();

	public GateControllerStandIn(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/kick", exchange -> {
			kicks.add(System.currentTimeMillis());
			byte[] reply = ("OK gate opened, kick " + kicks.size()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
			System.out.println("Gate kicked (" + kicks.size() + ")");
		});
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** Starts the stand-in on the port given (default 8765) until the process is stopped. */
	public static void main(String[] args) throws IOException
	{
		GateControllerStandIn gate = new GateControllerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("Gate controller stand-in on http://localhost:" + gate.port() + "/kick");
	}
}
