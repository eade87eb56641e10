/*
 * Bridges WebSocket requests to a card-reader web service reached over HTTP. init can scan a range
 * of ports for one whose health check answers "OK", and reports that port back; process sends a
 * card swipe or manual-entry request to a given port and returns the parsed card fields. Each
 * request kind is a MagTekAPIRequest constant that pairs a static parameter template with a reader
 * path and an API method, and url joins path and method into an address. The protocol and host set
 * by init stay in fields and are used by every later process call; until init runs they hold
 * "http" and "localhost". When the service reports an error, or a read times out, the reader is
 * released through the ReleaseDevice call.
 */
package com.alrorel.serialinterface.processor.securewallet;

import DrateFen.Tools.Parameters;
import DrateFen.Tools.Strings;

import com.alrorel.serialinterface.processor.AbstractProcessor;
import com.alrorel.serialinterface.websocket.data.WebSocketRequestParameter;
import com.alrorel.serialinterface.websocket.data.WebSocketResponse;
import com.alrorel.serialinterface.websocket.data.WebSocketResponseStatus;
import com.alrorel.serialinterface.websocket.util.ANHttpClientUtility;
import com.alrorel.serialinterface.websocket.util.JsonUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.eclipse.jetty.websocket.api.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the connection target shared between init and process; an instance keeps the protocol and
 * host from its most recent init.
 */
public class MagTekProcessor extends AbstractProcessor {
	private static final Logger logger = LoggerFactory.getLogger(MagTekProcessor.class);
	/**
	 * Default used until init replaces it with the "protocol" parameter; init assigns it before
	 * any other check.
	 */
	private String protocol = "http";
	private String host = "localhost";

	/**
	 * Mixes two kinds of constant: msr and ipad are base paths for the two reader kinds, and the
	 * rest are method names appended to a path. url needs one of each; for example ipad then
	 * requestCardSwipe gives "/api/mtppscrahost/RequestCardSwipe".
	 */
	private enum MagTekAPI {
		msr("/api/mtscrahost/"), // Magnesafe Reader
		ipad("/api/mtppscrahost/"), // iPad Reader
		requestDeviceList("RequestDeviceList"),
		requestCardSwipe("RequestCardSwipe"), // POST, JSON, Swipe a card
		requestManualCard("RequestManualCard"), // POST, JSON, Swipe a manual
												// card
		checkHealth("CheckHealth"), // GET
		
		releaseDevice("ReleaseDevice"),
		;

		String v;

		MagTekAPI(String s) {
			v = s;
		}

		String v() {
			return v;
		}
	}

	/**
	 * Request-body templates, static and so shared by every instance; each constructor call puts
	 * the same keys and values again. requestCardData copies a template before changing WaitTime.
	 */
	static final Map<String, String> msrCardSwipeCardRequest = new HashMap<String, String>(4);
	static final Map<String, String> ipadCardSwipeCardRequest = new HashMap<String, String>(6);
	static final Map<String, String> ipadManualCardRequest = new HashMap<String, String>(6);

	/**
	 * Constant names are the method names a client sends. requestCardData looks them up with
	 * valueOf, which matches case exactly, so "ipadcardswipecard" ends in an
	 * IllegalArgumentException.
	 */
	private enum MagTekAPIRequest {
		msrCardSwipeCard(msrCardSwipeCardRequest, MagTekAPI.msr, MagTekAPI.requestCardSwipe), // Magnesafe Reader - Swipe
																														// Card
		ipadCardSwipeCard(ipadCardSwipeCardRequest, MagTekAPI.ipad, MagTekAPI.requestCardSwipe), // iPad Reader - Swipe
																															// Card
		ipadManualCard(ipadManualCardRequest, MagTekAPI.ipad, MagTekAPI.requestManualCard); // iPad Reader - Manual
																															// Card

		Map<String, String> requestParameters;
		/**
		 * path is msr or ipad and method is one of the method constants; both feed url.
		 */
		MagTekAPI path, method;

		MagTekAPIRequest(Map<String, String> requestParameters, MagTekAPI path, MagTekAPI method) {
			this.requestParameters = requestParameters;
			this.path = path;
			this.method = method;
		}

		Map<String, String> getRequestParameters() {
			return this.requestParameters;
		}
		
