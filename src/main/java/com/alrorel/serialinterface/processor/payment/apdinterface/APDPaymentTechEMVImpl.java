/*
 * Drives a Paymentech EMV IPP320 pinpad through a native JNI bridge, in the same way as the other
 * APD implementations. init runs initDeviceInterface, which installs and loads the bridge and its
 * libraries. initDeviceKeys then runs when "initDeviceKeys" is "true", a flag that
 * initDeviceInterface itself sets when key or config files are missing. initDeviceKeys is also
 * called again from doSubmitTransaction when the device reports that it is not initialized.
 * clearDeviceLibFiles removes installed files from the lib folder.
 */
package com.alrorel.serialinterface.processor.payment.apdinterface;

import DrateFen.Tools.Parameters;
import DrateFen.Tools.Strings;

import com.alrorel.serialinterface.common.ANIOUtils;
import com.alrorel.serialinterface.processor.AbstractProcessor;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jetty.websocket.api.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APDPaymentTechEMVImpl extends AbstractAPD
{
	private static final Logger logger = LoggerFactory.getLogger(APDPaymentTechEMVImpl.class);

	native int registerAssemblyHandler(String libPath, boolean isWriteToLog);

	native TransactionResponse submitTransaction(Object transparams);

	@Override
	public void init(Parameters parameters, Session session) {
		// Same single-initializer guard as the other processors: a thread that loses the flag
		// returns without a response and without clearing the flag.
		if (!setIsInitBusy(true)){
			logger.warn("Paymentech EMV processor already busy initializing, exiting this thread now");
			return;
		}
		try {
			String error = initDeviceInterface(parameters);
			if (error != null) {
				sendInitFailResponse(error, session);
				return;
			}
			// Must run after initDeviceInterface, because that call may set this parameter to
			// "true" when device files are missing.
			if (getParameter(parameters, "initDeviceKeys").equalsIgnoreCase("true")) {
				error = initDeviceKeys();
				if (error != null) {
					sendInitFailResponse(error, session);
					return;
				}
			}
			finishAPDInit();
		}finally {
			setIsInitBusy(false);
		}
	}

	/**
	 * A fixed-size list from Arrays.asList. It includes the WS-prefixed bridge name and the four
	 * XML device files. Nst.dll and log4net.dll are installed by initDeviceInterface but are not
	 * deleted.
	 */
	private static final List<String> filesToDelete = Arrays.asList("ActiveEMVTap.dll", "ActiveEMVTap.dll.config",
			"WSJNIDotNetBridgeEMV.dll", "PTxCore.dll", "B2DrvIngenicoCPX.dll", "EMVConfig.xml", "config.xml",
			"CAKey.xml", "BINTable.xml");

	@Override
	protected boolean clearDeviceLibFiles() {
		String activenet_home = getLibPath();
		if (activenet_home != null && activenet_home.length() > 0) {
			logger.info("APDPaymentTechEMV clean files begin.");
			filesToDelete.stream().forEach(fileName -> ANIOUtils.deleteFile(activenet_home + "\\" + fileName));
			logger.info("PDPaymentTechEMV clean files end.");
			return true;
		} else {
			logger.error("clearDeviceLibFiles: can not get device_libs folder path.");
			return false;
		}
	}

	@Override
	protected void finishClearDeviceLibFiles() {
		// Stores the cleanup time in epoch milliseconds.
		DeviceLibCleanedOn = System.currentTimeMillis();
	}

	private String initDeviceInterface(Parameters parameters) {

		if (isInitReady(parameters)) {
			logger.info("Paymentech EMV IPP320 interface is already initialized...");
			return null;
		}

		logger.info("Initializing Paymentech EMV IPP320 interface ...");

		String error = doCommonInit(parameters, true);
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
			String dll_file = "JNIDotNetBridgeEMV.dll";
			String bridge_dll = activenet_home + "\\WS" + dll_file;
			File dll_target = new File(bridge_dll);
			AbstractProcessor.installFile(this, dll_file, dll_target);

			//copy ActiveEMVTap dll
			dll_file = "ActiveEMVTap.dll";
			dll_target = new File(activenet_home + "\\" + dll_file);
			AbstractProcessor.installFile(this, dll_file, dll_target);

			//copy log4net dll
			dll_file = "log4net.dll";
			dll_target = new File(activenet_home + "\\" + dll_file);
			AbstractProcessor.installFile(this, dll_file, dll_target);

			//copy B2Driver dll
			dll_file = "B2DrvIngenicoCPX.dll";
			dll_target = new File(activenet_home + "\\" + dll_file);
			AbstractProcessor.installFile(this, dll_file, dll_target);

			//copy paymentech dll
			dll_file = "PTxCore.dll";
			dll_target = new File(activenet_home + "\\" + dll_file);
			AbstractProcessor.installFile(this, dll_file, dll_target);

			//copy paymentech dll
			dll_file = "Nst.dll";
			dll_target = new File(activenet_home + "\\" + dll_file);
			AbstractProcessor.installFile(this, dll_file, dll_target);

			//copy ActiveEMV config file
			dll_file = "ActiveEMVTap.dll.config";
			dll_target = new File(activenet_home + "\\" + dll_file);
			// With WriteToLog off, the contents of ActiveEMVDisableLog.dll.config are installed
			// under the name ActiveEMVTap.dll.config, so the library always reads the same file
			// name.
			AbstractProcessor.installLogConfigFile(this, WriteToLog ? dll_file : "ActiveEMVDisableLog.dll.config", dll_target);

			try {
				System.load(bridge_dll);
				logger.info(bridge_dll + " loaded");
			} catch (Throwable e) {
				logger.info("Exception loading " + bridge_dll + ": " + e.getMessage());
				return e.getMessage();
			}

			boolean JNIWriteToLog = getParameter(parameters, "JNIWriteToLog").equalsIgnoreCase("yes");
			registerAssemblyHandler(activenet_home + "\\", JNIWriteToLog);
			logger.info("Assembly handler location registered: " + activenet_home + "\\");

			try {
			    // Runs only after a fresh load, not when isInitReady returned early. If any one of
			    // the four files is absent, it sets "initDeviceKeys" in the caller's Parameters so
			    // that init regenerates them. An error during the check is only logged.
			    if(  !(new File(activenet_home + "\\EMVConfig.xml").exists())
                || !(new File(activenet_home + "\\config.xml").exists())
                || !(new File(activenet_home + "\\CAKey.xml").exists())
                || !(new File(activenet_home + "\\BINTable.xml").exists()) ) {
                    logger.error("Missing device configuration files in " + activenet_home +" ... will reinitialize device keys...");
                    parameters.put("initDeviceKeys", "true");
                }
			}catch (Throwable e) {
				logger.error("Exception checking for device key files..." + e.getMessage());
			}

		}catch (Throwable th) {
			logger.error("Init error: " + th);
			return th.getMessage() != null ? th.getMessage() : th.toString();
		}
		logger.info("Paymentech EMV IPP320 interface initialization completed");

		return null;
	}

	/**
	 * Returns null on success, or an error text. A result code of null or "0" counts as success
	 * unless checkCallStatusFailed reports a failed call. Any other code returns the CCG error
	 * message, then the transaction message, then the code itself; for example, code "5" with both
	 * messages empty returns "5". Only Exception is caught, so an Error propagates.
	 */
	private String initDeviceKeys() {
		logger.info("initDeviceKeys...");
		try {
			// Passes a null parameter map, so addCommonParameters must accept null;
			// APDStartTransaction itself never reads param directly.
			ITransactionRequest<TransactionResponse> transactionRequest = APDStartTransaction((HashMap<String, Object>)null, false);
			logger.info("Requesting library to initialize device keys...");
			TransactionResponse result = transactionRequest.initializeDevice();
			if (result.getTransactionResultCode()==null || result.getTransactionResultCode().equals("0")) {
				if(result.checkCallStatusFailed()){
					logger.info("Device keys initialization exceptions...");
					return "Device keys initialization failed";
				}
			} else {
				logger.info("Device keys initialization error: " + result.getTransactionResultCode() + "; Message: " + result.getTransactionMessage()+";CCGErrorMessage:"+result.getCCGErrorMessage());
                if(!Strings.isEmpty(result.getCCGErrorMessage())) {
                    return result.getCCGErrorMessage();
                } else if (!Strings.isEmpty(result.getTransactionMessage())) {
					return result.getTransactionMessage();
				} else {
					return result.getTransactionResultCode();
				}
			}
		}catch (Exception e) {
			logger.info("Exception initializing device keys: " + e.getMessage());
			return e.getMessage();
		}

		logger.info("Device keys initialization completed");
		return null;
	}

	public class TransactionResponse extends AbstractTransactionResponse {

	}

	public class TransactionRequest extends AbstractTransactionRequest<TransactionResponse>
	{
		/**
		 * Default issuer and device type values, which the request exposes through the getters
		 * below.
		 */
		private String PaymentDeviceIssuerString = "Paymentech";
		private String PaymentDeviceTypeString = "IPP320";

		public String getPaymentDeviceIssuerString() {
			return PaymentDeviceIssuerString;
		}

		public void setPaymentDeviceIssuerString(String pPaymentDeviceIssuerString) {
			PaymentDeviceIssuerString = pPaymentDeviceIssuerString;
		}

		public String getPaymentDeviceTypeString() {
			return PaymentDeviceTypeString;
		}

		public void setPaymentDeviceTypeString(String pPaymentDeviceTypeString) {
			PaymentDeviceTypeString = pPaymentDeviceTypeString;
		}

		@Override
		public TransactionResponse doSubmitTransaction()
		{
			if (WriteToLog) logger.info("REQUEST: "+toString());
			TransactionResponse response = null;
			try {
				response = submitTransaction(this);
				if(response==null) logger.error("RESPONSE: null");
				else if(response.isTransactionMessageMatch("not initialized")){
					logger.info("RESPONSE: "+response.toString());
					// The result of initDeviceKeys is ignored. The original response is returned
					// and the transaction is not retried.
					initDeviceKeys();
				}else if( response.isTransactionMessageMatch("Host Connection Error") || response.isTransactionMessageMatch("Merchant")){
					logger.info("REQUEST(HOST PARAMS): "+ toDebugString());
					logger.info("RESPONSE: "+response.toString());
				}else {
					if(WriteToLog) logger.info("RESPONSE: "+response.toString());
				}
			}catch(Throwable th){
				if(!WriteToLog) logger.error("REQUEST: "+toString());
				logger.info("REQUEST(HOST PARAMS): "+ toDebugString());
				logger.error("Exception from submitTransaction: "+th);
			}
			if(response == null) {
				response = new TransactionResponse();
				response.setCallStatus("1");
			}
			return response;
		}
	}

	@Override
	public ITransactionRequest APDStartTransaction(HashMap<String, Object> param, boolean isDebitCard) {
		if(Strings.isEmpty(MerchantUser) || Strings.isEmpty(MerchantPassword) || Strings.isEmpty(PaymentPlatformURL) )
			logger.error("APDStartTransaction; one or more AMS values missing");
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
		request.setWriteToLog(WriteToLog);
		request.setIsDebitCard(isDebitCard);
		addCommonParameters(param, request);
		return request;
	}
}
