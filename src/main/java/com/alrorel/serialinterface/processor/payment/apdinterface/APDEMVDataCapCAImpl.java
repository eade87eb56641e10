/*
 * Drives a payment PIN pad through a native bridge library reached with JNI. init, guarded by a
 * busy flag, copies bundled DLLs and a logging config into the library directory, loads the bridge
 * with System.load, registers the assembly directory and keeps the device settings from the init
 * parameters in fields. APDStartTransaction later copies those fields, plus inherited merchant and
 * location settings, into a TransactionRequest. Its doSubmitTransaction passes itself to the
 * native submitTransaction, adjusts and logs the reply, and never returns null.
 * TransactionResponse turns the reply's message and result-code fields into the text shown to the
 * user. The admin path builds its request from the call's own parameters instead of the stored
 * fields.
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

@SuppressWarnings({"Duplicates", "DanglingJavadoc"})
public class APDEMVDataCapCAImpl extends AbstractAPD
{
    private static final Logger logger = LoggerFactory.getLogger(APDEMVDataCapCAImpl.class);

    // Device settings filled by initDeviceInterface from the init parameters; until then they stay
    // empty strings, false and port 0, and APDStartTransaction copies whatever they hold into each
    // request.
    private String DataCapMID = "";
    private String NETePayServer = "";
    private String PinPadType = "";
    private boolean SuppressPromptAmount = false;
    private String PINPadIpAddress = "";
    private int PINPadIpPort = 0;
    private String DataCapToken = "";

    // DataCap result codes
    private static int APPROVED = 0;
    private static int CANCELLED_BY_USER = 3;
    private static int DECLINED_BY_HOST = 10;
    private static int DECLINED_BY_CARD = 11;
    private static int HOST_OR_COMMUNICATION_ERROR = 43;
    private static int SYSTEM_ERROR = -2;
    private static int TIMEOUT = 21;


    // Native methods bind only after the bridge DLL is loaded in initDeviceInterface; calling
    // either one earlier throws UnsatisfiedLinkError.
    native int registerAssemblyHandler(String path, boolean Write_To_Log);

    // Receives the TransactionRequest itself (doSubmitTransaction passes this) and may return
    // null, which the caller replaces.
    native TransactionResponse submitTransaction(Object browserRequestMap);

    // This function is for ActiveEMV USB admin functions
    @Override
    public HashMap<String, Object> APDProcessPinPadAdminRequest(WebSocketRequestParameter p)
    {
        // Device settings here come from this call's parameters, not from the fields stored by
        // init, so an admin call can target a different port or type.
        Parameters parameters = p.getParameters();

        String AdminFunction = parameters.getString("AdminFunction");

        TransactionRequest request = new TransactionRequest();

        request.setMerchantDescriptor(this.MerchantDescriptor);
        request.setMerchantUser(this.MerchantUser);
        request.setMerchantPassword(this.MerchantPassword);
        request.setPaymenytPlatformURL(this.PaymentPlatformURL);
        request.setPaymentPlatformPort(this.PaymentPlatformPort);
        request.setPaymentPlatformTimeout(this.PaymentPlatformTimeout);
        request.setWriteToLog(this.WriteToLog);

        String initDataCapMID = parameters.getString("DataCapMID");
        String initDataCapNETePayServer = parameters.getString("DataCapNETePayServer");
        String initPinPadType = parameters.getString("DataCapPINPadType");
        String commPort = parameters.getString("USBPortName");

        // Missing values are only logged; the request is still built and used with the empty
        // values.
        if (Strings.isEmpty(initDataCapMID) || Strings.isEmpty(initDataCapNETePayServer) ||
                Strings.isEmpty(initPinPadType) || Strings.isEmpty(commPort))
            logger.error("APDProcessPinPadAdminRequest; One or more DataCap required configuration values are missing");

        request.setDataCapMID(initDataCapMID);
        request.setNETePayServer(initDataCapNETePayServer);
        request.setPinPadType(initPinPadType);
        request.setUSBPortName(commPort);

        // A fixed order ID marks the request as an admin call rather than a sale.
        request.setOrderID("anetadminfunction");
        TransactionResponse response = null;

        // INIT is the only admin function handled; any other value leaves response null.
        if (AdminFunction.equalsIgnoreCase("INIT"))
        {
            response = request.initializeDevice();
        }

        // For a non-INIT function the response is null, so this check is skipped and null is
        // returned under "amsResponse".
        if (response != null && response.checkCallStatusFailed())
        {
            logger.info("APDProcessPinPadAdminRequest; call status failed from library");
            logger.error(response.toString());
        }

        // The caller gets both the request and the response so it can report either one.
        HashMap<String, Object> temp = new HashMap<>();

        temp.put("clientRequest", request);
        temp.put("amsResponse", response);

        return temp;
    }

    @Override
    public ITransactionRequest APDStartTransaction(HashMap<String, Object> parameters, boolean isDebitCard)
    {
        // Both checks only log; the request is built and returned even when settings are missing.
        if (Strings.isEmpty(MerchantUser) || Strings.isEmpty(MerchantPassword) || Strings.isEmpty(PaymentPlatformURL))
            logger.error("APDStartTransaction; one or more AMS values missing");

        if (Strings.isEmpty(this.DataCapMID) || Strings.isEmpty(this.NETePayServer) || Strings.isEmpty(this.PinPadType))
            logger.error("APDStartTransaction; One or more DataCap required configuration values missing");

        TransactionRequest request = new TransactionRequest();

        // common values to AMS
        request.setMerchantDescriptor(this.MerchantDescriptor);
        request.setMerchantUser(this.MerchantUser);
        request.setMerchantPassword(this.MerchantPassword);
        request.setPaymenytPlatformURL(this.PaymentPlatformURL);
        request.setPaymentPlatformPort(this.PaymentPlatformPort);
        request.setPaymentPlatformTimeout(this.PaymentPlatformTimeout);

        request.setUSBPortName(CommPortName);
        // The inherited command timeout becomes the data-entry timeout, while this class's prompt
        // timeout becomes the card-swipe timeout.
        request.setPinpadDataEntryTimeout(CommandTimeout);
        request.setPinpadSwipeCardTimeout(this.PromptTimeout);
        request.setLocationName(LocationName);
        request.setCCAddress(LocationAddress);
        request.setLocationCity(LocationCity);
        request.setLocationState(LocationState);
        request.setCCZip(LocationZIP);
        request.setTerminalNumber(TerminalNumber);
        request.setDeviceId(DeviceId);
        request.setWriteToLog(this.WriteToLog);
        request.setIsDebitCard(isDebitCard);

        //CUSTOM VALUES SECTION
        request.setDataCapMID(this.DataCapMID);
        request.setNETePayServer(this.NETePayServer);
        request.setPinPadType(this.PinPadType);
        request.setPINPadIpAddress(this.PINPadIpAddress);
        request.setPINPadIpPort(this.PINPadIpPort);
        request.setSuppressPromptAmount(this.SuppressPromptAmount);
        request.setDataCapToken(this.DataCapToken);

        addCommonParameters(parameters, request);

        return request;
    }

    @Override
    public void init(Parameters p, Session session)
    {
        // A false return means the busy flag could not be claimed, so this call returns at once
        // and sends no response, leaving the running init to finish.
        if (!setIsInitBusy(true))
        {
            logger.warn("DataCap CA processor already busy initializing, exiting this thread now");
            return;
        }
        try
        {
            // A non-null error sends the failure response and skips finishAPDInit; null means
            // ready, including when the interface was already loaded.
            String error = initDeviceInterface(p);
            if (error != null)
            {
                sendInitFailResponse(error, session);
                return;
            }

            if (getParameter(p, "initDeviceKeys").equalsIgnoreCase("true"))
            {
                // nothing to do here
            }
            finishAPDInit();
        }
        finally
        {
            // Cleared on every exit path, the early return and exceptions included, so a later
            // init is not blocked for good.
            setIsInitBusy(false);
        }
    }

    // Load the bridge dll and store the configuration values locally
    private String initDeviceInterface(Parameters p)
    {
        // Returning null here makes init go straight to finishAPDInit without copying files or
        // reloading the bridge.
        if (isInitReady(p))
        {
            logger.info("DataCap EMV (CA) interface is already initialized...");
            return null;
        }

        logger.info("Initializing DataCap EMV (CA) interface ...");

        // A common-init error is returned before any device field is overwritten.
        String error = doCommonInit(p);
        if (!Strings.isEmpty(error)) {
            logger.info("Error from doCommonInit: " + error);
            return error;
        }

        this.DataCapMID = getParameter(p, "DataCapMID");
        this.NETePayServer = getParameter(p, "DataCapNETePayServer");
        this.PinPadType = getParameter(p, "DataCapPINPadType");
        this.PINPadIpAddress = getParameter(p, "DataCapPINPadIpAddress");
        this.PINPadIpPort = AbstractProcessor.getInt(getParameter(p, "DataCapPINPadIpPort"));
        // Only "yes" in any case sets the flag; "true" or an empty value leaves it false.
        this.SuppressPromptAmount = getParameter(p, "SuppressPromptAmount").equalsIgnoreCase("yes");
        this.DataCapToken = getParameter(p, "DataCapToken");

        try
        {
            String java_home = System.getProperty("java.home");
            logger.info("Java.home: " + java_home);

            String activenet_home = getLibPath();
            // A null or empty library path stops init before any file is installed.
            if (activenet_home == null || activenet_home.length() <= 0)
            {
                logger.info("invalid activenet home, terminate initialization");
                return "Invalid lib path";
            }
            logger.info("activenet_home is: " + activenet_home);

            logger.info("Classloader: " + this.getClass().getClassLoader());

            String dll_file = "JNIDotNetBridgeDataCapCA.dll";
            // Only the bridge gets the "WS" prefix: a library path of C:\lib gives
            // C:\lib\WSJNIDotNetBridgeDataCapCA.dll, while the other files keep their resource
            // names.
            String bridge_dll = activenet_home + "\\WS" + dll_file;

            File dll_target = new File(bridge_dll);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "ActiveEMVCore.dll";
            dll_target = new File(activenet_home+"\\"+dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "ActiveEMVDataCapCA.dll";
            dll_target = new File(activenet_home+"\\"+dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "log4net.dll";
            dll_target = new File(activenet_home+"\\"+dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "Interop.DSIEMVCLIENTXLib.dll";
            dll_target = new File(activenet_home+"\\"+dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "ActiveEMVDataCapCA.dll.config";
            dll_target = new File(activenet_home+"\\"+dll_file);
            // The target name is the same either way; with logging off the disable-log config is
            // installed under the name the library reads, so logging turns off without any code
            // change in the library.
            AbstractProcessor.installLogConfigFile(this, this.WriteToLog ? dll_file : "ActiveEMVDisableLog.dll.config" , dll_target);

            try
            {
                // System.load needs the absolute path built above and must succeed before
                // registerAssemblyHandler, whose native code lives in this DLL.
                System.load(bridge_dll);
                logger.info(bridge_dll + " loaded");
            }
            catch (Throwable e)
            {
                logger.info("Exception loading " + bridge_dll + ": " + e.getMessage());
                return e.getMessage();
            }

            // A separate flag, also true only for "yes", controls logging inside the native
            // bridge.
            boolean JNIWriteToLog = getParameter(p, "JNIWriteToLog").equalsIgnoreCase("yes");
            // The path passed ends in a backslash, so the bridge can append file names to it
            // directly.
            registerAssemblyHandler(activenet_home + "\\", JNIWriteToLog);
            logger.info("Assembly handler location registered: " + activenet_home + "\\");
        }
        catch (Throwable th)
        {
            logger.error("Init error: " + th);
            // Falls back to toString when the throwable has no message, so this catch always
            // returns a non-null error.
            return th.getMessage() != null ? th.getMessage() : th.toString();
        }

        logger.info("DataCap EMV (CA) - Initialization completed");
        return null;
    }

    /**
     * This class contains callback through jni to the downloaded DLL.
     *
     */
    public class TransactionRequest extends AbstractTransactionRequest<TransactionResponse>
    {
        /**
         * Per-request copies of the device settings, set by APDStartTransaction or the admin path
         * before submission.
         */
        private String DataCapMID = "";
        private String NETePayServer = "";
        private String PinPadType = "";
        private String PINPadIpAddress = "";
        private int PINPadIpPort = 0;
        private boolean SuppressPromptAmount = false;
        private String DataCapToken = "";

        public TransactionRequest()
        {
        }

        @Override
        public TransactionResponse doSubmitTransaction()
        {
            if (APDEMVDataCapCAImpl.this.WriteToLog)
                APDEMVDataCapCAImpl.logger.info("REQUEST: " + this);

            TransactionResponse response = null;
            try
            {
                // The native side reads the settings through this object's getters; a null return
                // or a throwable is handled below.
                response = APDEMVDataCapCAImpl.this.submitTransaction(this);

                if (response == null)
                {
                    APDEMVDataCapCAImpl.logger.error("RESPONSE: null");
                }
                else
                {
                    boolean isApproved = false;
                    // Approval is taken from the text of getUserErrorMessage, which returns the
                    // transaction message only when it equals "approved"; a reply with just result
                    // code 0 yields "" and is not treated as approved here.
                    if (!Strings.isEmpty(response.getUserErrorMessage()) &&
                            ((response.getUserErrorMessage()).equalsIgnoreCase("Approved")))
                    {
                        isApproved = true;
                    }

                    // The card type is overridden only for approved debit requests, so a declined
                    // debit reply keeps the type the host reported.
                    if (this.isIsDebitCard() && isApproved)
                    {
                        if (APDEMVDataCapCAImpl.this.WriteToLog)
                            APDEMVDataCapCAImpl.logger.info("Debit card requested; changing response cardType " + response.getCardType() + " to be DEBIT CARD");
                        response.setCardType("DEBIT CARD");
                    }
                }

                if (response != null)
                {
                    // Host-connection and merchant messages log the host parameters and the
                    // response even when WriteToLog is off.
                    if (response.isTransactionMessageMatch("Host Connection Error") ||
                            response.isTransactionMessageMatch("Merchant"))
                    {
                        APDEMVDataCapCAImpl.logger.info("REQUEST(HOST PARAMS): " + toDebugString());
                        APDEMVDataCapCAImpl.logger.info("RESPONSE: " + response.toString());
                    }
                    else if (APDEMVDataCapCAImpl.this.WriteToLog)
                        APDEMVDataCapCAImpl.logger.info("RESPONSE: " + response.toString());
                }

            }
            catch (Throwable th)
            {
                // With WriteToLog on, the request was already logged at the start of this method.
                if (!(APDEMVDataCapCAImpl.this.WriteToLog)) // only spit this out once
                    APDEMVDataCapCAImpl.logger.error("REQUEST: " + this);

                APDEMVDataCapCAImpl.logger.info("REQUEST(HOST PARAMS): " + this.toDebugString());
                APDEMVDataCapCAImpl.logger.error("Exception from submitTransaction: " + th);
            }

            // When the native call returned null or threw, an empty response with call status "1"
            // is built so callers never receive null.
            if (response == null)
            {
                response = new TransactionResponse();
                response.setCallStatus("1");
            }

            return response;
        }

        public String getDataCapMID()
        {
            return DataCapMID;
        }

        public void setDataCapMID(String dataCapMID)
        {
            DataCapMID = dataCapMID;
        }

        public String getNETePayServer()
        {
            return NETePayServer;
        }

        public void setNETePayServer(String nETePayServer)
        {
            NETePayServer = nETePayServer;
        }

        public String getPinPadType()
        {
            return PinPadType;
        }

        public void setPinPadType(String pinPadType)
        {
            PinPadType = pinPadType;
        }

        public String getPINPadIpAddress()
        {
            return PINPadIpAddress;
        }

        public void setPINPadIpAddress(String pINPadIpAddress)
        {
            PINPadIpAddress = pINPadIpAddress;
        }

        public int getPINPadIpPort()
        {
            return PINPadIpPort;
        }

        public void setPINPadIpPort(int pINPadIpPort)
        {
            PINPadIpPort = pINPadIpPort;
        }

        public boolean isSuppressPromptAmount()
        {
            return SuppressPromptAmount;
        }

        public void setSuppressPromptAmount(boolean suppressPromptAmount)
        {
            SuppressPromptAmount = suppressPromptAmount;
        }

        public String getDataCapToken()
        {
            return DataCapToken;
        }

        public void setDataCapToken(String token)
        {
            this.DataCapToken = token;
        }

        @Override
        public String toString()
        {
            // Appends the device settings to the base request text; this is the text written in
            // the REQUEST log lines.
            StringBuilder sb = new StringBuilder(super.toString());

            sb.append(", DataCapMID:").append(DataCapMID).
                    append(", NETePayServer:").append(NETePayServer).
                    append(", PinPadType:").append(PinPadType).
                    append(", PINPadIpAddress :").append(PINPadIpAddress).
                    append(", PINPadIpPort:").append(PINPadIpPort).
                    append(", SuppressPromptAmount:").append(SuppressPromptAmount).
                    append(", DataCapToken:").append(DataCapToken);
            return sb.toString();
        }

    }/* end class TransactionRequest */


    // Supplies the user-facing message that doSubmitTransaction checks for approval and that
    // callers can show.
    public class TransactionResponse extends AbstractTransactionResponse
    {
        @Override
        public String getUserErrorMessage()
        {
            // Trace: "Declined" with a CCG response of "Insufficient funds" returns that text;
            // "Error" whose CCG error contains the cancel phrase returns "Cancelled by user"; any
            // other message, such as "Pending", is returned as it is.
            if (!Strings.isEmpty(getTransactionMessage()))
            {
                if (getTransactionMessage().equalsIgnoreCase("approved"))
                    return getTransactionMessage();

                // message is "Declined" with an error response message => so return the
                // error response message
                if (getTransactionMessage().equalsIgnoreCase("declined"))
                {
                    // The CCG response message wins over the CCG error message when both are
                    // present.
                    if (!Strings.isEmpty(getCCGResponseMessage()))
                        return getCCGResponseMessage();

                    if (!Strings.isEmpty(getCCGErrorMessage()))
                        return getCCGErrorMessage();
                }
                else if (getTransactionMessage().equalsIgnoreCase("error"))
                {
                    // cancel received from POS or PIN pad
                    if (getCCGErrorMessage() != null && getCCGErrorMessage().indexOf("Cancel received from POS or PIN pad") >= 0)
                        return "Cancelled by user";

                    if (!Strings.isEmpty(getCCGResponseMessage()))
                        return getCCGResponseMessage();

                    if (!Strings.isEmpty(getCCGErrorMessage()))
                        return getCCGErrorMessage();
                }
                // Reached when a declined or error reply carries no CCG text, so the bare
                // transaction message is shown.
                return getTransactionMessage();
            }

            // No TransactionMessage
            if (getTransactionResultCode() != null)
            {
                String transactionResultCode = getTransactionResultCode();
                if (!transactionResultCode.equals(String.valueOf(APPROVED)))
                {
                    if (transactionResultCode.isEmpty())
                        return "DataCap: Operation not completed";
                    return "DataCap Error (" + transactionResultCode + ")";
                }
            }
            // A null result code or the approved code "0" gives an empty message.
            return "";
        }

    }
}
