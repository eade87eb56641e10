/*
 * Implements the shared part of a payment-device handler that answers websocket requests: it loads
 * terminal and merchant settings, tracks whether and when the device was last initialized, and
 * sends transaction calls to a request object that a subclass creates. Settings come from init
 * parameters through doCommonInit; if the merchant credentials or platform URL are missing,
 * getAMSInfo fetches them from a host and decrypts the password. process is the entry point for
 * each request: it answers the readiness query at once, rejects a request while another is
 * running, turns the JSON parameters into a map, swaps a marker account ID for the real one, and
 * dispatches by method name. The busy flags and the init timestamp are the state that these
 * methods share.
 */
package com.alrorel.serialinterface.processor.payment.apdinterface;

import DrateFen.Tools.Encryption;
import DrateFen.Tools.Parameters;
import DrateFen.Tools.Strings;

import com.alrorel.serialinterface.processor.AbstractProcessor;
import com.alrorel.serialinterface.websocket.data.WebSocketRequestParameter;
import com.alrorel.serialinterface.websocket.data.WebSocketResponse;
import com.alrorel.serialinterface.websocket.data.WebSocketResponseStatus;
import com.alrorel.serialinterface.websocket.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

import org.eclipse.jetty.websocket.api.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply APDStartTransaction, the pin pad admin and stalled-transaction handlers, and
 * optionally the device-library cleanup hooks; everything else here routes requests to those
 * hooks.
 */
public abstract class AbstractAPD implements IAPD {
    private static final Logger logger = LoggerFactory.getLogger(AbstractAPD.class);
    /**
     * Key under which the platform's transaction response goes in the success map that process
     * sends back.
     */
    protected static final String RESULT_KEY_AMS_RESPONSE = "amsResponse";
    /**
     * Key under which the request object that produced the response goes, next to the platform
     * response.
     */
    protected static final String RESULT_KEY_CLIENT_REQUEST = "clientRequest";
    /**
     * Websocket method names that process matches case-insensitively, so "ISAPDREADY" and
     * "isAPDReady" pick the same branch.
     */
    protected static final String FUNC_IS_APD_READY = "isAPDReady";
    protected static final String FUNC_PROCESS_APD_WALLET_SAVE = "processAPDWalletSave";
    protected static final String FUNC_PROCESS_APD_REFUND= "processAPDRefund";
    protected static final String FUNC_PROCESS_APD_AUTH = "processAPDAuth";
    protected static final String FUNC_PROCESS_APD_PAYMENT = "processAPDPayment";
    protected static final String FUNC_PROCESS_APD_CAPTURE = "processAPDCapture";
    protected static final String FUNC_PROCESS_APD_VOID = "processAPDVoid";
    protected static final String FUNC_PROCESS_APD_VOID_OF_CREDIT = "processAPDVoidOfCredit";
    protected static final String FUNC_APD_PINPAD_ADMIN = "processAPDPinPadAdmin";
    protected static final String FUNC_APD_PINPAD_STALLED_TRANSACTION = "voidAPDPinPadStalledTransaction";

    protected static final String DEVICE_KEY_INITIALIZATION_FAILED = "Device keys initialization failed";

    /**
     * One day in milliseconds (24 * 60 * 60 * 1000); an initialization older than this counts as
     * expired in isInitReady.
     */
    final static long DAY_MILLIS= 86400000L;

    //path for lib files
    private String libPath="";
    /**
     * Epoch millis of the last finishAPDInit call; 0 means not initialized or forced to
     * re-initialize.
     */
    private long APDCreatedOn = 0L;

    /**
     * Compared against zero by needCleanDeviceLib; this class only reads it, so it stays 0 unless
     * a subclass sets it.
     */
    protected long DeviceLibCleanedOn = 0L;

    //busy processing flag
    private boolean isBusy = false;

    //function name being processed
    private String strBusyRequestFunction = null;

    //busy initializing flag
    private static boolean isInitBusy = false;

    /**
     * Boolean request parameter that, when true, makes isInitReady(Parameters) discard the current
     * initialization.
     */
    protected static final String FORCE_INIT_APD = "doAPDForceInit";

    //Init device keys request method name
    protected static final String INIT_DEVICE_KEYS = "initDeviceKeys";

    /**
     * Marker account ID that works both ways: an incoming AccountID equal to it triggers a host
     * lookup of the real ID, and outgoing responses carry it in place of the real ID when a remote
     * lookup was configured.
     */
    static final String FAKE_AMS_ACCOUNT_ID = "FAKE_AMS_ACCOUNT_ID";

