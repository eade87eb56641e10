/*
 * Holds the settings and order data for one payment device request and turns each named operation
 * into a transaction type before it is submitted. Callers fill the fields through the setters and
 * then call one process method. That method overwrites TransactionType and calls
 * doSubmitTransaction, whose result of type T is returned unchanged. The base doSubmitTransaction
 * returns null, so an instance whose class does not override it gets null from every process
 * method. The private fields are shared state read by every process method, toString and
 * toDebugString, and they stay on the object after submission.
 */
package com.alrorel.serialinterface.processor.payment.apdinterface;

import DrateFen.Tools.Strings;

public abstract class AbstractTransactionRequest<T> implements ITransactionRequest<T> {
  /**
   * Tender types values
  */
  public static String TENDER_TYPE_CC = "CC_RETAIL";
  public static String TENDER_TYPE_DEBIT_CARD = "DEBIT";
  public static String TENDER_TYPE_WALLET = "WALLET";
  
  /**
   * Transaction types
   */
  public static String TRANSACTION_TYPE_SALE = "SALE";
  public static String TRANSACTION_TYPE_CREDIT = "CREDIT";
  public static String TRANSACTION_TYPE_CREDIT_OTHER_CARD = "CREDITOTHER";
  public static String TRANSACTION_TYPE_AUTH = "AUTH";
  public static String TRANSACTION_TYPE_CAPTURE = "CAPTURE";
  public static String TRANSACTION_TYPE_VOID = "VOID";
  public static String TRANSACTION_TYPE_VOIDOFCREDIT = "VOIDOFCREDIT";
  public static String TRANSACTION_TYPE_SAVE = "SAVE";
  public static String TRANSACTION_TYPE_SAVE_AUTH = "SAVEPREAUTH";
  /**
   * Package-private, unlike the other types, so code outside this package gets this type onto a
   * request through initializeDevice rather than through the constant.
   */
  static String TRANSACTION_TYPE_INIT_DEVICE = "INIT";
  public static String TRANSACTION_TYPE_ADMIN_PAIR = "PAIR";
  public static String TRANSACTION_TYPE_ADMIN_UNPAIR = "UNPAIR";
  public static String TRANSACTION_TYPE_ADMIN_ENABLE_TOKENIZATION = "ENABLETOKENIZATION";
  public static String TRANSACTION_TYPE_STALLED_TRANSACTION_CLEANUP = "STALLEDTRANSACTIONCLEANUP";
  
  /**
   * RefTransactionId is read and written through getReferenceID and setReferenceID, and whether it
   * is empty decides the refund type.
   */
  private String TransactionId = "";
  private String RefTransactionId = "";

  private String ClientTransactionId = "";
	private String TransactionType = "";
  private String TenderType = "";
  /**
   * The amount is kept as a string, defaults to "0", and is stored exactly as given, with no
   * parsing, format or range check in this class.
   */
  private String Amount = "0";
  private String CardType = "";
  private String OrderDescriptor = "";
  private String OrderId = "";
  private String MerchantDescriptor = "";
  private String MerchantUser = "";
  /**
   * The password is never printed in clear: toDebugString shows only a mask and toString leaves it
   * out.
   */
  private String MerchantPassword = "";
  /**
   * Field and accessor names keep this spelling; toDebugString prints the value under the label
   * AMS.
   */
  private String PaymenytPlatformURL = "";
  /**
   * Port and platform timeout default to 0 and are passed on as given, with no range check here.
   */
  private int PaymentPlatformPort = 0;
  private int PaymentPlatformTimeout = 0;
  private String MerchantNumber = "";
  private String ClientNumber = "";
  private boolean IsManualEntry = false;
  private String AccountId = "";
  private boolean ForceReversalAdviseForTest = false;
  private boolean IsDebitCard = false;
  private boolean IsNeedTransactionReceipt = true;
  /**
   * Defaults to 30 and is printed by toString together with IsNeedTransactionReceipt.
   */
  private int ReceiptTimeoutSeconds = 30;
  // External payment device pairing token
  private String PairingToken = "";