		MagTekAPI getPath() {
			return path;
		}
		
		MagTekAPI getMethod() {
			return method;
		}
	}

	/**
	 * Fills the three templates with their default body fields, including a DeviceID of "" and a
	 * WaitTime of 60, then hands p to setParameter.
	 */
	public MagTekProcessor(Parameters p) {
		msrCardSwipeCardRequest.put("DeviceID", "");
		// Only a default; requestCardData replaces WaitTime with the caller's timeout on each
		// request.
		msrCardSwipeCardRequest.put("WaitTime", String.valueOf(60));
		msrCardSwipeCardRequest.put("ConnectionType", String.valueOf(4));
		msrCardSwipeCardRequest.put("FieldSeparator", File.separator);
		ipadCardSwipeCardRequest.put("DeviceID", "");
		ipadCardSwipeCardRequest.put("WaitTime", String.valueOf(60));
		ipadCardSwipeCardRequest.put("DisplayMessage", String.valueOf(2));
		ipadCardSwipeCardRequest.put("Tones", String.valueOf(1));
		ipadCardSwipeCardRequest.put("CloseDevice", Boolean.toString(true));
		ipadCardSwipeCardRequest.put("EndSession", Boolean.toString(true));
		ipadManualCardRequest.put("DeviceID", "");
		ipadManualCardRequest.put("WaitTime", String.valueOf(60));
		ipadManualCardRequest.put("Options", String.valueOf(0));
		ipadManualCardRequest.put("Tones", String.valueOf(1));
		ipadManualCardRequest.put("CloseDevice", Boolean.toString(true));
		ipadManualCardRequest.put("EndSession", Boolean.toString(true));
		setParameter(p);
	}
	
	/**
	 * Reports to the session in every outcome. A type of 0 or less skips the port scan and reports
	 * success with an empty message. A positive type scans ports and reports either the first
	 * healthy port as the message or a failure.
	 */
	@Override
	public void init(Parameters p, Session session) {
		// These fields persist for later process calls, which take only port and timeout from
		// their own request.
		protocol = p.getString("protocol");
		host = p.getString("host");
		int type = p.getInt("type");
		try {
			// Type 1 scans the ipad path; any other positive type scans the msr path.
			if (type > 0) {
				int range = p.getInt("range");
				int start = p.getInt("start");
				int timeout = p.getInt("timeout");
				// Tries ports start to start + range - 1; with start 9000 and range 3 the health
				// check goes to 9000, 9001 and 9002 in turn. A range of 0 or less tries nothing
				// and reports failure.
				for (int port = start; port < start + range; port++) {
					String url = url(protocol, host, port, type == 1 ? MagTekAPI.ipad : MagTekAPI.msr, MagTekAPI.checkHealth);
					String s;
					try {
						// timeout is passed in as given here, while requestCardData and
						// releaseDevice multiply theirs by 1000.
						s = ANHttpClientUtility.get(url, timeout);
					} catch (HttpHostConnectException | SocketTimeoutException notHere) {
						// Nothing answers on this port: the scan goes on to the next one.
						continue;
					}
					// A port counts as found only when its body contains "OK" somewhere; any other
					// reply also moves the scan on to the next port.
					if (Strings.isEmpty(s) == false && s.contains("OK")) {
						logger.info("MagTekProcessor; init success (port " + port + ")");
						// The port number, as text, is the success message, so the client can send
						// it back as the "port" parameter of later requests.
						sendResponse(WebSocketResponseStatus.success, String.valueOf(port), session);
						return;
					}
				}
				logger.error("MagTekProcessor; init failed");
				sendResponse(WebSocketResponseStatus.failed, "", session);
				return;
			}
		} catch (Exception e) {
			logger.error("Cannot find the port of MagTek service", e);
			sendResponse(WebSocketResponseStatus.failed, "", session);
			return;
		}
		logger.info("MagTekProcessor; init success");
		sendResponse(WebSocketResponseStatus.success, "", session);
	}

