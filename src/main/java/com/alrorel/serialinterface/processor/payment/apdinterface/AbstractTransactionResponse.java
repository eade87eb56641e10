/*
 * Collects the fields of a payment device or gateway reply and turns them into one message for the
 * user. Setters fill the result codes and messages, and getUserErrorMessage then reads
 * TransactionMessage, TransactionResultCode and the CCG fields in a fixed order of checks to pick
 * one string. toString gives a log line in which the account ID is masked by maskedValue.
 */
package com.alrorel.serialinterface.processor.payment.apdinterface;

public class AbstractTransactionResponse {
  /**
   * Every field starts as null, so each getter returns null until its setter has run.
   */
  private String TransactionMessage = null;
  private String TransactionResultCode = null;
  
  private String ClientTransactionId = null;
  private String TransactionId = null;
  private String CCGResultCode = null;
  private String CCGAUTHCode = null;
  private String CCGTransactionId = null;
  private String CCGErrorMessage = null;
  private String CCGResponseMessage = null;
  private String LastFourDigits = null;
  private String CCExpMonth = null;
  private String CCExpYear = null;
  private String AccountID = null;
  private String Amount = null;
  private String MerchantCTR = null;
  private String CustomerCTR = null;
  private String CardType = null;
  private boolean NeedVerify = false;
  
  private String callStatus = null;
  
  /**
   * checkCallStatusFailed returns true only for this value.
   */
  public static final String CALL_STATUS_FAILED = "1";
  
  /**
   * With no TransactionMessage, the result code decides. Null or "0" gives null, "12" gives
   * "ActivePinPad result code: 12", and an empty code gives the generic not-completed text.
   */
  public String getUserErrorMessage() {
    if (TransactionMessage == null || TransactionMessage.isEmpty()) {
      if (TransactionResultCode == null || TransactionResultCode.equals("0")) 
        return null;
      else if (!TransactionResultCode.isEmpty()) {
        return "ActivePinPad result code: " + TransactionResultCode;
      } else {
        return "PinPad Device: Operation not completed";
      }
    }
    
    
    // Code "43" maps known CCG result and error pairs to short texts; for example, result "258"
    // with an error starting "*ICC CARD STILL PRESENT" gives the remove-card text. Under other
    // codes, the CCG error itself is returned only when it contains "timeout" in any case. All
    // other cases fall back to TransactionMessage.
    if (CCGErrorMessage != null && !CCGErrorMessage.isEmpty()) {
      if (TransactionResultCode != null && TransactionResultCode.equals("43")) {
        if ("3".equals(CCGResultCode) && CCGErrorMessage.startsWith("*SLR COMMUNICATIONS ERROR"))
          return "Transaction not completed";
        if ("258".equals(CCGResultCode)) {
          if (CCGErrorMessage.startsWith("*ICC CARD STILL PRESENT"))
            return "Transaction aborted. Instruct customer to remove card.";
          if (CCGErrorMessage.startsWith("*SLR COMMUNICATIONS ERROR"))
            return "Transaction aborted.";
        }
      } else if (CCGErrorMessage.toLowerCase().indexOf("timeout") >= 0)
        return CCGErrorMessage;
      return TransactionMessage;
    }
    // Reached only with a non-empty TransactionMessage, so the startsWith call below always has a
    // string to work on. The "idle" check is case-sensitive.
    if (CCGResponseMessage != null && CCGResponseMessage.indexOf("idle") >= 0) {
      return CCGResponseMessage;
    } else if ("-1".equals(TransactionResultCode) && TransactionMessage.startsWith("Failed to init PaymentDevice, please check log for detail")) {
      return "Cannot communicate with PIN pad device, please check connection";
    }
    return TransactionMessage;
  }
  /**
   * Case-insensitive substring test. A null or empty message gives false, an empty matcher matches
   * any non-empty message, and a null matcher throws NullPointerException.
   */
  public boolean isTransactionMessageMatch(String aMatcher) {
    String lMessage = getTransactionMessage();
    if (lMessage == null || lMessage.isEmpty()) 
      return false;
    if (lMessage.toLowerCase().indexOf(aMatcher.toLowerCase()) < 0)
      return false;
    return true;
  }
  public String getCCGResultCode() {
    return CCGResultCode;
  }
  public void setCCGResultCode(String aCCGResultCode) {
    this.CCGResultCode = aCCGResultCode;
  }
  public String getCCGResponseMessage() {
    return CCGResponseMessage;
  }
  public void setCCGResponseMessage(String aCCGResponseMessage) {
    this.CCGResponseMessage = aCCGResponseMessage;
  }
  public String getCCGErrorMessage() {
    return CCGErrorMessage;
  }
  public void setCCGErrorMessage(String aCCGErrorMessage) {
    this.CCGErrorMessage = aCCGErrorMessage;
  }
  public String getCCGAUTHCode() {
    return CCGAUTHCode;
  }
  public void setCCGAUTHCode(String aCCGAUTHCode) {
    this.CCGAUTHCode = aCCGAUTHCode;
  }
  public String getTransactionMessage() {
    return TransactionMessage;
  }
  public void setTransactionMessage(String TransactionMessage) {
    this.TransactionMessage = TransactionMessage;
  }
  public String getTransactionResultCode() {
    return TransactionResultCode;
  }
  public void setTransactionResultCode(String TransactionResultCode) {
    this.TransactionResultCode = TransactionResultCode;
  }
  public String getCardType() {
    return CardType;
  }
  