  private boolean IsUnattended = false;
  /**
   * CommPortName is exposed as getUSBPortName and setUSBPortName. DeviceIpPort is held as a
   * string, not a number.
   */
  private String CommPortName = "";
  private String DeviceIpAddress = "";
  private String DeviceIpPort = "";
  /**
   * Defaults to 0 and is only stored, returned and printed by toDebugString.
   */
  private int MaxSwipes = 0;
  private boolean PromptForTip = false;
  private boolean E2EEEnabled = true;

  /**
   * These three timeouts are exposed under other names: CommandTimeout as the pinpad data entry
   * timeout, PromptTimeout as the swipe card timeout and emptyTempTimeout as the PIN entry
   * timeout. Each defaults to 10, and no unit is stated in this class.
   */
  private int CommandTimeout = 10;
  private int PromptTimeout = 10;
  private int emptyTempTimeout = 10;
  private String LocationName = "";
  /**
   * LocationAddress and LocationZIP are exposed as getCCAddress/setCCAddress and
   * getCCZip/setCCZip.
   */
  private String LocationAddress = "";
  private String LocationCity = "";
  private String LocationState = "";
  private String LocationZIP = "";
  private String TerminalNumber = "";
  private String DeviceId = "";
  private String Language = "";
  /**
   * Stored and returned only; it appears in neither string form.
   */
  private String CachedObject = "";
  private boolean WriteToLog = false;
  private boolean IsBypassDefaultSystemProxyForDotNet = false;
  @Override
  public T initializeDevice() {
    setTransactionType(TRANSACTION_TYPE_INIT_DEVICE);
    return doSubmitTransaction();
  }
  
  /**
   * Run processPayment
   */
  @Override
  public T processAPDPayment() {
    // Each process method follows this pattern: it overwrites TransactionType and then submits, so
    // a type set earlier by the caller is replaced. The new type remains on the object afterwards
    // and shows up in toString.
    setTransactionType(TRANSACTION_TYPE_SALE);
    return doSubmitTransaction();
  }

  /**
   * Run processAuth
   */
  @Override
  public T processAPDAuth() {
    setTransactionType(TRANSACTION_TYPE_AUTH);
    return doSubmitTransaction();
  }

  /**
   * Run processCapture
   */
  @Override
  public T processAPDCapture() {
    setTransactionType(TRANSACTION_TYPE_CAPTURE);
    return doSubmitTransaction();
  }

  /**
   * Run processRefund
   */
  @Override
  public T processAPDRefund() {
    // The reference ID picks the credit type. A refund that carries the ID of an earlier
    // transaction, such as "12345", goes out as CREDIT; with the default empty ID it goes out as
    // CREDITOTHER.
    setTransactionType(!Strings.isEmpty(getReferenceID())?TRANSACTION_TYPE_CREDIT:TRANSACTION_TYPE_CREDIT_OTHER_CARD);
    return doSubmitTransaction();
  }

  /**
   * Run processVoid
   */
  @Override
  public T processAPDVoid() {
    setTransactionType(TRANSACTION_TYPE_VOID);
    return doSubmitTransaction();
  }

  /**
   * Run processVoidOfCredit
   */
  @Override
  public T processAPDVoidOfCredit() {
    setTransactionType(TRANSACTION_TYPE_VOIDOFCREDIT);
    return doSubmitTransaction();
  }

  /**
   * Run processWalletSave
   */
  @Override
  public T processAPDWalletSave() {
    setTransactionType(TRANSACTION_TYPE_SAVE);
    return doSubmitTransaction();
  }

  /**
   * Pair the PIN pad device
   */
  public T processAPDPinPadPair() {
    // PairingToken is not touched here, so whatever token the caller set beforehand stays on the
    // request that is submitted.
    setTransactionType(AbstractTransactionRequest.TRANSACTION_TYPE_ADMIN_PAIR);
    return doSubmitTransaction();
  }

  /**
   * Unpair the PIN pad device
   */
  public T processAPDPinPadUnpair() {
    setTransactionType(AbstractTransactionRequest.TRANSACTION_TYPE_ADMIN_UNPAIR);
    return doSubmitTransaction();
  }

  /**
   * Enable tokenization on the PIN pad device
   */
  public T processAPDPinPadEnableTokenization() {
    setTransactionType(AbstractTransactionRequest.TRANSACTION_TYPE_ADMIN_ENABLE_TOKENIZATION);
    return doSubmitTransaction();
  }