    //Parameters set during init, used whenever making a transaction request
    String MerchantDescriptor = "";
    /**
     * Merchant user, password and platform URL; if any of them is empty after doCommonInit,
     * getAMSInfo tries to fill it from the host.
     */
    String MerchantUser = "";
    String MerchantPassword = "";

    String PaymentPlatformURL = "";
    /**
     * Numeric settings are parsed from strings by AbstractProcessor.getInt during doCommonInit.
     */
    int PaymentPlatformPort = 0;
    int PaymentPlatformTimeout = 0;
    String CommPortName = "";
    /**
     * Defaults to true and is not touched by doCommonInit.
     */
    boolean E2EEEnabled = true;
    int CommandTimeout = 0;
    int PromptTimeout = 0;
    int PinpadDeviceTimeout = 0;
    String LocationName = "";
    String LocationAddress = "";
    String LocationCity = "";
    String LocationState = "";
    String LocationZIP = "";
    String TerminalNumber = "";
    String DeviceId = "";
    boolean isNoNeedTransactionReceipt = false;
    /**
     * Default of 30 seconds holds only until doCommonInit overwrites it with the parsed
     * ReceiptTimeoutSeconds parameter.
     */
    int ReceiptTimeoutSeconds = 30;
    boolean isBypassDefaultSystemProxyForDotNet = false;

    //param to enable/disable logging.

    boolean WriteToLog = true;

    /**
     * Sent without taking the busy lock, so a client can poll readiness even while a transaction
     * is running.
     */
    protected void processIsAPDReady(Session session) {
        WebSocketResponse<Boolean> response = new WebSocketResponse<>();
        response.setValue(isInitReady());
        response.success();
        String responseStr = JsonUtils.writeValueAsString(response);
        session.getRemote().sendStringByFuture(responseStr);
        logger.info("processIsAPDReady RESPONSE: "+responseStr);
    }

    public boolean isInitReady() {
        // True only when an init has been recorded and no more than one day has passed; at exactly
        // APDCreatedOn + 86400000 ms it is still true, one millisecond later false.
        return (APDCreatedOn > 0 && (System.currentTimeMillis()-APDCreatedOn) <= DAY_MILLIS);
    }

    public boolean needCleanDeviceLib() {
        // True until DeviceLibCleanedOn holds a positive timestamp.
        return DeviceLibCleanedOn <= 0;
    }

    public boolean isInitReady(Parameters p) {
        // Resetting the timestamp makes this call return false, and later readiness checks also
        // report false until finishAPDInit stamps a new time.
        if (p.getBoolean(FORCE_INIT_APD)) {
            APDCreatedOn = 0;
        }

        return isInitReady();
    }

