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
 * APD Device implementation: OpenEdge EMV device interface
 */
public class APDEMVOpenEdgeImpl extends AbstractAPD {

    private static final Logger logger = LoggerFactory.getLogger(APDEMVOpenEdgeImpl.class);
	
	/* variables populated from OpenEdge XWeb parameters */
    
    private String XWebTerminalID = "";
    private String XWebID = "";
    private String XWebAuthKey = "";

    /* Interface to native methods */

    native int registerAssemblyHandler(String targetPath, boolean writeToLog);

	native TransactionResponse submitTransaction(Object transactionRequest);

	/**
     * Create a new transaction request instance and initialize this as much as possible with
     * common AMS properties.
     *
     * @param param external data objects
     * @param isDebitCard convenience flag, true if forceDebitCard was requested
     * @return new transaction request object
     */
    @Override
    public ITransactionRequest APDStartTransaction(HashMap<String,Object> param, boolean isDebitCard)
    {
        // Missing AMS values are only logged. The request is still built and returned, so the
        // failure surfaces later in the native call.
        if(Strings.isEmpty(MerchantUser) || Strings.isEmpty(MerchantPassword) || Strings.isEmpty(PaymentPlatformURL)){
            //this API will most likely fail with this missing
            logger.error("APDStartTransaction; one or more AMS values missing");
            //return value null difficult to handle, just continue
        }
        TransactionRequest request = new TransactionRequest();
        request.setMerchantDescriptor(MerchantDescriptor);
        request.setMerchantUser(MerchantUser);
        request.setMerchantPassword(MerchantPassword);
        request.setPaymenytPlatformURL(PaymentPlatformURL);
        request.setPaymentPlatformPort(PaymentPlatformPort);
        request.setPaymentPlatformTimeout(PaymentPlatformTimeout);
        request.setUSBPortName(CommPortName);
        request.setPinpadDataEntryTimeout(CommandTimeout);
        request.setPinpadSwipeCardTimeout(PromptTimeout);
        request.setLocationName(LocationName);
        request.setCCAddress(LocationAddress);
        request.setLocationCity(LocationCity);
        request.setLocationState(LocationState);
        request.setCCZip(LocationZIP);
        request.setTerminalNumber(TerminalNumber); // TerminalNumber parameter
        request.setDeviceId(DeviceId); // DeviceId parameter
        request.setWriteToLog(WriteToLog);
        request.setIsDebitCard(isDebitCard);
        //OpenEdge XWeb parameters
        request.setXWebTerminalID(XWebTerminalID); // OpenEdgeXWebTerminalId parameter
        request.setXWebID(XWebID); // OpenEdgeXWebId parameter
        request.setXWebAuthKey(XWebAuthKey); // OpenEdgeXWebAuthKey parameter

        addCommonParameters(param, request);
        // Every OpenEdge request is marked as manual entry with an empty reference ID. These two
        // values are set after addCommonParameters, so they override whatever that call set.
        request.setManualEntry(true);
        request.setReferenceID("");

        return request;
    }

    /**
     * APD Device initialization and startup
     *
     * @param parameters device parameters
     */
    @Override
    public void init(Parameters parameters, Session session)
    {
        // Only one init runs at a time. A concurrent caller returns at once without sending
        // any response. The finally block below clears the busy flag on every later path.
        if (!setIsInitBusy(true)){
            logger.warn("OpenEdge processor already busy initializing, exiting this thread now");
            return;
        }
        try {
            String error = initDeviceInterface(parameters);
            if(error != null){
                sendInitFailResponse(error, session);
                return;
            }

            // The flag is read, but a value of "true" currently triggers no action. getParameter
            // must not return null here, or this line throws NullPointerException.
            String initDeviceKeysParam = getParameter(parameters, "initDeviceKeys");
            if(initDeviceKeysParam.equalsIgnoreCase("true")){
            }

            finishAPDInit();

        } finally {
            setIsInitBusy(false);
        }
    }

