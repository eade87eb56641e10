// Stand-in for the web application the service calls back (a server outside this project):
// answers GET .../<function>[.sdi]?... with Java-serialized objects built from a JSON data file
// (receipts, tax rate names, receipt header and footer; the payment platform's merchant values
// and the account ids behind client transaction ids), keeps which receipts are printed, and
// records every call it gets.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import DrateFen.PointOfSale.POSReceipt;
import DrateFen.Tools.Encryption;
import DrateFen.PointOfSale.POSTaxRates;

public class WebAppStandIn
{
	private static final ObjectMapper json = new ObjectMapper();
	private final HttpServer server;
	private final JsonNode data;
	/** Each call as "function?query", in the order they came. */
	public final List<String> calls = new CopyOnWriteArrayList<String>();
	public final Set<Integer> printed_receipts = ConcurrentHashMap.newKeySet();

	public WebAppStandIn(int port, File data_file) throws IOException
	{
		data = json.readTree(data_file);
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	/** The secure_preface the service is given to reach this web app. */
	public String preface()
	{
		return "http://localhost:" + port() + "/app";
	}

	public void stop()
	{
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String function = path.substring(path.lastIndexOf('/') + 1).replace(".sdi", "");
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
			if (pair.indexOf('=') > 0)
				query.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		calls.add(function + "?" + raw);
		System.out.println("Web app call: " + function + "?" + raw);
		Object answer = answer(function, query);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(answer);
		}
		exchange.sendResponseHeaders(200, bytes.size());
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(bytes.toByteArray());
		}
	}

	private Serializable answer(String function, Map<String, String> query) throws IOException
	{
		String locale = query.getOrDefault("locale", "en-US");
		switch (function) {
		case "getPOSTaxRates": {
			// A locale whose data is null gets no rates, as from a web app that cannot serve them.
			if (localised("taxNames", locale).isNull())
				return null;
			POSTaxRates rates = new POSTaxRates();
			rates.tax_name = json.readValue(localised("taxNames", locale), String[].class);
			return rates;
		}
		case "getPOSReceiptHeaderFooter":
			return json.readValue(localised("headerFooter", locale), String[].class);
		case "getPOSReceipt": {
			JsonNode receipt = data.get("receipts").get(query.get("receiptheader_id"));
			return receipt == null ? null : json.readValue(receipt, POSReceipt.class);
		}
		case "isReceiptPrinted":
			return printed_receipts.contains(Integer.valueOf(query.get("receiptheader_id")));
		case "setReceiptPrinted":
			return printed_receipts.add(Integer.valueOf(query.get("receiptheader_id")));
		case "fetchAMSInfo": {
			// The merchant password goes out encrypted with a new seed, which is sent beside it.
			JsonNode ams = data.get("ams");
			String seed = Long.toHexString(System.nanoTime());
			return "AMSURL=" + ams.get("AMSURL").getTextValue() + "&MAU=" + ams.get("MAU").getTextValue() + "&MAPW="
					+ new Encryption(seed).encryptString(ams.get("password").getTextValue()) + "&MASD=" + seed;
		}
		case "fetchAMSAccountID": {
			JsonNode account = data.get("accounts").get(query.get("clientTrxId"));
			return account == null ? "" : "amsAccountID=" + new Encryption(query.get("seed")).encryptString(account.getTextValue());
		}
		default:
			return Boolean.TRUE;
		}
	}

	/** The value for the locale when the data file has one, else the default. */
	private JsonNode localised(String name, String locale)
	{
		JsonNode node = data.get(name);
		return node.has(locale) ? node.get(locale) : node.get("default");
	}

	/** Starts the stand-in on the port and data file given until the process is stopped. */
	public static void main(String[] args) throws IOException
	{
		WebAppStandIn app = new WebAppStandIn(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Web app stand-in: secure_preface=" + app.preface());
	}
}
