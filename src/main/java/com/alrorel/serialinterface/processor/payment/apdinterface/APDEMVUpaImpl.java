/*
 * Connects the payment flow to a UPA pin pad through a native bridge library, with no separate
 * device initialization step. init guards against concurrent runs, then initDeviceInterface reads
 * the device IP and port, installs the bridge, its supporting libraries and a log config under the
 * lib path, loads the bridge and registers its directory, after which finishAPDInit runs.
 * APDStartTransaction builds requests from the shared settings plus port name, device id and
 * address. doSubmitTransaction sends them through the native submitTransaction and normalizes the
 * response.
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

public class APDEMVUpaImpl extends AbstractAPD
{
    private static final Logger logger  = LoggerFactory.getLogger(APDEMVUpaImpl.class);

    /**
     * Set by initDeviceInterface from the DeviceIpAddress and DeviceIpPort parameters and copied
     * into each request; empty until then.
     */
    private String DeviceIpAddress = "";
    private String DeviceIpPort = "";

    @Override
    public ITransactionRequest APDStartTransaction(HashMap<String, Object> param, boolean isDebitCard)
    {
        // Missing credentials or platform URL are only logged; the request is still built.
        if(Strings.isEmpty(MerchantUser) || Strings.isEmpty(MerchantPassword) || Strings.isEmpty(PaymentPlatformURL))
            logger.error("APDStartTransaction; one or more AMS values missing");

        TransactionRequest request = new TransactionRequest();

        request.setMerchantDescriptor(MerchantDescriptor);
        request.setMerchantUser(MerchantUser);
        request.setMerchantPassword(MerchantPassword);
        request.setPaymenytPlatformURL(PaymentPlatformURL);
        request.setPaymentPlatformPort(PaymentPlatformPort);
        request.setPaymentPlatformTimeout(PaymentPlatformTimeout);
        request.setUSBPortName(CommPortName);
        // A positive PinpadDeviceTimeout overrides CommandTimeout, while 0 or less falls back, so
        // PinpadDeviceTimeout 0 with CommandTimeout 60 gives 60.
        request.setPinpadDataEntryTimeout(PinpadDeviceTimeout > 0 ? PinpadDeviceTimeout : CommandTimeout);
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
        request.setDeviceIpAddress(DeviceIpAddress);
        request.setDeviceIpPort(DeviceIpPort);

        // Called last, after all fixed settings are copied in.
        addCommonParameters(param,request);

        return request;
    }

    public class TransactionResponse extends AbstractTransactionResponse
    {
        @Override
        public String getUserErrorMessage()
        {
            // A non-empty message is returned as is unless a rule below maps it, so Success
            // becomes Approved.
            if(!Strings.isEmpty(getTransactionMessage()))
            {
                String msg = getTransactionMessage();
                //token related result codes
                if(getTransactionResultCode() != null && (getTransactionResultCode().equals("-12") || getTransactionResultCode().equals("-13")))
                {
                    if(msg.equals("Approved but token not returned"))
                        return "Approved";
                    return "PAX Pin Pad Tokenization is not enabled. Please contact Support to resolve PAX configuration issue ASAP. ("+getTransactionResultCode()+")";
                }
                if(msg.equalsIgnoreCase("Success"))
                    return "Approved";
                return msg;
            }

            // Without a message, 43 means cancelled by the user; a null or 0 code gives null, no
            // error.
            if(getTransactionResultCode() != null && getTransactionResultCode().equals("43"))
            {
                return "Cancelled by User";
            }

            // Other codes become text, for example code 7 gives UPA result code: 7, and an empty
            // code gives the not-completed message.
            if(getTransactionResultCode() != null && !getTransactionResultCode().equals("0"))
            {
                //no error, operation cancelled or stopped by user
                if(getTransactionResultCode().isEmpty())
                    return "UPA Device: Operation not completed";
                return "UPA result code: " + getTransactionResultCode();
            }

            return null;
        }
    }

    /**
     * Sends requests through this processor's native submitTransaction and tidies the approved
     * response.
     */
    public class TransactionRequest extends AbstractTransactionRequest<TransactionResponse>
    {
        @Override
        public TransactionResponse doSubmitTransaction()
        {
            // Request logging follows WriteToLog.
            if(WriteToLog)
            {
                logger.info("REQUEST: " + toString());
            }

            TransactionResponse response = null;
            try
            {
                // The bridge must already be loaded by initDeviceInterface; an
                // UnsatisfiedLinkError or any other throwable lands in the catch below.
                response = submitTransaction(this);
                if(response == null)
                {
                    //This would be the result of an unexpected exception in the dll
                    logger.error("RESPONSE: null");
                }
                else
                {
                    // Approval is read from getUserErrorMessage, so a Success message or the
                    // token-not-returned case counts as approved too.
                    boolean isApproved = (!Strings.isEmpty(response.getUserErrorMessage()) && response.getUserErrorMessage().equalsIgnoreCase("Approved"));
                    //an approved response without an auth code gets an empty one
                    if(isApproved && (response.getCCGAUTHCode() == null || response.getCCGAUTHCode().equalsIgnoreCase("null")))
                        response.setCCGAUTHCode("");

                    // Host connection and merchant errors log the host parameters and response
                    // whatever WriteToLog says.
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
                // Logs the request only if it was not already logged at the start.
                if(!WriteToLog)
                    logger.error("REQUEST: " + toString());
                logger.info("REQUEST(HOST PARAMS): " + toDebugString());
                logger.error("Exception from submitTransaction: " + th);
            }
            // A null response, from the native call or after an exception, becomes a fresh one
            // with call status 1, so this never returns null.
            if(response == null)
            {
                response = new TransactionResponse();
                response.setCallStatus("1"); //fail
            }
            return response;
        }
    }

    /**
     * Bound by the bridge library that initDeviceInterface loads; registerAssemblyHandler is
     * called there right after the load.
     */
    native int registerAssemblyHandler(String dir, boolean writelog);
    native TransactionResponse submitTransaction(Object request);

    @Override
    public void init(Parameters p, Session session)
    {
        // A false return means another init is already running; this thread leaves without sending
        // any response.
        if(!setIsInitBusy(true))
        {
            logger.warn("UPA processor already busy initializing, exiting this thread now");
            return; //exit this thread
        }
        try
        {
            // A non-null result is the error text sent back as the init failure; null lets
            // finishAPDInit run.
            String error = initDeviceInterface(p);
            if(error != null)
            {
                sendInitFailResponse(error,session);
                return; //exit this thread now
            }

            finishAPDInit();
        }
        finally
        {
            // Released on every path, including the early return.
            setIsInitBusy(false);
        }
    }

    private String initDeviceInterface(Parameters p)
    {
        // When isInitReady returns true for p, installation and loading are skipped.
        if(isInitReady(p))
        {
            logger.info("UPA pin pad interface is already initialized...");
            return null;
        }
        logger.info("Initializing UPA pin pad interface ...");

        String error = doCommonInit(p);
        if (!Strings.isEmpty(error))
        {
            logger.info("Error from doCommonInit: " + error);
            return error;
        }

        // Read before the lib path check, so they stay set even if a later step fails.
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

            String dll_file = "JNIDotNetBridgeUPA.dll"; //named different to avoid conflict
            // Installed with a WS prefix; the load below uses this exact path.
            String bridge_dll = activenet_home + "\\WS" + dll_file; //prepend with WS
            File dll_target = new File(bridge_dll);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "ActiveEMVCore.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "ActiveUPA.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            // The remaining libraries and the JSON documentation file are installed next to the
            // bridge under their own names.
            dll_file = "GlobalPayments.Api.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);
            dll_file = "Newtonsoft.Json.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);
            dll_file = "Newtonsoft.Json.xml";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "log4net.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "ActiveUPA.dll.config";
            dll_target = new File(activenet_home + "\\" + dll_file);
            // Which resource is installed as ActiveUPA.dll.config depends on WriteToLog: its own
            // file when logging is on, otherwise the disable-log config.
            AbstractProcessor.installLogConfigFile(this, (WriteToLog? dll_file : "ActiveEMVDisableLog.dll.config"), dll_target);

            try
            {
                // Loaded only after the other files are installed; a load failure returns its
                // message as the init error.
                System.load(bridge_dll);
                logger.info(bridge_dll + " loaded");
            }
            catch (Throwable e)
            {
                logger.info("Exception loading " + bridge_dll + ": " + e.getMessage());

                return e.getMessage();
            }

            // JNIWriteToLog is separate from WriteToLog and only reaches the native handler.
            boolean JNIWriteToLog = getParameter(p,"JNIWriteToLog").equalsIgnoreCase("yes");
            registerAssemblyHandler(activenet_home + "\\", JNIWriteToLog); //include the \\ for appending to location
            logger.info("Assembly handler location registered: " + activenet_home + "\\");
        }
        catch (Throwable th)
        {
            logger.error("Init error: " + th);
            // Uses toString when the exception has no message, so this path never returns null.
            return th.getMessage() != null ? th.getMessage() : th.toString();
        }

        logger.info("UPA pin pad interface initialization completed");
        return null;
    }

}
