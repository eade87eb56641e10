/*
 * Drives a Moneris EMV pinpad through a native Windows bridge library. init lets only one thread
 * initialize at a time. It installs and loads the bridge DLLs and registers the assembly handler.
 * It can also initialize device keys, and then it calls finishAPDInit. APDStartTransaction copies
 * the processor's merchant, location, port and timeout settings into a new TransactionRequest, and
 * each process method sets a tender type before delegating to the base class. doSubmitTransaction
 * passes the request object itself to the native submitTransaction and turns a missing result into
 * a response with call status "1".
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

/**
 * Moneris EMV / IPP320
 */
public class APDMonerisEMVImpl extends AbstractAPD {
	private static final Logger logger = LoggerFactory.getLogger(APDMonerisEMVImpl.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Implemented by the bridge DLL loaded in initDeviceInterface. A call made before that load
	 * throws a linkage Error, which doSubmitTransaction catches because it catches Throwable.
	 */
	native TransactionResponse submitTransaction(Object request);
	/**
	 * The int result is not read by init; the handler is given the lib directory with a trailing
	 * backslash.
	 */
	native int registerAssemblyHandler(String szString, boolean WriteToLog);

	/**
	 * Inner, non-static class, so each instance is bound to this processor; APDStartTransaction is
	 * where the shown code creates one. Every field starts as an empty string, zero or false,
	 * except the pinpad timeouts.
	 */
	public class TransactionRequest extends AbstractTransactionRequest<TransactionResponse> {
		private String AMSURL = "";
		private int AMSPort = 0;
		private int AMSTimeout = 0;
		private String CardAcceptorName = "";
		private String TerminalLocationAddress = "";
		private String TerminalLocationCity = "";
		private String TerminalLocationState = "";
		private String TerminalLocationZIP = "";
		private String USBPortName = "";
		private boolean ManualEntry = false;
		private String CCAddress = "";
		private String CCZIP = "";
		private String RetentionDate = "";
		/**
		 * These default to 10 but are replaced in APDStartTransaction: data entry takes
		 * CommandTimeout, while PIN entry and swipe both take PromptTimeout.
		 */
		private int PinpadDataEntryTimeout = 10;
		private int PinpadPINEntryTimeout = 10;
		private int PinpadSwipeCardTimeout = 10;
		private String LogLocation = "";

		public TransactionResponse processAPDPayment() {
			// Payment, refund and void choose debit or credit from the flag set in
			// APDStartTransaction; auth and capture always use the credit tender type.
			setTenderType(isIsDebitCard() ? TENDER_TYPE_DEBIT_CARD : TENDER_TYPE_CC);
			return (TransactionResponse) super.processAPDPayment();
		}

		public TransactionResponse processAPDAuth() {
			setTenderType(TENDER_TYPE_CC);
			return (TransactionResponse) super.processAPDAuth();
		}

		public TransactionResponse processAPDCapture() {
			setTenderType(TENDER_TYPE_CC);
			return (TransactionResponse) super.processAPDCapture();
		}

		public TransactionResponse processAPDRefund() {
			setTenderType(isIsDebitCard() ? TENDER_TYPE_DEBIT_CARD : TENDER_TYPE_CC);
			return (TransactionResponse) super.processAPDRefund();
		}

		public TransactionResponse processAPDVoid() {
			setTenderType(isIsDebitCard() ? TENDER_TYPE_DEBIT_CARD : TENDER_TYPE_CC);
			return (TransactionResponse) super.processAPDVoid();
		}

		public TransactionResponse processAPDVoidOfCredit() {
			setTenderType(TENDER_TYPE_DEBIT_CARD);
			return (TransactionResponse) super.processAPDVoidOfCredit();
		}

		/**
		 * Wallet saves use their own tender type whatever the debit flag holds.
		 */
		public TransactionResponse processAPDWalletSave() {
			setTenderType(TENDER_TYPE_WALLET);
			return (TransactionResponse) super.processAPDWalletSave();
		}

		public TransactionResponse doSubmitTransaction() {
			// With WriteToLog off, the request is logged only in the catch block below.
			if (WriteToLog)
				logger.info("REQUEST: " + toString());

			TransactionResponse response = null;
			try {
				response = submitTransaction(this);
				if (response == null) {
					logger.error("RESPONSE: null");
				} else if (response.isTransactionMessageMatch("Host Connection Error") || response.isTransactionMessageMatch("Merchant")) {
					logger.info("REQUEST(HOST PARAMS): " + toDebugString());
					logger.info("RESPONSE: " + response.toString());
				} else if (WriteToLog) {
					logger.info("RESPONSE: " + response.toString());
				}
			} catch (Throwable th) {
				// Skipped when WriteToLog is on, because the request line was already written
				// before the call.
				if (!WriteToLog)
					logger.error("REQUEST: " + toString());
				logger.info("REQUEST(HOST PARAMS): " + toDebugString());
				logger.error("Exception from submitTransaction: " + th);
			}

			// Reached both when the native call returned null and when it threw. The caller always
			// gets a non-null response; in those cases it carries call status "1" and no other
			// fields set here.
			if (response == null) {
				// Communications error
				response = new TransactionResponse();
				response.setCallStatus("1");
			}

			return response;
		}

		public String getAMSURL() {
			return AMSURL;
		}
		public void setAMSURL(String AMSURL) {
			this.AMSURL = AMSURL;
		}
		public int getAMSPort() {
			return AMSPort;
		}
		public void setAMSPort(int AMSPort) {
			this.AMSPort = AMSPort;
		}
		public int getAMSTimeout() {
			return AMSTimeout;
		}
		public void setAMSTimeout(int AMSTimeout) {
			this.AMSTimeout = AMSTimeout;
		}
		public String getCardAcceptorName() {
			return CardAcceptorName;
		}
		public void setCardAcceptorName(String CardAcceptorName) {
			this.CardAcceptorName = CardAcceptorName;
		}
		public String getTerminalLocationAddress() {
			return TerminalLocationAddress;
		}
		public void setTerminalLocationAddress(String TerminalLocationAddress) {
			this.TerminalLocationAddress = TerminalLocationAddress;
		}
		public String getTerminalLocationCity() {
			return TerminalLocationCity;
		}
		public void setTerminalLocationCity(String TerminalLocationCity) {
			this.TerminalLocationCity = TerminalLocationCity;
		}
		public String getTerminalLocationState() {
			return TerminalLocationState;
		}
		public void setTerminalLocationState(String TerminalLocationState) {
			this.TerminalLocationState = TerminalLocationState;
		}
		public String getTerminalLocationZIP() {
			return TerminalLocationZIP;
		}
		public void setTerminalLocationZIP(String TerminalLocationZIP) {
			this.TerminalLocationZIP = TerminalLocationZIP;
		}
		public String getUSBPortName() {
			return USBPortName;
		}
		public void setUSBPortName(String USBPortName) {
			this.USBPortName = USBPortName;
		}
		public String getCCAddress() {
			return CCAddress;
		}
		public void setCCAddress(String CCAddress) {
			this.CCAddress = CCAddress;
		}
		public String getCCZip() {
			return CCZIP;
		}
		public void setCCZip(String CCZIP) {
			this.CCZIP = CCZIP;
		}
		public int getPinpadDataEntryTimeout() {
			return PinpadDataEntryTimeout;
		}
		public void setPinpadDataEntryTimeout(int PinpadDataEntryTimeout) {
			this.PinpadDataEntryTimeout = PinpadDataEntryTimeout;
		}
		public int getPinpadPINEntryTimeout() {
			return PinpadPINEntryTimeout;
		}
		public void setPinpadPINEntryTimeout(int PinpadPINEntryTimeout) {
			this.PinpadPINEntryTimeout = PinpadPINEntryTimeout;
		}
		public int getPinpadSwipeCardTimeout() {
			return PinpadSwipeCardTimeout;
		}
		public void setPinpadSwipeCardTimeout(int PinpadSwipeCardTimeout) {
			this.PinpadSwipeCardTimeout = PinpadSwipeCardTimeout;
		}
		public String getLogLocation() {
			return LogLocation;
		}
		public void setLogLocation(String location) {
			LogLocation = location;
		}
		public boolean isManualEntry() {
			return ManualEntry;
		}
		public void setManualEntry(boolean ManualEntry) {
			this.ManualEntry = ManualEntry;
		}
		public String getRetentionDate() {
			return RetentionDate;
		}
		public void setRetentionDate(String RetentionDate) {
			this.RetentionDate = RetentionDate;
		}

		/**
		 * Lists only order and card-entry fields; host values are logged separately through
		 * toDebugString in doSubmitTransaction. ReferenceID appears only when it is non-null and
		 * non-empty.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("TransactionType:").append(getTransactionType()).append(", TenderType:").append(getTenderType()).append(", ClientTransactionID:").append(getClientTransactionID()).
			   append(", OrderAmount:").append(getOrderAmount()).append(", OrderDescriptor:").append(getOrderDescriptor()).append(", OrderID:").append(getOrderID()).
			   append(", CCAddress:").append(CCAddress).append(", CCZIP:").append(CCZIP).
			   append(", ManualEntry:").append(ManualEntry);
			if (getReferenceID() != null && !getReferenceID().isEmpty()) {
				sb.append(", ReferenceID:").append(getReferenceID());
			}
			return sb.toString();
		}

	}

	public class TransactionResponse extends AbstractTransactionResponse {
		String CCGAVSAddress;
		String CCGAVSZIP;
		String CCGCSC;
		String AMSTransactionID;

		/**
		 * Example traces. With an empty message and result code "0" or null, the result is null.
		 * With code "" it is "PinPad Device: Operation not completed", and with code "5" it is
		 * "ActivePinPad result code: 5". With a non-empty message and CCG error
		 * "PospadError:Pospad Error Code: 099", it is "Pinpad Timeout".
		 */
		public String getUserErrorMessage() {
			if (getTransactionMessage() == null || getTransactionMessage().isEmpty()) {
				// A null or "0" result code with no message means there is nothing to report, so
				// null is returned.
				if (getTransactionResultCode() != null && !getTransactionResultCode().equals("0")) {
					if (getTransactionResultCode().isEmpty())
						return "PinPad Device: Operation not completed";
					return "ActivePinPad result code: " + getTransactionResultCode();
				}
				return null;
			} else if (getCCGErrorMessage() != null && !getCCGErrorMessage().isEmpty() && getCCGErrorMessage().startsWith("PospadError:")) {
				// replace removes every occurrence of the prefix, not only the leading one, before
				// the timeout comparison.
				String error_message = getCCGErrorMessage().replace("PospadError:",  "");
				if (error_message.equalsIgnoreCase("Pospad Error Code: 099"))
					return "Pinpad Timeout";
				return error_message;
			}

			return getTransactionMessage();
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			// MaskedNumber is filled from getLastFourDigits, and CustomerCTR starts on its own
			// line.
			sb.append("TransactionMessage:").append(getTransactionMessage()).append(", TransactionResultCode:").append(getTransactionResultCode()).append(", AMSTransactionID:").append(getAMSTransactionID()).
			   append(", CardType:").append(getCardType()).append(", MaskedNumber:").append(getLastFourDigits()).
			   append(", CCGResultCode:").append(getCCGResultCode()).append(", CCGResponseMessage:").append(getCCGResponseMessage()).append(", CCGErrorMessage:").append(getCCGErrorMessage()).
			   append(", CCGAUTHCode:").append(getCCGAUTHCode()).append(", CCGAVSAddress:").append(getCCGAVSAddress()).append(", CCGAVSZIP:").append(getCCGAVSZIP()).
			   append(", CCGCSC:").append(getCCGCSC()).append(", CallStatus:").append(getCallStatus()).append("\nCustomerCTR:").append(getCustomerCTR());
			return sb.toString();
		}

		public String getCCGAVSAddress() {
			return CCGAVSAddress;
		}

		public void setCCGAVSAddress(String cCGAVSAddress) {
			CCGAVSAddress = cCGAVSAddress;
		}

		public String getCCGAVSZIP() {
			return CCGAVSZIP;
		}

		public void setCCGAVSZIP(String cCGAVSZIP) {
			CCGAVSZIP = cCGAVSZIP;
		}

		public String getCCGCSC() {
			return CCGCSC;
		}

		public void setCCGCSC(String cCGCSC) {
			CCGCSC = cCGCSC;
		}

		public String getAMSTransactionID() {
			return AMSTransactionID;
		}

		public void setAMSTransactionID(String aMSTransactionID) {
			AMSTransactionID = aMSTransactionID;
		}
	}

	/**
	 * Null until initDeviceInterface passes the lib path check, then holds that path.
	 * APDStartTransaction copies it into each request, so requests built before init carry null.
	 */
	String LogLocation = null;

	// IPP320 specific initialization is done here. finishAPDInit is called at the end to complete
	// the standard initialization
	@Override
	public void init(Parameters p, Session session) {
		// Set isInitBusy to true so we don't allow parallel initialization and then (via finally)
		// to false whether we return via error or completed init
		if (!setIsInitBusy(true)) {
			// A second caller returns without sending anything on its session, and it must not
			// clear the busy flag the first caller still holds.
			logger.warn("Moneris EMV processor already busy initializing, exiting this thread now");
			return;
		}
		try {
			// First initialize the device interface
			String error = initDeviceInterface(p);
			if (error != null) {
				// The failure goes back over the session and finishAPDInit is skipped; the finally
				// block still clears the busy flag.
				sendInitFailResponse(error, session);
				return;
			}

			// Now initialize Device Keys if needed
			if (getParameter(p, "initDeviceKeys").equalsIgnoreCase("true")) {
				// Runs only when the initDeviceKeys parameter equals "true" in any case, and only
				// after the native bridge has loaded.
				error = initDeviceKeys();
				if (error != null) {
					sendInitFailResponse(error, session);
					return;
				}
			}

			// Now that device interface is initialized, we can continue with standard full initialization
			finishAPDInit();

		} finally {
			// Runs on the early returns too, so a failed init never leaves the processor marked
			// busy.
			setIsInitBusy(false);
		}
	}

	// Returns null if everything went well, else returns error string
	private String initDeviceInterface(Parameters p) {
		// Do we need to initialize the DLL interface?
		if (isInitReady(p)) {
			// If isInitReady returns true, no need for further init
			logger.info("Moneris IPP320 interface is already initialized...");
			// When isInitReady reports true, nothing is reinstalled or reloaded; init still goes
			// on to the key step and finishAPDInit.
			return null;
		}

		logger.info("Initializing Moneris IPP320 interface ...");

		// Common processor setup must succeed before any file is installed; its error string
		// becomes the init failure.
		String error = doCommonInit(p);
		if (!Strings.isEmpty(error)) {
			logger.info("Error from doCommonInit: " + error);
			return error;
		}

		// Get the activenet_home directory, in which the .dll files are installed
		String activenet_home = getLibPath();
		// The lib path is both where the DLLs are installed and the log location later given to
		// requests.
		if(activenet_home != null && activenet_home.length() > 0) {
			LogLocation = activenet_home;
			logger.info("activenet_home is: " + activenet_home);
		} else {
			logger.info("invalid activenet home, terminate initialization");
			return "Invalid lib path";
		}

		try {
			// Ensure all required DLL's are copied to exact right location (if needed)

			// Make sure JNIDotNetBridgeMoneris.dll is installed
		    String java_home = System.getProperty("java.home");
		    logger.info("Java homedir: " + java_home);
		    logger.info("Classloader: " + getClass().getClassLoader());
			String dll_file = "JNIDotNetBridgeMoneris.dll";
			// The bridge is loaded from a "WS"-prefixed file name. For lib path C:\an, the
			// resource JNIDotNetBridgeMoneris.dll is installed as
			// C:\an\WSJNIDotNetBridgeMoneris.dll, while the other two DLLs keep their own names.
			String bridge_dll = activenet_home + "\\WS" + dll_file;
			File dll_target = new File(bridge_dll);
			if (!AbstractProcessor.installFile(this, dll_file, dll_target)) {
			}

			// Make sure ActivePinPad.dll is installed
			dll_file = "ActivePinPad.dll";
			dll_target = new File(activenet_home + "\\" + dll_file);
			if (!AbstractProcessor.installFile(this, dll_file, dll_target)) {
			}

			// Make sure Nst.dll is installed
			dll_file = "Nst.dll";
			dll_target = new File(activenet_home + "\\" + dll_file);
			if (!AbstractProcessor.installFile(this, dll_file, dll_target)) {
			}

			// Load the bridging DotNet Dll
			try {
				// System.load needs an absolute path, which bridge_dll is when the lib path is
				// absolute.
				System.load(bridge_dll);
				logger.info(bridge_dll + " loaded");
			} catch (Exception e) {
				logger.info("Exception loading " + bridge_dll + ": " + e.getMessage());
				return (e.getMessage());
			}

			// Native logging is on only for the exact word "yes" in any case, unlike
			// initDeviceKeys, which checks for "true".
			boolean JNIWriteToLog = getParameter(p, "JNIWriteToLog").equalsIgnoreCase("yes");
			registerAssemblyHandler(activenet_home + "\\", JNIWriteToLog);
			logger.info("Assembly handler location registered: " + activenet_home  + "\\");
		} catch (Throwable th) {
			logger.error("Init error: " + th);
			// Some Throwables have no message, so their toString is returned to keep the result
			// non-null; init treats any non-null string as failure.
			return th.getMessage() != null ? th.getMessage() : th.toString();
		}

		showMessage("Moneris IPP320 interface initialization completed");

		return null;
	}

	private String initDeviceKeys() {
		logger.info("initDeviceKeys...");
		try {
			// Get empty ITransactionRequest
			ITransactionRequest<TransactionResponse> request = APDStartTransaction(null, false);
			logger.info("Requesting library to initialize device keys...");
			TransactionResponse response = request.initializeDevice();
			// A non-zero result code is returned as the error text itself. For example, code "5"
			// makes init send "5" as the failure.
			if (response.getTransactionResultCode() != null && !response.getTransactionResultCode().equals("0")) {
				logger.info("Device keys initialization error: " + response.getTransactionResultCode() + "; Message: " + response.getTransactionMessage());
				return response.getTransactionResultCode();
			} else if (response.checkCallStatusFailed()) {
				logger.info("Device keys initialization exceptions...");
				return "Device keys initialization failed";
			}
		} catch (Exception e) {
			logger.error("Exception initializing device keys: " + e.getMessage());
			return e.getMessage();
		}

		logger.info("Device keys initialization completed");
		return null;
	}

	@Override
	public ITransactionRequest APDStartTransaction(HashMap<String, Object> param, boolean isDebitCard) {
		// Missing credentials or URL are only logged; the request is still built and returned.
		if (Strings.isEmpty(MerchantUser) || Strings.isEmpty(MerchantPassword) || Strings.isEmpty(PaymentPlatformURL))
			logger.error("APDStartTransaction; one or more AMS values missing");

		TransactionRequest request = new TransactionRequest();
		request.setTerminalLocationAddress(LocationAddress);
		request.setTerminalLocationCity(LocationCity);
		request.setTerminalLocationState(LocationState);
		request.setTerminalLocationZIP(LocationZIP);

		request.setCardAcceptorName(LocationName);
		request.setMerchantDescriptor(MerchantDescriptor);

		request.setMerchantUser(MerchantUser);
		request.setMerchantPassword(MerchantPassword);
		request.setAMSURL(PaymentPlatformURL);
		request.setAMSPort(PaymentPlatformPort);
		request.setAMSTimeout(PaymentPlatformTimeout);

		request.setTerminalNumber(TerminalNumber);
		request.setUSBPortName(CommPortName);
		request.setPinpadDataEntryTimeout(CommandTimeout);
		request.setPinpadPINEntryTimeout(PromptTimeout);
		request.setPinpadSwipeCardTimeout(PromptTimeout);

		request.setWriteToLog(WriteToLog);
		request.setLogLocation(LogLocation);

		// Ensures we know if debit card or credit card
		request.setIsDebitCard(isDebitCard);

		// Applied after all processor settings, so values it sets on the request replace those set
		// above.
		addCommonParameters(param, request);

		return request;

	}

	/**
	 * Only writes to the log; nothing is sent to the session.
	 */
	private void showMessage(String message) {
		logger.info(message);
	}

}