    private String initDeviceInterface(Parameters parameters){

        // When the interface is already initialized, the XWeb parameters are not re-read. The
        // fields keep their values from the earlier init.
        if (isInitReady(parameters))
        {
            logger.info("OpenEdge EMV interface is already initialized...");
            return null;
        }
        logger.info("Initializing OpenEdge EMV interface ...");

        //Proceed with actual init below

        //Common parameters (for all platforms)
        String error = doCommonInit(parameters);
        if(!Strings.isEmpty(error)){
            logger.info("Error from doCommonInit: " + error);
            return error;
        }

        // OpenEdge XWeb parameters
        XWebTerminalID = getParameter(parameters, "OpenEdgeXWebTerminalId");
        XWebID = getParameter(parameters, "OpenEdgeXWebId");
        XWebAuthKey = getParameter(parameters, "OpenEdgeXWebAuthKey");

        try {
            /* Install and load required libraries */
            String java_home = System.getProperty("java.home");
            logger.info("Java.home: " + java_home);

            String activenet_home = getLibPath();
            if (activenet_home == null || activenet_home.length() <= 0)
            {
                logger.info("invalid activenet home, terminate initialization");
                return "Invalid lib path";
            }

            logger.info("activenet_home is: " + activenet_home);
            logger.info("Classloader: " + this.getClass().getClassLoader());

            //.DLL files necessary to communicate with OpenEdge's Pinpad Device
            String dll_file = "JNIDotNetBridgeOpenEdge.dll"; //own bridge dll
            // The bridge file is installed under a "WS" prefix, so the path loaded below must
            // include the same prefix. For example, the lib path C:\lib gives
            // C:\lib\WSJNIDotNetBridgeOpenEdge.dll.
            String bridge_dll = activenet_home + "\\WS" + dll_file;  //installed with a "WS" file name prefix
            File dll_target = new File(bridge_dll);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            //install OpenEdge EMV assembly
            dll_file = "ActiveEMVCore.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "ActiveEMVEdge.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "XpressLink2.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            //install EMV assembly logging library
            dll_file = "log4net.dll";
            dll_target = new File(activenet_home + "\\" +dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            //log config: the full config when WriteToLog is set, otherwise the one disabling logging
            dll_file = "ActiveEMVEdge.dll.config";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installLogConfigFile(this, WriteToLog ? dll_file : "ActiveEMVDisableLog.dll.config", dll_target);

            dll_file = "ActiveEMVCore.XmlSerializers.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);
            dll_file = "PinPadDevice2.XmlSerializers.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            // Load bridge library
            try {
                //try to load the bridge dll
                System.load(bridge_dll);
                logger.info(bridge_dll + " loaded");
            } catch (Throwable e){
                logger.info("Exception loading " + bridge_dll + ": " + e.getMessage());
                return e.getMessage();
            }

            boolean JNIWriteToLog = getParameter(parameters, "JNIWriteToLog").equalsIgnoreCase("yes");

            //pass our unique lib loc to assembly handler
            registerAssemblyHandler(activenet_home + "\\", JNIWriteToLog);
            logger.info("Assembly handler location registered: " + activenet_home + "\\");
        } catch (Throwable err) {
            logger.error("Init error: " + err);
            return err.getMessage();
        }

        logger.info("OpenEdge EMV interface initialization completed");

        return null;
    }

    /**
     * Transaction request processing plus response handling
     */
    public class TransactionRequest extends AbstractTransactionRequest<TransactionResponse> {

        //OpenEdge XWeb credentials

        private String XWebTerminalID = "";
        private String XWebID = "";
        private String XWebAuthKey = "";

        /**
         * Perform transaction processing, initialize output parameters and return new transaction response
         */
        @Override
        public TransactionResponse doSubmitTransaction() {
            if (APDEMVOpenEdgeImpl.this.WriteToLog)
                APDEMVOpenEdgeImpl.logger.info("REQUEST: "+ toString());

            TransactionResponse response = null;
            try {
                response = APDEMVOpenEdgeImpl.this.submitTransaction(this);
                if(response == null){
                    APDEMVOpenEdgeImpl.logger.error("RESPONSE: null");
                }
                else{
                    //check if Approved message returned
                    boolean isApproved = (!Strings.isEmpty(response.getUserErrorMessage()) && response.getUserErrorMessage().equalsIgnoreCase("Approved"));
                    //ApprovalCode check if string "null"
                    if(isApproved && (response.getCCGAUTHCode() == null || response.getCCGAUTHCode().equalsIgnoreCase("null"))) response.setCCGAUTHCode("");

                    //Log host errors, also successful transactions when debugging
                    if(response.isTransactionMessageMatch("Host Connection Error") || response.isTransactionMessageMatch("Merchant")){
                        APDEMVOpenEdgeImpl.logger.info("REQUEST(HOST PARAMS): " + toDebugString());
                        APDEMVOpenEdgeImpl.logger.info("RESPONSE: " + response.toString());
                    }
                    else if(APDEMVOpenEdgeImpl.this.WriteToLog){
                        APDEMVOpenEdgeImpl.logger.info("RESPONSE: " + response.toString());
                    }
                }
            }
            catch (Throwable err) {
                // When WriteToLog is on, the request was already logged before the call. It is
                // logged here only when that earlier log did not happen.
                if(!APDEMVOpenEdgeImpl.this.WriteToLog)
                    APDEMVOpenEdgeImpl.logger.error("REQUEST: " + toString());
                APDEMVOpenEdgeImpl.logger.info("REQUEST(HOST PARAMS): " + toDebugString());
                APDEMVOpenEdgeImpl.logger.error("Exception from submitTransaction: " + err);
            }

            // Both a null return and an exception end up here. Either way the caller receives a
            // response with call status "1" (failed) and never gets null.
            if (response == null) {
                response = new TransactionResponse();
                response.setCallStatus("1"); //failed
            }

            return response;
        }

        public String getXWebTerminalID() {
            return XWebTerminalID;
        }

        public void setXWebTerminalID(String xWebTerminalID) {
            this.XWebTerminalID = xWebTerminalID;
        }

        public String getXWebID() {
            return XWebID;
        }

        public void setXWebID(String xWebID) {
            this.XWebID = xWebID;
        }

        public String getXWebAuthKey() {
            return XWebAuthKey;
        }

        public void setXWebAuthKey(String xWebAuthKey) {
            this.XWebAuthKey = xWebAuthKey;
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder(super.toString());
           //extending parent
            sb.append(", XWEBTERMINALID:").append(XWebTerminalID);
            sb.append(", XWEBID:").append(XWebID);
            //the auth key is masked so it never ends up in the logs
            sb.append(", XWEBAUTHKEY:").append(Strings.isEmpty(XWebAuthKey) ? "" : "****");
            return sb.toString();
        }

    }

    /**
     * <b>Transaction response <b/>
     * Call status and any additional response parameters extracted from the submitTransaction call
     **/
    public class TransactionResponse extends AbstractTransactionResponse {

	    	/* Convenience method for deriving user error message from returned response */
            @Override
            public String getUserErrorMessage() {

                if(!Strings.isEmpty(getTransactionMessage())){
                    String transMessage = getTransactionMessage();

                    // An empty message cannot reach this point, because the outer check already
                    // excludes it. A message of "Success" is reported as "Approved", and any other
                    // message is passed through unchanged.
                    return ((transMessage == null || transMessage.isEmpty()) ? "No transaction message" : transMessage.equalsIgnoreCase("Success") ? "Approved" : transMessage);
                }
                else if(getTransactionResultCode() != null && getTransactionResultCode().equals("43")){
                    return "Cancelled by User";
                }
                else if(getTransactionResultCode() == null || getTransactionResultCode().equals("0")){
                    return null;
                }
                else if(getTransactionResultCode().isEmpty())
                    return "OpenEdge Device: Operation not completed";
                else
                    return "OpenEdge result code: " + getTransactionResultCode();

            }

    }
}
