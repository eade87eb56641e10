package com.alrorel.serialinterface.statistics;

/**
 * One processor category's line in the statistics reply: its name, whether it is initialized and
 * the port it uses.
 */
public class Statistics {
	private String name;
	private boolean initialized;
	/**
	 * Stays 0 until setPort is called.
	 */
	private int port;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