  /**
   * Run handleStalledTransaction
   */
  public T processAPDHandleStalledTransaction() {
    // Stalled transaction cleanup uses the same set-then-submit path as the other operations.
    setTransactionType(AbstractTransactionRequest.TRANSACTION_TYPE_STALLED_TRANSACTION_CLEANUP);
    return doSubmitTransaction();
  }

  @Override
  public T doSubmitTransaction() {
    return null;
  }

  @Override
  public String toString() {
    StringBuilder  builder = new StringBuilder();
    builder.append("TransactionType:").append(TransactionType).append(", TransactionId:").append(TransactionId)
      .append(", RefTransactionId:").append(RefTransactionId).append(", OrderAmount:").append(Amount)
      .append(", OrderDescriptor:").append(OrderDescriptor).append(", OrderId:").append(OrderId)
      .append(", ClientTransactionId:").append(ClientTransactionId).append(", LocationName:").append(LocationName)
      .append(", LocationAddress:").append(LocationAddress).append(", LocationZIP:").append(LocationZIP)
      .append(", IsManualEntry:").append(IsManualEntry).append(", IsDebitCard:").append(IsDebitCard)
      .append(", Language:").append(Language).append(", IsNeedTransactionReceipt:").append(IsNeedTransactionReceipt)
      .append(", ReceiptTimeoutSeconds:").append(ReceiptTimeoutSeconds)
      .append(", CommandTimeout:").append(CommandTimeout)
      .append(", PromptTimeout:").append(PromptTimeout)
      .append(", PaymentPlatformTimeout:").append(PaymentPlatformTimeout)
      .append(", IsBypassDefaultSystemProxyForDotNet:").append(IsBypassDefaultSystemProxyForDotNet)
      ;
    return builder.toString();
  }


  public String toDebugString() {
    StringBuilder  builder = new StringBuilder();
	try {
	    // The password prints as a fixed run of X characters when set and as nothing when null or
	    // empty, so its length is never shown.
	    builder.append("AMS:").append(PaymenytPlatformURL)
	    .append(", Port:").append(PaymentPlatformPort)
	    .append(", User:").append(MerchantUser).append(", Pwd:").append(MerchantPassword !=null && !MerchantPassword.isEmpty()?"XXXXXXXXXXXXX":"")
	    .append(", Descriptor:").append(MerchantDescriptor)
	      .append(", Timeout:").append(PaymentPlatformTimeout)
	      .append(", CommPort:").append(CommPortName)
	      .append(", MerchantNumber:").append(MerchantNumber)
	      .append(", ClientNumber:").append(ClientNumber)
	      .append(", TerminalNumber:").append(TerminalNumber)
	      .append(", MaxSwipes:").append(MaxSwipes)
	      .append(", CommandTimeout:").append(CommandTimeout)
	      .append(", PromptTimeout:").append(PromptTimeout)
      .append(", deviceIpAddr:").append(DeviceIpAddress).append(", DeviceIpPort:").append(DeviceIpPort)
	    ;
	} catch (Throwable e) {
	    // Any Throwable raised while building the text is caught and returned as a message, so a
	    // debug print does not pass an error up to its caller.
	    return "toDebugString exception: " + e;
	}
    return builder.toString();
  }
  public String getTransactionId() {
    return TransactionId;
  }
  public void setTransactionId(String transactionId) {
    this.TransactionId = transactionId;
  }
  public String getTransactionType() {
    return TransactionType;
  }
  public void setTransactionType(String aTransactionType) {
    this.TransactionType = aTransactionType;
  }
  public String getClientTransactionID() {
    return ClientTransactionId;
  }
  public void setClientTransactionID(String aClientTransactionID) {
    this.ClientTransactionId = aClientTransactionID;
  }
  /**
   * The reference ID is held in RefTransactionId; processAPDRefund reads it to choose between
   * CREDIT and CREDITOTHER.
   */
  public String getReferenceID() {
    return RefTransactionId;
  }
  public void setReferenceID(String aReferenceID) {
    this.RefTransactionId = aReferenceID;
  }
  public String getOrderAmount() {
    return Amount;
  }
  /**
   * The amount string is stored as given; whatever submits the request must accept its format.
   */
  public void setOrderAmount(String aOrderAmount) {
    this.Amount = aOrderAmount;
  }
  public String getCardType() {
    return CardType;
  }
  