	/**
	 * Sends the card request named by the request method and answers the session with the card
	 * fields under "cardData". On failure the message tells the client which case occurred:
	 * "MagTek service has none response", "cancelQuietly", "releaseDevice", "hostConnectException"
	 * or "Exception processing request".
	 */
	@Override
	public void process(WebSocketRequestParameter p, Session session) {
		WebSocketResponse<Map> response = new WebSocketResponse<Map>();
		String requestFunction = p.getMethod();
		try {
			int port = p.getParameters().getInt("port");
			int timeout = p.getParameters().getInt("timeout");
			logger.info("MagTekProcessor; Processing " + requestFunction + "...");
			Map<String, String> cardResponse = requestCardData(protocol, host, requestFunction, port, timeout);
			// null comes back when the parsed reply lacks the expected output key; an empty map
			// comes from each caught failure inside requestCardData, such as a read timeout.
			if (cardResponse == null || cardResponse.isEmpty()) {
				logger.error("MagTekProcessor; No response: " + requestFunction);
				sendResponse(WebSocketResponseStatus.failed, "MagTek service has none response", session);
				return;
			}
			// Only a Track1 that is present but empty fails here; a reply with no Track1 key at
			// all passes on.
			if (cardResponse.containsKey("Track1")) {
				if (Strings.isEmpty(cardResponse.get("Track1"))) {
					logger.error("MagTekProcessor; No track data received or unable to communicate with the MagTek device");
					sendResponse(WebSocketResponseStatus.failed, "cancelQuietly", session);
					return;
				}
			}
			// Checked after the empty test. The marker map from requestCardData has a single key
			// and no Track1, so it passes both earlier checks and reaches this branch.
			if (cardResponse.containsKey("releaseDevice")) {
				logger.error("MagTekProcessor; failed with releaseDevice");
				sendResponse(WebSocketResponseStatus.failed, "releaseDevice", session);
				return;
			}
			// Wrapped under "cardData", so the success value is an object holding the card fields
			// rather than the fields themselves.
			HashMap<String, Object> temp = new HashMap<String, Object>();
			temp.put("cardData", cardResponse);
			response.setValue(temp);
			response.sendResponse(WebSocketResponseStatus.success, "", session);
		}  catch (HttpHostConnectException | ConnectTimeoutException hostConnectException) {
            logger.error("MagTekProcessor; Exception processing request " + requestFunction + "; " + hostConnectException.getMessage());
            response.sendResponse(WebSocketResponseStatus.failed, "hostConnectException", session);
	    } catch (Exception e) {
			logger.error("MagTekProcessor; Exception processing request " + requestFunction + "; " + e.getMessage());
			response.sendResponse(WebSocketResponseStatus.failed, "Exception processing request", session);
		} finally {
			logger.info("MagTekProcessor; Done processing " + requestFunction);
		}
	}
	
	/**
	 * Sends a status and message with no value set, for replies that carry nothing beyond the
	 * message.
	 */
	private static void sendResponse(WebSocketResponseStatus status, String msg, Session session) {
		WebSocketResponse<Boolean> webSocketResponse = new WebSocketResponse<Boolean>();
		webSocketResponse.sendResponse(status,msg,session);
	}
	
