/*
 * Connects the payment layer to a native MonerisGo library through a JNI bridge DLL. init lets
 * only one thread initialize at a time, then initDeviceInterface runs the common setup, places the
 * bridge and its .NET dependencies in the lib folder, loads the bridge and registers that folder
 * with it. finishAPDInit runs only when all of that succeeds. APDStartTransaction builds a
 * TransactionRequest from the processor's merchant and location fields plus the caller's
 * parameters. Its doSubmitTransaction passes the request to the native submitTransaction and
 * always hands back a response object, while TransactionResponse turns result codes into messages
 * for the user.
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

public class APDMonerisGoImpl extends AbstractAPD {
    private static final Logger logger = LoggerFactory.getLogger(APDMonerisGoImpl.class);

    /**
     * These native methods resolve only after System.load of the bridge in initDeviceInterface;
     * calling them earlier raises UnsatisfiedLinkError. The int returned by
     * registerAssemblyHandler is ignored by the code shown.
     */
    native int registerAssemblyHandler(String libPath, boolean isWriteToLog);

    /**
     * Receives the TransactionRequest itself, typed as Object, and returns a TransactionResponse
     * instance or null.
     */
    native TransactionResponse submitTransaction(Object transparams);

    @Override
    public ITransactionRequest APDStartTransaction(HashMap<String, Object> param, boolean isDebitCard) {
        TransactionRequest request = new TransactionRequest();
        setMerchantAndDeviceParameters(request);
        request.setIsDebitCard(isDebitCard);
        addCommonParameters(param, request);
        //Client credit card transaction reversal flag
        if (param.containsKey("isClientTransactionReversal") && param.get("isClientTransactionReversal") != null && (Boolean)param.get("isClientTransactionReversal")){
            // processAPDRefund reads this flag to decide whether the reference ID is kept for a
            // refund.
            request.isClientTransactionReversal = true;
        }else{
            request.isClientTransactionReversal = false;
        }
        return request;
    }

    /**
     * Missing merchant credentials or URL are only logged. The request is still filled with the
     * empty values, so the failure surfaces later, when the transaction is submitted.
     */
    private void setMerchantAndDeviceParameters(TransactionRequest request) {
        if (Strings.isEmpty(MerchantUser) || Strings.isEmpty(MerchantPassword) || Strings.isEmpty(PaymentPlatformURL))
            logger.error("setMerchantAndDeviceParameters; one or more AMS values missing");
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
        request.setIsBypassDefaultSystemProxyForDotNet(isBypassDefaultSystemProxyForDotNet);
    }

    @Override
    public void init(Parameters parameters, Session session) {
        // setIsInitBusy(true) returns false while another thread holds the flag. That thread
        // returns before the try, so it sends no response and leaves the flag owned by the other
        // thread; the finally block clears it only for the thread that set it.
        if (!setIsInitBusy(true)){
            logger.warn("MonerisGo processor already busy initializing, exiting this thread now");
            return;
        }
        try {
            String error = initDeviceInterface(parameters);
            if (error != null) {
                sendInitFailResponse(error, session);
                return;
            }
            if (getParameter(parameters, "initDeviceKeys").equalsIgnoreCase("true")) {
            }
            // Reached only when initDeviceInterface returned null.
            finishAPDInit();
        }finally {
            setIsInitBusy(false);
        }
    }

    /**
     * Returns null on success, or when the interface is already initialized. Otherwise it returns
     * an error text, which init passes to sendInitFailResponse.
     */
    private String initDeviceInterface(Parameters parameters) {

        // When isInitReady is true, the file copies and the library load are skipped entirely.
        if (isInitReady(parameters)) {
            logger.info("MonerisGo interface is already initialized...");
            return null;
        }

        logger.info("Initializing MonerisGo interface ...");

        String error = doCommonInit(parameters);
        if (!Strings.isEmpty(error)) {
            logger.info("Error from doCommonInit: " + error);
            return error;
        }

        try {
            String java_home = System.getProperty("java.home");
            logger.info("Java.home: " + java_home);

            String activenet_home = getLibPath();

            if (activenet_home == null || activenet_home.length() <= 0) {
                logger.info("invalid activenet home, terminate initialization");
                return "Invalid lib path";
            }

            logger.info("activenet_home is: " + activenet_home);
            logger.info("Classloader: " + getClass().getClassLoader());

            //copy bridge dll
            String dll_file = "JNIDotNetBridgeMonerisGo.dll";
            // The bridge is written under a "WS" prefix, unlike the other files. For example, a
            // lib path of D:\libs gives D:\libs\WSJNIDotNetBridgeMonerisGo.dll, and System.load
            // and the fallback messages later use this same path.
            String bridge_dll = activenet_home + "\\WS" + dll_file;
            File dll_target = new File(bridge_dll);
            // Every dependency below is placed before System.load, so that the bridge and the
            // assemblies it resolves through registerAssemblyHandler are all on disk when loading
            // starts.
            AbstractProcessor.installFile(this, dll_file, dll_target);

            //copy ActiveEMVCore dll
            dll_file = "ActiveEMVCore.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            //copy monerisgo library dll
            dll_file = "MonerisGo.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            //copy log4net.dll dll
            dll_file = "log4net.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            //copy monerisgo config file
            dll_file = "MonerisGo.dll.config";
            dll_target = new File(activenet_home + "\\" + dll_file);
            // The config file goes through installLogConfigFile rather than installFile, unlike
            // every other file in this list.
            AbstractProcessor.installLogConfigFile(this, dll_file, dll_target);

            dll_file = "System.Text.Json.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "System.Text.Json.xml";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "System.Text.Encodings.Web.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "System.Text.Encodings.Web.xml";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "Castle.Core.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "Castle.Core.xml";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "Microsoft.Bcl.AsyncInterfaces.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "Microsoft.Bcl.AsyncInterfaces.xml";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "System.Buffers.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "System.Buffers.xml";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "System.Memory.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "System.Memory.xml";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "System.Numerics.Vectors.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "System.Numerics.Vectors.xml";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "System.Runtime.CompilerServices.Unsafe.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "System.Runtime.CompilerServices.Unsafe.xml";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "System.Threading.Tasks.Extensions.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "System.Threading.Tasks.Extensions.xml";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "System.ValueTuple.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "System.ValueTuple.xml";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "ActiveEMVCore.XmlSerializers.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            dll_file = "MonerisCloud.XmlSerializers.dll";
            dll_target = new File(activenet_home + "\\" + dll_file);
            AbstractProcessor.installFile(this, dll_file, dll_target);

            try {
                // System.load needs an absolute path. If loading fails, the method returns before
                // registerAssemblyHandler, so the native methods stay unusable.
                System.load(bridge_dll);
                logger.info(bridge_dll + " loaded");
            } catch (Throwable e) {
                logger.info("Exception loading " + bridge_dll + ": " + e.getMessage());
                return e.getMessage();
            }

            // Only "yes", in any case, turns on native-side logging; "true" does not.
            boolean JNIWriteToLog = getParameter(parameters, "JNIWriteToLog").equalsIgnoreCase("yes");
            // The folder is passed with a trailing backslash, the same form used to build every
            // target path above.
            registerAssemblyHandler(activenet_home + "\\", JNIWriteToLog);
            logger.info("Assembly handler location registered: " + activenet_home + "\\");

        }catch (Throwable th) {
            logger.error("Init error: " + th);
            // Uses toString when the throwable has no message, so init still receives a non-null
            // error and reports the failure.
            return th.getMessage() != null ? th.getMessage() : th.toString();
        }
        logger.info("MonerisGo interface initialization completed");

        return null;
    }

    /**
     * An inner, non-static class: it reads the outer WriteToLog field and calls the outer
     * instance's native submitTransaction.
     */
    public class TransactionRequest extends AbstractTransactionRequest<TransactionResponse> {
        private boolean isClientTransactionReversal = false;

        @Override
        public TransactionResponse processAPDRefund(){
            // For an ordinary refund the reference ID is blanked to "" before the base refund
            // runs. Only a client transaction reversal keeps the original reference.
            if(!isClientTransactionReversal){
                setReferenceID("");
            }
            return super.processAPDRefund();
        }

        @Override
        public TransactionResponse doSubmitTransaction(){
            if (WriteToLog) logger.info("REQUEST: " + toString() );
            TransactionResponse response = null;
            try {
                response = submitTransaction(this);
                if (response == null) logger.error("RESPONSE: null");
                if (response != null) {
                    // Responses whose message matches "Host Connection Error" or "Merchant" are
                    // logged together with the host parameters even when WriteToLog is off.
                    if (response.isTransactionMessageMatch("Host Connection Error") || response.isTransactionMessageMatch("Merchant")) {
                        logger.info("REQUEST(HOST PARAMS): " + toDebugString());
                        logger.info("RESPONSE: " + response.toString());
                    } else {
                        if (WriteToLog) logger.info("RESPONSE: " + response.toString());
                    }
                }
            } catch (Throwable th) {
                if(!WriteToLog) logger.error("REQUEST: "+toString());
                logger.info("REQUEST(HOST PARAMS): " + toDebugString());
                logger.error("Exception from submitTransaction: " + th);
            }
            // Covers both a null from the native call and an exception. Callers get a
            // TransactionResponse with call status "1" instead of null.
            if(response==null){
                response = new TransactionResponse();
                response.setCallStatus("1");
            }
            return response;
        }

    }

    public class TransactionResponse extends AbstractTransactionResponse{

        @Override
        public String getUserErrorMessage() {
            if (!Strings.isEmpty(getTransactionMessage())) {
                return getTransactionMessage();
            }
            if(getTransactionResultCode()!=null && getTransactionResultCode().equals("43")){
                return "Cancelled by User";
            }
            if(getTransactionResultCode()!=null && !getTransactionResultCode().equals("0")){
                if(getTransactionResultCode().isEmpty()){
                    return "MonerisGo: Operation not completed";
                }else{
                    return "MonerisGo result code: "+getTransactionResultCode();
                }
            }
            return null;
        }
    }
}
