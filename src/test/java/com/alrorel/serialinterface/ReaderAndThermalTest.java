/*
 * Runs the service with a thermal.camera setting and a MagTekServiceStandIn listening just past a
 * free port, then drives both over WSS. The reader is found by scanning a port range and then
 * asked to read cards; the camera is initialized and then asked for temperatures. Other tests
 * cover a reader port where nothing listens, and services started without the camera setting or
 * with a library folder that does not exist.
 */
package com.alrorel.serialinterface;

import static com.alrorel.serialinterface.Service.request;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.MagTekServiceStandIn;

/** P13 and P15: the MagTek card readers' local service and the thermal camera. */
class ReaderAndThermalTest
{
	/**
	 * Made once for all tests; tests that need other settings start a Service of their own.
	 */
	static Service service;
	static MagTekServiceStandIn magtek;
	/**
	 * Sent as start= in discovery; the reader listens at first_port + 2, inside the range of 5.
	 */
	static int first_port;

	@BeforeAll
	static void start() throws Exception
	{
		// The reader service listens two ports past the start of the range the processor scans.
		for (magtek = null; magtek == null;) {
			first_port = Service.freePort();
			try (ServerSocket a = new ServerSocket(first_port + 1)) {
				magtek = new MagTekServiceStandIn(first_port + 2);
			} catch (Exception e) {
				// taken: try another range
			}
		}
		// 98.6 comes back as the default reading below, and 37.0 is its Celsius value: (98.6 - 32)
		// × 5 / 9.
		service = new Service(List.of("-Dthermal.camera=2:98.6")).awaitListening();
	}

	@AfterAll
	static void stop()
	{
		service.close();
		magtek.stop();
	}

	@Test
	void theReadersAreFoundInTheirPortRangeAndReadCards() throws Exception
	{
		try (Service.Client client = service.connect()) {
			// Discovery must report the port that answered. Example: first_port 40000 scans 40000
			// to 40004 and reports 40002.
			JsonNode found = client.ask(request("reader", "initialize", "MagTek", "init", "protocol=http&host=localhost&type=2&start=" + first_port + "&range=5&timeout=2", null), 20);
			assertEquals("success", found.get("status").getTextValue(), found.toString());
			assertEquals(String.valueOf(magtek.port()), found.get("message").getTextValue());

			String port = "port=" + magtek.port() + "&timeout=30";
			JsonNode swipe = client.ask(request("reader", "execute", "MagTek", "msrCardSwipeCard", port, null), 20);
			JsonNode card = swipe.get("value").get("cardData");
			assertEquals("0010", card.get("CardLast4").getTextValue(), swipe.toString());
			assertEquals("30", card.get("WaitTime").getTextValue());
			assertEquals("MSR-STANDIN", card.get("DeviceSerial").getTextValue());
			JsonNode ipad = client.ask(request("reader", "execute", "MagTek", "ipadCardSwipeCard", port, null), 20);
			assertEquals("IPAD-STANDIN", ipad.get("value").get("cardData").get("DeviceSerial").getTextValue());
			JsonNode manual = client.ask(request("reader", "execute", "MagTek", "ipadManualCard", port, null), 20);
			assertEquals("TEST/CARD", manual.get("value").get("cardData").get("CardName").getTextValue());
			assertTrue(magtek.calls.contains("POST /api/mtppscrahost/RequestManualCard"), magtek.calls.toString());

			// The timeout alone picks the outcome: 2 gives cancelQuietly and 700 gives
			// releaseDevice.
			JsonNode no_card = client.ask(request("reader", "execute", "MagTek", "msrCardSwipeCard", "port=" + magtek.port() + "&timeout=2", null), 20);
			assertEquals("cancelQuietly", no_card.get("message").getTextValue());
			// After a service error the reader that was asked is released.
			JsonNode error = client.ask(request("reader", "execute", "MagTek", "msrCardSwipeCard", "port=" + magtek.port() + "&timeout=700", null), 20);
			assertEquals("releaseDevice", error.get("message").getTextValue());
			assertEquals("GET /api/mtscrahost/ReleaseDevice", magtek.calls.get(magtek.calls.size() - 1));
			// An unknown reader method still gets a reply, with a generic message.
			JsonNode unknown = client.ask(request("reader", "execute", "MagTek", "chipCard", port, null), 20);
			assertEquals("Exception processing request", unknown.get("message").getTextValue());
		}
	}

	@Test
	void aReaderServiceThatIsNotRunningIsReported() throws Exception
	{
		// freePort closes its socket before returning, so nothing listens here; discovery fails
		// and the swipe cannot connect.
		int closed = Service.freePort();
		try (Service.Client client = service.connect()) {
			JsonNode none = client.ask(request("noreader", "initialize", "MagTek", "init", "protocol=http&host=localhost&type=1&start=" + closed + "&range=1&timeout=2", null), 20);
			assertEquals("failed", none.get("status").getTextValue());
			JsonNode down = client.ask(request("noreader", "execute", "MagTek", "msrCardSwipeCard", "port=" + closed + "&timeout=5", null), 20);
			assertEquals("hostConnectException", down.get("message").getTextValue());
		}
	}

	@Test
	void theThermalCameraReadsTheTemperature() throws Exception
	{
		try (Service.Client client = service.connect()) {
			// send, not ask: the next ask takes the first queued reply, so the assertions below
			// hold only if this initialize queues none. The sleep gives it time to finish.
			client.send(request("thermal", "initialize", "thermaldevice", "init", "", null));
			Thread.sleep(500);
			JsonNode fahrenheit = client.ask(request("thermal", "execute", "thermaldevice", "temperature", "", null), 20);
			assertEquals("success", fahrenheit.get("status").getTextValue(), fahrenheit.toString());
			assertEquals("98.6", fahrenheit.get("value").asText());
			JsonNode celsius = client.ask(request("thermal", "execute", "thermaldevice", "temperature", "isCelsius=true", null), 20);
			assertEquals("37.0", celsius.get("value").asText());
			JsonNode preset = client.ask(request("thermal", "execute", "thermaldevice", "temperature", "fakeTemp=99.5", null), 20);
			assertEquals("99.5", preset.get("value").asText());
		}
	}

	@Test
	void aMissingCameraOrLibraryFolderIsReported() throws Exception
	{
		// With no thermal.camera property, the missing camera is reported by the first temperature
		// request. The client closes before the process is destroyed.
		try (Service none = new Service(Collections.emptyList()).awaitListening(); Service.Client client = none.connect()) {
			client.send(request("thermal", "initialize", "thermaldevice", "init", "", null));
			Thread.sleep(500);
			JsonNode missing = client.ask(request("thermal", "execute", "thermaldevice", "temperature", "", null), 20);
			assertEquals("could not find the device.", missing.get("message").getTextValue());
		}
		// This -D comes after the library path that Service adds, so the JVM keeps this value.
		// Here initialize itself replies, so ask is used.
		try (Service no_lib = new Service(List.of("-Dactivenet.library.path=/no/such/folder")).awaitListening(); Service.Client client = no_lib.connect()) {
			JsonNode failed = client.ask(request("thermal", "initialize", "thermaldevice", "init", "", null), 20);
			assertEquals("Invalid lib path", failed.get("message").getTextValue());
		}
	}
}