    /**
     * Picks the request kind by name, posts its template as JSON with WaitTime set to timeout, and
     * returns the nested output object of the reply. It returns an empty map on each caught
     * failure, and null when the reply parses but lacks the expected key.
     */
    private Map<String, String> requestCardData(String protocol, String host, String function, int port, int timeout) throws HttpHostConnectException, ConnectTimeoutException {
		MagTekAPIRequest request = MagTekAPIRequest.valueOf(function);
		if (request == null) {
			return null;
		}
		// Copied so that the WaitTime written next stays out of the static template shared by all
		// requests.
		Map<String, String> parameters = new HashMap<String, String>(request.getRequestParameters());
		parameters.put("WaitTime", String.valueOf(timeout));
		// call magtek service
		try {
			String url = url(protocol, host, port, request.getPath(), request.getMethod());
			String requestJson = JsonUtils.writeValueAsString(parameters);
			logger.info("MagTek request url: " + url);
			logger.info("MagTek request parameters: " + requestJson);
			StringEntity entity = new StringEntity(requestJson);
			// The post timeout is timeout * 1000, while WaitTime holds timeout itself; a timeout
			// of 30 sends WaitTime "30" and waits 30000 on the post.
			String jsonCardData = ANHttpClientUtility.post(url, entity, timeout*1000);
			// On this error text the device is released. Only a successful release returns the
			// marker map; otherwise the error body goes on to be parsed like any other reply.
			if (jsonCardData.contains("An error has occurred.")) {
				if (releaseDevice(protocol, host, port, request.getPath(), timeout)) {
					Map<String, String> releaseResponse = new HashMap<String, String>();
					releaseResponse.put("releaseDevice", "true");
					return releaseResponse;
				}
			}
			// The reply is read into a HashMap, and the unchecked cast treats each top-level value
			// as a map of strings.
			Map<String, Map<String, String>> map = (Map<String, Map<String, String>>) JsonUtils.readValue(jsonCardData,
					HashMap.class);
			if (map == null) {
				return new HashMap<String, String>();
			} else {
				// Manual-entry replies nest their fields under CardManualOutput and swipes under
				// CardSwipeOutput. The comparison ignores case, though valueOf above has already
				// required the exact name.
				return map.get(MagTekAPIRequest.ipadManualCard.name().equalsIgnoreCase(function) ? "CardManualOutput"
						: "CardSwipeOutput");
			}
		} catch (MalformedURLException e) {
			logger.error("MagTek build url error, protocol : {}, host : {}, port : {}", protocol, host, port);
		} catch (HttpHostConnectException | ConnectTimeoutException hostConnectException) {
	    	// Rethrown so that process can report "hostConnectException" instead of an empty
	    	// result.
	    	throw hostConnectException;
	    } catch (SocketTimeoutException socketTimeoutException) {
			// A read timeout frees the reader so a later request can use it; the release result is
			// ignored and an empty map is returned.
			releaseDevice(protocol, host, port, request.getPath(), timeout);
		} catch (Exception e) {
			logger.error("MagTek " + function + " is failed", e);
		}
		return new HashMap<String, String>();
	}

	static String url(String protocol, String host, int port, MagTekAPI path, MagTekAPI method)
			throws MalformedURLException {
		URL url = new URL(protocol, host, port, path.v() + method.v());
		return url.toString();
	}

	/**
	 * Returns true once the release call completes without an exception, whatever the body says;
	 * any exception is logged and gives false.
	 */
	static boolean releaseDevice(String protocol, String host, int port, MagTekAPI api, int timeout) {
		try {
			// The release goes to the path of the reader that was asked; the iPad reader takes a
			// POST, the MagneSafe reader a GET.
			String releaseDeviceUrl = url(protocol, host, port, api, MagTekAPI.releaseDevice);
			if (api == MagTekAPI.ipad) {
				ANHttpClientUtility.post(releaseDeviceUrl, new StringEntity(""), timeout*1000);
			} else {
				ANHttpClientUtility.get(releaseDeviceUrl, timeout*1000);
			}
			return true;
		} catch (Exception e) {
			logger.error("MagTek release device is failed", e);
		}
		return false;
	}

	/**
	 * Picks a canned reply by request name, ignoring case. ipadCardSwipeCard and ipadManualCard
	 * get their own samples, and any other name gets the msr swipe sample; so does null, since
	 * equalsIgnoreCase(null) is false.
	 */
	static String getTestCardData(String function) {
		String data = jsonMSRCardData;
		if ("ipadCardSwipeCard".equalsIgnoreCase(function)) {
			data = jsonIPADCardData;
		} else if (MagTekAPIRequest.ipadManualCard.name().equalsIgnoreCase(function)) {
			data = jsonIPADCardDataM;
		}
		return data;
	}

