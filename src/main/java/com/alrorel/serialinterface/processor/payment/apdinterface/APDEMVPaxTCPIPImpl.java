/*
 * Connects the payment flow to a PAX pin pad over TCP/IP through a native bridge library. init
 * guards against concurrent runs, then initDeviceInterface reads the device address and port,
 * installs the native libraries and log config under the lib path, loads the bridge and registers
 * its directory. Requests built by APDStartTransaction carry the merchant, location, timeout and
 * device settings, and doSubmitTransaction hands them to the native submitTransaction and adjusts
 * the response. When AMSDllInitEnabled is yes, initDevice runs during init and, after a failure,
 * again before each payment, auth, refund or wallet save until it succeeds, tracked by two shared
 * flags.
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

public class APDEMVPaxTCPIPImpl extends AbstractAPD
{
    private static final Logger logger  = LoggerFactory.getLogger(APDEMVPaxTCPIPImpl.class);

    /**
     * Filled from the DeviceIpAddress and DeviceIpPort parameters by initDeviceInterface and
     * copied into every request built by APDStartTransaction; both stay empty until then.
     */
    private String DeviceIpAddress = "";
    private String DeviceIpPort = "";

    /**
     * Set from the AMSDllInitEnabled parameter during init; while false, initDevice reports
     * success at once and no request triggers device initialization.
     */
    private boolean isAMSDllInitEnabled = false;
    /**
     * True only after initDevice has completed without failure; each request operation below
     * checks it and reruns initDevice while it is false.
     */
    private boolean isAMSDllInitialized = false;

    @Override
    public ITransactionRequest APDStartTransaction(HashMap<String, Object> param, boolean isDebitCard)
    {
        // Missing merchant credentials or platform URL are only logged; the request is still built
        // and returned.
        if(Strings.isEmpty(MerchantUser) || Strings.isEmpty(MerchantPassword) || Strings.isEmpty(PaymentPlatformURL))
            logger.error("APDStartTransaction; one or more AMS values missing");

        TransactionRequest request = new TransactionRequest();

        request.setMerchantDescriptor(MerchantDescriptor);
        request.setMerchantUser(MerchantUser);
        request.setMerchantPassword(MerchantPassword);
        request.setPaymenytPlatformURL(PaymentPlatformURL);
        request.setPaymentPlatformPort(PaymentPlatformPort);
        request.setPaymentPlatformTimeout(PaymentPlatformTimeout);
        request.setDeviceIpAddress(DeviceIpAddress);
        request.setDeviceIpPort(DeviceIpPort);
        request.setPinpadDataEntryTimeout(CommandTimeout);
        request.setPinpadSwipeCardTimeout(PromptTimeout);
        request.setLocationName(LocationName);
        request.setCCAddress(LocationAddress);
        request.setLocationCity(LocationCity);
        request.setLocationState(LocationState);
        request.setCCZip(LocationZIP);
        request.setTerminalNumber(TerminalNumber);
        request.setWriteToLog(WriteToLog);
        request.setIsDebitCard(isDebitCard);

        // Called last, after the fixed settings; param is null when the request is built by
        // initDevice.
        addCommonParameters(param,request);

        return request;
    }

    /**
     * Turns PAX result codes and messages into the text callers show, and judges the outcome of
     * initializeDevice.
     */
    public class TransactionResponse extends AbstractTransactionResponse
    {
        @Override
        public String getUserErrorMessage()
        {
            // A non-empty transaction message always wins, so a message set later by
            // doSubmitTransaction replaces whatever the result code would give.
            if(!Strings.isEmpty(getTransactionMessage()))
                return getTransactionMessage();

            // With no message, code 43 means the user cancelled; a null or 0 code falls through to
            // null, meaning no error.
            if(getTransactionResultCode() != null && getTransactionResultCode().equals("43"))
            {
                return "Cancelled by User";
            }

            // Any other code becomes text, for example code 5 gives PAX result code: 5, and an
            // empty code gives the not-completed message.
            if(getTransactionResultCode() != null && !getTransactionResultCode().equals("0"))
            {
                //no error, operation cancelled or stopped by user
                if(getTransactionResultCode().isEmpty())
                    return "PAX Device: Operation not completed";
                return "PAX result code: " + getTransactionResultCode();
            }

            return null;
        }

        /**
         * Fails on any non-zero result code or on a failed call status; a null code skips the
         * first check.
         */
        protected boolean isDeviceInitialized()
        {

            if(getTransactionResultCode() != null && !getTransactionResultCode().equals("0"))
            {
                logger.info("Device initialization error: " + getTransactionResultCode() + "; Message: " + getTransactionMessage());

                // Adds a hint about this workstation's IP and port settings to the no-response
                // message, so getUserErrorMessage later shows the extended text.
                if("No response from device, please make sure device is operational".equalsIgnoreCase(getTransactionMessage()))
                    setTransactionMessage(getTransactionMessage() + " and the Device IP Address and Port settings for this workstation are correct.");

                return false;
            }

            if(checkCallStatusFailed())
            {
                logger.error("Device initialization call status check failed...");
                return false;
            }

            return true;
        }
    }

    /**
     * Binds each request operation to this processor's shared init flags and its native
     * submitTransaction.
     */
    public class TransactionRequest extends AbstractTransactionRequest<TransactionResponse>
    {
        @Override
        public TransactionResponse processAPDPayment()
        {
            // Lazy device initialization: a non-null response from initDevice is the failure and
            // is returned in place of the payment; on success the base operation proceeds.
            if(isAMSDllInitEnabled && !isAMSDllInitialized)
            {
                TransactionResponse response = initDevice();
                if(response != null)
                    return response;
            }
            return super.processAPDPayment();
        }
        @Override
        public TransactionResponse processAPDAuth()
        {
            // Same lazy initialization guard as processAPDPayment, applied before an auth.
            if(isAMSDllInitEnabled && !isAMSDllInitialized)
            {
                TransactionResponse response = initDevice();
                if(response != null)
                    return response;
            }
            return super.processAPDAuth();
        }
        @Override
        public TransactionResponse processAPDRefund()
        {
            // Same guard before a refund.
            if(isAMSDllInitEnabled && !isAMSDllInitialized)
            {
                TransactionResponse response = initDevice();
                if(response != null)
                    return response;
            }
            return super.processAPDRefund();
        }
        @Override
        public TransactionResponse processAPDWalletSave()
        {
            // Same guard before a wallet save.
            if(isAMSDllInitEnabled && !isAMSDllInitialized)
            {
                TransactionResponse response = initDevice();
                if(response != null)
                    return response;
            }
            return super.processAPDWalletSave();
        }

        //we need the CardType to be Debit Card (from ActiveNet or Portico, this is a terminal choice for PAX-TCPIP)
        @Override
        public TransactionResponse doSubmitTransaction()
        {
            //need pax to log the request if APDConfig.xml "WritetoLog" = Yes
            if(WriteToLog)
            {
                // toString adds the device IP and port to the base description.
                logger.info("REQUEST: " + toString());
            }

            TransactionResponse response = null;
            try
            {
                // Native call into the bridge loaded by initDeviceInterface; calling it before
                // that load throws UnsatisfiedLinkError, which the catch below turns into a failed
                // response.
                response = submitTransaction(this);
                if(response == null)
                {
                    //This would be the result of an unexpected exception in the dll
                    logger.error("RESPONSE: null");
                }
                else
                {
                    String userMessage = response.getUserErrorMessage();
                    // Approval is judged from the user message, which is the transaction message
                    // whenever one is present.
                    boolean isApproved = (!Strings.isEmpty(userMessage) && userMessage.equalsIgnoreCase("Approved"));
                    // For a debit request, the card type reported by the device is replaced only
                    // once the transaction is approved.
                    if(isIsDebitCard() && isApproved)
                    {
                        if(WriteToLog)
                            logger.info("Debit card requested; changing response cardType " + response.getCardType() + " to be DEBIT CARD");
                        response.setCardType("DEBIT CARD"); //custom value to be picked up by WMP
                    }
                    // An approved save with no account ID is turned into a failure: the new
                    // transaction message is what getUserErrorMessage returns from then on, not
                    // Approved.
                    if(isApproved && getTransactionType().equals(TRANSACTION_TYPE_SAVE) && Strings.isEmpty(response.getAccountID()))
                    {
                        logger.info("Missing AMS Account ID from response, assuming missing token, saved card not valie");
                        response.setTransactionMessage("Token is missing from PAX response data.");
                    }

                }

                if(response != null)
                {
                    // Host connection or merchant errors always log the host parameters and the
                    // response, even with WriteToLog off.
                    if(response.isTransactionMessageMatch("Host Connection Error") || response.isTransactionMessageMatch("Merchant"))
                    {
                        logger.info("REQUEST(HOST PARAMS): " + toDebugString());
                        logger.info("RESPONSE: " + response.toString());
                    }
                    else if(WriteToLog)
                    {
                        logger.info("RESPONSE: " + response.toString());
                    }
                }
            }
            catch(Throwable th)
            {
                // The request is logged here only if it was not already logged at the start.
                if(!WriteToLog)
                    logger.error("REQUEST: " + toString());
                logger.info("REQUEST(HOST PARAMS): " + toDebugString());
                logger.error("Exception from submitTransaction: " + th);
            }
            // Callers never get null: a missing or thrown-away response becomes an empty one with
            // call status 1.
            if(response == null)
            {
                response = new TransactionResponse();
                response.setCallStatus("1"); //fail
            }
            return response;
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder(super.toString());
            sb.append(", IP Address:").append(DeviceIpAddress);
            sb.append(", Port:").append(DeviceIpPort);
            return sb.toString();
        }
    }

    /**
     * Both natives are bound by the bridge library that initDeviceInterface loads;
     * registerAssemblyHandler is called there right after the load and before any
     * submitTransaction.
     */
    native int registerAssemblyHandler(String dir, boolean writelog);
    native TransactionResponse submitTransaction(Object request);

    @Override
    public void init(Parameters p, Session session)
    {
        // A false return is taken to mean another thread is already initializing, so this one
        // exits without sending any response.
        if(!setIsInitBusy(true))
        {
            logger.error("PAX-TCPIP processor already busy initializing, exiting this thread now");
            return; //exit this thread
        }
        try
        {
            // Null means the interface is ready; any text is the error sent back as the init
            // failure.
            String error = initDeviceInterface(p);
            if(error != null)
            {
                sendInitFailResponse(error,session);
                return; //exit this thread now
            }

            finishAPDInit();
            
            // Stays true when device initialization is disabled, so success is sent right after
            // finishAPDInit.
            boolean isInitSuccess = true;

            isAMSDllInitEnabled = getParameter(p,"AMSDllInitEnabled").equalsIgnoreCase("yes");
            if(isAMSDllInitEnabled)
            {
                TransactionResponse response = initDevice(); //initialize dll and pos while WMP is waiting on init response
                // A null response from initDevice is success; on failure no success response is
                // sent and isAMSDllInitialized stays false, so the next request retries.
                isInitSuccess = (response == null);
            }

            //if the init failed, then returning from this thread will cause next request thread to init on demand.
            if(isInitSuccess)
                sendInitSuccessResponse(session);
        }
        finally
        {
            // Always released, including on the early return after a failed interface init.
            setIsInitBusy(false);
        }
    }

    private String initDeviceInterface(Parameters p)
    {
        // When isInitReady returns true for p, all installation and loading is skipped.
        if(isInitReady(p))
        {
            logger.info("Portico EMV PAX-TCPIP interface is already initialized...");
            return null;
        }
        logger.info("Initializing Portico EMV PAX-TCPIP interface ...");

        String error = doCommonInit(p);
        if (!Strings.isEmpty(error))
        {
            logger.info("Error from doCommonInit: " + error);
            return error;
        }

        // Read after doCommonInit succeeds and before the lib path check, so they are set even if
        // a later step fails.
        DeviceIpAddress = getParameter(p,"DeviceIpAddress");
        DeviceIpPort=getParameter(p,"DeviceIpPort");

        try
        {
            String java_home = System.getProperty("java.home");
            logger.info("Java.home: " + java_home);

            String activenet_home = getLibPath();
            if(activenet_home == null || activenet_home.length() <= 0)
            {
                logger.info("invalid activenet home, terminate initialization");
                return "Invalid lib path";
            }
            logger.info("activenet_home is: " + activenet_home);
            logger.info("Classloader: " + this.getClass().getClassLoader());

            String dll_file = "JNIDotNetBridgePAX-TCPIP.dll";
            // The bridge is installed with a WS prefix, and this full path is the one loaded
            // below; the other files keep their own names.
            String bridge_dll = activenet_home + "\\WS" + dll_file; //prepend with WS
            File dll_target = new File(bridge_dll);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "ActiveEMVCore.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "AMS_PAX_TCPIP.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "log4net.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "AMS_PAX_TCPIP.dll.config";
            dll_target = new File(activenet_home + "\\" + dll_file);
            // Which resource is installed as AMS_PAX_TCPIP.dll.config depends on WriteToLog: its
            // own file when logging is on, otherwise the disable-log config.
            AbstractProcessor.installLogConfigFile(this, (WriteToLog? dll_file : "ActiveEMVDisableLog.dll.config"), dll_target);

            try
            {
                // Loaded only after the other files are in place in the same directory; a load
                // failure returns its message as the init error.
                System.load(bridge_dll);
                logger.info(bridge_dll + " loaded");
            }
            catch (Throwable e)
            {
                logger.info("Exception loading " + bridge_dll + ": " + e.getMessage());

                return e.getMessage();
            }

            // JNIWriteToLog is read apart from WriteToLog and reaches only the native handler.
            boolean JNIWriteToLog = getParameter(p,"JNIWriteToLog").equalsIgnoreCase("yes");
            registerAssemblyHandler(activenet_home + "\\", JNIWriteToLog); //include the \\ for appending to location
            logger.info("Assembly handler location registered: " + activenet_home + "\\");
        }
        catch (Throwable th)
        {
            logger.error("Init error: " + th);
            // Falls back to toString so an exception without a message still yields a non-null
            // error.
            return th.getMessage() != null ? th.getMessage() : th.toString();
        }

        logger.info("Portico EMV PAX-TCPIP interface initialization completed");
        return null;
    }

    //initializes the dll and device; returns null on success, otherwise the failure response
    private TransactionResponse initDevice()
    {
        // With AMS init disabled there is nothing to do, and callers treat the null as success.
        if(!isAMSDllInitEnabled)
            return null; //= success

        logger.info("Initializing device ...");

        // Cleared first so a failed attempt leaves the flag false and the next request tries
        // again.
        isAMSDllInitialized = false;
        try
        {
            // Built like a normal request, but with no extra parameters and not as a debit card.
            ITransactionRequest<TransactionResponse> request = APDStartTransaction(null,false);
            TransactionResponse response = request.initializeDevice();
            // isDeviceInitialized may append a hint to the message before this failure response is
            // handed back.
            if(!response.isDeviceInitialized()) //call status failure or result error
            {
                logger.error("Failed initializeDevice returned false for isDeviceInitialized");
                return response; //this will get returned as response by the first request using this device
            }
        }
        catch(Exception e)
        {
            logger.error("Exception initializing device: " + e.getMessage());

            // An exception becomes a response with call status 1, the same failure shape
            // doSubmitTransaction produces.
            TransactionResponse response = new TransactionResponse();
            response.setCallStatus("1");    //fail
            return response; //this will get returned as response by the first request using this device
        }

        isAMSDllInitialized = true;
        logger.info("Device initialization completed");

        return null; //no error
    }

}
