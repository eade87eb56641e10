/*
 * Adapts a pin-pad payment device, reached over TCP/IP or USB, to the shared APD framework by
 * passing requests to a native bridge library through two JNI methods. init installs the bridge
 * and its supporting assemblies into the lib directory, loads the bridge, and then registers that
 * directory with it; only after that can submitTransaction work. APDStartTransaction copies
 * merchant, location, timeout and device-link settings from the inherited configuration into an
 * inner TransactionRequest. Its doSubmitTransaction calls the native submit and returns a response
 * object on every path. The inner TransactionResponse turns the transaction message and result
 * code into the text shown to the user.
 */
package com.alrorel.serialinterface.processor.payment.apdinterface;

import DrateFen.Tools.Parameters;
import DrateFen.Tools.Strings;

import com.alrorel.serialinterface.processor.AbstractProcessor;

import java.io.File;
import java.util.HashMap;

import org.eclipse.jetty.websocket.api.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The device-link fields below are set only by initDeviceInterface and read by
 * APDStartTransaction, so a request built before a successful init uses the tcpip default with an
 * empty address and port.
 */
public class APDEMVUpaV2Impl extends AbstractAPD {
    /**
     * Each constant's ordinal is what goes to the native side as DeviceCommType (tcpip 0, usb 1),
     * so reordering or inserting constants changes the values the bridge receives.
     */
    private enum CommType {
        tcpip,
        usb
    }

    private CommType deviceCommunicationType = CommType.tcpip;
    private String DeviceIpAddress = "";
    private String DeviceIpPort   = "";

    private final static Logger logger = LoggerFactory.getLogger(APDEMVUpaV2Impl.class);

    /**
     * Both native methods resolve only after initDeviceInterface has run System.load on the bridge
     * library; calling either one earlier throws UnsatisfiedLinkError. During init,
     * registerAssemblyHandler is given the lib directory before any submitTransaction call.
     */
    native int registerAssemblyHandler(String libPath, boolean writeToLog);
    native TransactionResponse submitTransaction(Object param);

    @Override
    public ITransactionRequest APDStartTransaction(HashMap<String, Object> param, boolean isDebitCard) {
        // Missing merchant credentials or a missing platform URL are only logged here; the request
        // is still built and returned with the empty values.
        if(Strings.isEmpty(MerchantUser) || Strings.isEmpty(MerchantPassword) || Strings.isEmpty(PaymentPlatformURL)){
            logger.error("APDStartTransaction; one or more AMS values missing");
        }
        TransactionRequest request = new TransactionRequest();
        request.setMerchantDescriptor(MerchantDescriptor);
        request.setMerchantUser(MerchantUser);
        request.setMerchantPassword(MerchantPassword);
        request.setPaymenytPlatformURL(PaymentPlatformURL);
        request.setPaymentPlatformPort(PaymentPlatformPort);
        request.setPaymentPlatformTimeout(PaymentPlatformTimeout);
        // A non-empty CommPortName also makes initDeviceInterface pick usb, so this port name and
        // the usb link type go together.
        request.setUSBPortName(CommPortName);

        // Pin pad data entry timeout: PinpadDeviceTimeout when set, otherwise CommandTimeout
        request.setPinpadDataEntryTimeout(((PinpadDeviceTimeout > 0) ? PinpadDeviceTimeout : CommandTimeout));
        request.setPinpadSwipeCardTimeout(PromptTimeout); // wait for swipe prompt timeout

        request.setLocationName(LocationName);
        request.setCCAddress(LocationAddress);
        request.setLocationCity(LocationCity);
        request.setLocationState(LocationState);
        request.setCCZip(LocationZIP);
        request.setTerminalNumber(TerminalNumber);
        request.setDeviceId(DeviceId);
        request.setWriteToLog(WriteToLog);

        // parameters specific to this application for transaction request
        request.setIsDebitCard(isDebitCard);

        // Add device communication type
        request.setDeviceCommType(deviceCommunicationType.ordinal());
        // Address and port are copied only for tcpip; with usb they stay at the request's own
        // defaults.
        if(deviceCommunicationType == CommType.tcpip) {
            request.setDeviceIpAddress(DeviceIpAddress);
            request.setDeviceIpPort(DeviceIpPort);
        }

        addCommonParameters(param, request);

        // The reversal flag is true only when the key exists, its value is non-null and it is
        // Boolean true, so a map without the key or with a null value gives false. The flag later
        // decides whether a refund keeps its reference ID.
        if(param.containsKey("isClientTransactionReversal") && param.get("isClientTransactionReversal") != null && (boolean)param.get("isClientTransactionReversal")){
            ((TransactionRequest) request).isClientTransactionReversal = true;
        }
        else{
            ((TransactionRequest) request).isClientTransactionReversal = false;
        }

        return request;
    }