	/**
	 * Sample body holding a DeviceList array and a null AdditionalOutputData.
	 */
	static String jsonInitData = "{    \"DeviceList\": [        {            \"Key\": \"B2B12BF\",            \"Value\": \"\\\\\\\\?\\\\hid#vid_0801&pid_0011#6&d1735fe&1&0000#{4d1e55b2-f16f-11cf-88cb-001111000030}\"        }    ],    \"AdditionalOutputData\": null}";
	/**
	 * Sample swipe reply whose fields sit under CardSwipeOutput, the key requestCardData reads for
	 * msrCardSwipeCard. Its Track1 is not empty, so process would pass it on as a success.
	 */
	static String jsonMSRCardData = "{    \"CardSwipeOutput\": {        \"DeviceResponseData\": {            \"Data\": \"000B3231303432383430473031\"        },        \"BatteryLevel\": 100,        \"CapMagnePrint\": \"\",        \"CapMagnePrintEncryption\": \"\",        \"CapMagnePrint20Encryption\": \"00\",        \"CapMagneStripreEncryption\": \"1\",        \"CapMSR\": \"1\",        \"CapTracks\": \"95\",        \"CardDataCRC\": 0,        \"CardEncodeType\": \"00\",        \"CardExpDate\": \"2212\",        \"CardIIN\": \"476100\",        \"CardLast4\": \"0010\",        \"CardName\": \"TEST/CARD 02              \",        \"CardPANLength\": 16,        \"CardServiceCode\": \"000\",        \"ResponseData\": \"00000050280000F407D5DF8A8C06E6D6FF403604FD5E0E4189F92CC03B782B2C18DA64C2967DF867861C1B1FB13D2A94F185EBBC81586DD4A2FD12F6ABAB521527EDE47C51C4B01013D20816162AE83DD1A6D6E2EBAD4B00000000000000000000000000000000000000000000000000000000000000002C1A93A29721D7E46EDEB44515CDDD7C9332382F43236167B15A9D85141E07758FEEE0A2400F9ED200000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000006140100038B1B8AE01C2B0A52A9724227B1C26B9BBFD25D4651FF16B1B67C051BA6F3181F1FC2CCCDD0F3047FED3A6E44CCC39261B88907076B1C8E74C0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000004232423132424630323132313541410000069011880B2B12BF0003554E27002542343736313030303039303030303031305E544553542F4341524420303220202020202020202020202020205E313831323030303030303030303030303030303030303030303030303030303F000000000000000000000000000000000000000000000000000000000000000000003B343736313030303039303030303031303D31383132303030303030303030303030303030303F00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000008D735601BC247B924E270036FFFFFF563035000000000064504C6D530AA76B61D2CAA5C10C1BD021F84330\",        \"DataFieldCount\": 0,        \"DeviceConfig\": null,        \"DeviceName\": \"\",        \"DeviceSerial\": \"B2B12BF021215AA\",        \"EncryptionStatus\": \"0006\",        \"Firmware\": \"21042840G01\",        \"HashCode\": \"\",        \"KSN\": \"9011880B2B12BF000355\",        \"MagnePrint\": \"B1B8AE01C2B0A52A9724227B1C26B9BBFD25D4651FF16B1B67C051BA6F3181F1FC2CCCDD0F3047FED3A6E44CCC39261B88907076B1C8E74C\",        \"MagnePrintStatus\": \"61401000\",        \"MagTekDeviceSerial\": \"\",        \"MaskedTracks\": \"%B4761000090000010^TEST/CARD 02              ^2212000000000000000000000000000?;4761000090000010=22120000000000000000?\",        \"ResponseType\": \"\",        \"SwipeCount\": -1,        \"TLVVersion\": \"\",        \"Track1\": \"F407D5DF8A8C06E6D6FF403604FD5E0E4189F92CC03B782B2C18DA64C2967DF867861C1B1FB13D2A94F185EBBC81586DD4A2FD12F6ABAB521527EDE47C51C4B01013D20816162AE83DD1A6D6E2EBAD4B\",        \"Track1Masked\": \"%B4761000090000010^TEST/CARD 02              ^2212000000000000000000000000000?\",        \"Track2\": \"2C1A93A29721D7E46EDEB44515CDDD7C9332382F43236167B15A9D85141E07758FEEE0A2400F9ED2\",        \"Track2Masked\": \";4761000090000010=22120000000000000000?\",        \"Track3\": \"\",        \"Track3Masked\": \"\",        \"TrackDecodeStatus\": \"000000\"    },    \"AdditionalOutputData\": null}";
	/**
	 * Same layout for ipadCardSwipeCard, also nested under CardSwipeOutput.
	 */
	static String jsonIPADCardData = "{\n" + 
			"    \"CardSwipeOutput\": {\n" + 
			"        \"CardOperationStatus\": 0,\n" + 
			"        \"CardStatus\": 0,\n" + 
			"        \"CardType\": 1,\n" + 
			"        \"DataType\": 34,\n" + 
			"        \"EncryptedMagnePrint\": \"A3367E02CB9111A2360218FA8D38232EBF806F81BBBCCE7FDAF7AC5A700267226F452E0F4029C7DD53490459A7FFF591EA526AFDBC606DF3\",\n" + 
			"        \"EncryptedTrack1\": \"B7A2580A495DC11649A1F0F8BD4F363346AFCA2B7BBF10CCFEE4B8410FB76C34A036BC9AA3FD2727F37A17113B0305402E1F841B30251AC170C8A2BBCEB45C0EFDCC65F90F130C69415FE24B153F8F8B\",\n" + 
			"        \"EncryptedTrack2\": \"31960FB1DDD74ACFCB2D5A3C9507A945CD297AB5D38E3B4EBF331A826C17E04C21E8DA8E81E21A66\",\n" + 
			"        \"EncryptedTrack3\": \"\",\n" + 
			"        \"EncryptedMagnePrintLength\": 56,\n" + 
			"        \"EncryptedMagnePrintStatus\": 0,\n" + 
			"        \"EncryptedTrack1Length\": 80,\n" + 
			"        \"EncryptedTrack1Status\": 0,\n" + 
			"        \"EncryptedTrack2Length\": 40,\n" + 
			"        \"EncryptedTrack2Status\": 0,\n" + 
			"        \"EncryptedTrack3Length\": 0,\n" + 
			"        \"EncryptedTrack3Status\": 1,\n" + 
			"        \"MagStripeStatus\": 0,\n" + 
			"        \"PANDataLength\": 24,\n" + 
			"        \"Track1Length\": 78,\n" + 
			"        \"Track1Status\": 0,\n" + 
			"        \"Track2Length\": 39,\n" + 
			"        \"Track2Status\": 0,\n" + 
			"        \"Track3Length\": 0,\n" + 
			"        \"Track3Status\": 1,\n" + 
			"        \"StatusCode\": 0,\n" + 
			"        \"CardData\": \"CardType=1OperationStatus=0CardStatus=0DataType=34Track1Status=0Track1Length=78Track1=%B4761730001000010^TEST/CARD 03              ^2212000000000000000000000000000?Track2Status=0Track2Length=39Track2=;4761730001000010=22120000000000000000?Track3Status=1Track3Length=0Track3=EncTrack1Status=0EncTrack1Length=80EncTrack1=B7A2580A495DC11649A1F0F8BD4F363346AFCA2B7BBF10CCFEE4B8410FB76C34A036BC9AA3FD2727F37A17113B0305402E1F841B30251AC170C8A2BBCEB45C0EFDCC65F90F130C69415FE24B153F8F8BEncTrack2Status=0EncTrack2Length=40EncTrack2=31960FB1DDD74ACFCB2D5A3C9507A945CD297AB5D38E3B4EBF331A826C17E04C21E8DA8E81E21A66EncTrack3Status=1EncTrack3Length=0EncTrack3=EncMPStatus=0EncMPLength=56EncMP=A3367E02CB9111A2360218FA8D38232EBF806F81BBBCCE7FDAF7AC5A700267226F452E0F4029C7DD53490459A7FFF591EA526AFDBC606DF3MPSTS=00002200MSStatus=0KSN=9500020000D9D92018F2SerialNumber=98DC04400E19030EPAN=31960FB1DDD74ACFCB2D5A3C9507A945D3CB570B40C32BF3CBCMAC=7748FC4E\",\n" + 
			"        \"CBCMAC\": \"7748FC4E\",\n" + 
			"        \"KSN\": \"9500020000D9D92018F2\",\n" + 
			"        \"MagnePrintStatus\": \"00002200\",\n" + 
			"        \"PANData\": \"31960FB1DDD74ACFCB2D5A3C9507A945D3CB570B40C32BF3\",\n" + 
			"        \"MagTekSerialNumber\": \"98DC04400E19030E\",\n" + 
			"        \"Track1\": \"%B4761730001000010^TEST/CARD 03              ^2212000000000000000000000000000?\",\n" + 
			"        \"Track2\": \";4761730001000010=22120000000000000000?\",\n" + 
			"        \"Track3\": \"\"\n" + 
			"    },\n" + 
			"    \"AdditionalOutputData\": null\n" + 
			"}";
	/**
	 * Manual-entry sample nested under CardManualOutput, the key requestCardData reads only for
	 * ipadManualCard.
	 */
	static String jsonIPADCardDataM = "{\n" + 
			"    \"CardManualOutput\": {\n" + 
			"        \"CardOperationStatus\": 0,\n" + 
			"        \"CardStatus\": 0,\n" + 
			"        \"CardType\": 3,\n" + 
			"        \"DataType\": 34,\n" + 
			"        \"EncryptedMagnePrint\": \"\",\n" + 
			"        \"EncryptedTrack1\": \"D27D009CB7A9B3BC0233A885B667D6DF5AAAFA18E8C5E1F1EE22A46565131F3D8ACDEC4E2E8E0BD282B5F4D81E333A402C68D83DF8A51B40\",\n" + 
			"        \"EncryptedTrack2\": \"E70CA6B340FF495E3506DF596DF391366D1E8A1D70F7A34089AF3751EA4CFDDB23CAC92BD2ED6847\",\n" + 
			"        \"EncryptedTrack3\": \"\",\n" + 
			"        \"EncryptedMagnePrintLength\": 0,\n" + 
			"        \"EncryptedMagnePrintStatus\": 1,\n" + 
			"        \"EncryptedTrack1Length\": 56,\n" + 
			"        \"EncryptedTrack1Status\": 0,\n" + 
			"        \"EncryptedTrack2Length\": 40,\n" + 
			"        \"EncryptedTrack2Status\": 0,\n" + 
			"        \"EncryptedTrack3Length\": 0,\n" + 
			"        \"EncryptedTrack3Status\": 1,\n" + 
			"        \"MagStripeStatus\": 0,\n" + 
			"        \"PANDataLength\": 24,\n" + 
			"        \"Track1Length\": 53,\n" + 
			"        \"Track1Status\": 0,\n" + 
			"        \"Track2Length\": 35,\n" + 
			"        \"Track2Status\": 0,\n" + 
			"        \"Track3Length\": 0,\n" + 
			"        \"Track3Status\": 1,\n" + 
			"        \"StatusCode\": 0,\n" + 
			"        \"CardData\": \"CardType=3,OperationStatus=0,CardStatus=0,DataType=34,Track1Status=0,Track1Length=53,Track1=%M5454540005005454^MANUAL ENTRY/^2512000000000000000?,Track2Status=0,Track2Length=35,Track2=;5454540005005454=2512000000000000?,Track3Status=1,Track3Length=0,Track3=,EncTrack1Status=0,EncTrack1Length=56,EncTrack1=D27D009CB7A9B3BC0233A885B667D6DF5AAAFA18E8C5E1F1EE22A46565131F3D8ACDEC4E2E8E0BD282B5F4D81E333A402C68D83DF8A51B40,EncTrack2Status=0,EncTrack2Length=40,EncTrack2=E70CA6B340FF495E3506DF596DF391366D1E8A1D70F7A34089AF3751EA4CFDDB23CAC92BD2ED6847,EncTrack3Status=1,EncTrack3Length=0,EncTrack3=,EncMPStatus=1,EncMPLength=0,EncMP=,MPSTS=00000000,MSStatus=0,KSN=9500020000D9D92018D6,SerialNumber=98DC04400E19030E,PAN=E70CA6B340FF495E3506DF596DF39136F73EFE87F3978486,CBCMAC=B50683FA\",\n" + 
			"        \"CBCMAC\": \"B50683FA\",\n" + 
			"        \"KSN\": \"9500020000D9D92018D6\",\n" + 
			"        \"MagnePrintStatus\": \"00000000\",\n" + 
			"        \"PANData\": \"E70CA6B340FF495E3506DF596DF39136F73EFE87F3978486\",\n" + 
			"        \"MagTekSerialNumber\": \"98DC04400E19030E\",\n" + 
			"        \"Track1\": \"%M5454540005005454^MANUAL ENTRY/^2512000000000000000?\",\n" + 
			"        \"Track2\": \";5454540005005454=2512000000000000?\",\n" + 
			"        \"Track3\": \"\"\n" + 
			"    },\n" + 
			"    \"StatusCode\": 0,\n" + 
			"    \"AdditionalOutputData\": null\n" + 
			"}";
}
