package com.alrorel.serialinterface;

import static com.alrorel.serialinterface.Service.request;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.WebAppStandIn;

/** P9 and P10: receipts, cash drawer, pole display and reports, down to the bytes each port gets. */
class PointOfSaleTest
{
	static final String DRAWER = "\u001bp\u0000\u0019\u00fa";
	static final String CUT = "\u001dV\u0001";
	static Path ports;
	static Service service;
	static WebAppStandIn webapp;

	@BeforeAll
	static void start() throws Exception
	{
		ports = Files.createTempDirectory("comm-ports");
		webapp = new WebAppStandIn(0, new File("stubs/data/webapp.json"));
		service = new Service(List.of("-Dcomm.port.dir=" + ports)).awaitListening();
	}

	@AfterAll
	static void stop()
	{
		service.close();
		webapp.stop();
	}

	static String port(int n) throws Exception
	{
		Path file = ports.resolve("COM" + n);
		return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1) : "";
	}

	static String printer(int com_port, String preface)
	{
		return "secure_preface=" + preface + "&jsession_id=J1&sdireqauth_id=A1&site_id=3&user_name=clerk&sitename=Riverside&address1=2 River Rd"
				+ "&city=Springfield&site_state=ON&zipcode=K1A 0B1&p1=555-0100&posreceipt_id=9&com_port=" + com_port
				+ "&smallfont=27,33,1&mediumfont=27,33,16&largefont=27,33,48&smallfontcharcount=42&mediumfontcharcount=32&largefontcharcount=21"
				+ "&autocut=29,86,1&ejectlines=2&popcashdrawer=27,112,0,25,250&slipprint=27,99,48,4&defaultprint=27,99,48,1";
	}

	@Test
	void initFetchesTheSiteSettingsAndWelcomesOnThePoleDisplay() throws Exception
	{
		try (Service.Client client = service.connect()) {
			JsonNode reply = client.ask(request("pole", "initialize", "posprintreceipt", "init", printer(1, webapp.preface())
					+ "&enable_pole_display=1&pole_display_com_port=2&message_for_pole_display=Welcome&cursor_first_line=[L1]&cursor_second_line=[L2]"
					+ "&scroll_text_first_line=[S1]&scroll_text_second_line=[S2]&display_clock=[CLK]&character_between_hours_and_minutes=:"), 10);
			assertEquals("success", reply.get("status").getTextValue());
			assertTrue(webapp.calls.contains("getPOSTaxRates?sdireqauth=A1&site_id=3"), webapp.calls.toString());
			assertTrue(webapp.calls.contains("getPOSReceiptHeaderFooter?sdireqauth=A1&posreceipt_id=9&locale=en-US"), webapp.calls.toString());
			assertTrue(port(2).replace("\r", "").matches("\\[L1]\n\\[L2]\n\\[S1]Welcome\n\\[CLK]\\d\\d:\\d\\d\n"), port(2));

			assertNull(client.ask(request("pole", "execute", "posprintreceipt", "", "polo_display_printer_only=1&first_line_message=Total&second_line_message=11.30&second_line_scroll=1"), 2));
			assertTrue(port(2).replace("\r", "").endsWith("[L1]\n[L2]\n[L1]Total\n[S2]11.30\n"), port(2));
		}
	}

	@Test
	void aSavedReceiptPrintsWithTheDrawerAndOnlyOnceAsTheOriginal() throws Exception
	{
		try (Service.Client client = service.connect()) {
			assertEquals("success", client.ask(request("receipt", "initialize", "posprintreceipt", "init", printer(3, webapp.preface())), 10).get("status").getTextValue());
			int tax_fetches = (int) webapp.calls.stream().filter(c -> c.startsWith("getPOSTaxRates")).count();
			JsonNode reply = client.ask(request("receipt", "execute", "posprintreceipt", "", "receiptheader_id=1001&open_cash_drawer=1"), 20);
			assertEquals("success", reply.get("status").getTextValue(), reply.toString());
			String printed = port(3).replace("\r", "");
			assertTrue(printed.startsWith(DRAWER + "\u001b!0"), printed);
			for (String line : new String[] {"Receipt #R-1001", "Riverside", "Welcome to Riverside Pool", "Adult swim", "Ann Lee",
					"GST", "$0.50", "PST", "$0.80", "Total charges", "$11.30", "Cash", "$20.00", "Change", "$8.70", "No refunds after 30 days", "Thank you for visiting"})
				assertTrue(printed.contains(line), line + " in " + printed);
			assertTrue(printed.contains("Subtotal                            $10.00"), printed);
			assertTrue(printed.endsWith("Thank you for visiting\n\n\n" + CUT), printed);
			assertFalse(printed.contains("DUPLICATE"));
			assertTrue(webapp.printed_receipts.contains(1001));
			assertEquals(tax_fetches, webapp.calls.stream().filter(c -> c.startsWith("getPOSTaxRates")).count(), "the tax names are not fetched again");

			client.ask(request("receipt", "execute", "posprintreceipt", "", "receiptheader_id=1001&open_cash_drawer=false"), 20);
			String again = port(3).substring(port(3).indexOf(CUT) + CUT.length());
			assertTrue(again.contains("DUPLICATE RECEIPT"), again);
			assertFalse(again.contains(DRAWER));
			assertEquals(1, webapp.calls.stream().filter(c -> c.startsWith("setReceiptPrinted") && c.contains("receiptheader_id=1001")).count());
		}
	}

	@Test
	void aCardReceiptInFrenchShowsQuantitiesAndASignatureLine() throws Exception
	{
		try (Service.Client client = service.connect()) {
			client.ask(request("card", "initialize", "posprintreceipt", "init", printer(4, webapp.preface())), 10);
			JsonNode reply = client.ask(request("card", "execute", "posprintreceipt", "", "receiptheader_id=1002&open_cash_drawer=1&locale=fr-CA"), 20);
			assertEquals("success", reply.get("status").getTextValue(), reply.toString());
			String printed = port(4).replace("\r", "");
			assertFalse(printed.contains(DRAWER), "receipt 1002 does not open the drawer");
			assertTrue(printed.contains("Bienvenue a la piscine Riverside"), printed);
			assertTrue(printed.matches("(?s).*TPS Discount +\\(0,10\\s\\$\\).*"), printed);
			assertTrue(printed.matches("(?s).*Towel +3 \\* 2,00\\D+6,00.*"), printed);
			assertFalse(printed.contains("Amount due"), printed);
			assertTrue(printed.contains("X-----"), printed);
			assertTrue(printed.contains("AUTH 0042\n1111\n"), printed);

			// A locale the web app has no text for gets its default text.
			assertEquals("success", client.ask(request("card", "execute", "posprintreceipt", "", "receiptheader_id=1002&locale=zz-ZZ"), 20).get("status").getTextValue());
			assertTrue(port(4).substring(printed.length()).contains("Welcome to Riverside Pool"));
			// A locale whose header, footer and tax names the web app cannot give prints with the site's own.
			String before = port(4);
			assertEquals("success", client.ask(request("card", "execute", "posprintreceipt", "", "receiptheader_id=1002&locale=de-DE"), 20).get("status").getTextValue());
			String german = port(4).substring(before.length());
			assertTrue(german.contains("Welcome to Riverside Pool") && german.contains("GST"), german);
		}
	}

	@Test
	void theDrawerOpensAloneAndLogsOnlyWhenAsked() throws Exception
	{
		try (Service.Client client = service.connect()) {
			client.ask(request("drawer", "initialize", "posprintreceipt", "init", printer(5, webapp.preface())), 10);
			assertEquals("success", client.ask(request("drawer", "execute", "posprintreceipt", "", "open_cash_drawer_only=1"), 10).get("status").getTextValue());
			assertEquals(DRAWER, port(5));
			assertFalse(webapp.calls.stream().anyMatch(c -> c.startsWith("logPOSDrawerOpenEvent")));
			assertEquals("success", client.ask(request("drawer", "execute", "posprintreceipt", "", "open_cash_drawer_only=1&openCashDrawer=1"), 10).get("status").getTextValue());
			assertEquals(DRAWER + DRAWER, port(5));
			assertTrue(webapp.calls.contains("logPOSDrawerOpenEvent?sdireqauth=A1"), webapp.calls.toString());
		}
	}

	@Test
	void aPreformattedReportPrintsLineByLine() throws Exception
	{
		try (Service.Client client = service.connect()) {
			client.ask(request("report", "initialize", "posprintreceipt", "init", printer(6, webapp.preface())), 10);
			String content = URLEncoder.encode("Daily close\n\nCash 120.00\nSay &QUOT;hi&QUOT;", "UTF-8");
			assertNull(client.ask(request("report", "execute", "posprintreceipt", "", "defined_report_printer_only=1&content=" + content), 3));
			assertEquals("Daily close\n\nCash 120.00\nSay 'hi'\n\n\n" + CUT, port(6).replace("\r", ""));
		}
	}

	@Test
	void aPortThatWontOpenOrAWebAppThatDoesNotAnswerIsReported() throws Exception
	{
		Files.createDirectories(ports.resolve("COM7"));
		try (Service.Client client = service.connect()) {
			client.ask(request("busy", "initialize", "posprintreceipt", "init", printer(7, webapp.preface())), 10);
			JsonNode reply = client.ask(request("busy", "execute", "posprintreceipt", "", "open_cash_drawer_only=1"), 10);
			assertEquals("exception", reply.get("status").getTextValue());
			assertTrue(reply.get("message").getTextValue().contains("Cannot open COM port 7."), reply.toString());
		}
		try (Service.Client client = service.connect()) {
			client.send(request("away", "initialize", "posprintreceipt", "init", printer(8, "http://localhost:" + Service.freePort() + "/app")));
			JsonNode first = client.next(20);
			assertEquals("exception", first.get("status").getTextValue());
			assertTrue(first.get("message").getTextValue().contains("Connection refused"), first.toString());
			JsonNode reply = first;
			while (reply != null && !"success".equals(reply.get("status").getTextValue()))
				reply = client.next(20);
			assertNotNull(reply, "init still ends in success");
		}
	}

	@Test
	void theGeneralPrinterOpensPrintsAndPrintsSlips() throws Exception
	{
		try (Service.Client client = service.connect()) {
			assertEquals("success", client.ask(request("general", "initialize", "posprinter", "init", printer(9, "")), 10).get("status").getTextValue());
			assertEquals("success", client.ask(request("general", "execute", "posprinter", "open", ""), 10).get("status").getTextValue());
			assertEquals(DRAWER, port(9));
			String lines = URLEncoder.encode("{\"ejectLines\":1,\"lines\":[{\"fontSize\":2,\"content\":\"BIG\"},{\"fontSize\":0,\"content\":\"small\"}]}", "UTF-8");
			client.send(request("general", "execute", "posprinter", "print", "", lines));
			assertEquals("success", client.next(10).get("status").getTextValue());
			assertEquals(DRAWER + "\u001b!0BIG\n\u001b!\u0001small\n\n" + CUT, port(9).replace("\r", ""));
			client.send(request("general", "execute", "posprinter", "slip", "", lines));
			assertEquals("success", client.next(10).get("status").getTextValue());
			assertTrue(port(9).replace("\r", "").endsWith(CUT + "\u001bc0\u0004\n\u001b!0BIG\n\u001b!\u0001small\n\u001bc0\u0001"), port(9));
			JsonNode unknown = client.ask(request("general", "execute", "posprinter", "cut", ""), 10);
			assertEquals("failed", unknown.get("status").getTextValue());
		}
	}
}
