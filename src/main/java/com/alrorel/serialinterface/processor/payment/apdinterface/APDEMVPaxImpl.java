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

/**
 * APD Device implementation: PAX EMV device interface
 */
public class APDEMVPaxImpl extends AbstractAPD {

    private static final Logger logger = LoggerFactory.getLogger(APDEMVPaxImpl.class);

	/* device initialization flags */
    private boolean isAMSDllInitEnabled = false;
    private boolean isAMSDllInitialized = false;
	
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
        request.setTerminalNumber(TerminalNumber);
        request.setDeviceId(DeviceId);
        request.setWriteToLog(WriteToLog);
        request.setIsDebitCard(isDebitCard);

        addCommonParameters(param, request);
        // The value is cast to Boolean, so a non-Boolean value under this key throws
        // ClassCastException.
        if(param != null && param.containsKey("UsePreAuthForWalletSave") && param.get("UsePreAuthForWalletSave") != null && (Boolean) param.get("UsePreAuthForWalletSave")) {
            //leave TRANSACTION_TYPE_SAVE as default. if this flag is true, doSubmitTransaction changes it to TRANSACTION_TYPE_SAVE_AUTH
            request.isUsePreAuthForWalletSave = true;
        }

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
        if (!setIsInitBusy(true)){
            logger.error("PAX processor already busy initializing, exiting this thread now");
            return;
        }
        try {
            String error = initDeviceInterface(parameters);
            if(error != null){
                sendInitFailResponse(error, session);
                return;
            }

            // The interface must be loaded before the device can be initialized, because
            // initDevice drives the native bridge.
            finishAPDInit();

            // initialize device
            boolean isInitSuccess = true;
            isAMSDllInitEnabled = getParameter(parameters, "AMSDllInitEnabled").equalsIgnoreCase("yes");
            if (isAMSDllInitEnabled) {
                TransactionResponse response = initDevice();
                // initDevice returns null on success, so a null response here means the device
                // initialized.
                isInitSuccess = (response == null);
            }

            // No success response is sent when device init fails. The session then receives
            // neither a success nor a failure message from this path.
            if (isInitSuccess)
            {
                sendInitSuccessResponse(session);
            }

        } finally {
            setIsInitBusy(false);
        }

    }

    private String initDeviceInterface(Parameters parameters){

        if (isInitReady(parameters))
        {
            logger.info("Portico EMV PAX interface is already initialized...");
            return null;
        }
        logger.info("Initializing Portico EMV PAX interface ...");

        //Proceed with actual init below

        //Common parameters (for all platforms)
        String error = doCommonInit(parameters);
        if(!Strings.isEmpty(error)){
            logger.info("Error from doCommonInit: " + error);
            return error;
        }

        // PAX Platform specific Parameters - none required

    
        /* Install and load required libraries */
        String dll_file;
        try {
            String java_home = System.getProperty("java.home");
            logger.info("Java.home: "+ java_home);
            
        	String activenet_home = getLibPath(); 
            if (activenet_home == null || activenet_home.length() <= 0)
            {
                logger.info("invalid activenet home, terminate initialization");
                return "Invalid lib path";
            }
            
            logger.info("activenet_home is: "+ activenet_home);
            logger.info("Classloader: " + this.getClass().getClassLoader()); 

            dll_file = "JNIDotNetBridgePAX.dll";
            String bridge_dll = activenet_home + "\\WS" + dll_file;   //installed with a "WS" file name prefix
            File dll_target = new File(bridge_dll);
            AbstractProcessor.installFile(this, dll_file, dll_target);


            dll_file = "ActiveEMVCore.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "ActiveEMVPAX.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "log4net.dll";
            dll_target = new File(activenet_home + "\\" +dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            //log config: the full config when WriteToLog is set, otherwise the one disabling logging
            dll_file = "ActiveEMVPAX.dll.config";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installLogConfigFile(this, WriteToLog ? dll_file : "ActiveEMVDisableLog.dll.config", dll_target);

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

        logger.info("Portico EMV PAX interface initialization completed");
        return null;

    }

    private TransactionResponse initDevice(){
        if (!isAMSDllInitEnabled)
            return null;

        logger.info("Initializing device ...");
        // The initialized flag is cleared first, so a failure leaves it false. The process methods
        // then retry initDevice before the next transaction.
        isAMSDllInitialized = false;
        try {
            //use a request without external data to initialize the device
            ITransactionRequest<TransactionResponse> initRequest = APDStartTransaction(null, false);
            TransactionResponse res = initRequest.initializeDevice();
            if(!res.isDeviceInitialized()) {
                logger.error("Failed initializeDevice returned false for isDeviceInitialized");
                return res;
            }
        } catch (Exception e) {
            logger.error("Exception initializing device: " + e.getMessage());
            TransactionResponse res = new TransactionResponse();
            res.setCallStatus("1"); //failed
            return res;
        }

        isAMSDllInitialized = true;
        logger.info("Device initialization completed");
        return null;
    }

    /**
     * Process stalled transaction clean-up portion of Handle Stalled Transaction request
     * @return HashMap list containing the originating ams client request and the final ams response
     */
    @Override
    public HashMap<String,Object> APDProcessHandleStalledTransactionCleanupRequest(WebSocketRequestParameter requestParameter){

        if(Strings.isEmpty(MerchantUser) || Strings.isEmpty(MerchantPassword) || Strings.isEmpty(PaymentPlatformURL)){
            //this API will most likely fail with this missing
            logger.error("APDProcessHandleStalledTransactionCleanupRequest; one or more AMS values missing");
            //return value null difficult to handle, just continue
        }

        // Validate the request and
        // check the minimum required data to continue
        Parameters request = requestParameter.getParameters();
        String stalledTransactionID = request.getString("stalledClientTransactionId");
        // Without a stalled transaction ID, an empty map is returned instead of null. Callers must
        // handle the case where both the "clientRequest" and "amsResponse" entries are absent.
        if(stalledTransactionID == null || stalledTransactionID.length() == 0){
            logger.error("APDProcessHandleStalledTransactionCleanupRequest; missing stalledClientTransactionId request parameter");
            return new HashMap<>();
        }

        //generate the request object
        TransactionRequest transRequest = new TransactionRequest();
        transRequest.setClientTransactionID(stalledTransactionID);
        transRequest.setOrderID("ANET Stalled Trx Reversal");
        //AMS values
        transRequest.setMerchantDescriptor(MerchantDescriptor);
        transRequest.setMerchantUser(MerchantUser);
        transRequest.setMerchantPassword(MerchantPassword);
        transRequest.setPaymenytPlatformURL(PaymentPlatformURL);
        transRequest.setPaymentPlatformPort(PaymentPlatformPort);
        transRequest.setPaymentPlatformTimeout(PaymentPlatformTimeout);
        //USB Port layout
        transRequest.setUSBPortName(CommPortName);
        transRequest.setPinpadDataEntryTimeout(CommandTimeout);
        transRequest.setPinpadSwipeCardTimeout(PromptTimeout);
        //Location
        transRequest.setLocationName(LocationName);
        transRequest.setCCAddress(LocationAddress);
        transRequest.setLocationCity(LocationCity);
        transRequest.setLocationState(LocationState);
        transRequest.setCCZip(LocationZIP);
        //Terminal or Device
        transRequest.setTerminalNumber(TerminalNumber); // TerminalNumber parameter
        transRequest.setDeviceId(DeviceId);
        //logging (JNI)
        transRequest.setWriteToLog(WriteToLog);
        TransactionResponse transactionResponse = transRequest.processAPDHandleStalledTransaction();
        // A failed call status is only logged. The request and response are still returned in the
        // map, so the platform can inspect them.
        if(transactionResponse.checkCallStatusFailed()){
            logger.info("APDProcessHandleStalledTransactionCleanupRequest; call status failed from library");
            logger.error(transactionResponse.toString());
        }

        //build the result map
        HashMap<String,Object> resultMap = new HashMap<>();
        resultMap.put("clientRequest", transRequest);
        resultMap.put("amsResponse", transactionResponse);

        //result map should contain TransactionRequest & TransactionResponse objects for later inspection by platform
        return resultMap;
    }


    /**
     * Transaction request processing plus response handling
     */
    public class TransactionRequest extends AbstractTransactionRequest<TransactionResponse> {

        boolean isUsePreAuthForWalletSave = false;

        /**
         * Process payment request, calls {@link #doSubmitTransaction()}
         */
        @Override
        public TransactionResponse processAPDPayment(){
            // device initialization needed?
            if (isAMSDllInitEnabled && !isAMSDllInitialized){
                TransactionResponse initResponse = initDevice();
                if(initResponse != null)
                    return initResponse;
            }
            return super.processAPDPayment();
        }

        /**
         * Process auth request, calls {@link #doSubmitTransaction()}
         */
        @Override
        public TransactionResponse processAPDAuth(){
            // device initialization needed?
            if (isAMSDllInitEnabled && !isAMSDllInitialized){
                TransactionResponse initResponse = initDevice();
                if(initResponse != null)
                    return initResponse;
            }
            return super.processAPDAuth();
        }

        /**
         * Process refund request, calls {@link #doSubmitTransaction()}
         */
        @Override
        public TransactionResponse processAPDRefund(){
            // device initialization needed?
            if (isAMSDllInitEnabled && !isAMSDllInitialized){
                TransactionResponse initResponse = initDevice();
                if(initResponse != null)
                    return initResponse;
            }
            return super.processAPDRefund();
        }

        /**
         * Process wallet save request, calls {@link #doSubmitTransaction()}
         */
        @Override
        public TransactionResponse processAPDWalletSave() {
            // device initialization needed?
            if (isAMSDllInitEnabled && !isAMSDllInitialized){
                TransactionResponse initResponse = initDevice();
                if(initResponse != null)
                    return initResponse;
            }
            return super.processAPDWalletSave();
        }

        /**
         * Perform transaction processing, initialize output parameters and return new transaction response
         */
        @Override
        public TransactionResponse doSubmitTransaction() {
            //wallet save uses pre-auth when requested
            if(getTransactionType() == TRANSACTION_TYPE_SAVE && isUsePreAuthForWalletSave){
                setTransactionType(TRANSACTION_TYPE_SAVE_AUTH);
            }

            if (APDEMVPaxImpl.this.WriteToLog)
                APDEMVPaxImpl.logger.info("REQUEST: "+ toString());

            TransactionResponse response = null;
            try {
                response = APDEMVPaxImpl.this.submitTransaction(this);
                if(response == null){
                    APDEMVPaxImpl.logger.error("RESPONSE: null");
                }
                else{
                    //check if Approved message returned
                    boolean isApproved = (!Strings.isEmpty(response.getUserErrorMessage()) && response.getUserErrorMessage().equalsIgnoreCase("Approved"));
                    //force the debit card type when a debit card was requested
                    if(isIsDebitCard() && isApproved){
                        if (APDEMVPaxImpl.this.WriteToLog)
                            APDEMVPaxImpl.logger.info("Debit card requested; changing response cardType " + response.getCardType() + " to be DEBIT CARD");
                        response.setCardType("DEBIT CARD");
                    }
                }
                // Logging is kept outside the else branch, but the null check keeps a null
                // response from being dereferenced.
                if(response != null) {
                    if (response.isTransactionMessageMatch("Host Connection Error") || response.isTransactionMessageMatch("Merchant")) {
                        APDEMVPaxImpl.logger.info("REQUEST(HOST PARAMS): " + toDebugString());
                        APDEMVPaxImpl.logger.info("RESPONSE: " + response.toString());
                    } else if (APDEMVPaxImpl.this.WriteToLog) {
                        APDEMVPaxImpl.logger.info("RESPONSE: " + response.toString());
                    }
                }
            }
            catch (Throwable err) {
                if(!APDEMVPaxImpl.this.WriteToLog)
                    APDEMVPaxImpl.logger.error("REQUEST: " + toString());
                APDEMVPaxImpl.logger.info("REQUEST(HOST PARAMS): " + toDebugString());
                APDEMVPaxImpl.logger.error("Exception from submitTransaction: " + err);
            }

            // Both a null native result and an exception produce a failed response with call
            // status "1", so callers never receive null.
            if (response == null) {
                response = new TransactionResponse();
                response.setCallStatus("1"); //failed
            }

            return response;
        }

    }

    /**
     * <b>Transaction response <b/>
     * Call status and any additional response parameters extracted from the submitTransaction call
     **/
    public class TransactionResponse extends AbstractTransactionResponse {

        //default checkCallStatusFailed implementation is used for the Pax platform

        /**
         * Convenience method for deriving user error message from returned response
         * @return String containing error message string, otherwise null when transaction successful
         */
        @Override
        public String getUserErrorMessage() {

            if(!Strings.isEmpty(getTransactionMessage())){

                //result codes -12 and -13 are reported as tokenization problems
                if(getTransactionResultCode() != null && (getTransactionResultCode().equals("-12") || getTransactionResultCode().equals("-13"))) {
                    String transactionMessage = getTransactionMessage();
                    if (transactionMessage.equals("Approved but token not returned"))
                        return "Approved"; //approved, only the token is missing
                    else
                        return "PAX Pin Pad Tokenization is not enabled. Please contact Support to resolve PAX configuration issue ASAP. (" + getTransactionResultCode() + ")";
                }

                // Any other non-empty message is returned as is, including success messages. It is
                // only mapped to "Approved" when the device itself sends that text.
                return getTransactionMessage();

            } else if (getTransactionResultCode() != null && getTransactionResultCode().equals("43")) {
                return "Cancelled by User";
            } else if(getTransactionResultCode() == null || getTransactionResultCode().equals("0")){
                return null;
            } else if(getTransactionResultCode().isEmpty())
                return "PAX Device: Operation not completed";
            else
                return "PAX result code: " + getTransactionResultCode();
        }

        /** Checks the response of the device initialization call */
        protected boolean isDeviceInitialized(){

            String transResultCode = getTransactionResultCode();
            // Any non-null result code other than "0" fails init. A null or "0" code still fails
            // if the call status check reports failure.
            if (transResultCode != null && !transResultCode.equals("0")) {
                APDEMVPaxImpl.logger.info("Device initialization error: " + getTransactionResultCode() + "; Message: " + getTransactionMessage());
                return false;
            } else if(checkCallStatusFailed()) {
                APDEMVPaxImpl.logger.error("Device initialization call status check failed...");
                return false;
            }

            return true;

        }
    }
}
