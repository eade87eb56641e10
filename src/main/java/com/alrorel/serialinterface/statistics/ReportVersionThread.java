/*
 * Logs, when run as a thread, the implementation version from the manifest of this class's
 * package, or "unknown" when the manifest records none, together with the identifier given at
 * construction.
 */
package com.alrorel.serialinterface.statistics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports the service version the first time an identifier initializes its processors.
 */
public class ReportVersionThread extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(ReportVersionThread.class);

	private final String identifier;

	public ReportVersionThread(String identifier) {
		this.identifier = identifier;
	}

	@Override
	public void run() {
		String version = ReportVersionThread.class.getPackage().getImplementationVersion();
		logger.info("SerialInterface version " + (version == null ? "unknown" : version) + " serving " + identifier);
	}
}