    /**
     * An inner class, so that doSubmitTransaction can call the outer instance's native submit and
     * read its WriteToLog setting.
     */
    public class TransactionRequest extends AbstractTransactionRequest<TransactionResponse>{
        private int DeviceCommType = 0;
        private boolean isClientTransactionReversal = false;

        @Override
        public TransactionResponse processAPDRefund(){
            // For any refund that is not a client transaction reversal, the reference ID is
            // cleared before the inherited refund runs. A normal refund therefore goes out with an
            // empty reference ID, while a reversal keeps the one it carries.
            if(!isClientTransactionReversal){
                setReferenceID("");
            }

            return (TransactionResponse) super.processAPDRefund();
        }

        // request/response logging is enabled by the WriteToLog config parameter for this APD.
        @Override
        public TransactionResponse doSubmitTransaction() {
            if(APDEMVUpaV2Impl.this.WriteToLog)
                logger.info("REQUEST: "+toString());

            TransactionResponse response = null;
            try{
                // A null return and any Throwable from the native call both leave response null,
                // and the fallback after the catch replaces it.
                response = APDEMVUpaV2Impl.this.submitTransaction(this);
                if(response == null){
                    logger.error("RESPONSE: null");
                }
                else{
                    // Approval is judged from the mapped user message. A raw "Success" message, or
                    // a -12/-13 result with "Approved but token not returned", both count as
                    // approved here.
                    boolean isApproved = !Strings.isEmpty(response.getUserErrorMessage()) && response.getUserErrorMessage().equalsIgnoreCase("Approved");
                    // an approved response gets an empty rather than a null auth code
                    if(isApproved && (response.getCCGAUTHCode() == null || response.getCCGAUTHCode().equalsIgnoreCase("null")))
                        response.setCCGAUTHCode("");

                    // Host connection and merchant errors log the full debug request and the
                    // response even when WriteToLog is off.
                    if (response.isTransactionMessageMatch("Host Connection Error") ||
                            response.isTransactionMessageMatch("Merchant")){
                        // log full request and response on host or merchant errors
                        logger.info("REQUEST(HOST PARAMS): " + toDebugString());
                        logger.info("RESPONSE: "+response.toString());
                    }
                    else{
                        if(APDEMVUpaV2Impl.this.WriteToLog)
                            logger.info("RESPONSE: "+response.toString());
                    }
                }
            }catch (Throwable th){
                // With WriteToLog on, the request was already logged before the call, so it is
                // logged here only when logging is off.
                if(!APDEMVUpaV2Impl.this.WriteToLog)
                    logger.error("REQUEST: " + toString());
                logger.info("REQUEST(HOST PARAMS): " + toDebugString());

                logger.error("Exception from submitTransaction: "+th);
            }

            // Callers always get a response object; an empty or failed native call yields a fresh
            // response with call status "1".
            if(response == null) {
                response = new TransactionResponse();
                response.setCallStatus("1");
            }
            return response;
        }

        public int getDeviceCommType() {
            return DeviceCommType;
        }

