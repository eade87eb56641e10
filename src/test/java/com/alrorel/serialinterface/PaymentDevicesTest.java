/*
 * JUnit tests that drive the pin pad families and the secure wallet through the bridge service,
 * reaching a web app served from a JSON data file. A pin pad family is started with init(), which
 * sends initialize and then polls isAPDReady until the family reports ready, and only then are
 * payment functions sent through pay(). Each test opens its own client and uses its own org name,
 * so families initialized in one test do not carry state into another. Replies are JSON with a
 * status and a value holding the clientRequest sent to the device and the amsResponse that comes
 * back.
 */
package com.alrorel.serialinterface;

import static com.alrorel.serialinterface.Service.request;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Collections;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.WebAppStandIn;

/** P11 and P12: the pin pad families and the secure wallet, through the bridge stand-in. */
class PaymentDevicesTest
{
	/**
	 * Twelve pin pad family names. The payment test initializes and charges each one in turn.
	 */
	static final String[] FAMILIES = {"apdemvelavon", "apdmonerisemv", "apdpaymenttechemv", "apdpaxemv", "apdpaxemvtcpip", "apddatacapca",
			"apddatacapus", "apdmoneriscloud", "apdopenedge", "apdupa", "apdupav2", "apdmonerisgo"};
	/**
	 * Parameters go in query-string form, pairs joined by '&', and are passed as the parameters
	 * argument of initialize.
	 */
	static final String AMS = "MerchantUser=merchant&MerchantPassword=secret&AMSURL=https://ams.example.test&USBPortName=COM3&WriteToLog=no";
	static Service service;
	static WebAppStandIn webapp;

	@BeforeAll
	static void start() throws Exception
	{
		// The web app is built before the service, because later tests pass its preface() address
		// as serviceHost.
		webapp = new WebAppStandIn(0, new File("stubs/data/webapp.json"));
		service = new Service(Collections.emptyList()).awaitListening();
	}

	@AfterAll
	static void stop()
	{
		service.close();
		webapp.stop();
	}

	static JsonNode ready(Service.Client client, String org, String family) throws Exception
	{
		// Sends isAPDReady with no parameters or JSON body. The reply's value holds a boolean
		// readiness flag.
		return client.ask(request(org, "execute", family, "isAPDReady", "", null), 20);
	}

	/** Initializes a family and waits until it reports ready. */
	static void init(Service.Client client, String org, String family, String parameters) throws Exception
	{
		// The request is only sent, with no wait for its reply, because readiness is checked by
		// polling below.
		client.send(request(org, "initialize", family, "init", parameters, null));
		// Up to 100 polls with a 100 ms pause after each one that is not ready, so about ten
		// seconds plus the time of each ask.
		for (int i = 0; i < 100; i++) {
			JsonNode reply = ready(client, org, family);
			// A missing value or a false flag both count as not ready yet.
			if (reply.get("value") != null && reply.get("value").getBooleanValue()) {
				client.drain();
				return;
			}
			Thread.sleep(100);
		}
		// Reached only when all 100 polls came back not ready.
		fail(family + " is not ready");
	}

	static JsonNode pay(Service.Client client, String org, String family, String function, String json) throws Exception
	{
		// The parameters argument is empty and the transaction details travel in the JSON body.
		return client.ask(request(org, "execute", family, function, "", json), 20);
	}

