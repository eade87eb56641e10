// Stand-in for the local MagTek card reader web service (MagneSafe reader and iPad reader; a
// device service outside this project): answers CheckHealth, RequestCardSwipe, RequestManualCard
// and ReleaseDevice under /api/mtscrahost/ and /api/mtppscrahost/. Card data is built from each
// request: the test card 4761000090000010 swiped by the device named in DeviceID, with the wait
// time asked for; a WaitTime under 5 seconds is too short for a card, so the tracks come back
// empty; one over 600 seconds is more than the service takes, so it answers its error message,
// after which the caller is to release the device. Every call is recorded.
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jackson.map.ObjectMapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MagTekServiceStandIn
{
	private static final ObjectMapper json = new ObjectMapper();
	private static final String CARD = "4761000090000010";
	private final HttpServer server;
	/** Each call as "METHOD path". */
	public final List<String> calls = new CopyOnWriteArrayList<String>();

	public MagTekServiceStandIn(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/api/", this::answer);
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

	private void answer(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		calls.add(exchange.getRequestMethod() + " " + path);
		String function = path.substring(path.lastIndexOf('/') + 1);
		String reply;
		if (function.equals("CheckHealth") || function.equals("ReleaseDevice")) {
			reply = "\"OK\"";
		} else {
			@SuppressWarnings("unchecked")
			Map<String, String> request = json.readValue(exchange.getRequestBody(), HashMap.class);
			boolean manual = function.equals("RequestManualCard");
			Map<String, Object> output = new HashMap<String, Object>();
			output.put(manual ? "CardManualOutput" : "CardSwipeOutput", card(request, path.contains("mtppscrahost")));
			reply = Integer.parseInt(request.getOrDefault("WaitTime", "60")) > 600 ? "{\"Message\":\"An error has occurred.\"}"
					: json.writeValueAsString(output);
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> card(Map<String, String> request, boolean ipad)
	{
		boolean swiped = Integer.parseInt(request.getOrDefault("WaitTime", "60")) >= 5;
		String masked = CARD.substring(0, 6) + "******" + CARD.substring(12);
		Map<String, String> card = new HashMap<String, String>();
		card.put("DeviceSerial", request.getOrDefault("DeviceID", "") + (ipad ? "IPAD" : "MSR") + "-STANDIN");
		card.put("WaitTime", request.get("WaitTime"));
		card.put("CardLast4", swiped ? CARD.substring(12) : "");
		card.put("CardName", swiped ? "TEST/CARD" : "");
		card.put("CardExpDate", swiped ? "3012" : "");
		card.put("Track1", swiped ? Integer.toHexString(("%B" + CARD + "^TEST/CARD^3012?").hashCode()).toUpperCase() : "");
		card.put("Track2", swiped ? Integer.toHexString((";" + CARD + "=3012?").hashCode()).toUpperCase() : "");
		card.put("Track1Masked", swiped ? "%B" + masked + "^TEST/CARD^3012?" : "");
		card.put("Track2Masked", swiped ? ";" + masked + "=3012?" : "");
		return card;
	}

	/** Starts the stand-in on the port given (default 9000) until the process is stopped. */
	public static void main(String[] args) throws IOException
	{
		MagTekServiceStandIn service = new MagTekServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9000);
		System.out.println("MagTek service stand-in on http://localhost:" + service.port());
	}
}
