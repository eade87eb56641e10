/*
 * Starts the service once with default settings, plus a GateControllerStandIn for the gate kicker
 * to call, and exercises it over WSS. Covered are heartbeat, statistics after initialize, device
 * id, the gate kick, pass production pictures, requests that close the connection, exit by origin,
 * and a second start on a busy port. Tests needing other settings start their own Service in
 * try-with-resources, so the process is destroyed when they end. Several tests send initialize
 * without reading a reply, then sleep or retry before execute, because replies are matched only by
 * arrival order.
 */
package com.alrorel.serialinterface;

import static com.alrorel.serialinterface.Service.request;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.GateControllerStandIn;

/** P1 to P8 over a real WSS connection to the running service. */
class ServiceCoreTest
{
	static Service service;
	static GateControllerStandIn gate;

	@BeforeAll
	static void start() throws Exception
	{
		// Port 0 is passed; the port in use is read back through gate.port().
		gate = new GateControllerStandIn(0);
		service = new Service(Collections.emptyList()).awaitListening();
	}

	@AfterAll
	static void stop()
	{
		service.close();
		gate.stop();
	}

	/**
	 * Linear search of the statistics by name. It returns null when the name is absent, and
	 * callers dereference that result, so a missing name fails with a NullPointerException.
	 */
	private static JsonNode statistic(JsonNode reply, String name)
	{
		for (JsonNode stat : reply.get("value"))
			if (stat.get("name").getTextValue().equals(name))
				return stat;
		return null;
	}

	@Test
	void heartbeatAnswersNothingAndKeepsTheConnection() throws Exception
	{
		try (Service.Client client = service.connect()) {
			// One second of silence counts as no reply. The statistics answer on the same client
			// then shows the connection stayed open.
			assertNull(client.ask(request("heartbeat", null, null, null), 1));
			assertEquals("success", client.ask(request("statistics", null, null, null), 10).get("status").getTextValue());
		}
	}

	@Test
	void initializeRegistersEachProcessorAndStatisticsReportIt() throws Exception
	{
		try (Service.Client client = service.connect()) {
			// Raw JSON, because request() has no workstationId and carries only one processor.
			client.send("{\"method\":\"initialize\",\"organization\":\"org2\",\"workstationId\":3,\"parameter\":["
					+ "{\"processor\":\"entrypoint\",\"method\":\"init\",\"parameters\":\"host=localhost&port=" + gate.port() + "\"},"
					+ "{\"processor\":\"passproduction\",\"method\":\"init\",\"parameters\":\"imageSource=/nowhere&password=Secret42\"}]}");
			JsonNode stats = null;
			// Asks statistics up to 50 times until the gate kicker reports initialized. If it
			// never does, the assertions below fail on the last answer.
			for (int i = 0; i < 50 && (stats == null || !statistic(stats, "Gate-kicker").get("initialized").getBooleanValue()); i++)
				stats = client.ask("{\"method\":\"statistics\",\"organization\":\"org2\",\"workstationId\":3,\"parameter\":[]}", 10);
			assertEquals("statistics", stats.get("method").getTextValue());
			assertEquals(gate.port(), statistic(stats, "Gate-kicker").get("port").getIntValue());
			assertTrue(statistic(stats, "Pass Production").get("initialized").getBooleanValue());
			assertFalse(statistic(stats, "POS Printer / Cash Drawer").get("initialized").getBooleanValue());
			assertFalse(statistic(stats, "POS Pole Display").get("initialized").getBooleanValue());
			// Processors never initialized, such as the printer and pole display, are listed too:
			// 21 entries in all.
			assertEquals(21, stats.get("value").size());
		}
		String log = Files.readString(service.log);
		assertTrue(log.contains("SerialInterface version"), log);
		// The organization and workstation id appear joined, as org2_3, in the logged identifier.
		assertTrue(log.contains("org2_3_IDENTIFIER"), log);
		assertFalse(log.contains("Secret42"), "a password is never logged as it is");
	}

	@Test
	void deviceIdIsAHashOfTheMachinesAddresses() throws Exception
	{
		try (Service.Client client = service.connect()) {
			JsonNode reply = client.ask(request("deviceid", null, null, null), 10);
			assertEquals("success", reply.get("status").getTextValue());
			// 32 lowercase hex digits, a 128-bit value.
			assertTrue(reply.get("value").getTextValue().matches("[0-9a-f]{32}"), reply.toString());
		}
	}

	@Test
	void theGateKickerOpensTheGate() throws Exception
	{
		try (Service.Client client = service.connect()) {
			client.send(request("initialize", "entrypoint", "init", "host=localhost&port=" + gate.port()));
			// Counted before the kick, so earlier kicks on the shared gate do not affect the
			// check.
			int before = gate.kicks.size();
			JsonNode reply = null;
			// Retries every 100 ms, up to 50 times, while there is no reply or it has no status,
			// until the asynchronous initialize has taken effect.
			for (int i = 0; i < 50 && (reply == null || reply.get("status") == null); i++) {
				Thread.sleep(100);
				reply = client.ask(request("execute", "entrypoint", "kick", ""), 10);
			}
			assertEquals("success", reply.get("status").getTextValue(), reply.toString());
			assertTrue(reply.get("value").getBooleanValue());
			assertTrue(reply.get("message").getTextValue().startsWith("OK gate opened"));
			assertEquals(before + 1, gate.kicks.size());
		}
	}