	@Test
	void everyPinPadFamilyTakesAPayment() throws Exception
	{
		// The org name is the family name, and each family gets a fresh client that
		// try-with-resources closes, so every family starts from its own initialization.
		for (String family : FAMILIES) {
			try (Service.Client client = service.connect()) {
				init(client, family, family, AMS);
				JsonNode reply = pay(client, family, family, "processAPDPayment", "{\"OrderAmount\":\"12.50\",\"ClientTransactionID\":\"T-1\"}");
				assertEquals("success", reply.get("status").getTextValue(), family + ": " + reply);
				JsonNode ams = reply.get("value").get("amsResponse");
				assertEquals("0", ams.get("transactionResultCode").getTextValue(), family + ": " + reply);
				assertEquals("12.50", ams.get("amount").getTextValue(), family);
				assertEquals("VISA", ams.get("cardType").getTextValue(), family);
				assertEquals("1111", ams.get("lastFourDigits").getTextValue(), family);
				// An absent error message may come back as either JSON null or an empty string,
				// and both are accepted.
				assertTrue(ams.get("userErrorMessage").isNull() || ams.get("userErrorMessage").getTextValue().isEmpty(), family);
				// processAPDPayment reaches the device as a SALE.
				assertEquals("SALE", reply.get("value").get("clientRequest").get("transactionType").getTextValue(), family);
			}
		}
	}

	@Test
	void eachTransactionKindReachesTheDevice() throws Exception
	{
		try (Service.Client client = service.connect()) {
			init(client, "kinds", "apdemvelavon", AMS);
			// Each row lists the function to call, the transaction type the device should receive,
			// and any extra JSON fields. Refund becomes CREDIT when a ReferenceID is given and
			// CREDITOTHER when it is not.
			String[][] kinds = {{"processAPDAuth", "AUTH", ""}, {"processAPDCapture", "CAPTURE", ""}, {"processAPDRefund", "CREDIT", ",\"ReferenceID\":\"5001\""},
					{"processAPDRefund", "CREDITOTHER", ""}, {"processAPDVoid", "VOID", ""}, {"processAPDVoidOfCredit", "VOIDOFCREDIT", ""}};
			for (String[] kind : kinds) {
				// The extra fragment is inserted just before the closing brace, so it has to start
				// with a comma.
				JsonNode reply = pay(client, "kinds", "apdemvelavon", kind[0], "{\"OrderAmount\":\"5.00\",\"ClientTransactionID\":\"T-2\"" + kind[2] + "}");
				assertEquals(kind[1], reply.get("value").get("clientRequest").get("transactionType").getTextValue());
				assertEquals("0", reply.get("value").get("amsResponse").get("transactionResultCode").getTextValue(), reply.toString());
			}
			JsonNode timed = pay(client, "kinds", "apdemvelavon", "processAPDPayment", "{\"OrderAmount\":\"5.00\",\"ClientTransactionID\":\"T-8\","
					+ "\"PinpadDataEntryTimeout\":\"30\",\"PinpadPINEntryTimeout\":\"45\",\"PinpadSwipeCardTimeout\":\"60\"}").get("value").get("clientRequest");
			// Timeouts sent as JSON strings, such as "30", reach the device request as integers.
			assertEquals(30, timed.get("pinpadDataEntryTimeout").getIntValue());
			assertEquals(45, timed.get("pinpadPINEntryTimeout").getIntValue());
			assertEquals(60, timed.get("pinpadSwipeCardTimeout").getIntValue());
			// A wallet save with a zero amount still returns an account id, and that id starts
			// with WALLET-.
			JsonNode saved = pay(client, "kinds", "apdemvelavon", "processAPDWalletSave", "{\"OrderAmount\":\"0.00\",\"ClientTransactionID\":\"T-3\"}");
			assertTrue(saved.get("value").get("amsResponse").get("accountID").getTextValue().startsWith("WALLET-"), saved.toString());
		}
	}