  public void setCardType(String cardType) {
    CardType = cardType;
  }
  
  public String getLastFourDigits() {
    return LastFourDigits;
  }
  
  public void setLastFourDigits(String lastFourDigits) {
    LastFourDigits = lastFourDigits;
  }
  
  public String getAccountID() {
    return AccountID;
  }
  
  public void setAccountID(String accountId) {
    AccountID = accountId;
  }
  public String getMerchantCTR() {
    return MerchantCTR;
  }
  public void setMerchantCTR(String merchantCTR) {
    MerchantCTR = merchantCTR;
  }
  public String getCustomerCTR() {
    return CustomerCTR;
  }
  public void setCustomerCTR(String customerCTR) {
    CustomerCTR = customerCTR;
  }

  /**
   * All three of these getters return an empty string in this class.
   */
  public String getCCGAVSAddress() {
    return "";
  }

  public String getCCGAVSZIP() {
    return "";
  }

  public String getCCGCSC() {
    return "";
  }

public String getCallStatus() {
	return callStatus;
}

public void setCallStatus(String callStatus) {
	this.callStatus = callStatus;
}

/**
 * Returns true only when callStatus is "1"; null or any other value gives false.
 */
protected boolean checkCallStatusFailed() {
	if (CALL_STATUS_FAILED.equals(getCallStatus()))
		return true;
	return false;		
}

@Override
public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("TransactionMessage:").append(TransactionMessage).append(", TransactionResultCode:").append(TransactionResultCode)
      .append(", ClientTransactionId:").append(ClientTransactionId).append(", TransactionID:").append(TransactionId)
      .append(", CardType:").append(CardType).append(", MaskedNumber:").append(LastFourDigits)
      .append(", AccountId:").append(maskedValue(getAccountID()))
      .append(", CCGResultCode:").append(CCGResultCode)
      .append(", CCGResponseMessage:").append(CCGResponseMessage)
      .append(", CCGErrorMessage:").append(CCGErrorMessage)
      .append(", CCGAUTHCode:").append(CCGAUTHCode)
      .append(", CCExpYear:").append(CCExpYear)
      .append(", CCExpMonth:").append(CCExpMonth)
      .append(", CallStatus:").append(callStatus)
      .append("\nMerchantCTR:").append(MerchantCTR)
      .append("\nCustomerCTR:").append(CustomerCTR)
   ;
  return sb.toString();
}
/**
 * Null or empty input is returned unchanged, and values of up to five characters become "****".
 * Longer values keep only their last four characters, so "1234567890" becomes "***7890". Any
 * exception gives "*".
 */
private String maskedValue(String aValue) {
 	try {
 		if (aValue == null || aValue.length() == 0)
 		  return aValue;
 		if (aValue.length() <= 5)
 			return "****";
 		return "***" + aValue.substring(aValue.length() - 4);
 	} catch (Exception e) {
 		return "*";
 	}
}

public String getClientTransactionID() {
	return ClientTransactionId;
}
public void setClientTransactionID(String clientTransactionID) {
	ClientTransactionId = clientTransactionID;
}
/**
 * Reads the TransactionId field under the AMS name; toString prints it as TransactionID.
 */
public String getAMSTransactionID() {
	return TransactionId;
}
public void setAMSTransactionID(String transactionID) {
	TransactionId = transactionID;
}
public String getCCGTransactionId() {
	return CCGTransactionId;
}
public void setCCGTransactionId(String cCGTransactionId) {
	CCGTransactionId = cCGTransactionId;
}
public String getCCExpMonth() {
	return CCExpMonth;
}
public void setCCExpMonth(String cCExpMonth) {
	CCExpMonth = cCExpMonth;
}
public String getCCExpYear() {
	return CCExpYear;
}
public void setCCExpYear(String cCExpYear) {
	CCExpYear = cCExpYear;
}
public String getAmount() {
	return Amount;
}
public void setAmount(String amount) {
	Amount = amount;
}
/**
 * Defaults to false and is only stored and returned here.
 */
public boolean isNeedVerify() {
  return NeedVerify;
}
public void setNeedVerify(boolean needVerify) {
  NeedVerify = needVerify;
}

}
