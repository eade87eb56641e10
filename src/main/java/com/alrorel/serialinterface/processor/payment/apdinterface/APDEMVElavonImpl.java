/*
 * Runs card-payment transactions on a PIN pad through a native bridge library. init takes a busy
 * flag, and initDeviceInterface installs the bridge and supporting DLLs into the lib path, loads
 * the bridge and registers its assembly location. When the initDeviceKeys parameter is "true",
 * initDeviceKeys then asks the library to set up device keys. APDStartTransaction copies the
 * inherited device settings into a TransactionRequest, and doSubmitTransaction passes that request
 * to the native submitTransaction, re-running key setup when the device reports it is not
 * initialized.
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

public class APDEMVElavonImpl extends AbstractAPD {
	private static final Logger logger = LoggerFactory.getLogger(APDEMVElavonImpl.class);

	public APDEMVElavonImpl() {
	}

	/**
	 * Native method resolved from the bridge DLL; it can be called only after System.load in
	 * initDeviceInterface has succeeded.
	 */
	native int registerAssemblyHandler(String activenetHome, boolean writeToLog);
	/**
	 * Uses only inherited device-level settings, as this processor keeps no fields of its own.
	 * initDeviceKeys calls it with a null param map, which is passed on to addCommonParameters.
	 */
	@Override
	public	ITransactionRequest APDStartTransaction(HashMap<String, Object> param, boolean isDebitCard)
	{
		// for hosted scenarios, validate the parameters we need
		if (Strings.isEmpty(MerchantUser) || Strings.isEmpty(MerchantPassword) || Strings.isEmpty(PaymentPlatformURL)) {
			logger.error("APDStartTransaction; one or more AMS values missing");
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
		
		return request;
	}
	
	native TransactionResponse submitTransaction(Object transactionInput);
	
	/**
	 * A key-setup error is sent as an init failure and skips finishAPDInit. The finally block
	 * clears the busy flag on every path.
	 */
	@Override
	public void init(Parameters p, Session session) {
		if (!setIsInitBusy(true)) {
			logger.warn("Elavon EMV processor already busy initializing, exiting this thread now");
			return;
		}
		try {
			String error = initDeviceInterface(p);
			if (error != null) {
				sendInitFailResponse(error, session);
				return;
			}
			
			String s = getParameter(p, "initDeviceKeys");
			if (s.equalsIgnoreCase("true")) {
				error = initDeviceKeys();
				if (error != null) {
					sendInitFailResponse(error, session);
					return;
				}
			}
			finishAPDInit();
		}
		finally {
			setIsInitBusy(false); // done with it now
		}
	}
	
	/**
	 * Returns null on success or an error text. An already-ready interface returns success without
	 * reinstalling or reloading anything, and a doCommonInit error stops before any file is
	 * installed.
	 */
	private String initDeviceInterface(Parameters p) {

		if (isInitReady(p))
		{
			logger.info("Elavon EMV IPP320 interface is already initialized...");
			return null;
		}

		logger.info("Initializing Elavon EMV IPP320 interface ...");
		String error = doCommonInit(p);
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
			logger.info("Classloader: " + this.getClass().getClassLoader());
			
			// copy our dlls to activenet_home
			String dll_file = "JNIDotNetBridgeElavon.dll";
			// The bridge gets a WS prefix in the lib folder itself; for example, C:\lib gives
			// C:\lib\WS plus the bridge name. System.load uses this exact path.
			String bridge_dll = activenet_home + "\\WS" + dll_file;
			File dll_target = new File(bridge_dll);
			AbstractProcessor.installFile(this, dll_file, dll_target);

			dll_file = "ActiveEMVCore.dll";
			dll_target = new File(activenet_home + "\\" + dll_file);
			AbstractProcessor.installFile(this, dll_file, dll_target);
			
			dll_file = "ActiveEMVElavon.dll";
			dll_target = new File(activenet_home + "\\" + dll_file);
			AbstractProcessor.installFile(this, dll_file, dll_target);
			
			dll_file = "log4net.dll";
			dll_target = new File(activenet_home + "\\" + dll_file);
			AbstractProcessor.installFile(this, dll_file, dll_target);

			dll_file = "Nst.dll";
			dll_target = new File(activenet_home + "\\" + dll_file);
			AbstractProcessor.installFile(this, dll_file, dll_target);

			// the installed log config depends on WriteToLog
			dll_file = "ActiveEMVElavon.dll.config";
			dll_target = new File(activenet_home + "\\" + dll_file);
			// Either the logging config or the log-disabling config is written to the same target
			// name, chosen by WriteToLog.
			AbstractProcessor.installLogConfigFile(this, WriteToLog ? dll_file : "ActiveEMVElavonDisableLog.dll.config", dll_target);

			try
			{
				System.load(bridge_dll);
				logger.info(bridge_dll + " loaded");
			}
			catch (Throwable t)
			{
				// Throwable instead of Exception to also catch UnsatisfiedLinkError
				logger.info("Exception loading " + bridge_dll  + ": " + t.getMessage());
				return t.getMessage();
			}

			boolean JNIWriteToLog = getParameter(p, "JNIWriteToLog").equalsIgnoreCase("yes");
			
			registerAssemblyHandler(activenet_home + "\\", JNIWriteToLog);
			logger.info("Assembly handler location registered: " + activenet_home + "\\");
		}
		catch (Throwable th) {
			logger.error("Init error: " + th);
			// A throwable with no message falls back to toString, so a non-null error is returned.
			return th.getMessage() != null ? th.getMessage() : th.toString();
		}

		logger.info("Elavon EMV IPP320 interface initialization completed");

		return null;	// success
		
	}

	/**
	 * Returns null on success or an error text, using a request built with null params. A result
	 * code other than "0" is returned as the error. The exception is code "43" with the "Request
	 * Type Not Supported yet" message, which counts as success. A failed call status is checked
	 * only after the code passes.
	 */
	private String initDeviceKeys()
	{
		logger.info("initDeviceKeys...");
		try {
			ITransactionRequest<TransactionResponse> request = APDStartTransaction(null, false);
			logger.info("Requesting library to initialize device keys...");
			TransactionResponse response = request.initializeDevice();
			if (response.getTransactionResultCode() != null && !response.getTransactionResultCode().equals("0")) { 
				// terminals not supporting device initialization answer with 43
				if (response.getTransactionResultCode().equals("43") && response.getCCGResponseMessage().equalsIgnoreCase("Request Type Not Supported yet"))
				{
					logger.info("Ignoring ActiveEMVElavon 'not supported' response on device initialization request");
					return null;	
				}
				logger.info("Device keys initialization error: " + response.getTransactionResultCode() + "; Message: " + 
						response.getTransactionMessage() + ";CCGErrorMessage:" + response.getCCGErrorMessage());
				return response.getTransactionResultCode();
			}
			if (response.checkCallStatusFailed()) {
				logger.info("Device keys initialization exceptions...");
				return "Device keys initialization failed";
			}
		} catch (Exception e) {
			logger.info("Exception initializing device keys: " + e.getMessage());
			return e.getMessage();
		}
		logger.info("Device keys initialization completed");
		return null;	// ok
		
	}

	/**
	 * Inner class, so it reaches the outer native submitTransaction, logger and initDeviceKeys.
	 */
	public class TransactionRequest extends AbstractTransactionRequest<TransactionResponse> {
		@Override
		public TransactionResponse doSubmitTransaction() {
			if (WriteToLog)			
				logger.info("REQUEST: " + toString());
			TransactionResponse response = null;
			try {
				response = submitTransaction(this);
				if (response == null) {
					logger.error("RESPONSE: null");
				}

				// A "not initialized" message triggers initDeviceKeys, but its result is ignored.
				// The current response is returned unchanged, and the transaction is not resent.
				if (response.isTransactionMessageMatch("not initialized")) {
					logger.info("RESPONSE: " + response.toString());
					initDeviceKeys();
				}
				else if (response.isTransactionMessageMatch("Host Connection Error") || response.isTransactionMessageMatch("Merchant")) {
					// Host connection and merchant messages log the host parameters whatever
					// WriteToLog says.
					logger.info("REQUEST(HOST PARAMS): " + this.toDebugString());
					logger.info("RESPONSE: " + response.toString());
				}
				else if (WriteToLog) {
					logger.info("RESPONSE: " + response.toString());
				}
			}
			catch (Throwable th)
			{
				if (!WriteToLog)				
					logger.error("REQUEST: " + toString());
				logger.info("REQUEST(HOST PARAMS): " + this.toDebugString());
				logger.error("Exception from submitTransaction: " + th);
			}
			if (response == null) {
				response = new TransactionResponse();
				response.setCallStatus("1");
			}
			return response;
		}
	}
	
	/**
	 * Adds nothing to AbstractTransactionResponse, so all message handling follows the base class.
	 */
	public class TransactionResponse extends AbstractTransactionResponse {
		
	}
	
}
