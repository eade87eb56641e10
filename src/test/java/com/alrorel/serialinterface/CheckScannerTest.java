/*
 * JUnit tests that drive the check scanner through the bridge service, using JSON requests over
 * one shared client connection. start() opens the service, connects, and initializes the scanner
 * once, and every test then calls scanner() with a function name and a JSON body. The image test
 * chains its calls: the image id and file name returned by scanCheck feed the later fetch and
 * delete calls, so those steps must run in that order.
 */
package com.alrorel.serialinterface;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Collections;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** P14: the check scanner through the bridge stand-in. */
class CheckScannerTest
{
	static final String DEVICE = "\"DeviceName\":\"Excella STX StandIn\"";
	/**
	 * The service and client are shared by all tests. They are created once in start() and closed
	 * in stop(), client first.
	 */
	static Service service;
	static Service.Client client;

	@BeforeAll
	static void start() throws Exception
	{
		service = new Service(Collections.emptyList()).awaitListening();
		client = service.connect();
		// Initialization must succeed before any execute call; the test fails here with the full
		// reply if it does not.
		JsonNode init = client.ask(Service.request("scan", "initialize", "magtekexcellastx", "init", "JNIWriteToLog=no", null), 20);
		assertEquals("success", init.get("status").getTextValue(), init.toString());
	}

	@AfterAll
	static void stop() throws Exception
	{
		client.close();
		service.close();
	}

	static JsonNode scanner(String function, String json) throws Exception
	{
		JsonNode reply = client.ask(Service.request("scan", "execute", "magtekexcellastx", function, "", json), 20);
		// Errors raised by the bridge itself come back with a JSON null value and their text in a
		// top-level message field, so the whole reply is returned in that case. Otherwise the
		// caller gets the nested device response.
		return reply.get("value").isNull() ? reply : reply.get("value").get("MagtekResponse");
	}

	@Test
	void aScannedCheckGivesItsMicrLineAndImage() throws Exception
	{
		assertEquals("Excella STX StandIn", scanner("getDeviceNames", "{\"RequestKey\":\"K1\"}").get("deviceNames").getTextValue());
		JsonNode scan = scanner("scanCheck", "{\"RequestKey\":\"K2\"," + DEVICE + ",\"ImageSide\":\"FRONT\",\"ImageFileType\":\"JPG\",\"ImageColor\":\"GRAY8\","
				+ "\"ImageCompression\":\"JPEG\",\"WriteImagesToLocalFile\":\"true\"}");
		assertEquals("K2", scan.get("requestKey").getTextValue(), scan.toString());
		assertEquals("021000021", scan.get("micrTransitNumber").getTextValue(), scan.toString());
		String id = scan.get("frontImageId").getTextValue();
		String file = scan.get("frontImageFileName").getTextValue();
		// Image data arrives as binary, and any image longer than 100 bytes counts as real
		// content.
		assertTrue(scan.get("frontImageData").getBinaryValue().length > 100);

		assertTrue(scanner("getImageFromDevice", "{\"RequestKey\":\"K3\"," + DEVICE + ",\"ImageId\":\"" + id + "\"}").get("imageData").getBinaryValue().length > 100);
		// An unknown image id does not throw; it returns an errorMessage that names the missing
		// id.
		JsonNode unknown = scanner("getImageFromDevice", "{\"RequestKey\":\"K3\"," + DEVICE + ",\"ImageId\":\"nothing\"}");
		assertEquals("No image nothing", unknown.get("errorMessage").getTextValue());

		JsonNode fromFile = scanner("getImageFromFile", "{\"RequestKey\":\"K4\",\"ImageFileName\":\"" + file + "\"}");
		assertNull(fromFile.get("errorMessage").getTextValue(), fromFile.toString());
		assertTrue(fromFile.get("imageData").getBinaryValue().length > 100);
		// A file name that climbs out of the image directory is refused with an error that quotes
		// the name.
		JsonNode outside = scanner("getImageFromFile", "{\"RequestKey\":\"K5\",\"ImageFileName\":\"../service.log\"}");
		assertEquals("Invalid image file name: ../service.log", outside.get("errorMessage").getTextValue());

		assertNull(scanner("deleteImageFile", "{\"RequestKey\":\"K6\",\"ImageFileName\":\"" + file + "\"}").get("errorMessage").getTextValue());
		// The delete is checked on disk: the scanned file must no longer exist under service.lib.
		assertFalse(new File(service.lib.toFile(), file).exists());
	}

	@Test
	void theDeviceAnswersItsQueriesAndCommands() throws Exception
	{
		for (String query : new String[] {"DEVICESTATUS", "DEVICECAPABILITIES", "DEVICEUSAGE"}) {
			JsonNode reply = scanner(query, "{\"RequestKey\":\"Q\"," + DEVICE + "}");
			// Each query answers with UTF-8 bytes that begin with the query name and the device
			// name.
			assertTrue(new String(reply.get("deviceQueryResponseData").getBinaryValue(), "UTF-8").startsWith(query + ": device Excella STX StandIn"), reply.toString());
		}
		for (String command : new String[] {"CLEARPATHEXIT", "CLEARPATHENTRY"})
			assertEquals("0", scanner(command, "{\"RequestKey\":\"C\"," + DEVICE + "}").get("resultCode").getTextValue());
	}

	@Test
	void badRequestsAndAMissingDeviceAreReported() throws Exception
	{
		// Each bad request is answered with its own errorMessage and no exception: an unknown
		// device, an unsupported image type, and a missing device name.
		assertEquals("Device not found: Teller 2", scanner("scanCheck", "{\"RequestKey\":\"E1\",\"DeviceName\":\"Teller 2\"}").get("errorMessage").getTextValue());
		assertEquals("Invalid ImageFileType (BMP); Supported types = JPG, TIF",
				scanner("scanCheck", "{\"RequestKey\":\"E2\"," + DEVICE + ",\"ImageSide\":\"FRONT\",\"ImageFileType\":\"BMP\"}").get("errorMessage").getTextValue());
		assertEquals("Missing DeviceName param", scanner("scanCheck", "{\"RequestKey\":\"E3\"}").get("errorMessage").getTextValue());
		// A null JSON body fails before it reaches the device, so the reply is read from the
		// top-level message field.
		assertEquals("Missing request object parameters", scanner("scanCheck", null).get("message").getTextValue());
	}
}