  public void setCardType(String cardType) {
    CardType = cardType;
  }
  
  public String getOrderDescriptor() {
    return OrderDescriptor;
  }
  public void setOrderDescriptor(String aOrderDescriptor) {
    this.OrderDescriptor = aOrderDescriptor;
  }
  public String getOrderID() {
    return OrderId;
  }
  public void setOrderID(String aOrderID) {
    this.OrderId = aOrderID;
  }

  public String getMerchantDescriptor() {
    return MerchantDescriptor;
  }
  public void setMerchantDescriptor(String aMerchantDescriptor) {
    this.MerchantDescriptor = aMerchantDescriptor;
  }
  public String getMerchantPassword() {
    return MerchantPassword;
  }
  public void setMerchantPassword(String aMerchantPassword) {
    this.MerchantPassword = aMerchantPassword;
  }
  public String getMerchantUser() {
    return MerchantUser;
  }
  public void setMerchantUser(String aMerchantUser) {
    this.MerchantUser = aMerchantUser;
  }
  
  public String getPaymenytPlatformURL() {
    return PaymenytPlatformURL;
  }
  public void setPaymenytPlatformURL(String aPaymenytPlatformURL) {
    this.PaymenytPlatformURL = aPaymenytPlatformURL;
  }

  public int getPaymentPlatformPort() {
    return PaymentPlatformPort;
  }
  public void setPaymentPlatformPort(int aPaymentPlatformPort) {
    this.PaymentPlatformPort = aPaymentPlatformPort;
  }
  public int getPaymentPlatformTimeout() {
    return PaymentPlatformTimeout;
  }
  public void setPaymentPlatformTimeout(int PaymentPlatformTimeout) {
    this.PaymentPlatformTimeout = PaymentPlatformTimeout;
  }
  public String getMerchantNumber() {
    return MerchantNumber;
  }
  public void setMerchantNumber(String aMerchantNumber) {
    this.MerchantNumber = aMerchantNumber;
  }
  public String getClientNumber() {
    return ClientNumber;
  }
  public void setClientNumber(String aClientNumber) {
    this.ClientNumber = aClientNumber;
  }
  public boolean isManualEntry() {
    return IsManualEntry;
  }
  
  public void setManualEntry(boolean aManualEntry) {
    this.IsManualEntry = aManualEntry;
  }
  public String getAccountID() {
    return AccountId;
  }
  
  public void setAccountID(String aAccountID) {
    this.AccountId = aAccountID;
  }
  
  public boolean isUnattended() {
    return IsUnattended;
  }
  
  public void setUnattended(boolean unattended) {
    this.IsUnattended = unattended;
  }
  /**
   * Returns CommPortName; the USB name appears only in these accessors, while toDebugString labels
   * the value CommPort.
   */
  public String getUSBPortName() {
    return CommPortName;
  }
  
  public void setUSBPortName(String USBPortName) {
    this.CommPortName = USBPortName;
  }

  public String getDeviceIpAddress() {
    return DeviceIpAddress;
  }

  public void setDeviceIpAddress(String aDeviceIpAddress) {
    this.DeviceIpAddress = aDeviceIpAddress;
  }

  public String getDeviceIpPort() {
    return DeviceIpPort;
  }

  public void setDeviceIpPort(String aDeviceIpPort) {
    this.DeviceIpPort = aDeviceIpPort;
  }

  public int getMaxSwipes() {
    return MaxSwipes;
  }
  
  public void setMaxSwipes(int maxSwipes) {
    this.MaxSwipes = maxSwipes;
  }
  
  public boolean isPromptForTip() {
    return PromptForTip;
  }
  
  public void setPromptForTip(boolean promptForTip) {
    this.PromptForTip = promptForTip;
  }
  
  public boolean isE2EEEnabled() {
    return E2EEEnabled;
  }
  
  public void setE2EEEnabled(boolean E2EEEnabled) {
    this.E2EEEnabled = E2EEEnabled;
  }
  /**
   * Backed by CommandTimeout, which toString and toDebugString print as CommandTimeout.
   */
  public int getPinpadDataEntryTimeout() {
    return CommandTimeout;
  }
  