	@Test
	void declinedFailedAndIncompleteRequestsAreReported() throws Exception
	{
		try (Service.Client client = service.connect()) {
			init(client, "errors", "apdmonerisgo", AMS);
			JsonNode declined = pay(client, "errors", "apdmonerisgo", "processAPDPayment", "{\"OrderAmount\":\"20.13\",\"ClientTransactionID\":\"T-4\"}");
			// These amounts are chosen to get a declined reply and a failed call. The decline
			// shows up in userErrorMessage, and the failure in callStatus "1" instead of an
			// exception.
			assertEquals("Declined", declined.get("value").get("amsResponse").get("userErrorMessage").getTextValue());
			JsonNode failed = pay(client, "errors", "apdmonerisgo", "processAPDPayment", "{\"OrderAmount\":\"20.66\",\"ClientTransactionID\":\"T-5\"}");
			assertEquals("1", failed.get("value").get("amsResponse").get("callStatus").getTextValue(), failed.toString());
			// A null JSON body is rejected before the device is reached, so the text is in the
			// top-level message field.
			JsonNode missing = pay(client, "errors", "apdmonerisgo", "processAPDPayment", null);
			assertEquals("Missing transaction request parameters", missing.get("message").getTextValue());

			client.send(request("errors", "execute", "apdmonerisgo", "processAPDPayment", "", "{\"OrderAmount\":\"30.55\",\"ClientTransactionID\":\"T-6\"}"));
			// The pause lets the 30.55 payment reach the device first. The next request then
			// arrives while that payment is still in progress and gets the busy message rather
			// than being queued.
			Thread.sleep(500);
			JsonNode busy = pay(client, "errors", "apdmonerisgo", "processAPDPayment", "{\"OrderAmount\":\"1.00\",\"ClientTransactionID\":\"T-7\"}");
			assertEquals("Busy processing previous request ... please wait ...", busy.get("message").getTextValue());
			// The busy reply is read before the reply to the 30.55 request sent earlier, which is
			// picked up here.
			assertEquals("30.55", client.next(20).get("value").get("amsResponse").get("amount").getTextValue());
		}
	}

	@Test
	void merchantValuesAndAccountIdsComeFromTheWebApp() throws Exception
	{
		try (Service.Client client = service.connect()) {
			// Without credentials or a serviceHost, initialization fails while reading host
			// parameters, and the family then reports not ready.
			JsonNode failed = client.ask(request("fetch", "initialize", "apdpaymenttechemv", "init", "USBPortName=COM3", null), 20);
			assertEquals("failed", failed.get("status").getTextValue());
			assertEquals("Unexpected error reading host parameters.", failed.get("message").getTextValue());
			assertFalse(ready(client, "fetch", "apdpaymenttechemv").get("value").getBooleanValue());

			// With serviceHost and fnFetch set, the merchant user and password are fetched from
			// the web app instead of coming from the parameters.
			init(client, "fetch", "apdpaymenttechemv", "USBPortName=COM3&serviceHost=" + webapp.preface() + "&fnFetch=fetchAMSInfo&sessionId=S1&tokenId=K1");
			// When fnFetchAccountID is present, the account id passed in is swapped for the one
			// the web app returns before the request reaches the device.
			JsonNode reply = pay(client, "fetch", "apdpaymenttechemv", "processAPDPayment", "{\"OrderAmount\":\"8.00\",\"ClientTransactionID\":\"T-77\",\"AccountID\":\"FAKE_AMS_ACCOUNT_ID\","
					+ "\"serviceHost\":\"" + webapp.preface() + "\",\"fnFetchAccountID\":\"fetchAMSAccountID\",\"sessionId\":\"S1\"}");
			JsonNode sent = reply.get("value").get("clientRequest");
			assertEquals("riverside-merchant", sent.get("merchantUser").getTextValue());
			assertEquals("m3rchant-pw", sent.get("merchantPassword").getTextValue());
			assertEquals("ACCT-REAL-77", sent.get("accountID").getTextValue());
			// The device response still carries the account id from the request JSON, not the one
			// fetched from the web app.
			assertEquals("FAKE_AMS_ACCOUNT_ID", reply.get("value").get("amsResponse").get("accountID").getTextValue());
		}
	}

