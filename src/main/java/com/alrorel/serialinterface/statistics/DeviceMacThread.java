/*
 * Computes a machine identifier from the host's network hardware addresses and sends it to the
 * websocket client from its own thread. run returns a success response holding the hash, or a
 * failed response when no address was found or hashing failed.
 */
package com.alrorel.serialinterface.statistics;

import DrateFen.Tools.Strings;

import com.alrorel.serialinterface.websocket.data.WebSocketRequest;
import com.alrorel.serialinterface.websocket.data.WebSocketResponse;
import com.alrorel.serialinterface.websocket.util.JsonUtils;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.stream.Collectors;

import org.eclipse.jetty.websocket.api.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.DigestUtils;

public class DeviceMacThread extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(DeviceMacThread.class);

	private WebSocketRequest request;

	private Session session;

	public DeviceMacThread(WebSocketRequest request, Session session) {
		this.request = request;
		this.session = session;
	}

	@Override
	public void run() {
		// Without both a session and a request nothing is sent, so the client gets no reply.
		if (session == null || request == null) {
			logger.error("Invalid request for DeviceMacThread");
			return;
		}
		WebSocketResponse<String> response = new WebSocketResponse<>();
		String deviceMacHash = getDeviceMacsHash();
		if (Strings.isEmpty(deviceMacHash)) {
			response.setMessage("Get device macs hash failed.");
			response.failed();
		} else {
			response.setValue(deviceMacHash);
			response.success();
		}

		session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
		return;
	}

	/**
	 * Takes interfaces that have a hardware address and are up, not loopback and not virtual, and
	 * formats each as hyphen-joined uppercase hex pairs, e.g. bytes 0x0A and 0xFF give "0A-FF".
	 * Duplicates are dropped keeping first-seen order, the rest joined with "|" and MD5-hashed to
	 * lowercase hex, so the result depends on enumeration order. Returns an empty string when no
	 * interface qualifies or anything throws.
	 */
	private String getDeviceMacsHash() {
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

			ArrayList<String> tmpMacList = new ArrayList<>();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface iface = networkInterfaces.nextElement();
				if (iface.getHardwareAddress() == null)
					continue;

				if (iface.isUp() && !iface.isLoopback() && !iface.isVirtual()) {
					byte[] mac = iface.getHardwareAddress();
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < mac.length; i++) {
						sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
					}

					tmpMacList.add(sb.toString());
				}
			}

			if (tmpMacList.size() <= 0) {
				return "";
			}
			String unique = tmpMacList.stream().distinct().collect(Collectors.joining("|"));
			return DigestUtils.md5DigestAsHex(unique.getBytes("UTF8"));
		} catch (Throwable t) {
			logger.error("getDeviceMacsHash#DeviceMacThread, cannot calculate machine identifier.", t);
			return "";
		}
	}
}
