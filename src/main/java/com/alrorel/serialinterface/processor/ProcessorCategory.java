/*
 * Enumerates the processor categories, each pairing a constant with a display label returned by
 * description(). valueOf and name() work on the constant names, which are case-sensitive and
 * mostly lower-case, not on the labels. So a label can't be turned back into a constant through
 * valueOf.
 */
package com.alrorel.serialinterface.processor;

public enum ProcessorCategory{
	entrypoint ("Gate-kicker"),
	passproduction ("Pass Production"),
	posprintreceipt ("POS Printer / Cash Drawer"),
	apdemvelavon ("Ingenico iPP320 Pin Pad (Elavon EMV)"),
	apdpaymenttechemv ("Ingenico iPP320 Pin Pad (Paymentech EMV)"),
	apdmonerisemv ("Ingenico iPP320 Pin Pad (Moneris)"),
	securewallet ("MagneSafe Device"),
	apdpaxemv ("PAX Pin Pad [USB]"),
	apdpaxemvtcpip ("PAX Pin Pad [TCP/IP]"),
	apddatacapca ("Data Cap Pin Pad (CA)"),
	thermaldevice ("Thermal Device"),
	apddatacapus ("Data Cap Pin Pad (US)"),
	MagTek ("MagTek Reader/iPad"),
	apdmoneriscloud ("Moneris Cloud PIN Pad (P2Pe)"),
	posprinter ("EPSON POS Printer and MMF Cash Drawer"),
	apdopenedge ("OpenEdge iPP320 Pin Pad"),
	apdupa ("UPA Pin Pad (GlobalPayments SDK)"),
	apdupav2 ("UPA Pin Pad V2"),
	apdmonerisgo ("Moneris Go Cloud PIN Pad"),
	magtekexcellastx ("Magtek ExcellaSTX Check Scanner");
	/**
	 * Set once in the constructor, so each constant's label is fixed.
	 */
	private final String description;

	private ProcessorCategory(String description)
	  {
	    this.description = description;
	  }

	public String description() {
		return this.description;
	}
	
}