	@Test
	void aGateThatDoesNotAnswerIsReported() throws Exception
	{
		int closed_port = Service.freePort();
		try (Service.Client client = service.connect()) {
			// Uses a different organization from the org1 requests of theGateKickerOpensTheGate,
			// and a port where nothing listens.
			client.send("{\"method\":\"initialize\",\"organization\":\"org3\",\"parameter\":[{\"processor\":\"entrypoint\",\"method\":\"init\",\"parameters\":\"host=localhost&port=" + closed_port + "\"}]}");
			Thread.sleep(500);
			JsonNode reply = client.ask("{\"method\":\"execute\",\"organization\":\"org3\",\"parameter\":[{\"processor\":\"entrypoint\",\"method\":\"kick\",\"parameters\":\"\"}]}", 20);
			assertEquals("failed", reply.get("status").getTextValue());
			assertTrue(reply.get("message").getTextValue().startsWith("Cannot reach the gate controller at http://localhost:" + closed_port + "/kick"), reply.toString());
		}
	}

	@Test
	void passProductionServesAndDeletesThePictures(@TempDir Path pictures) throws Exception
	{
		ImageIO.write(new BufferedImage(360, 440, BufferedImage.TYPE_INT_RGB), "png", pictures.resolve("a.png").toFile());
		ImageIO.write(new BufferedImage(90, 110, BufferedImage.TYPE_INT_RGB), "jpg", pictures.resolve("b.jpg").toFile());
		try (Service.Client client = service.connect()) {
			client.send(request("initialize", "passproduction", "init", "imageSource=" + pictures));
			Thread.sleep(300);
			JsonNode valid = client.ask(request("execute", "passproduction", "validImageSource", ""), 10);
			assertEquals("success", valid.get("status").getTextValue());
			assertTrue(valid.get("value").getBooleanValue());

			String first = "";
			for (String expected : new String[] {"a.png", "b.jpg"}) {
				// Each reply's fileName becomes currentFileName of the next request, starting from
				// empty, so the loop walks the folder. Every picture comes back as an image/jpg
				// data URL, including the PNG.
				JsonNode next = client.ask(request("execute", "passproduction", "nextPicture", "currentFileName=" + first), 10);
				String name = next.get("value").get("fileName").getTextValue();
				assertTrue(next.get("value").get("base64").getTextValue().startsWith("data:image/jpg;base64,"));
				first = name;
			}
			// Reading pictures deletes nothing; both files remain.
			List<String> names = List.of(Files.list(pictures).map(p -> p.getFileName().toString()).sorted().toArray(String[]::new));
			assertEquals(List.of("a.png", "b.jpg"), names);
			JsonNode last = client.ask(request("execute", "passproduction", "nextPicture", "currentFileName=" + first), 10);
			// After the last file the reply names an empty file rather than failing.
			assertEquals("", last.get("value").get("fileName").getTextValue());

			assertEquals("success", client.ask(request("execute", "passproduction", "deletePictures", ""), 10).get("status").getTextValue());
			assertEquals(0, Files.list(pictures).count());
			JsonNode empty = client.ask(request("execute", "passproduction", "nextPicture", "currentFileName="), 10);
			assertEquals("failed", empty.get("status").getTextValue());
			assertEquals("There is no file under the directory " + pictures + ".", empty.get("message").getTextValue());
		}
	}

	@Test
	void aMissingImageFolderIsNotValid() throws Exception
	{
		try (Service.Client client = service.connect()) {
			// The folder does not exist, yet initialize must queue no reply for the ask below to
			// get the validation result.
			client.send(request("initialize", "passproduction", "init", "imageSource=/no/such/folder"));
			Thread.sleep(300);
			JsonNode reply = client.ask(request("execute", "passproduction", "validImageSource", "locale=en-US"), 10);
			assertEquals("failed", reply.get("status").getTextValue());
			assertEquals("'/no/such/folder' The image source is not a valid directory.", reply.get("message").getTextValue());
		}
	}

	@Test
	void requestsThatCannotBeServedCloseTheConnection() throws Exception
	{
		// Each case gets a fresh connection, since the connection ends with it. The cases are an
		// uninitialized processor, an empty parameter list, a missing parameters key and
		// organization, and text that is not JSON.
		for (String bad : new String[] {
				request("execute", "thermaldevice", "temperature", ""),          // never initialized
				request("execute", null, null, null),                            // no processor
				"{\"method\":\"initialize\",\"parameter\":[{\"processor\":\"passproduction\",\"method\":\"init\"}]}", // no parameters
				"{not json"}) {
			try (Service.Client client = service.connect()) {
				// Expects no reply within 2 s, then waits up to 5 s, in 100 ms steps, for the
				// close.
				assertNull(client.ask(bad, 2), bad);
				for (int i = 0; i < 50 && !client.closed; i++)
					Thread.sleep(100);
				assertTrue(client.closed, bad);
			}
		}
	}

	@Test
	void exitEndsTheService() throws Exception
	{
		try (Service exiting = new Service(List.of("-Dactivenet.allowed.origins=https://app.example")).awaitListening();
				Service.Client client = exiting.connect("https://app.example")) {
			// A page of another site may not end the service; the web app's own page may.
			try (Service.Client page = exiting.connect("https://elsewhere.example")) {
				page.send(request("exit", null, null, null));
				// waitFor returning false after 2 s means the process still runs, so the other
				// origin's exit was ignored.
				assertFalse(exiting.process.waitFor(2, TimeUnit.SECONDS));
			}
			client.send(request("exit", null, null, null));
			assertTrue(exiting.process.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, exiting.process.exitValue());
		}
	}

	@Test
	void aTakenPortEndsTheService() throws Exception
	{
		// awaitListening is skipped because it would reach the first service on the same port and
		// return at once. The second process must end by itself within 30 s and log the failure.
		try (Service second = new Service(service.port, Collections.emptyList())) {
			assertTrue(second.process.waitFor(30, TimeUnit.SECONDS), Files.readString(second.log));
			assertTrue(Files.readString(second.log).contains("Websocket server startup failed"));
		}
	}
}
