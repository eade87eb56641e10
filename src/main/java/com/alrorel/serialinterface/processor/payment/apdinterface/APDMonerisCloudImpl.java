/*
 * Connects the APD framework to a payment terminal through a native bridge library called by two
 * JNI methods. init installs the bridge and its supporting assemblies into the lib directory,
 * loads the bridge and registers that directory; only after that can requests be submitted.
 * APDStartTransaction and APDProcessPinPadAdminRequest each build an inner TransactionRequest and
 * fill it through setMerchantAndDeviceParameters from inherited configuration. A transaction
 * request is handed back to the caller, while an admin request for pairing, unpairing, enabling
 * tokenization or device init is run at once. The inner request submits through the outer
 * instance's native method and returns a response on every path. TransactionResponse maps empty
 * messages and result codes to user text.
 */
package com.alrorel.serialinterface.processor.payment.apdinterface;

import DrateFen.Tools.Parameters;
import DrateFen.Tools.Strings;

import com.alrorel.serialinterface.processor.AbstractProcessor;
import com.alrorel.serialinterface.websocket.data.WebSocketRequestParameter;

import java.io.File;
import java.util.HashMap;

import org.eclipse.jetty.websocket.api.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APDMonerisCloudImpl extends AbstractAPD {
    private final static Logger logger = LoggerFactory.getLogger(APDMonerisCloudImpl.class);

    /**
     * Both natives resolve only after initDeviceInterface has loaded the bridge with System.load.
     * registerAssemblyHandler is called there with the lib directory before any submit.
     */
    native int registerAssemblyHandler(String libPath, boolean writeToLog);
    native TransactionResponse submitTransaction(Object param);

    @Override
    public HashMap<String, Object> APDProcessPinPadAdminRequest(WebSocketRequestParameter p) {
        // Admin calls use the same request type as transactions, so they carry the same merchant,
        // location, receipt and proxy settings.
        TransactionRequest request = new TransactionRequest();
        setMerchantAndDeviceParameters(request);

        Parameters parameters = p.getParameters();
        String adminFunction = parameters.getString("AdminFunction");

        // skip the transaction receipt when the request asks for it
        if(parameters.getString("NoNeedTransactionReceipt").equalsIgnoreCase("yes"))
            request.setIsNeedTransactionReceipt(false);

        TransactionResponse response = null;

        // AdminFunction is matched without regard to letter case. For PAIR, the pairing token must
        // be set on the request before processAPDPinPadPair runs.
        if (adminFunction.equalsIgnoreCase("PAIR")) {
            request.setPairingToken(parameters.getString("PairingToken"));
            response = request.processAPDPinPadPair();
        } else if (adminFunction.equalsIgnoreCase("UNPAIR")) {
            response = request.processAPDPinPadUnpair();
        } else if (adminFunction.equalsIgnoreCase("ENABLETOKENIZATION")) {
            response = request.processAPDPinPadEnableTokenization();
        } else if (adminFunction.equalsIgnoreCase("INIT")) {
            response = request.initializeDevice();
        }

        // For an AdminFunction that matches none of the branches, response is still null here.
        if (response != null && response.checkCallStatusFailed()) {
            logger.info("APDProcessPinPadAdminRequest; call status failed from library");
            logger.error(response.toString());
        }
        // The caller receives both objects, under the keys "clientRequest" and "amsResponse"; the
        // response entry is null when the function was not recognized.
        HashMap<String, Object> temp = new HashMap<>();
        temp.put("clientRequest", request);
        temp.put("amsResponse", response);
        return temp;
    }

    @Override
    public ITransactionRequest APDStartTransaction(HashMap<String, Object> param, boolean isDebitCard) {
        TransactionRequest request = new TransactionRequest();
        setMerchantAndDeviceParameters(request);

        // parameters specific to this application for transaction request
        request.setIsDebitCard(isDebitCard);
        // Per-call values from param are added after the configuration-derived fields and the
        // debit flag have been set.
        addCommonParameters(param, request);
        return request;
    }

    /**
     * Holds the configuration-level settings shared by transaction and admin requests, so both
     * paths send the same merchant credentials, location, receipt and proxy values.
     */
    private void setMerchantAndDeviceParameters(TransactionRequest request){
        // Missing credentials or a missing platform URL are only logged; the request is still
        // filled and used.
        if(Strings.isEmpty(MerchantUser) || Strings.isEmpty(MerchantPassword) || Strings.isEmpty(PaymentPlatformURL)){
            logger.error("setMerchantAndDeviceParameters; one or more AMS values missing");
        }
        request.setMerchantDescriptor(MerchantDescriptor);
        request.setMerchantUser(MerchantUser);
        request.setMerchantPassword(MerchantPassword);
        request.setPaymenytPlatformURL(PaymentPlatformURL);
        request.setPaymentPlatformPort(PaymentPlatformPort);
        request.setPaymentPlatformTimeout(PaymentPlatformTimeout);

        request.setLocationName(LocationName);
        request.setCCAddress(LocationAddress);
        request.setLocationCity(LocationCity);
        request.setLocationState(LocationState);
        request.setCCZip(LocationZIP);
        request.setTerminalNumber(TerminalNumber);
        request.setDeviceId(DeviceId);
        request.setWriteToLog(WriteToLog);


        // Receipt need is the inverse of the configured isNoNeedTransactionReceipt flag; for
        // example, a flag of true gives a request that does not ask for a receipt.
        request.setIsNeedTransactionReceipt(!isNoNeedTransactionReceipt);
        request.setReceiptTimeoutSeconds(ReceiptTimeoutSeconds);
        request.setIsBypassDefaultSystemProxyForDotNet(isBypassDefaultSystemProxyForDotNet);
    }

    /**
     * An inner class, so that doSubmitTransaction can reach the outer instance's native submit and
     * its WriteToLog setting.
     */
    public class TransactionRequest extends AbstractTransactionRequest<TransactionResponse>{
        // request/response logging is enabled by the WriteToLog config parameter for this APD.
        @Override
        public TransactionResponse doSubmitTransaction() {
            if(APDMonerisCloudImpl.this.WriteToLog)
                logger.info("REQUEST: " + toString());

            TransactionResponse response = null;
            try{
                // A null return and a thrown Throwable both leave response null, and the fallback
                // after the catch replaces it.
                response = APDMonerisCloudImpl.this.submitTransaction(this);
                if(response == null){
                    logger.error("RESPONSE: null");
                }
                if(response != null) {
                    // Host connection and merchant errors always log the debug request and the
                    // response, whatever WriteToLog says. No auth-code normalization happens on
                    // this path.
                    if (response.isTransactionMessageMatch("Host Connection Error") ||
                            response.isTransactionMessageMatch("Merchant")){
                        // log full request and response on host or merchant errors
                        logger.info("REQUEST(HOST PARAMS): " + toDebugString());
                        logger.info("RESPONSE: " + response.toString());
                    }
                    else{
                        if(APDMonerisCloudImpl.this.WriteToLog)
                            logger.info("RESPONSE: "+response.toString());
                    }
                }
            }catch (Throwable th){
                // The request is logged here only when WriteToLog is off, because with it on the
                // request was already logged before the call.
                if(!APDMonerisCloudImpl.this.WriteToLog)
                    logger.error("REQUEST: " + toString());
                logger.info("REQUEST(HOST PARAMS): " + toDebugString());

                logger.error("Exception from submitTransaction: "+th);
            }

            // Callers never receive null; an empty or failed call returns a new response with call
            // status "1".
            if(response == null) {
                response = new TransactionResponse();
                response.setCallStatus("1");
            }
            return response;
        }
    }

    public class TransactionResponse extends AbstractTransactionResponse{
        /**
         * Any non-empty transaction message is returned unchanged, with no mapping of "Success".
         * Otherwise code "43" gives "Cancelled by User", null or "0" gives null, an empty code
         * gives the operation-not-completed text, and any other code, such as "7", gives the
         * result-code text ending in 7.
         */
        public String getUserErrorMessage() {
            if(!Strings.isEmpty(getTransactionMessage()))
                return getTransactionMessage();
            else{
                if(getTransactionResultCode() != null && getTransactionResultCode().equals("43"))
                    return "Cancelled by User";
                if(getTransactionResultCode() != null && !getTransactionResultCode().equals("0")) {
                    if(getTransactionResultCode().isEmpty())
                        return "MonerisCloud: Operation not completed";

                    return "MonerisCloud result code: " + getTransactionResultCode();
                }
            }
            return null;
        }
    }

    @Override
    public void init(Parameters p, Session session) {
        // When setIsInitBusy(true) returns false, another init holds the flag and this call leaves
        // without releasing it. Once the flag is taken, the finally releases it on every path,
        // including the early error return.
        if(!setIsInitBusy(true)){
            logger.warn("MonerisCloud processor already busy initializing, exiting this thread now");
            return;
        }
        try {
            String error = initDeviceInterface(p);
            // A non-null error is reported over the session and finishAPDInit is skipped, so the
            // processor is not marked as finished.
            if (error != null) {
                sendInitFailResponse(error, session);
                return;
            }
            // initDeviceKeys is checked but has no action here
            if(getParameter(p, "initDeviceKeys").equalsIgnoreCase("true")){
            }
            finishAPDInit();
        }
        finally {
            setIsInitBusy(false);
        }
    }

    private String initDeviceInterface(Parameters p){
        // When isInitReady reports the interface as ready, success is returned without
        // reinstalling files or reloading the bridge.
        if (isInitReady(p)) {
            logger.info("MonerisCloud interface is already initialized...");
            return null;
        }
        logger.info("Initializing MonerisCloud interface ...");

        String error = doCommonInit(p);
        if (!Strings.isEmpty(error)) {
            logger.info("Error from doCommonInit: "+error);
            return error;
        }

        // Get java home directory
        try {
            String java_home = System.getProperty("java.home");
            logger.info("Java.home: " + java_home);

            // Get ActiveNET home directory
            String activenet_home = getLibPath();
            // Every target path and the bridge load path are built under this directory, so a null
            // or empty value stops init with an error.
            if (activenet_home == null || activenet_home.length() <= 0) {
                logger.info("invalid activenet home, terminate initialization");
                return "Invalid lib path";
            }

            logger.info("activenet_home is: " + activenet_home);
            logger.info("Classloader: " + getClass().getClassLoader());

            // install the bridge dll and its dependencies into the lib directory

            String dll_file  = "JNIDotNetBridgeMonerisCloud.dll";
            // The bridge target gets a "WS" prefix inside the lib directory, and this same path is
            // what System.load uses below. Paths use Windows backslash separators.
            String bridge_dll = activenet_home + "\\WS" + dll_file;
            File dll_target = new File(bridge_dll);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            // The bridge's dependencies are installed next to it, each under its own file name,
            // before the bridge is loaded.
            dll_file  = "ActiveEMVCore.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "MonerisCloud.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "log4net.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            // Log configuration file MonerisCloud.dll.config
            dll_file  = "MonerisCloud.dll.config";
            dll_target = new File(activenet_home + "\\" + dll_file);
            // The log configuration is installed as-is through installLogConfigFile, with no
            // switch on WriteToLog.
            AbstractProcessor.installLogConfigFile(this, dll_file, dll_target);

            // Each remaining library and its documentation file goes through
            // AbstractProcessor.installFile with this instance and a target in the lib directory,
            // so a new dependency needs another such pair here.
            dll_file  = "System.Text.Json.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "System.Text.Json.xml";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "System.Text.Encodings.Web.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "System.Text.Encodings.Web.xml";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "Castle.Core.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "Castle.Core.xml";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "Microsoft.Bcl.AsyncInterfaces.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "Microsoft.Bcl.AsyncInterfaces.xml";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "System.Buffers.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "System.Buffers.xml";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "System.Memory.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "System.Memory.xml";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "System.Numerics.Vectors.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "System.Numerics.Vectors.xml";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "System.Runtime.CompilerServices.Unsafe.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "System.Runtime.CompilerServices.Unsafe.xml";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "System.Threading.Tasks.Extensions.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "System.Threading.Tasks.Extensions.xml";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "System.ValueTuple.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "System.ValueTuple.xml";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file  = "ActiveEMVCore.XmlSerializers.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            // load the bridge dll
            try {
                // The load comes only after every install, so the dependencies are already present
                // when the bridge loads. A load failure returns the exception message as the init
                // error.
                System.load(bridge_dll);
                logger.info(bridge_dll + " loaded");
            } catch (Throwable e) {
                logger.info("Exception loading " + bridge_dll + ": " + e.getMessage());
                return e.getMessage();
            }

            // Native-side logging is controlled separately; only a JNIWriteToLog value of "yes",
            // in any letter case, enables it.
            boolean JNIWriteToLog = (getParameter(p, "JNIWriteToLog").equalsIgnoreCase("yes"));
            // pass the ActiveNET directory to the jni dll
            registerAssemblyHandler(activenet_home + "\\", JNIWriteToLog);
            logger.info("Assembly handler location registered: " + activenet_home + "\\");
        }catch(Throwable th){
            logger.error("Init error: " + th);
            return th.getMessage() != null ? th.getMessage() : th.toString();
        }

        // Reaching here means the bridge is loaded and registered, and the null return lets init
        // go on to finishAPDInit.
        logger.info("MonerisCloud interface initialization completed");
        return null;
    }
}