        public void setDeviceCommType(int deviceCommType) {
            DeviceCommType = deviceCommType;
        }


        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(super.toString());
            // Appends DeviceCommType to the base text, so logged requests show 0 for tcpip and 1
            // for usb.
            sb.append(", DeviceCommType:").append(DeviceCommType);
            return sb.toString();
        }
    }

    public class TransactionResponse extends AbstractTransactionResponse{
        /**
         * A non-empty transaction message wins; otherwise the result code is mapped. For example,
         * an empty message with code "43" gives "Cancelled by User", code "0" or null gives null,
         * an empty code gives the operation-not-completed text, and code "5" gives the result-code
         * text ending in 5.
         */
        public String getUserErrorMessage() {
            if(!Strings.isEmpty(getTransactionMessage())){
                String transactionMessage = getTransactionMessage();
                // Codes -12 and -13 override the message. Only the exact text "Approved but token
                // not returned" becomes "Approved"; any other message is replaced by the
                // tokenization-not-enabled text with the code appended.
                if(getTransactionResultCode() != null && (getTransactionResultCode().equals("-12") || getTransactionResultCode().equals("-13"))){
                    // result codes -12/-13: approved without token, or tokenization not enabled on the pin pad
                    if(transactionMessage.equals("Approved but token not returned"))
                        return "Approved";
                    else
                        return "PAX Pin Pad Tokenization is not enabled. Please contact Support to resolve PAX configuration issue ASAP. ("+ getTransactionResultCode()+")";
                }
                // "Success" in any letter case is reported as "Approved", and doSubmitTransaction
                // relies on that when it normalizes the auth code.
                if(transactionMessage.equalsIgnoreCase("Success"))
                    transactionMessage = "Approved";
                return transactionMessage;
            }
            else{
                if(getTransactionResultCode() != null && getTransactionResultCode().equals("43"))
                    return "Cancelled by User";
                if(getTransactionResultCode() != null && !getTransactionResultCode().equals("0")) {
                    if(getTransactionResultCode().isEmpty())
                        return "UPA Device: Operation not completed";

                    return "UPA result code: " + getTransactionResultCode();
                }
            }
            return null;
        }
    }

    @Override
    public void init(Parameters p, Session session) {
        // When setIsInitBusy(true) returns false, another init holds the busy flag, so this call
        // leaves without releasing it. Once the flag is taken, the finally below releases it on
        // every path, including the early return on error.
        if(!setIsInitBusy(true)){
            logger.warn("UPAv2 processor already busy initializing, exiting this thread now");
            return;
        }
        try {
            String error = initDeviceInterface(p);
            // A non-null error string means setup failed; it is sent back over the session and
            // finishAPDInit is skipped.
            if (error != null) {
                sendInitFailResponse(error, session);
                return;
            }
            finishAPDInit();
        }
        finally {
            setIsInitBusy(false);
        }
    }

    private String initDeviceInterface(Parameters p){
        // When isInitReady reports the interface as ready, the method returns success at once and
        // skips the file installs and library loading.
        if (isInitReady(p)) {
            logger.info("UPAv2 pin pad interface is already initialized...");
            return null;
        }
        logger.info("Initializing UPA pin pad interface (v2)...");

        String error = doCommonInit(p);
        if (!Strings.isEmpty(error)) {
            logger.info("Error from doCommonInit: "+error);
            return error;
        }

        String deviceCommType = getParameter(p, "DeviceCommType");
        // The && binds before ||, so usb is chosen when DeviceCommType is "usb" or whenever
        // CommPortName is non-empty. Only otherwise are the IP address and port read.
        if(!Strings.isEmpty(deviceCommType) && deviceCommType.equalsIgnoreCase("usb") || !Strings.isEmpty(CommPortName)) {
            deviceCommunicationType = CommType.usb;
        }
        else{
            deviceCommunicationType = CommType.tcpip;
            DeviceIpAddress = getParameter(p,"DeviceIpAddress");
            DeviceIpPort    = getParameter(p, "DeviceIpPort");
        }

        // Get java home directory
        try {
            String java_home = System.getProperty("java.home");
            logger.info("Java.home: " + java_home);

            // Get ActiveNET home directory
            String activenet_home = getLibPath();
            // The lib directory is required because every installed file and the bridge load path
            // are built under it.
            if (activenet_home == null || activenet_home.length() <= 0) {
                logger.info("invalid activenet home, terminate initialization");
                return "Invalid lib path";
            }

            logger.info("activenet_home is: " + activenet_home);
            logger.info("Classloader: " + getClass().getClassLoader());

            // install the bridge dll and its dependencies into the lib directory

            String dll_file  = "JNIDotNetBridgeUPAv2.dll";
            // The bridge target gets a "WS" prefix inside the lib directory, and this exact path
            // is the one passed to System.load below, while the dependency files keep their own
            // names. Paths use Windows backslash separators.
            String bridge_dll = activenet_home + "\\WS" + dll_file;
            File dll_target = new File(bridge_dll);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "ActiveEMVCore.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "ActiveUPACommon.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "Newtonsoft.Json.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "Newtonsoft.Json.xml";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "ActiveEMVCore.XmlSerializers.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "log4net.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            // Shared log configuration file ActiveUPACommon.dll.config
            dll_file  = "ActiveUPACommon.dll.config";
            dll_target = new File(activenet_home + "\\" + dll_file);
            // fall back to disable config file if WriteToLog == false
            AbstractProcessor.installLogConfigFile(this, (this.WriteToLog)?dll_file:"ActiveEMVDisableLog.dll.config", dll_target);

            // load the bridge dll
            try {
                // The load comes after all the installs, so the bridge's dependencies are already
                // in the directory when it loads. A load failure returns the exception message as
                // the init error.
                System.load(bridge_dll);
                logger.info(bridge_dll + " loaded");
            } catch (Throwable e) {
                logger.info("Exception loading " + bridge_dll + ": " + e.getMessage());
                return e.getMessage();
            }

            // Native-side logging has its own parameter; only a JNIWriteToLog value of "yes", in
            // any letter case, turns it on.
            boolean JNIWriteToLog = (getParameter(p, "JNIWriteToLog").equalsIgnoreCase("yes"));
            // pass the ActiveNET directory to the jni dll
            registerAssemblyHandler(activenet_home + "\\", JNIWriteToLog);
            logger.info("Assembly handler location registered: " + activenet_home + "\\");
        }catch(Throwable th){
            logger.error("Init error: " + th);
            return th.getMessage() != null ? th.getMessage() : th.toString();
        }

        logger.info("UPA pin pad interface initialization completed");
        return null;
    }
}