    /**
     * Any exception while building or queuing the failure message is logged and swallowed, so
     * callers never see a send error.
     */
    protected void sendInitFailResponse(String error_msg, Session session) {
        try {
            WebSocketResponse<Boolean> webSocketResponse = new WebSocketResponse<>();
            webSocketResponse.failed();
            webSocketResponse.setMessage(error_msg);
            session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(webSocketResponse));
        }
        catch (Exception e) {
            logger.error("sendInitFailResponse; Exception sending response: " + e.getMessage());
        }
    }

    /**
     * Sends a success status with an empty message through the response object's own sender;
     * errors are only logged.
     */
    protected void sendInitSuccessResponse(Session session) {
        try {
            WebSocketResponse<Boolean> webSocketResponse = new WebSocketResponse<>();
            webSocketResponse.sendResponse(WebSocketResponseStatus.success, "", session);
        } catch(Exception e) {
            logger.error("sendInitSuccessResponse; Exception sending response: " +e.getMessage());
        }
    }

    String doCommonInit(Parameters p) {
        // Same as the two-argument form without clearing device libraries.
        return doCommonInit(p, false);
    }

    /**
     * Returns null on success or the error text from getAMSInfo; parsing failures are only logged
     * and do not produce an error.
     */
    String doCommonInit(Parameters p, boolean clearDeviceLibs) {
        String error = null;

        // If any parameter read throws, the rest of the block is skipped: fields assigned before
        // the failure keep their new values and later ones keep their previous values.
        try {
            CommPortName = getParameter(p, "USBPortName");
            LocationName = getParameter(p,	"CardAcceptorName");
            LocationAddress = getParameter(p, "TerminalLocationAddress");
            LocationCity = getParameter(p, "TerminalLocationCity");
            LocationState = getParameter(p, "TerminalLocationState");
            LocationZIP = getParameter(p, "TerminalLocationZIP");
            TerminalNumber = getParameter(p, "TerminalNumber");
            DeviceId = getParameter(p, "DeviceId");
            CommandTimeout = AbstractProcessor.getInt(getParameter(p, "PinpadDataEntryTimeout"));
            PromptTimeout =	AbstractProcessor.getInt(getParameter(p, "PinpadSwipeCardTimeout"));
            PinpadDeviceTimeout = AbstractProcessor.getInt(getParameter(p, "PinpadDeviceTimeout"));
            MerchantDescriptor = getParameter(p, "MerchantDescriptor");
            MerchantUser = getParameter(p, "MerchantUser");
            MerchantPassword = getParameter(p, "MerchantPassword");
            PaymentPlatformURL = getParameter(p, "AMSURL");
            PaymentPlatformPort = AbstractProcessor.getInt(getParameter(p, "AMSPort"));
            PaymentPlatformTimeout = AbstractProcessor.getInt(getParameter(p, "AMSTimeout"));
            // Flags are true only for the text "yes" in any letter case; any other value gives
            // false.
            WriteToLog = getParameter(p, "WriteToLog").equalsIgnoreCase("yes");
            isNoNeedTransactionReceipt = (getParameter(p, "NoNeedTransactionReceipt").equalsIgnoreCase("yes"));
            ReceiptTimeoutSeconds = AbstractProcessor.getInt(getParameter(p, "ReceiptTimeoutSeconds"));
            isBypassDefaultSystemProxyForDotNet = (getParameter(p, "BypassDefaultSystemProxyForDotNet").equalsIgnoreCase("yes"));
        }
        catch (Exception e) {
            logger.error("AbstractAPD; Exception parsing params: " + e.getMessage());
        }

        // The host fetch runs only when one of these three values is still empty, so fully
        // configured init parameters never contact the host.
        if (Strings.isEmpty(MerchantUser) || Strings.isEmpty(MerchantPassword) || Strings.isEmpty(PaymentPlatformURL)) {
            //missing some info, fetch it from the host
            error = getAMSInfo(p);
        }

        // Cleanup runs at most while no clean timestamp exists, and the finishing step runs only
        // when clearDeviceLibFiles reports success; with the base hooks below nothing happens.
        if (clearDeviceLibs && needCleanDeviceLib()) {
            if (clearDeviceLibFiles()) {
                finishClearDeviceLibFiles();
            }
        }

        return error;
    }

    /**
     * Default cleanup hooks: clearDeviceLibFiles reports no work done, so
     * finishClearDeviceLibFiles is not reached unless a subclass overrides the first.
     */
    protected boolean clearDeviceLibFiles() {return false;}
    protected void finishClearDeviceLibFiles() {}

    /**
     * Returns null when user, password and URL are all set after the fetch, otherwise a message
     * for the client; it fills fields on this object as a side effect.
     */
    private String getAMSInfo(Parameters p) {
        String serviceHost=null, fnFetch=null, sessionId=null, tokenId=null, retryInit=null;

        try {
            serviceHost = getParameter(p, "serviceHost");
            fnFetch = getParameter(p, "fnFetch");
            sessionId = getParameter(p, "sessionId");
            tokenId = getParameter(p, "tokenId");
            retryInit = getParameter(p, "retryInit");
        } catch(Exception e) {
            logger.error("Exception parsing params needed to get AMS info: " + e.getMessage());
        }

        // Both the service host and the fetch function name are required to build a URL; without
        // them the method fails at once.
        if (!(Strings.isEmpty(serviceHost) || Strings.isEmpty(fnFetch))) {
            if (!serviceHost.endsWith("/"))
                serviceHost += "/";

            // Example: serviceHost "h/app", fnFetch "info", tokenId "t1", retryInit "2" gives
            // "h/app/info?tokenId=t1&ri=2"; without a tokenId, retryInit is not added at all.
            String urlParams = "";
            if (!Strings.isEmpty(tokenId)) {
                urlParams += "?tokenId="+tokenId;
                if (!Strings.isEmpty(retryInit)) {
                    urlParams += "&ri="+retryInit;
                }
            }

            String fetchUrl = serviceHost + fnFetch + urlParams;

            try {
                //fetch info object from server
                logger.info("getAMSInfo: fetching...");
                // The session ID goes with the request so the host can match it to the caller's
                // session.
                Object obj = AbstractProcessor.fetchObject(fetchUrl, sessionId);

                if (obj == null) {
                    logger.error("getAMSInfo; no response");
                    return "Host connection or request failed.";
                } else if (!(obj instanceof String)) {
                    logger.error("getAMSInfo; unexpected response");
                    return "Unexpected response from host.";
                }
                
                String amsInfo = (String)obj;
                // The reply is a query-style string such as "AMSURL=x&MAU=y"; segments are split
                // on '&', then each into key and value on '='.
                StringTokenizer st = new StringTokenizer(amsInfo, "&");
                String seed = null;
                String encryptedPassword = null;

                while (st.hasMoreTokens()) {
                    StringTokenizer stKeyVal = new StringTokenizer(st.nextToken(), "=");
                    // A segment made only of '=' characters has no key and ends parsing of all
                    // remaining segments.
                    if (!stKeyVal.hasMoreTokens())
                        break;

                    String key = stKeyVal.nextToken();
                    // A key with no '=' gets an empty value; when a key repeats, the last
                    // occurrence wins.
                    String val = stKeyVal.hasMoreTokens() ? stKeyVal.nextToken() : "";

                    if (key.equalsIgnoreCase("AMSURL")) {
                        this.PaymentPlatformURL = val;
                        continue;
                    }

                    if (key.equalsIgnoreCase("MAU")) {
                        this.MerchantUser = val;
                        continue;
                    }

                    if (key.equalsIgnoreCase("MAPW")) {
                        encryptedPassword = val;
                        continue;
                    }

                    if (key.equalsIgnoreCase("MASD")) {
                        seed = val;
                        continue;
                    }
                }

                // The password is replaced only when both the encrypted value and its seed
                // arrived; otherwise any password already set stays.
                if (Strings.isEmpty(encryptedPassword) || Strings.isEmpty(seed)) {
                    logger.error("getAMSInfo; Missing data needed to process info");
                } else {
                    // decrypt password and use it.
                    Encryption localEncryption = new Encryption(seed);
                    // The seed from the same reply builds the Encryption object that decrypts the
                    // password.
                    String decryptedVal = localEncryption.decryptString(encryptedPassword);

                    MerchantPassword = decryptedVal;
                }
            } catch (Throwable th) {
                logger.error("getAMSInfo; exception getting data: " + th.getMessage());
            }

            // Checked even after a failed fetch or parse, so values already supplied by the init
            // parameters can still make this succeed.
            if (Strings.isEmpty(this.MerchantUser) || Strings.isEmpty(MerchantPassword) || Strings.isEmpty(PaymentPlatformURL)) {
                logger.error("getAMSInfo; one or more keys missing from response");
                return "Host keys not available in session data.";
            } else {
                logger.info("getAMSInfo; succesfully fetched info");
            }

        } else {
            logger.error("Required params not available for getAMSInfo");
            return "Unexpected error reading host parameters.";
        }

        return null;
    }

    /**
     * Resolves the account ID for a transaction: returns the given AccountID unless it equals the
     * marker, in which case it asks the host for the real one.
     */
    private String getRealAMSAccountID(HashMap param) {
        String amsAccountID = (String) param.get("AccountID");
        if(!FAKE_AMS_ACCOUNT_ID.equals(amsAccountID)) {
            // is real AMSAccount, return directly.
            return amsAccountID;
        }

        // get real AMSAccountId from Hosts
        String serviceHost = (String) param.get("serviceHost");
        String fnFetchAccountID = (String) param.get("fnFetchAccountID");
        String sessionId = (String) param.get("sessionId");
        String clientTrxId = (String) param.get("ClientTransactionID");


        // Without all four lookup values the marker itself is returned, and process then leaves
        // AccountID unchanged.
        if (Strings.isEmpty(serviceHost) || Strings.isEmpty(fnFetchAccountID) || Strings.isEmpty(clientTrxId) || Strings.isEmpty(sessionId)) {
            return amsAccountID;
        }

        // A fresh 32-hex-character seed per lookup is sent in the URL and then used to decrypt the
        // returned account ID.
        String seed = (UUID.randomUUID()).toString().replaceAll("-","");

        if (!serviceHost.endsWith("/")) {
            serviceHost += "/";
        }
        String urlParams = "";
        // The URL ends up in the form "<host>/<fn>?seed=<seed>&clientTrxId=<id>".
        if (!Strings.isEmpty(seed)) {
            urlParams += "?seed="+seed;

            urlParams += "&clientTrxId=" +clientTrxId;
        }

        String fetchUrl = serviceHost + fnFetchAccountID + urlParams;

        try {
            //fetch info object from server
            logger.debug("getRealAMSAccountID, {}: fetching...", serviceHost + fnFetchAccountID);
            Object obj = AbstractProcessor.fetchObject(fetchUrl, sessionId);

            // No reply gives null, which makes process leave the marker in place; a reply that is
            // not a String returns the marker directly.
            if (obj == null) {
                logger.error("getRealAMSAccountID; no response");
                return null;
            } else if (!(obj instanceof String)) {
                logger.error("getRealAMSAccountID; unexpected response");
                return amsAccountID;
            }

            String amsInfo = (String)obj;
            // Same key=value parsing as getAMSInfo; only the amsAccountID key is used, and the
            // last one wins.
            StringTokenizer st = new StringTokenizer(amsInfo, "&");

            while (st.hasMoreTokens()) {
                StringTokenizer stKeyVal = new StringTokenizer(st.nextToken(), "=");
                if (!stKeyVal.hasMoreTokens())
                    break;

                String key = stKeyVal.nextToken();
                String val = stKeyVal.hasMoreTokens() ? stKeyVal.nextToken() : "";

                if (key.equalsIgnoreCase("amsAccountID")) {
                    amsAccountID = val;
                    continue;
                }
            }

            // If no amsAccountID key came back, amsAccountID still holds the marker, so that is
            // what is returned.
            if (Strings.isEmpty(amsAccountID)) {
                logger.error("getRealAMSAccountID; Missing data needed to process info");
                return amsAccountID;
            }
            // decrypt the account ID with the seed sent in the request
            Encryption localEncryption = new Encryption(seed);
            // Returns the decrypted value; any exception during fetch, parsing or decryption ends
            // in null.
            String decryptedVal = localEncryption.decryptString(amsAccountID);

            return decryptedVal;
        } catch (Throwable th) {
            logger.error("getRealAMSAccountID; exception getting data: " + th.getMessage());
        }

        return null;
    }

    //Get a String parameter value. Log it except when it is a password or a session credential
    public static String getParameter(Parameters p, String name) {
        String s = p.getString(name);
        String lowerName = name.toLowerCase();
        // The match ignores case: "MerchantPassword", "sessionId" and "tokenId" are returned but
        // not logged, while every other name is logged with its value.
        if (lowerName.indexOf("password") < 0 && !lowerName.equals("sessionid") && !lowerName.equals("tokenid"))
            logger.info("Param: "+name+"="+s);

        return s;
    }

    /**
     * Subclasses override this to create the transaction request for the given parameters.
     */
    public ITransactionRequest APDStartTransaction(HashMap<String, Object> param, boolean isDebitCard) {
        // Returns null here; process passes the resolved parameter map and the isDebitCard flag
        // read from the request parameters.
        return null;
    }

    /**
     * Handles a pin pad admin request; subclasses override this.
     */
    public HashMap<String, Object> APDProcessPinPadAdminRequest(WebSocketRequestParameter p) {
        // Returns null here; process turns a null result into a failure response.
        return null;
    }


    /**
     * Handles the stalled-transaction method; the base returns null, which process reports as a
     * failure.
     */
    public HashMap<String, Object> APDProcessHandleStalledTransactionCleanupRequest(WebSocketRequestParameter p) {
        return null;
    }

    /**
     * Copies each present, non-null value from the map onto the request; a null map leaves the
     * request untouched.
     */
    void addCommonParameters(HashMap<String, Object> param, AbstractTransactionRequest request) {
        if (param == null) {
            return;
        }
        // String values are cast directly, so each of these keys must hold a String in the map.
        if (param.containsKey("TerminalNumber") && param.get("TerminalNumber") != null) {
            request.setTerminalNumber((String) param.get("TerminalNumber"));
        }

        if (param.containsKey("USBPortName") && param.get("USBPortName") != null) {
            request.setUSBPortName((String) param.get("USBPortName"));
        }
        if (param.containsKey("PinpadDataEntryTimeout") && param.get("PinpadDataEntryTimeout") != null) {
            try {
                // Timeouts arrive as strings; a non-numeric value is logged and that setter is
                // skipped, leaving the request's own value.
                int timeout = Integer.parseInt((String) param.get("PinpadDataEntryTimeout"));
                request.setPinpadDataEntryTimeout(timeout);
            } catch (NumberFormatException e) {
                logger.info("error param PinpadDataEntryTimeout" + param.get("PinpadDataEntryTimeout"));
            }

        }
        if (param.containsKey("PinpadPINEntryTimeout") && param.get("PinpadPINEntryTimeout") != null) {
            try {
                int timeout = Integer.parseInt((String) param.get("PinpadPINEntryTimeout"));
                request.setPinpadPINEntryTimeout(timeout);
            } catch (NumberFormatException e) {
                logger.info("error param PinpadPINEntryTimeout" + param.get("PinpadPINEntryTimeout"));
            }
        }
        if (param.containsKey("PinpadSwipeCardTimeout") && param.get("PinpadSwipeCardTimeout") != null) {
            try {
                int timeout = Integer.parseInt((String) param.get("PinpadSwipeCardTimeout"));
                request.setPinpadSwipeCardTimeout(timeout);
            } catch (NumberFormatException e) {
                logger.info("error param PinpadSwipeCardTimeout" + param.get("PinpadSwipeCardTimeout"));
            }
        }
        if (param.containsKey("NoNeedTransactionReceipt") && param.get("NoNeedTransactionReceipt") != null) {
            // Expects a Boolean in the map; the request stores the inverse, so
            // NoNeedTransactionReceipt=true means no receipt is needed.
            boolean isNoNeedTransactionReceipt = false;
            try {
                isNoNeedTransactionReceipt = ((boolean) param.get("NoNeedTransactionReceipt"));
            } catch (NumberFormatException e) {
                logger.info("error param NoNeedTransactionReceipt" + param.get("NoNeedTransactionReceipt"));
            }
            request.setIsNeedTransactionReceipt(!isNoNeedTransactionReceipt);
        }

        if (param.containsKey("ReceiptTimeoutSeconds") && param.get("ReceiptTimeoutSeconds") != null) {
            // Expects an Integer in the map rather than a numeric string.
            int receiptTimeoutSeconds = 0;
            try {
                receiptTimeoutSeconds = ((int) param.get("ReceiptTimeoutSeconds"));
            } catch (NumberFormatException e) {
                logger.info("error param ReceiptTimeoutSeconds" + param.get("ReceiptTimeoutSeconds"));
            }
            request.setReceiptTimeoutSeconds(receiptTimeoutSeconds);
        }
        // Only the presence of the key matters, even with a null value; a generated UUID is used.
        if (param.containsKey("GenerateClientId")) {
            request.setClientTransactionID(generateClientId());
        }

        // Runs after the generated ID, so an explicit ClientTransactionID always overrides it.
        if (param.containsKey("ClientTransactionID") && param.get("ClientTransactionID") != null) {
            request.setClientTransactionID((String) param.get("ClientTransactionID"));
        }
        if (param.containsKey("OrderID") && param.get("OrderID") != null) {
            request.setOrderID((String) param.get("OrderID"));
        }
        if (param.containsKey("OrderAmount") && param.get("OrderAmount") != null) {
            request.setOrderAmount((String) param.get("OrderAmount"));
        }
        if (param.containsKey("OrderDescriptor") && param.get("OrderDescriptor") != null) {
            request.setOrderDescriptor((String) param.get("OrderDescriptor"));
        }
        if (param.containsKey("AccountID") && param.get("AccountID") != null) {
            request.setAccountID((String) param.get("AccountID"));
        }
        if (param.containsKey("ReferenceID") && param.get("ReferenceID") != null) {
            request.setReferenceID((String) param.get("ReferenceID"));
        }

        // AVS data
        if (param.containsKey("CCAddress") && param.get("CCAddress") != null) {
            // Billing address and ZIP are passed on for address verification.
            request.setCCAddress((String) param.get("CCAddress"));
        }
        if (param.containsKey("CCZip") && param.get("CCZip") != null) {
            request.setCCZip((String) param.get("CCZip"));
        }

        if (param.containsKey("ManualEntry") && param.get("ManualEntry") != null) {
            // Expects a Boolean in the map.
            request.setManualEntry((boolean) param.get("ManualEntry"));
        }
    }

    boolean finishAPDInit() {
        // Stamps the init time that starts the one-day validity window in isInitReady; returns
        // true when the clock gives a positive time.
        this.APDCreatedOn = System.currentTimeMillis();
        return APDCreatedOn > 0L;
    }

    /**
     * Returns false without changing state when asked to become busy while an initialization is
     * already running; isInitBusy is static, so that check spans all instances.
     */
    boolean setIsInitBusy(boolean isBusy) {
        if (isInitBusy && isBusy) {
            logger.error("setIsInitBusy true, was already busy with "+strBusyRequestFunction);
            return false;
        }

        // Clearing a flag that is not set is only logged; the assignments below still run.
        if (!(isInitBusy) && !(isBusy)) {
            logger.error("setIsInitBusy false, was not busy");
        }

        //set both at once
        this.isBusy = isBusy;
        // Sets the instance flag and the shared static flag together, so process also rejects
        // transactions during an init.
        isInitBusy = isBusy;

        //store purpose of setting
        strBusyRequestFunction = isBusy ? "init" : "";

        return true;
    }

    @Override
    public <T> void process(WebSocketRequestParameter p, Session session) {
        // Entry point for every websocket request to this handler; each path sends exactly one
        // response through the session.
        String requestFunction = p.getMethod();

        // Readiness checks skip the busy lock so they can be answered during a running request.
        if (requestFunction.equalsIgnoreCase(FUNC_IS_APD_READY)) {
            processIsAPDReady(session);
            return;
        }

        // Checking and setting isBusy under the same lock lets only one request through at a time;
        // a second one gets a busy failure response.
        synchronized (this) {
            if (isBusy) {
                logger.info("Cannot process requested function ("+requestFunction+"), still processing last request "+strBusyRequestFunction);
                WebSocketResponse<Boolean> webSocketResponse = new WebSocketResponse<>();
                webSocketResponse.failed();
                webSocketResponse.setMessage("Busy processing previous request ... please wait ...");
                session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(webSocketResponse));
                return;
            }
            isBusy = true;
        }

        try {
            // Recorded so a rejected request's log line shows which function still holds the
            // handler.
            strBusyRequestFunction = requestFunction;
            logger.info("Processing requested function: " + requestFunction);

            WebSocketResponse<Map> response = new WebSocketResponse<>();

            // Admin and stalled-transaction requests pass the raw request parameter to their hooks
            // and skip the map parsing and account lookup below.
            if (requestFunction.equalsIgnoreCase(FUNC_APD_PINPAD_ADMIN)) {
                try {
                    HashMap<String, Object> temp = APDProcessPinPadAdminRequest(p);

                    if (temp == null)
                        throw new Exception("Null response from APDProcessPinPadAdminRequest");

                    response.setValue(temp);
                    response.success();
                    // The flag is cleared before the response is queued, so the client can send
                    // its next request as soon as it receives this one.
                    isBusy = false;
                    session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
                } catch (Exception e) {
                    logger.error("Exception processing request parameters for " + requestFunction + "; " + e.getMessage());
                    response.failed();
                    response.setMessage("Invalid transaction request parameters");
                    isBusy = false;
                    session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
                }
                
                return;
            }

            if (requestFunction.equalsIgnoreCase(FUNC_APD_PINPAD_STALLED_TRANSACTION)) {
                try {
                    HashMap<String, Object> temp = APDProcessHandleStalledTransactionCleanupRequest(p);

                    if (temp == null)
                        throw new Exception("Null response from APDProcessPinPadAdminRequest");

                    response.setValue(temp);
                    response.success();
                    isBusy = false;
                    session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
                } catch (Exception e) {
                    logger.error("Exception processing request parameters for " + requestFunction + "; " + e.getMessage());
                    response.failed();
                    response.setMessage("Invalid transaction request parameters");
                    isBusy = false;
                    session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
                }

                return;
            }

            // All other methods need a non-empty JSON parameter object; an absent or empty one
            // fails with "Missing transaction request parameters".
            HashMap transactionRequestParam = p.getJsonParameterToObject(HashMap.class);
            if (transactionRequestParam == null || transactionRequestParam.size() <= 0) {
                logger.error("Invalid transaction request parameters for "+requestFunction);
                response.failed();
                response.setMessage("Missing transaction request parameters");
                isBusy = false;
                session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
                return;
            }

            ITransactionRequest<AbstractTransactionResponse> transactionRequest = null;
            try {
                boolean isDebitCard = false;
                // isDebitCard defaults to false when the request carries no Parameters object.
                if(p.getParameters() != null){
                    isDebitCard = p.getParameters().getBoolean("isDebitCard");
                }
                // The lookup must come before APDStartTransaction so that the request is built
                // with the real account ID; a null or empty result keeps the original AccountID.
                String amsAccountID = getRealAMSAccountID(transactionRequestParam);
                if(!Strings.isEmpty(amsAccountID)) {
                    // got real AMSAccountId
                    transactionRequestParam.put("AccountID", amsAccountID);
                }

                // Any exception while building the request, including a failed account lookup
                // cast, becomes an "Invalid transaction request parameters" response.
                transactionRequest = APDStartTransaction(transactionRequestParam, isDebitCard);
            } catch (Exception e) {
                logger.error("Exception processing request parameters for "+requestFunction+"; "+e.getMessage());
                logger.error("Exception stack:", e);
                response.failed();
                response.setMessage("Invalid transaction request parameters");
                isBusy = false;
                session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
                return;
            }

            AbstractTransactionResponse transactionResponse = null;
            // Dispatch by method name; a name that matches none of these leaves
            // transactionResponse null, which is reported as "Request handler not found".
            if (requestFunction.equalsIgnoreCase(FUNC_PROCESS_APD_WALLET_SAVE)) {
                transactionResponse = transactionRequest.processAPDWalletSave();
            } else if (requestFunction.equalsIgnoreCase(FUNC_PROCESS_APD_REFUND)) {
                transactionResponse = transactionRequest.processAPDRefund();
            } else if (requestFunction.equalsIgnoreCase(FUNC_PROCESS_APD_AUTH)) {
                transactionResponse = transactionRequest.processAPDAuth();
            } else if (requestFunction.equalsIgnoreCase(FUNC_PROCESS_APD_PAYMENT)) {
                transactionResponse = transactionRequest.processAPDPayment();
            } else if (requestFunction.equalsIgnoreCase(FUNC_PROCESS_APD_CAPTURE)) {
                transactionResponse = transactionRequest.processAPDCapture();
            } else if (requestFunction.equalsIgnoreCase(FUNC_PROCESS_APD_VOID)) {
                transactionResponse = transactionRequest.processAPDVoid();
            }  else if (requestFunction.equalsIgnoreCase(FUNC_PROCESS_APD_VOID_OF_CREDIT)) {
                transactionResponse = transactionRequest.processAPDVoidOfCredit();
            }

            if (transactionResponse == null) {
                logger.error("Request not processed: "+requestFunction);

                response.failed();
                response.setMessage("Request handler not found");
                isBusy = false;
                session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
                return;
            }

            //do not send back account ID if remote block used
            if (!requestFunction.equalsIgnoreCase(FUNC_PROCESS_APD_WALLET_SAVE) && !Strings.isEmpty((String)transactionRequestParam.get("fnFetchAccountID"))) {
                // Wallet saves are excluded, so the client receives the real account ID it just
                // saved.
                transactionResponse.setAccountID(FAKE_AMS_ACCOUNT_ID);
            }

            // The success value carries both the platform response and the request that produced
            // it, under the two RESULT_KEY names.
            HashMap<String, Object> temp = new HashMap<>();
            temp.put(RESULT_KEY_AMS_RESPONSE, transactionResponse);
            temp.put(RESULT_KEY_CLIENT_REQUEST, transactionRequest);

            response.setValue(temp);
            response.success();
            isBusy = false;
            session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
        } finally {
            // Clears the flag on every exit, including an exception thrown from a transaction
            // call, so the handler cannot stay stuck as busy.
            isBusy = false;
        }
    }

    public String generateClientId() {
        // Random UUID text in the standard 36-character dashed form.
        return UUID.randomUUID().toString();
    }

    @Override
    public void setLibPath(String libPath){
        // Stored for subclasses, which read it through getLibPath.
        this.libPath = libPath;
    }

    protected String getLibPath() {
        return this.libPath;
    }

    @Override
    public int getComPort() {
        // Parses the number out of the port name after lower-casing it and removing every "com":
        // "COM3" gives 3; an empty name or one that is still not a number, such as "/dev/ttyUSB0",
        // gives -1.
        int com_port = -1;

        if (Strings.isEmpty(CommPortName))
            return com_port;

        try {
            com_port = Integer.parseInt(CommPortName.toLowerCase().replaceAll("com", ""));
        } catch (Exception e) {}

        return com_port;
    }
}
