/*
 * Handles one kind of websocket request. It gathers merchant settings and card fields into a
 * request object, passes that object to a native library and sends back the parsed reply. init
 * first fills the merchant settings, either from its parameters or from a remote fetch that also
 * decrypts a password. It then copies native library files into the lib folder, loads the bridge,
 * registers that folder and answers the session with success or the error text. process accepts
 * one request at a time through the isBusy flag, dispatches on the method name and returns the
 * DecryptResponse under "amsResponse". The native methods work only after doInit has loaded the
 * bridge library.
 */
package com.alrorel.serialinterface.processor.securewallet;

import DrateFen.Tools.Encryption;
import DrateFen.Tools.Parameters;
import DrateFen.Tools.Strings;

import com.alrorel.serialinterface.processor.AbstractProcessor;
import com.alrorel.serialinterface.websocket.data.WebSocketRequestParameter;
import com.alrorel.serialinterface.websocket.data.WebSocketResponse;
import com.alrorel.serialinterface.websocket.data.WebSocketResponseStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.jetty.websocket.api.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the merchant settings that init gathers and the busy flags that serialize init and request
 * handling. Both inner classes are non-static, so every request and response object belongs to an
 * instance of this processor.
 */
public class SecureWalletProcessor
  extends AbstractProcessor
{
  private static final Logger logger = LoggerFactory.getLogger(SecureWalletProcessor.class);
  
  private static final long serialVersionUID = 1L;
  private String libPath = "";
  /**
   * True while a request or an init is running. process refuses new requests while it is set, and
   * setIsInitBusy writes it too, so requests are also refused during init.
   */
  private boolean isBusy = false;
  /**
   * Static, so every processor instance in the JVM shares it: while one init runs on any instance,
   * a second init on any instance is turned away.
   */
  private static boolean isInitBusy = false;
  /**
   * Used only in log messages. It holds "init" during init, the request method name during
   * process, and "" once init ends.
   */
  private String strBusyRequestFunction = null;
  /**
   * Passed to the native registerAssemblyHandler along with the library folder.
   */
  boolean WriteToLog = true;
  
  /**
   * These six settings are filled by getAMSInfo during init and copied into every DecryptRequest.
   * They keep their empty or zero defaults when neither source supplies them.
   */
  private String MerchantDescriptor = "";
  private String MerchantUser = "";
  private String MerchantPassword = "";
  private String PaymentPlatformURL = "";
  private int PaymentPlatformPort = 0;
  private int PaymentPlatformTimeout = 0;
  
  /**
   * Implemented by the bridge library that doInit loads. It is called with the lib folder path
   * ending in a backslash, and its return value is not read.
   */
  native int registerAssemblyHandler(String assemblyPath, boolean writeToLog);
  
  /**
   * Receives a DecryptRequest typed as Object. A null result is replaced by doSubmitRequest with a
   * failed response.
   */
  native DecryptResponse submitRequest(Object request);
  
  /**
   * Stores the parameters through the inherited setParameter; nothing native is loaded until init
   * runs.
   */
  public SecureWalletProcessor(Parameters p) {
    setParameter(p);
  }
  




  @Override
  public void init(Parameters p, Session session)
  {
    // A false result means another init holds the static flag, so this thread returns without
    // sending any response to its session.
    if (!setIsInitBusy(true))
    {
      logger.warn("SecureWallet processor already busy initializing, exiting this thread now");
      return;
    }
    try
    {
      // doInit returns null on success or an error text on failure, so exactly one of the two
      // replies below is sent.
      String errorMsg = doInit(p);
      if (errorMsg != null) {
        sendResponse(WebSocketResponseStatus.failed, errorMsg, session);
      } else {
        sendResponse(WebSocketResponseStatus.success, "", session);
      }
    }
    finally {
      // Runs even if sending the reply throws, so the static flag is released and later init calls
      // are not locked out.
      setIsInitBusy(false);
    } }
  
  /**
   * Returns null when every step finished, otherwise an error message. getAMSInfo runs first and
   * only logs its failures, so init can succeed with empty merchant settings.
   */
  private String doInit(Parameters p) {
    logger.info("Initializing Secure Wallet interface ...");
    getAMSInfo(p);
    try
    {
      String java_home = System.getProperty("java.home");
      logger.info("Java.home: " + java_home);
      
      String activenet_home = getLibPath();
      // A null or empty lib path stops init before any file is copied.
      if ((activenet_home == null) || (activenet_home.length() <= 0)) {
        logger.info("invalid activenet home, terminate initialization");
        return "Invalid lib path";
      }
      logger.info("activenet_home is: " + activenet_home);
      logger.info("Classloader: " + getClass().getClassLoader());
      
      String dll_file = "JNIDotNetBridgeSecureWallet.dll";
      // The bridge is copied under a WS-prefixed name, and that prefixed path is the one
      // System.load uses below. For example, lib path C:\lib and a file X.dll give C:\lib\WSX.dll.
      String bridge_dll = activenet_home + "\\WS" + dll_file;
      File dll_target = new File(bridge_dll);
      installFile(this, dll_file, dll_target);
      

      // The other files keep their own names and go straight into the lib folder.
      dll_file = "ActiveMagTek.dll";
      dll_target = new File(activenet_home + "\\" + dll_file);
      installFile(this, dll_file, dll_target);
      
      dll_file = "log4net.dll";
      dll_target = new File(activenet_home + "\\" + dll_file);
      installFile(this, dll_file, dll_target);
      
      dll_file = "Nst.dll";
      dll_target = new File(activenet_home + "\\" + dll_file);
      installFile(this, dll_file, dll_target);
      
      dll_file = "ActiveMagTek.dll.config";
      dll_target = new File(activenet_home + "\\" + dll_file);
      // The config file goes through installLogConfigFile rather than installFile.
      installLogConfigFile(this, dll_file, dll_target);
      
      try
      {
        // System.load takes an absolute file name. It runs only after all files have been copied
        // into the folder.
        System.load(bridge_dll);
        logger.info(bridge_dll + " loaded");
      }
      catch (Throwable e) {
        logger.info("Exception loading " + bridge_dll + ": " + e.getMessage());
        return e.getMessage();
      }
      
      // Must follow System.load, because native methods are linked only once their library is
      // loaded. Otherwise the call throws UnsatisfiedLinkError, which the outer catch turns into
      // an error message.
      registerAssemblyHandler(activenet_home + "\\", WriteToLog);
      logger.info("Assembly handler location registered: " + activenet_home + "\\");
    }
    catch (Throwable th)
    {
      logger.error("Init error: " + th);
      // Falls back to toString when the message is null, so doInit never returns null here, which
      // init would read as success.
      return th.getMessage() != null ? th.getMessage() : th.toString();
    }
    
    logger.info("Secure Wallet interface initialization completed");
    return null;
  }
  
  /**
   * Reads a named value and logs it unless the name matches the rule above. Matching is on the
   * lowercased name, so "MerchantPassword" and "sessionId" are not logged, while "AMSURL" is.
   */
  private static String getParameter(Parameters p, String name) {
    String s = p.getString(name);
    String lowerName = name.toLowerCase();
    // Credentials and session tokens are kept out of the log
    if ((lowerName.indexOf("password") < 0) && (lowerName.indexOf("session") < 0) && (lowerName.indexOf("token") < 0))
    {
      logger.info("Param: " + name + "=" + s);
    }
    return s;
  }
  
  /**
   * Claims or releases the init lock. A claim while the lock is held returns false and changes
   * nothing. A release while it is free only warns and then proceeds. Both paths that return true
   * also set isBusy and strBusyRequestFunction.
   */
  private boolean setIsInitBusy(boolean isBusy) {
    if ((isInitBusy) && (isBusy)) {
      logger.warn("setIsInitBusy true, was already busy with " + strBusyRequestFunction);
      return false;
    }
    if ((!isInitBusy) && (!isBusy))
    {
      logger.warn("setIsInitBusy false, was not busy");
    }
    
    this.isBusy = isBusy;
    
    isInitBusy = isBusy;
    strBusyRequestFunction = (isBusy ? "init" : "");
    return true;
  }
  
  /**
   * Sends a status and message through a fresh WebSocketResponse that carries no value.
   */
  private static void sendResponse(WebSocketResponseStatus status, String msg, Session session) {
    WebSocketResponse<Boolean> webSocketResponse = new WebSocketResponse<>();
    webSocketResponse.sendResponse(status, msg, session);
  }
  
  /**
   * Handles one request. The busy flag admits one at a time, the method name picks the handler,
   * and the reply carries the DecryptResponse in a map.
   */
  @Override
  public void process(WebSocketRequestParameter p, Session session) {
    String requestFunction = p.getMethod();
    
    // The flag is checked and set under one lock, so two requests cannot both pass.
    synchronized (this) {
      if (isBusy) {
        logger.info("SecureWalletProcessor; Cannot process requested function (" + requestFunction + "), still processing last request " + strBusyRequestFunction);
        sendResponse(WebSocketResponseStatus.failed, "Busy processing previous request ... please retry ...", session);
        return;
      }
      // Claimed inside the lock. Every exit below clears it again, and the finally block clears it
      // even on paths that throw.
      isBusy = true;
    }
    
    WebSocketResponse<Map> response = new WebSocketResponse<>();
    
    try {
      strBusyRequestFunction = requestFunction;
      
      logger.info("SecureWalletProcessor; Processing " + requestFunction + "...");
      


      // The JSON parameters become a map. A null or empty map is rejected before any dispatch.
      HashMap<String, Object> transactionRequestParam = p.getJsonParameterToObject(HashMap.class);
      
      if ((transactionRequestParam == null) || (transactionRequestParam.size() <= 0)) {
        logger.error("SecureWalletProcessor; Invalid request parameters for " + requestFunction);
        isBusy = false;
        sendResponse(WebSocketResponseStatus.failed, "Missing request parameters", session);
        return;
      }
      
      DecryptResponse requestResponse = null;
      
      // Only this one method name is recognized, compared case-insensitively; any other name gets
      // "Unknown request type".
      if (requestFunction.equalsIgnoreCase("generateCCWalletIDFromEncryptedInput")) {
        requestResponse = generateCCWalletIDFromEncryptedInput(transactionRequestParam);
      } else {
        logger.error("SecureWalletProcessor; Unknown request type: " + requestFunction);
        isBusy = false;
        sendResponse(WebSocketResponseStatus.failed, "Unknown request type", session);
        return;
      }
      
      // A null here comes from generateCCWalletIDFromEncryptedInput when a required field is
      // missing.
      if (requestResponse == null) {
        logger.error("SecureWalletProcessor; Request not processed: " + requestFunction);
        isBusy = false;
        sendResponse(WebSocketResponseStatus.failed, "Response handler not found", session);
        return;
      }
      
      HashMap<String, Object> temp = new HashMap<>();
      // The reply value is a map with the single key "amsResponse".
      temp.put("amsResponse", requestResponse);
      
      response.setValue(temp);
      
      // Cleared before the reply goes out, so a request sent as soon as the client sees the reply
      // is not refused as busy.
      isBusy = false;
      response.sendResponse(WebSocketResponseStatus.success, "", session);
    }
    catch (Exception e)
    {
      // Also catches a ClassCastException from generateCCWalletIDFromEncryptedInput when a field
      // arrives as a non-string JSON value, such as a number.
      logger.error("SecureWalletProcessor; Exception processing request " + requestFunction + "; " + e.getMessage());
      
      isBusy = false;
      response.sendResponse(WebSocketResponseStatus.exception, "Exception processing request", session);
    }
    finally {
      logger.info("SecureWalletProcessor; Done processing " + requestFunction);
      isBusy = false;
    }
  }
  


  /**
   * Builds a request from the merchant settings and thirteen map keys. It returns null at the
   * first key that is absent. Lookups are exact-case, so "transactionid" does not satisfy
   * "TransactionID". Empty strings pass the check.
   */
  private DecryptResponse generateCCWalletIDFromEncryptedInput(HashMap<String, Object> param) { DecryptRequest request = new DecryptRequest();
    request.setPaymentPlatformURL(PaymentPlatformURL);
    request.setPaymentPlatformPort(PaymentPlatformPort);
    request.setPaymentPlatformTimeout(PaymentPlatformTimeout);
    request.setMerchantDescriptor(MerchantDescriptor);
    request.setMerchantUser(MerchantUser);
    request.setMerchantPassword(MerchantPassword);
    
    // process already rejects a null or empty map, so this check only matters for other callers.
    if (param == null) {
      return null;
    }
    

    // Each value is cast to String. A key present with a non-string value throws instead of
    // returning null.
    String val = (String)param.get("TransactionID");
    if (val == null) {
      logger.info("SecureWalletProcessor, missing transactionid param");
      return null;
    }
    request.setTransactionID(val);
    
    val = (String)param.get("RequestKey");
    if (val == null) {
      logger.info("SecureWalletProcessor, missing requestkey param");
      return null;
    }
    request.setRequestKey(val);
    
    val = (String)param.get("ccexp");
    if (val == null) {
      logger.info("SecureWalletProcessor, missing ccexp param");
      return null;
    }
    request.setCardExpiration(val);
    
    val = (String)param.get("ccaccountholder");
    if (val == null) {
      logger.info("SecureWalletProcessor, missing ccaccountholder param");
      return null;
    }
    request.setCardholderAccountName(val);
    
    val = (String)param.get("ccaccountzip");
    if (val == null) {
      logger.info("SecureWalletProcessor, missing ccaccountzip param");
      return null;
    }
    request.setCardholderAccountZip(val);
    
    val = (String)param.get("enccsc");
    if (val == null) {
      logger.info("SecureWalletProcessor, missing enccsc param");
      return null;
    }
    request.setCardCSC(val);
    
    val = (String)param.get("enctrack2");
    if (val == null) {
      logger.info("SecureWalletProcessor, missing enctrack2 param");
      return null;
    }
    request.setEncryptionEncTrack2(val);
    
    val = (String)param.get("enctrack1");
    if (val == null) {
      logger.info("SecureWalletProcessor, missing enctrack1 param");
      return null;
    }
    request.setEncryptionEncTrack1(val);
    
    val = (String)param.get("encmp");
    if (val == null) {
      logger.info("SecureWalletProcessor, missing encmp param");
      return null;
    }
    request.setEncryptionEncMP(val);
    
    val = (String)param.get("encmpstatus");
    if (val == null) {
      logger.info("SecureWalletProcessor, missing encmpstatus param");
      return null;
    }
    request.setEncryptionMPStatus(val);
    
    val = (String)param.get("enksn");
    if (val == null) {
      logger.info("SecureWalletProcessor, missing encksn param");
      return null;
    }
    request.setEncryptionKSN(val);
    
    // Both of these keys are required. Because a missing one returns null, the DecryptRequest
    // defaults "1" and "2" are never sent from this path.
    val = (String)param.get("enccardtype");
    if (val == null) {
      logger.info("SecureWalletProcessor, missing enccardtype param");
      return null;
    }
    request.setEncryptionCardType(val);
    
    val = (String)param.get("encblocktype");
    if (val == null) {
      logger.info("SecureWalletProcessor, missing encblocktype param");
      return null;
    }
    request.setEncryptionBlockType(val);
    
    // doSubmitRequest never returns null, so the caller's RequestKey can be copied onto the reply
    // without a check.
    DecryptResponse response = doSubmitRequest(request);
    response.setRequestKey(request.getRequestKey());
    
    return response;
  }
  
  /**
   * Takes settings from parameters first. If user, password and URL are all non-empty it stops
   * there. Otherwise it fetches user, URL and an encrypted password from serviceHost plus fnFetch.
   * Descriptor, port and timeout come only from parameters.
   */
  private void getAMSInfo(Parameters p)
  {
    try {
      MerchantDescriptor = getParameter(p, "MerchantDescriptor");
      MerchantUser = getParameter(p, "MerchantUser");
      MerchantPassword = getParameter(p, "MerchantPassword");
      PaymentPlatformURL = getParameter(p, "AMSURL");
      // If getInt throws on the port, the catch skips the timeout line, so the timeout keeps its
      // previous value.
      PaymentPlatformPort = getInt(getParameter(p, "AMSPort"));
      PaymentPlatformTimeout = getInt(getParameter(p, "AMSTimeout"));
    }
    catch (Exception e)
    {
      logger.error("Exception parsing params: " + e.getMessage());
    }
    
    // The descriptor, port and timeout are not part of this check.
    if ((!Strings.isEmpty(MerchantUser)) && (!Strings.isEmpty(MerchantPassword)) && (!Strings.isEmpty(PaymentPlatformURL)))
    {
      return;
    }
    
    String serviceHost = null;
    String fnFetch = null;
    String sessionId = null;
    String tokenId = null;
    
    try
    {
      serviceHost = getParameter(p, "serviceHost");
      fnFetch = getParameter(p, "fnFetch");
      sessionId = getParameter(p, "sessionId");
      tokenId = getParameter(p, "tokenId");
    }
    catch (Exception e)
    {
      logger.error("Exception parsing params needed to get AMS info: " + e.getMessage());
    }
    
    if ((!Strings.isEmpty(serviceHost)) && (!Strings.isEmpty(fnFetch)))
    {
      // A slash is added if needed. For example, serviceHost "h/api", fnFetch "info" and tokenId
      // "t1" give "h/api/info?tokenId=t1". Without a tokenId no query string is added.
      if (!serviceHost.endsWith("/")) {
        serviceHost = serviceHost + "/";
      }
      String urlParams = "";
      if (!Strings.isEmpty(tokenId)) {
        urlParams = urlParams + "?tokenId=" + tokenId;
      }
      String fetchUrl = serviceHost + fnFetch + urlParams;
      
      try
      {
        // Logs the address without the query, so the tokenId does not reach the log.
        logger.info("getAMSInfo: " + serviceHost + fnFetch);
        // The sessionId is passed to fetchObject separately from the address. Any reply that is
        // not a String is rejected.
        Object obj = fetchObject(fetchUrl, sessionId);
        if (obj == null) {
          logger.error("getAMSInfo; no response");
          return;
        }
        if (!(obj instanceof String))
        {
          logger.error("getAMSInfo; unexpected response");
          return;
        }
        String amsInfo = (String)obj;
        
        // The reply is parsed as &-separated key=value pairs. For example, "AMSURL=u&MAU=m" sets
        // the URL to u and the user to m. Unknown keys are ignored, and empty pieces between two &
        // signs are skipped.
        StringTokenizer st = new StringTokenizer(amsInfo, "&");
        String seed = null;
        String encryptedPassword = null;
        while (st.hasMoreTokens()) {
          StringTokenizer stKeyVal = new StringTokenizer(st.nextToken(), "=");
          if (!stKeyVal.hasMoreTokens()) {
            // A piece made only of "=" yields no tokens and ends parsing, so pairs after it are
            // ignored.
            break;
          }
          
          String key = stKeyVal.nextToken();
          // Only the text up to the next "=" is kept: "MAU=a=b" gives "a". A key with no "=" gets
          // "".
          String val = stKeyVal.hasMoreTokens() ? stKeyVal.nextToken() : "";
          
          if (key.equalsIgnoreCase("AMSURL"))
          {
            PaymentPlatformURL = val;
          }
          else if (key.equalsIgnoreCase("MAU"))
          {
            MerchantUser = val;
          }
          else if (key.equalsIgnoreCase("MAPW"))
          {
            encryptedPassword = val;
          }
          else if (key.equalsIgnoreCase("MASD"))
          {
            seed = val;
          }
        }
        // The password is replaced only when both the encrypted value and the seed arrived.
        // Otherwise any password from the parameters is kept.
        if ((!Strings.isEmpty(encryptedPassword)) && (!Strings.isEmpty(seed)))
        {

          Encryption enc = new Encryption(seed);
          MerchantPassword = enc.decryptString(encryptedPassword);
        } else {
          logger.error("getAMSInfo; Missing data needed to process info");
        }
      } catch (Throwable th) {
        logger.error("getAMSInfo; exception getting data: " + th.getMessage());
      }
      
      // Checks the final state, whichever source filled each value.
      if ((Strings.isEmpty(MerchantUser)) || (Strings.isEmpty(MerchantPassword)) || (Strings.isEmpty(PaymentPlatformURL)))
      {
        logger.error("getAMSInfo; one or more keys missing from response");
      }
      else
      {
        logger.info("getAMSInfo; succesfully fetched info [" + MerchantUser + "]");
      }
    }
    else
      logger.error("Required params not available for getAMSInfo");
  }

  /**
   * Never returns null. If the native call returns null or throws, a new response with CallStatus
   * "1" is used. That response has no raw text, so prepareResponse marks it "Request Error" with
   * "No response data received".
   */
  private DecryptResponse doSubmitRequest(DecryptRequest request)
  {
    DecryptResponse response = null;
    try {
      response = submitRequest(request);
      
      if (response == null)
      {
        logger.error("SecureWalletProcessor; Response from DLL is null");
      } else {
        // The raw reply is logged only at debug level.
        logger.debug("SecureWalletProcessor; RESPONSE from DLL: " + response.getRawResponse());
      }
    }
    catch (Throwable th) {
      logger.error("SecureWalletProcessor; Exception from submitRequest: " + th);
    }
    
    if (response == null) {
      response = new DecryptResponse();
      response.setCallStatus("1");
    }
    try {
      // A parse exception is logged, and the partly filled response is still returned.
      response.prepareResponse();
      
      logger.debug("PARSED RESPONSE: " + response.toString());

    }
    catch (Exception e)
    {
      logger.error("SecureWalletProcessor; Exception from prepareResponse: " + e);
    }
    return response;
  }
  

  /**
   * Field holder handed to submitRequest. Fields keep their defaults until set; card type defaults
   * to "1" and block type to "2".
   */
  public class DecryptRequest
  {
    String MerchantDescriptor = "";
    String MerchantUser = "";
    String MerchantPassword = "";
    String PaymentPlatformURL = "";
    int PaymentPlatformPort = 0;
    int PaymentPlatformTimeout = 0;
    
    String TransactionID = "";
    String EncryptionEncTrack1 = "";
    String EncryptionEncTrack2 = "";
    String EncryptionEncMP = "";
    String EncryptionKSN = "";
    String EncryptionMPStatus = "";
    String EncryptionCardType = "1";
    String EncryptionBlockType = "2";
    
    String CardExpiration = "";
    String CardholderAccountName = "";
    String CardholderAccountZip = "";
    String CardCSC = "";
    
    String RequestKey = "";
    

    @Override
    public String toString()
    {
      StringBuilder sb = new StringBuilder();
      // A non-empty password is printed as "xxxxx". Every other field is printed as stored.
      sb.append("MerchantDescriptor:").append(MerchantDescriptor).append(", MerchantUser:").append(MerchantUser).append(", MerchantPassword:").append(MerchantPassword.length() == 0 ? "" : "xxxxx").append(", PaymentPlatformURL:").append(PaymentPlatformURL).append(", PaymentPlatformPort:").append(PaymentPlatformPort).append(", PaymentPlatformTimeout:").append(PaymentPlatformTimeout).append(", TransactionID:").append(TransactionID).append(", EncryptionEncTrack1:").append(EncryptionEncTrack1).append(", EncryptionEncTrack2:").append(EncryptionEncTrack2).append(", EncryptionEncMP:").append(EncryptionEncMP).append(", EncryptionKSN:").append(EncryptionKSN).append(", EncryptionMPStatus:").append(EncryptionMPStatus).append(", EncryptionCardType:").append(EncryptionCardType).append(", EncryptionBlockType:").append(EncryptionBlockType).append(", CardExpiration:").append(CardExpiration).append(", CardholderAccountName:").append(CardholderAccountName).append(", CardholderAccountZip:").append(CardholderAccountZip).append(", CardCSC:").append(CardCSC).append(", RequestKey:").append(RequestKey);
      
      return sb.toString();
    }
    
    public DecryptRequest() {}
    
    public String getTransactionID() {
      return TransactionID;
    }
    
    public void setTransactionID(String transactionID)
    {
      TransactionID = transactionID;
    }
    
    public String getMerchantDescriptor()
    {
      return MerchantDescriptor;
    }
    
    public void setMerchantDescriptor(String merchantDescriptor)
    {
      MerchantDescriptor = merchantDescriptor;
    }
    
    public String getMerchantUser()
    {
      return MerchantUser;
    }
    
    public void setMerchantUser(String merchantUser)
    {
      MerchantUser = merchantUser;
    }
    
    public String getMerchantPassword()
    {
      return MerchantPassword;
    }
    
    public void setMerchantPassword(String merchantPassword)
    {
      MerchantPassword = merchantPassword;
    }
    
    public String getPaymentPlatformURL()
    {
      return PaymentPlatformURL;
    }
    
    public void setPaymentPlatformURL(String paymentPlatformURL) {
      PaymentPlatformURL = paymentPlatformURL;
    }
    
    public int getPaymentPlatformPort()
    {
      return PaymentPlatformPort;
    }
    
    public void setPaymentPlatformPort(int paymentPlatformPort)
    {
      PaymentPlatformPort = paymentPlatformPort;
    }
    
    public int getPaymentPlatformTimeout()
    {
      return PaymentPlatformTimeout;
    }
    
    public void setPaymentPlatformTimeout(int paymentPlatformTimeout)
    {
      PaymentPlatformTimeout = paymentPlatformTimeout;
    }
    
    public String getEncryptionEncTrack1()
    {
      return EncryptionEncTrack1;
    }
    
    public void setEncryptionEncTrack1(String encTrack1)
    {
      EncryptionEncTrack1 = encTrack1;
    }
    
    public String getEncryptionEncTrack2()
    {
      return EncryptionEncTrack2;
    }
    
    public void setEncryptionEncTrack2(String encTrack2)
    {
      EncryptionEncTrack2 = encTrack2;
    }
    
    public String getEncryptionEncMP()
    {
      return EncryptionEncMP;
    }
    
    public void setEncryptionEncMP(String encMP)
    {
      EncryptionEncMP = encMP;
    }
    
    public String getEncryptionKSN()
    {
      return EncryptionKSN;
    }
    
    public void setEncryptionKSN(String encKSN)
    {
      EncryptionKSN = encKSN;
    }
    
    public String getEncryptionMPStatus()
    {
      return EncryptionMPStatus;
    }
    
    public void setEncryptionMPStatus(String encMPStatus)
    {
      EncryptionMPStatus = encMPStatus;
    }
    
    public String getEncryptionCardType()
    {
      return EncryptionCardType;
    }
    
    public void setEncryptionCardType(String encCardType)
    {
      EncryptionCardType = encCardType;
    }
    
    public String getEncryptionBlockType()
    {
      return EncryptionBlockType;
    }
    
    public void setEncryptionBlockType(String encBlockType)
    {
      EncryptionBlockType = encBlockType;
    }
    
    public String getCardExpiration()
    {
      return CardExpiration;
    }
    
    public void setCardExpiration(String cardExpiration)
    {
      CardExpiration = cardExpiration;
    }
    
    public String getCardholderAccountName()
    {
      return CardholderAccountName;
    }
    
    public void setCardholderAccountName(String cardholderAccountName)
    {
      CardholderAccountName = cardholderAccountName;
    }
    
    public String getCardholderAccountZip()
    {
      return CardholderAccountZip;
    }
    
    public void setCardholderAccountZip(String cardholderAccountZip)
    {
      CardholderAccountZip = cardholderAccountZip;
    }
    
    public String getCardCSC()
    {
      return CardCSC;
    }
    
    public void setCardCSC(String cardCSC) {
      CardCSC = cardCSC;
    }
    
    public String getRequestKey() {
      return RequestKey;
    }
    
    public void setRequestKey(String requestKey) {
      RequestKey = requestKey;
    }
  }
  
  /**
   * Holds the raw reply text set through setRawResponse and the fields that prepareResponse parses
   * from it.
   */
  public class DecryptResponse
  {
    String RequestKey = null;
    
    String RawResponse = null;
    /**
     * Set to "1" by doSubmitRequest when no native reply was available; otherwise it is whatever
     * setCallStatus last stored.
     */
    String CallStatus = null;
    String ResponseStatus = null;
    String ResponseMessage = null;
    String TransactionStatus = null;
    String TransactionResult = null;
    String TransactionMessage = null;

    String AccountID = null;
    String LastFourDigits = null;
    String CardType = null;
    
    public DecryptResponse() {}
    
    public String getRawResponse()
    {
      return RawResponse;
    }
    
    public void setRawResponse(String rawResponse)
    {
      RawResponse = rawResponse;
    }
    
    /**
     * Fills the parsed fields from RawResponse. It must run before the getters below return
     * anything but null.
     */
    public void prepareResponse()
    {
      String rawResponse = getRawResponse();
      if ((rawResponse == null) || (rawResponse.length() == 0)) {
        ResponseStatus = "Request Error";
        ResponseMessage = "No response data received";
        return;
      }
      

      // Text with no "&" is treated as an error message. For example, "timeout" gives
      // ResponseStatus "Request Error" and ResponseMessage "timeout", and so does a single pair
      // such as "ResponseStatus=SUCCESS".
      int t = rawResponse.indexOf("&");
      if (t < 0) {
        ResponseStatus = "Request Error";
        ResponseMessage = rawResponse;
        return;
      }
      

      // For example, "ResponseStatus=SUCCESS&LastFourDigits=1234" sets those two fields. Unknown
      // keys are ignored, and a repeated key keeps its last value.
      StringTokenizer st = new StringTokenizer(rawResponse, "&");
      
      while (st.hasMoreTokens()) {
        StringTokenizer stKeyVal = new StringTokenizer(st.nextToken(), "=");
        if (!stKeyVal.hasMoreTokens()) {
          // A piece made only of "=" ends parsing, so the pairs after it are not read.
          break;
        }
        String key = stKeyVal.nextToken();
        String val = stKeyVal.hasMoreTokens() ? stKeyVal.nextToken() : "";
        
        if (key.equalsIgnoreCase("ResponseStatus"))
        {
          ResponseStatus = val;
        }
        else if (key.equalsIgnoreCase("ResponseMessage"))
        {
          ResponseMessage = val;
        }
        else if (key.equalsIgnoreCase("AccountID"))
        {
          AccountID = val;
        }
        else if (key.equalsIgnoreCase("LastFourDigits"))
        {
          LastFourDigits = val;
        }
        else if (key.equalsIgnoreCase("CardType"))
        {
          CardType = val;
        }

        // A separate chain from the one above. No key matches both, so each pair still sets at
        // most one field.
        if (key.equalsIgnoreCase("TransactionStatus"))
        {
          TransactionStatus = val;
        }
        else if (key.equalsIgnoreCase("TransactionResult"))
        {
          TransactionResult = val;
        }
        else if (key.equalsIgnoreCase("TransactionMessage"))
        {
          TransactionMessage = val;
        }
      }
    }
    
    public String getCallStatus()
    {
      return CallStatus;
    }
    
    public void setCallStatus(String callStatus)
    {
      CallStatus = callStatus;
    }
    
    public String getResponseStatus()
    {
      return ResponseStatus;
    }
    
    public String getResponseMessage()
    {
      return ResponseMessage;
    }
    
    public String getAccountID() {
      return AccountID;
    }
    
    public String getLastFourDigits() {
      return LastFourDigits;
    }
    
    public String getCardType() {
      return CardType;
    }
    
    public String getUserErrorMessage()
    {
      // Returns null when ResponseStatus is null or equals "SUCCESS" in any case. Otherwise it
      // returns the message, or "Unknown Error" when the message is null or empty.
      if ((ResponseStatus != null) && (!ResponseStatus.equalsIgnoreCase("SUCCESS"))) {
        return (ResponseMessage != null) && (!ResponseMessage.isEmpty()) ? ResponseMessage : "Unknown Error";
      }
      
      return null;
    }
    

    public String getTransactionStatus()
    {
      return TransactionStatus;
    }
    
    public String getTransactionResult()
    {
      return TransactionResult;
    }
    
    public String getTransactionMessage()
    {
      return TransactionMessage;
    }
    
    public String getRequestKey() {
      return RequestKey;
    }
    
    public void setRequestKey(String requestKey) {
      RequestKey = requestKey;
    }
    
    @Override
    public String toString()
    {
      StringBuilder sb = new StringBuilder();
      // Includes the computed user error message, and omits RequestKey and RawResponse.
      sb.append("ResponseStatus:").append(ResponseStatus).append(", ResponseMessage:").append(ResponseMessage).append(", AccountID:").append(AccountID).append(", LastFourDigits:").append(LastFourDigits).append(", CardType:").append(CardType).append(", TransactionStatus:").append(TransactionStatus).append(", TransactionResult:").append(TransactionResult).append(", TransactionMessage:").append(TransactionMessage).append(", UserErrorMessage:").append(getUserErrorMessage()).append(", CallStatus:").append(CallStatus);
      

      return sb.toString();
    }
  }
}