	@Test
	void pinPadAdministrationAndStalledTransactions() throws Exception
	{
		try (Service.Client client = service.connect()) {
			for (String family : new String[] {"apddatacapca", "apddatacapus"}) {
				init(client, "admin", family, AMS);
				// Admin functions take their settings as query-string parameters and send no JSON
				// body.
				JsonNode reply = client.ask(request("admin", "execute", family, "processAPDPinPadAdmin",
						"AdminFunction=INIT&DataCapMID=M1&DataCapNETePayServer=localhost&DataCapPINPadType=VX&USBPortName=COM4", null), 20);
				assertEquals("success", reply.get("status").getTextValue(), reply.toString());
				assertEquals("0", reply.get("value").get("amsResponse").get("transactionResultCode").getTextValue(), reply.toString());
			}
			init(client, "admin", "apdmoneriscloud", AMS);
			// For this family a PAIR admin call reaches the device as a PAIR transaction.
			JsonNode paired = client.ask(request("admin", "execute", "apdmoneriscloud", "processAPDPinPadAdmin", "AdminFunction=PAIR&PairingToken=P-42", null), 20);
			assertEquals("PAIR", paired.get("value").get("clientRequest").get("transactionType").getTextValue(), paired.toString());
			// An admin function a family does not handle sends nothing to the device.
			for (String family : new String[] {"apddatacapca", "apddatacapus", "apdmoneriscloud"}) {
				JsonNode other = client.ask(request("admin", "execute", family, "processAPDPinPadAdmin", "AdminFunction=REBOOT", null), 20);
				assertEquals("success", other.get("status").getTextValue(), other.toString());
				// Success with a JSON null amsResponse shows the request ended without a device
				// answer.
				assertTrue(other.get("value").get("amsResponse").isNull(), other.toString());
			}
			init(client, "admin", "apdpaxemv", AMS);
			// The stalled transaction's id travels as a parameter, and the device receives a
			// STALLEDTRANSACTIONCLEANUP transaction.
			JsonNode stalled = client.ask(request("admin", "execute", "apdpaxemv", "voidAPDPinPadStalledTransaction", "stalledClientTransactionId=T-9", null), 20);
			assertEquals("success", stalled.get("status").getTextValue(), stalled.toString());
			assertEquals("STALLEDTRANSACTIONCLEANUP", stalled.get("value").get("clientRequest").get("transactionType").getTextValue());
		}
	}

	@Test
	void theSecureWalletMakesAWalletIdFromAnEncryptedSwipe() throws Exception
	{
		try (Service.Client client = service.connect()) {
			// The wallet is initialized with a single ask and gets no readiness polling, unlike
			// the pin pad families.
			JsonNode init = client.ask(request("wallet", "initialize", "securewallet", "init",
					"serviceHost=" + webapp.preface() + "&fnFetch=fetchAMSInfo&sessionId=S2", null), 20);
			assertEquals("success", init.get("status").getTextValue(), init.toString());
			String swipe = "{\"TransactionID\":\"W-1\",\"RequestKey\":\"K-1\",\"ccexp\":\"1230\",\"ccaccountholder\":\"Ann Lee\",\"ccaccountzip\":\"12345\","
					+ "\"enccsc\":\"\",\"enctrack2\":\"AB12CD4242\",\"enctrack1\":\"E1\",\"encmp\":\"M\",\"encmpstatus\":\"0\",\"enksn\":\"KSN\",\"enccardtype\":\"1\",\"encblocktype\":\"2\"}";
			JsonNode reply = client.ask(request("wallet", "execute", "securewallet", "generateCCWalletIDFromEncryptedInput", "", swipe), 20);
			JsonNode ams = reply.get("value").get("amsResponse");
			assertEquals("SUCCESS", ams.get("responseStatus").getTextValue(), reply.toString());
			// The last four digits match the last four characters of enctrack2.
			assertEquals("4242", ams.get("lastFourDigits").getTextValue());
			assertTrue(ams.get("accountID").getTextValue().startsWith("SW-"));
			// The request key from the swipe JSON comes back unchanged in the response.
			assertEquals("K-1", ams.get("requestKey").getTextValue());
			JsonNode incomplete = client.ask(request("wallet", "execute", "securewallet", "generateCCWalletIDFromEncryptedInput", "", "{\"TransactionID\":\"W-2\"}"), 20);
			// A body with only a TransactionID gets no response handler, and the message says so
			// instead of any device result.
			assertEquals("Response handler not found", incomplete.get("message").getTextValue());
		}
	}
}