  public void setPinpadDataEntryTimeout(int commandTimeout) {
    this.CommandTimeout = commandTimeout;
  }
  /**
   * Backed by PromptTimeout, which toString and toDebugString print as PromptTimeout.
   */
  public int getPinpadSwipeCardTimeout() {
    return PromptTimeout;
  }
  
  public void setPinpadSwipeCardTimeout(int promptTimeout) {
    this.PromptTimeout = promptTimeout;
  }
  
  public String getLocationName() {
    return LocationName;
  }
  public void setLocationName(String locationName) {
    this.LocationName = locationName;
  }
  /**
   * Backed by LocationAddress, which toString prints under that name.
   */
  public String getCCAddress() {
    return LocationAddress;
  }
  public void setCCAddress(String aCCAddress) {
    this.LocationAddress = aCCAddress;
  }
  public String getLocationCity() {
    return LocationCity;
  }
  public void setLocationCity(String locationCity) {
    this.LocationCity = locationCity;
  }
  public String getLocationState() {
    return LocationState;
  }
  public void setLocationState(String locationState) {
    this.LocationState = locationState;
  }
  /**
   * Backed by LocationZIP, which toString prints as LocationZIP.
   */
  public String getCCZip() {
    return LocationZIP;
  }
  public void setCCZip(String aCCZip) {
    this.LocationZIP = aCCZip;
  }
  public String getLanguage() {
    return Language;
  }
  public void setLanguage(String language) {
    this.Language = language;
  }
  public String getTerminalNumber() {
    return TerminalNumber;
  }
  public void setTerminalNumber(String terminalNumber) {
    this.TerminalNumber = terminalNumber;
  }
  public String getDeviceId() {
    return DeviceId;
  }
  public void setDeviceId(String deviceID) {
    this.DeviceId = deviceID;
  }
  
  public String getCachedObject() {
	return CachedObject;
  }
  
  public void setCachedObject(String aCachedObject) {
	CachedObject = aCachedObject;
  }

  public boolean isWriteToLog() {
	return WriteToLog;
  }
  
  public void setWriteToLog(boolean aWriteToLog) {
	WriteToLog = aWriteToLog;
  }

public String getTenderType() {
	return TenderType;
}

public void setTenderType(String tenderType) {
	TenderType = tenderType;
}

/**
 * Backed by emptyTempTimeout, which neither toString nor toDebugString prints.
 */
public int getPinpadPINEntryTimeout() {
	return emptyTempTimeout;
}

public void setPinpadPINEntryTimeout(int aTimeout) {
	emptyTempTimeout = aTimeout;
}

  public boolean isForceReversalAdviseForTest() {
    return ForceReversalAdviseForTest;
  }

  public void setForceReversalAdviseForTest(boolean forceReversalAdviseForTest) {
    this.ForceReversalAdviseForTest = forceReversalAdviseForTest;
  }

  public boolean isIsDebitCard() {
    return IsDebitCard;
  }

  public void setIsDebitCard(boolean isDebitCard) {
    this.IsDebitCard = isDebitCard;
  }

  public boolean isNeedTransactionReceipt() {
    return IsNeedTransactionReceipt;
  }

  /**
   * Defaults to true, so a receipt is requested unless the caller turns it off.
   */
  public void setIsNeedTransactionReceipt(boolean isNeedTransactionReceipt) {
    this.IsNeedTransactionReceipt = isNeedTransactionReceipt;
  }

  public int getReceiptTimeoutSeconds() {
    return ReceiptTimeoutSeconds;
  }

  public void setReceiptTimeoutSeconds(int receiptTimeoutSeconds) {
    this.ReceiptTimeoutSeconds = receiptTimeoutSeconds;
  }

  /**
   * Stored as given and printed by neither string form.
   */
  public void setPairingToken(String token) {
    PairingToken = token;
  }

  public String getPairingToken() {
    return PairingToken;
  }

  /**
   * Only stored and returned here; toString prints it with the other flags.
   */
  public boolean isBypassDefaultSystemProxyForDotNet()
  {
    return IsBypassDefaultSystemProxyForDotNet;
  }

  public void setIsBypassDefaultSystemProxyForDotNet(boolean isBypassDefaultSystemProxyForDotNet)
  {
    IsBypassDefaultSystemProxyForDotNet = isBypassDefaultSystemProxyForDotNet;
  }
}
