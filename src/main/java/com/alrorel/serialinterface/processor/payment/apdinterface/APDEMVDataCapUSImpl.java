/*
 * Runs card-payment transactions on a PIN pad through a native bridge library. init takes a busy
 * flag and calls initDeviceInterface, which reads the processor settings into fields, installs the
 * bridge and its supporting DLLs into the lib path, loads the bridge and registers its assembly
 * location. APDStartTransaction later copies those fields and the inherited device settings into a
 * TransactionRequest. That request's doSubmitTransaction passes itself to the native
 * submitTransaction and always hands back a TransactionResponse. APDProcessPinPadAdminRequest
 * builds its request from the incoming parameters rather than from init state.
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

public class APDEMVDataCapUSImpl extends AbstractAPD {
	private static final Logger logger = LoggerFactory.getLogger(APDEMVDataCapUSImpl.class);

	/**
	 * Processor settings filled by initDeviceInterface and copied into every request by
	 * APDStartTransaction; until init has run they keep these defaults of empty strings, port 0
	 * and false.
	 */
	private String DataCapMID = "";
	private String NETePayServer = "";
	private String PinPadType = "";
	private boolean SuppressPromptAmount = false;
	private String PINPadIpAddress = "";
	private int PINPadIpPort = 0;
	private String DataCapToken = ""; // token generated for a card 
	
	// DataCap transaction result codes
	private static int APPROVED = 0;
	/**
	 * Numeric result codes of the native library; getUserErrorMessage compares a result code with
	 * String.valueOf(APPROVED), which is "0".
	 */
	private static int CANCELLED_BY_USER = 3;
	private static int DECLINED_BY_HOST = 10;
	private static int DECLINED_BY_CARD = 11;
	private static int HOST_OR_COMMUNICATION_ERROR = 43 ;
	private static int SYSTEM_ERROR = -2;
	private static int TIMEOUT = 21;
	
	public APDEMVDataCapUSImpl() {
	}

	/**
	 * Native method bound from the bridge DLL, so it can run only after System.load of that DLL
	 * has succeeded; otherwise the JVM throws UnsatisfiedLinkError.
	 */
	native int registerAssemblyHandler(String activenetHome, boolean writeToLog);

	/**
	 * Missing settings are only logged, and the request is still built. Only the INIT function is
	 * acted on; for any other value response stays null and the map carries null under
	 * "amsResponse". The request is always put under "clientRequest".
	 */
	@Override
	public HashMap<String, Object> APDProcessPinPadAdminRequest(WebSocketRequestParameter p) {
		Parameters params = p.getParameters();
		
		String adminFunction = params.getString("AdminFunction");
		TransactionRequest request = new TransactionRequest();
		request.setMerchantDescriptor(MerchantDescriptor);
		request.setMerchantUser(MerchantUser);
		request.setMerchantPassword(MerchantPassword);
		request.setPaymenytPlatformURL(PaymentPlatformURL);
		request.setPaymentPlatformPort(PaymentPlatformPort);
		request.setPaymentPlatformTimeout(PaymentPlatformTimeout);
		
		request.setWriteToLog(WriteToLog);
		String initDataCapMID = params.getString("DataCapMID");
		String initDataCapNETePayServer = params.getString("DataCapNETePayServer");
		String initPinPadType = params.getString("DataCapPINPadType");
		String commPort = params.getString("USBPortName");
		
		if (Strings.isEmpty(initDataCapMID) || Strings.isEmpty(initDataCapNETePayServer) || Strings.isEmpty(initPinPadType) || Strings.isEmpty(commPort)) {
			logger.error("APDProcessPinPadAdminRequest; One or more DataCap required configuration values are missing");
		}

		request.setDataCapMID(initDataCapMID);
		request.setNETePayServer(initDataCapNETePayServer);
		request.setPinPadType(initPinPadType);
		request.setUSBPortName(commPort);
		
		// Fixed order ID used for every admin request; no per-call identifier is generated.
		request.setOrderID("anetadminfunction");
		
		TransactionResponse response = null;
		if (adminFunction.equalsIgnoreCase("INIT")) {
			response = request.initializeDevice();
		}

		// A failed call status is only logged; the response is still returned to the caller.
		if (response != null && response.checkCallStatusFailed()) {
			logger.info("APDProcessPinPadAdminRequest; call status failed from library");
			logger.error(response.toString());
		}

		HashMap<String, Object> temp = new HashMap<String, Object>();
		temp.put("clientRequest", request);
		temp.put("amsResponse", response);
		
		return temp;
	}
	
	/**
	 * Builds the request from state set by init, so init should have completed first. Missing
	 * settings are logged, but the request is still returned. param goes to addCommonParameters
	 * only after all device and processor values are set.
	 */
	@Override
	public	ITransactionRequest APDStartTransaction(HashMap<String, Object> param, boolean isDebitCard)
	{
		// for hosted scenarios, validate the parameters we need
		if (Strings.isEmpty(MerchantUser) || Strings.isEmpty(MerchantPassword) || Strings.isEmpty(PaymentPlatformURL)) {
			logger.error("APDStartTransaction; one or more AMS values missing");
		}

		if (Strings.isEmpty(DataCapMID) || Strings.isEmpty(NETePayServer) || Strings.isEmpty(PinPadType)) {
			// just log; the request is still built and submitted
			logger.error("APDStartTransaction; One or more DataCap required configuration values missing");
		}

		TransactionRequest request = new TransactionRequest();
		
		// copy parameters available at device level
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
		
		// Carried on the request so that doSubmitTransaction can relabel approved responses as
		// debit.
		request.setIsDebitCard(isDebitCard);
		
		// DataCap particular
		request.setDataCapMID(DataCapMID);
		request.setNETePayServer(NETePayServer);
		request.setPinPadType(PinPadType);
		
		request.setPINPadIpAddress(PINPadIpAddress);
		request.setPINPadIpPort(PINPadIpPort);
		request.setSuppressPromptAmount(SuppressPromptAmount);
		request.setDataCapToken(DataCapToken);

		addCommonParameters(param, request);

		return request;
	}
	
	/**
	 * The request object itself is passed to the native side, which returns the response object or
	 * null.
	 */
	native TransactionResponse submitTransaction(Object transactionInput);

	/**
	 * When setIsInitBusy(true) reports false, another thread holds the flag and this call does
	 * nothing. The finally block clears the flag on every path, including the early return after
	 * sendInitFailResponse.
	 */
	@Override
	public void init(Parameters p, Session session) {
		if (!setIsInitBusy(true)) {
			logger.warn("DataCap US processor already busy initializing, exiting this thread now");
			return;
		}
		try {
			String error = initDeviceInterface(p);
			if (error != null) {
				sendInitFailResponse(error, session);
				return;

			}
			
			// there is no device keys initialization on the DataCap model
			String s = getParameter(p, "initDeviceKeys");
			if (s.equalsIgnoreCase("true")) {
			}
			
			finishAPDInit();
		}
		finally {
			setIsInitBusy(false); // done with it now
		}
	}
	
	/**
	 * Returns null on success, or when isInitReady reports the interface is already set up;
	 * otherwise it returns an error text. In the already-ready case the fields are not re-read, so
	 * new values in p do not replace the earlier ones.
	 */
	private String initDeviceInterface(Parameters p) {

		if (isInitReady(p)) {
			logger.info("DataCap EMV (US) interface is already initialized...");
			return null;
		}

		logger.info("Initializing DataCap EMV (US) interface ...");
		String error = doCommonInit(p);
		if (!Strings.isEmpty(error)) {
			logger.info("Error from doCommonInit: " + error);
			return error;
		}
		
		DataCapMID = getParameter(p, "DataCapMID");
		NETePayServer = getParameter(p, "DataCapNETePayServer");
		PinPadType = getParameter(p, "DataCapPINPadType");
		PINPadIpAddress = getParameter(p, "DataCapPINPadIpAddress");
		PINPadIpPort = AbstractProcessor.getInt(getParameter(p, "DataCapPINPadIpPort"));
		// Only a case-insensitive "yes" sets the flag; any other value, such as "true", leaves it
		// false.
		SuppressPromptAmount = getParameter(p, "SuppressPromptAmount").equalsIgnoreCase("yes");
		
		DataCapToken = getParameter(p, "DataCapToken");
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
			String dll_file = "JNIDotNetBridgeDataCapUS.dll";
			// The bridge is installed under a WS-prefixed name directly in the lib folder: a lib
			// path of C:\lib gives C:\lib\WS followed by the bridge file name. System.load later
			// uses this exact path.
			String bridge_dll = activenet_home + "\\WS" + dll_file;
			File dll_target = new File(bridge_dll);
			AbstractProcessor.installFile(this, dll_file, dll_target);

			dll_file = "ActiveEMVCore.dll";
			dll_target = new File(activenet_home + "\\" + dll_file);
			AbstractProcessor.installFile(this, dll_file, dll_target);
			
			dll_file = "ActiveEMVDataCapUS.dll";
			dll_target = new File(activenet_home + "\\" + dll_file);
			AbstractProcessor.installFile(this, dll_file, dll_target);
			
			dll_file = "log4net.dll";
			dll_target = new File(activenet_home + "\\" + dll_file);
			AbstractProcessor.installFile(this, dll_file, dll_target);

			// the installed log config depends on WriteToLog
			dll_file = "ActiveEMVDataCapUS.dll.config";
			dll_target = new File(activenet_home + "\\" + dll_file);
			// Either the logging config or the log-disabling config is written to the same target
			// name, chosen by WriteToLog.
			AbstractProcessor.installLogConfigFile(this, WriteToLog ? dll_file : "ActiveEMVDisableLog.dll.config", dll_target);

			// All files are installed before the bridge is loaded; a load failure returns the
			// throwable's message as the init error.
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

			// Native-side logging has its own "yes" flag, separate from WriteToLog.
			boolean JNIWriteToLog = getParameter(p, "JNIWriteToLog").equalsIgnoreCase("yes");
			
			registerAssemblyHandler(activenet_home + "\\", JNIWriteToLog);
			logger.info("Assembly handler location registered: " + activenet_home + "\\");
		}
		catch (Throwable th) {
			logger.error("Init error: " + th);
			// Falls back to toString when the throwable has no message, so a non-null error is
			// returned; null is reserved for success.
			return th.getMessage() != null ? th.getMessage() : th.toString();
		}

		logger.info("DataCap EMV (US) - Initialization completed");
		
		return null;	// success
	}
	
	/**
	 * Inner class, so each request reaches the outer instance's native submitTransaction and
	 * logger. Its fields shadow the outer fields of the same names and are filled by
	 * APDStartTransaction.
	 */
	public class TransactionRequest extends AbstractTransactionRequest<TransactionResponse> {
		private String DataCapMID = "";
		private String NETePayServer = "";
		private String PinPadType = "";
		private String PINPadIpAddress = "";
		private int PINPadIpPort = 0;
		private boolean SuppressPromptAmount = false;
		private String DataCapToken = "";

		@Override
		public TransactionResponse doSubmitTransaction() {
			if (WriteToLog)				
				logger.info("REQUEST: " + toString());
			TransactionResponse response = null;
			try {
				response = submitTransaction(this);
				
				if (response == null) {
					logger.error("RESPONSE: null");
				} else {
					// approved debit card requests are reported as DEBIT CARD
					boolean isApproved = !Strings.isEmpty(response.getUserErrorMessage()) && response.getUserErrorMessage().equalsIgnoreCase("Approved");
					if (isIsDebitCard() && isApproved) {
						if (WriteToLog)	
							logger.info("Debit card requested; changing response cardType " + response.getCardType() + " to be DEBIT CARD");
						response.setCardType("DEBIT CARD");
					}
				}
				if (response != null) {
					// Host connection and merchant messages always log the host parameters and the
					// response, whatever WriteToLog says.
					if (response.isTransactionMessageMatch("Host Connection Error") || response.isTransactionMessageMatch("Merchant")) {
						logger.info("REQUEST(HOST PARAMS): " + this.toDebugString());
						logger.info("RESPONSE: " + response.toString());
					}
					else if (WriteToLog) {
				
						logger.info("RESPONSE: " + response.toString());
					}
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

		public String getDataCapMID() {
			return DataCapMID;
		}
		public void setDataCapMID(String dataCapMID) {
			DataCapMID = dataCapMID;
		}
		public String getNETePayServer() {
			return NETePayServer;
		}
		public void setNETePayServer(String nETePayServer) {
			NETePayServer = nETePayServer;
		}
		public String getPinPadType() {
			return PinPadType;
		}
		public void setPinPadType(String pinPadType) {
			PinPadType = pinPadType;
		}
		public String getPINPadIpAddress() {
			return PINPadIpAddress;
		}

		public void setPINPadIpAddress(String pINPadIpAddress) {
			PINPadIpAddress = pINPadIpAddress;
		}

		public int getPINPadIpPort() {
			return PINPadIpPort;
		}

		public void setPINPadIpPort(int pINPadIpPort) {
			PINPadIpPort = pINPadIpPort;
		}
		public boolean isSuppressPromptAmount() {
			return SuppressPromptAmount;
		}

		public void setSuppressPromptAmount(boolean suppressPromptAmount) {
			SuppressPromptAmount = suppressPromptAmount;
		}
		
		public String getDataCapToken() {
			return DataCapToken;
		}

		public void setDataCapToken(String token) {
			this.DataCapToken = token;
		}
	
		/**
		 * doSubmitTransaction logs this string when WriteToLog is set or when the native call
		 * throws.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(super.toString());
			// Add whatever you need to show in debug
			sb.append(", DataCapMID:").append(DataCapMID)
			  .append(", NETePayServer:").append(NETePayServer)
			  .append(", PinPadType:").append(PinPadType)
			  .append(", PINPadIpAddress :").append(PINPadIpAddress)
			  .append(", PINPadIpPort:").append(PINPadIpPort)
			  .append(", SuppressPromptAmount:").append(SuppressPromptAmount)
			  .append(", DataCapToken:").append(DataCapToken)
			  ;

			return sb.toString();

		}
	}
	
	public class TransactionResponse extends AbstractTransactionResponse {
		
		/**
		 * A non-empty transaction message decides first. "approved" is returned as is, and
		 * "declined" prefers the CCG response message, then the CCG error message. "error" first
		 * maps the pad-cancel text to "Cancelled by user", then tries the same two fields.
		 * Otherwise the message itself is returned; for example, "declined" with both CCG fields
		 * empty yields "declined".
		 */
		@Override
		public String getUserErrorMessage() {
			if (!Strings.isEmpty(getTransactionMessage())) {
				if (getTransactionMessage().equalsIgnoreCase("approved")) {
					return getTransactionMessage();	
				} 
				else if (getTransactionMessage().equalsIgnoreCase("declined")) {
					if (!Strings.isEmpty(getCCGResponseMessage())) {
						return getCCGResponseMessage();
					}
					if (!Strings.isEmpty(getCCGErrorMessage())) {
						return getCCGErrorMessage();
					}
				}
				else if (getTransactionMessage().equalsIgnoreCase("error")) {

					if (getCCGErrorMessage()!=null && (getCCGErrorMessage().indexOf("Cancel received from POS or PIN pad")>=0)) {
						return "Cancelled by user";
					}
					
					if (!Strings.isEmpty(getCCGResponseMessage())) {
						return getCCGResponseMessage();
					}
					if (!Strings.isEmpty(getCCGErrorMessage())) {
						return getCCGErrorMessage();
					}
				}	
				return getTransactionMessage();
			} 
			else if (getTransactionResultCode() != null) {
			
				// With no message, the result code decides. "0" yields an empty string, an empty
				// code means the operation did not finish, and any other code, such as "43", is
				// put in parentheses after the error prefix.
				String transactionResultCode = getTransactionResultCode();
				if (!transactionResultCode.equals(String.valueOf(APPROVED))) {
					if (transactionResultCode.isEmpty()) {
						return "DataCap: Operation not completed";
					} else
						return "DataCap Error (" + transactionResultCode + ")";
				} else {
					// success
					return "";
				}
			}

			// With neither a message nor a result code, the empty string matches the success case.
			return "";
		}

	}


}
