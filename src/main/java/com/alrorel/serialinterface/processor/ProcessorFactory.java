/*
 * Keeps one static registry of live device processors and builds them from WebSocket initialize
 * requests. Each registry key is a client identifier, an underscore and the processor type. For
 * each requested type, initialize first destroys any previous processor under that key. It then
 * resolves the type to a ProcessorCategory, constructs and initializes the matching processor, and
 * stores it. Processors whose category is in the APD map are never destroyed, so a repeat
 * initialize finds the existing one and re-initializes it with the new parameters. findProcessor
 * and getProcessor read the same registry that destroy and initialize change.
 */
package com.alrorel.serialinterface.processor;

import DrateFen.Tools.Parameters;

import com.alrorel.serialinterface.processor.membership.EntryPointProcessor;
import com.alrorel.serialinterface.processor.membership.PassProductionProcessor;
import com.alrorel.serialinterface.processor.payment.APDEMVProcessor;
import com.alrorel.serialinterface.processor.payment.apdinterface.APDEMVDataCapCAImpl;
import com.alrorel.serialinterface.processor.payment.apdinterface.APDEMVDataCapUSImpl;
import com.alrorel.serialinterface.processor.payment.apdinterface.APDEMVElavonImpl;
import com.alrorel.serialinterface.processor.payment.apdinterface.APDEMVOpenEdgeImpl;
import com.alrorel.serialinterface.processor.payment.apdinterface.APDEMVPaxImpl;
import com.alrorel.serialinterface.processor.payment.apdinterface.APDEMVPaxTCPIPImpl;
import com.alrorel.serialinterface.processor.payment.apdinterface.APDEMVUpaImpl;
import com.alrorel.serialinterface.processor.payment.apdinterface.APDEMVUpaV2Impl;
import com.alrorel.serialinterface.processor.payment.apdinterface.APDMonerisCloudImpl;
import com.alrorel.serialinterface.processor.payment.apdinterface.APDMonerisEMVImpl;
import com.alrorel.serialinterface.processor.payment.apdinterface.APDMonerisGoImpl;
import com.alrorel.serialinterface.processor.payment.apdinterface.APDPaymentTechEMVImpl;
import com.alrorel.serialinterface.processor.payment.apdinterface.IAPD;
import com.alrorel.serialinterface.processor.pointofsale.GeneralPOSPrinterProcessor;
import com.alrorel.serialinterface.processor.pointofsale.POSPrintReceiptProcessor;
import com.alrorel.serialinterface.processor.scancheckdevice.MagtekExcellaSTXProcessor;
import com.alrorel.serialinterface.processor.securewallet.MagTekProcessor;
import com.alrorel.serialinterface.processor.securewallet.SecureWalletProcessor;
import com.alrorel.serialinterface.processor.thermaldevice.ThermalDeviceProcessor;
import com.alrorel.serialinterface.statistics.ReportVersionThread;
import com.alrorel.serialinterface.websocket.data.WebSocketRequest;
import com.alrorel.serialinterface.websocket.data.WebSocketRequestParameter;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.websocket.api.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessorFactory {

	private static final Logger logger = LoggerFactory.getLogger(ProcessorFactory.class);
	/**
	 * Hashtable methods are synchronized, but iterating its key set is not, which is why
	 * reportVersion locks on this map while scanning. For identifier "kiosk1" and type "apdupa"
	 * the key is "kiosk1_apdupa".
	 */
	private static Hashtable<String, Processor> processors = new Hashtable<>();
	/**
	 * Map of APD processor category to its implementation class.
	 */
	private static Map<ProcessorCategory,Class <? extends IAPD>> APD_PROCESSOR_MAP = new HashMap<>();
	
	static{
		// Each listed category is built as an APDEMVProcessor wrapped around a new instance of the
		// mapped class. Membership in this map also exempts a processor from destroy.
		APD_PROCESSOR_MAP.put(ProcessorCategory.apdemvelavon, APDEMVElavonImpl.class);
		APD_PROCESSOR_MAP.put(ProcessorCategory.apdmonerisemv, APDMonerisEMVImpl.class);
		APD_PROCESSOR_MAP.put(ProcessorCategory.apdpaymenttechemv, APDPaymentTechEMVImpl.class);
		APD_PROCESSOR_MAP.put(ProcessorCategory.apdpaxemv, APDEMVPaxImpl.class);
		APD_PROCESSOR_MAP.put(ProcessorCategory.apdpaxemvtcpip, APDEMVPaxTCPIPImpl.class);
		APD_PROCESSOR_MAP.put(ProcessorCategory.apddatacapca, APDEMVDataCapCAImpl.class);
		APD_PROCESSOR_MAP.put(ProcessorCategory.apddatacapus, APDEMVDataCapUSImpl.class);
		APD_PROCESSOR_MAP.put(ProcessorCategory.apdmoneriscloud, APDMonerisCloudImpl.class);
		APD_PROCESSOR_MAP.put(ProcessorCategory.apdopenedge, APDEMVOpenEdgeImpl.class);
		APD_PROCESSOR_MAP.put(ProcessorCategory.apdupa, APDEMVUpaImpl.class);
		APD_PROCESSOR_MAP.put(ProcessorCategory.apdupav2, APDEMVUpaV2Impl.class);
		APD_PROCESSOR_MAP.put(ProcessorCategory.apdmonerisgo, APDMonerisGoImpl.class);
	}
 
	/**
	 * Callers pass the group name with its trailing underscore already added, as initialize does,
	 * so the concatenation rebuilds the registry key. Returns null when nothing is registered
	 * under it.
	 */
	public static Processor findProcessor(String processorGroupName, String type) {
		return processors.get(processorGroupName+type);
	}
	/**
	 * Destroys and removes the named processor; APD processors are kept.
	 * @param processorName processor group name and type
	 */
	static void destroy(String processorName) {
		if (processorName == null) { return; }
		Processor processor = processors.get(processorName);
		if (processor != null) {
			ProcessorCategory category = processor.getCategory();
			if (category != null && APD_PROCESSOR_MAP.containsKey(category)) {
				return;
			}
			// The old processor is destroyed before its key is removed, so a later initialize for
			// the same key starts from a new instance.
			processor.destroy();
			processors.remove(processorName);
			logger.info("ProcessorFactory.destroy: " + processorName);
		}
	}

	public static void initialize(WebSocketRequest request, Session session) {
		List<WebSocketRequestParameter> parameters = request.getParameter();
		// Runs before any processor of this request is registered, so the version report fires
		// only when the registry held no key for this identifier yet.
		reportVersion(request.getIdentifier());
		String processorGroupName = request.getIdentifier() + "_";
		logger.info("ProcessorFactory request parameter size is " + parameters.size() + "; REQUEST: " + request.toString());
		for (WebSocketRequestParameter requestParameter : parameters) {
			String type = requestParameter.getProcessor();
			// Clears the old entry so the new processor replaces it. For APD categories this
			// returns early and the old entry stays for reuse below.
			destroy(processorGroupName+type);
			ProcessorCategory processorCategory = checkProcessorCategory(type);
			Parameters parameter = requestParameter.getParameters();
			Processor processor = null;
			// entrypoint and passproduction are matched case-sensitively and get their parameters
			// through setParameter before the one-argument init. The later branches match ignoring
			// case and pass the parameters to init directly.
			if (type.equals(ProcessorCategory.entrypoint.name())) { 
				processor = new EntryPointProcessor();
				processor.setCategory(ProcessorCategory.entrypoint);
				processor.setParameter(parameter);
				processor.init(session);
			}else if (type.equals(ProcessorCategory.passproduction.name())) {
				processor = new PassProductionProcessor();
				processor.setCategory(ProcessorCategory.passproduction);
				processor.setParameter(parameter);
				processor.init(session);
			}
			else if (type.equalsIgnoreCase(ProcessorCategory.posprintreceipt.name())) {
				// The receipt processor receives its parameters and session through its
				// constructor, and no init call is made here.
				processor = new POSPrintReceiptProcessor(parameter, session);
				processor.setCategory(ProcessorCategory.posprintreceipt);
			}
			else if (APD_PROCESSOR_MAP.containsKey(processorCategory)) {
				try {
					processor = findProcessor(processorGroupName, type);
					if (processor == null) {
						// newInstance uses the implementation's no-argument constructor. Its
						// checked exceptions are caught below, which leaves processor null and
						// leads to the failure log.
						processor = new APDEMVProcessor(APD_PROCESSOR_MAP.get(processorCategory).newInstance());
						processor.setCategory(processorCategory);
					}
					processor.init(parameter, session);
				} catch (InstantiationException | IllegalAccessException e1) {
					logger.error("Initialize failure for EMV pin pad processor " + processorGroupName + ", type " + type);
				}
			}
			else if (type.equalsIgnoreCase(ProcessorCategory.securewallet.name())) {
				processor = new SecureWalletProcessor(parameter);
				processor.setCategory(ProcessorCategory.securewallet);
				processor.init(parameter, session);
			}
			else if (type.equalsIgnoreCase(ProcessorCategory.thermaldevice.name())) {
				processor = new ThermalDeviceProcessor(parameter);
				processor.setCategory(ProcessorCategory.thermaldevice);
				processor.init(parameter, session);
			}
			else if (type.equalsIgnoreCase(ProcessorCategory.MagTek.name())) {
				processor = new MagTekProcessor(parameter);
				processor.setCategory(ProcessorCategory.MagTek);
				processor.init(parameter, session);
			}
			else if (type.equalsIgnoreCase(ProcessorCategory.posprinter.name())) {
				processor = new GeneralPOSPrinterProcessor(parameter, session);
				processor.setCategory(ProcessorCategory.posprinter);
 				processor.init(parameter, session);
			}
			else if (type.equalsIgnoreCase(ProcessorCategory.magtekexcellastx.name())) {
				processor = new MagtekExcellaSTXProcessor(parameter);
				processor.setCategory(ProcessorCategory.magtekexcellastx);
				processor.init(parameter, session);
			}
			// A type that matched no branch leaves processor null, so nothing is registered, and
			// any previous entry that destroy removed stays gone.
			if (processor != null) {
				processors.put(processorGroupName + type, processor);
				logger.info("ProcessorFactory; added: " + processorGroupName + type);
			}else {
				logger.error("Initialize failed for processor type: " + type);
			}
		}
		logger.info("Initialize done");
	}

	/**
	 * Maps a type string to a category by its lower-cased name, so "APDUPA" resolves to apdupa.
	 * MagTek's constant name contains capitals, so the lower-cased lookup fails and the
	 * case-insensitive check in the catch recovers it. Unknown names are logged and return null.
	 */
	private static ProcessorCategory checkProcessorCategory(String type) {
		try {
			return Enum.valueOf(ProcessorCategory.class, type.toLowerCase());
		} catch (IllegalArgumentException e) {
			if (type.equalsIgnoreCase(ProcessorCategory.MagTek.name())) {
				return ProcessorCategory.MagTek;
			}
			logger.error("Initialize failure, can not find processor category : " + type);
		}
		return null;
	}

	private static void reportVersion(String identifier) {
		boolean needReport = true;
		synchronized (processors) {
			// A prefix match on the bare identifier counts any existing key of this client,
			// whatever its type.
			for (String key : processors.keySet()) {
				if (key.startsWith(identifier)) {
					needReport = false;
					break;
				}
			}
		}
		logger.error("need report version? " + needReport);
		if (needReport) {
			new ReportVersionThread(identifier).start();
		}
	}

	public static Processor getProcessor(String processorName) {
		return processors.get(processorName);
	}
}
