/*
 * Reads a temperature from a thermal camera through OpenCV and answers each websocket request with
 * it as JSON. init loads the OpenCV native library, which must succeed before process touches any
 * Mat or VideoCapture. process either echoes a positive preset value, or finds the camera with
 * openCaptureDevice, reads one frame with getTemp and releases the device. The index of the last
 * accepted camera is kept between requests so later calls try it first.
 */
package com.alrorel.serialinterface.processor.thermaldevice;

import DrateFen.Tools.Parameters;

import com.alrorel.serialinterface.processor.AbstractProcessor;
import com.alrorel.serialinterface.websocket.data.WebSocketRequestParameter;
import com.alrorel.serialinterface.websocket.data.WebSocketResponse;
import com.alrorel.serialinterface.websocket.util.JsonUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.eclipse.jetty.websocket.api.Session;
import org.opencv.core.Mat;
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.Videoio;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThermalDeviceProcessor extends AbstractProcessor {

	private static final Logger logger = LoggerFactory.getLogger(ThermalDeviceProcessor.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Index of the last device that openCaptureDevice accepted, or -1 when none is known; process
	 * tries it before scanning and resets it to -1 when the scan finds nothing.
	 */
	private int lastCameraNum = -1;

	public ThermalDeviceProcessor(Parameters parameters) {
		setParameter(parameters);
	}

	@Override
	public void init(Parameters parameters, Session session) {
		super.init(session);
		initParameters(session);
	}

	/**
	 * Failures here are reported to the client with sendFailResponse but not thrown, so init
	 * returns normally even when the library did not load.
	 */
	void initParameters(Session session) {
		String java_home = System.getProperty("java.home");
		logger.info("Java.home: " + java_home);

		// Load Native Library.
		String activenet_home = getLibPath();
		if (activenet_home == null || activenet_home.length() <= 0) {
			logger.error("invalid activenet home, terminate initialization");
			sendFailResponse("Invalid lib path", session);
			return;
		}
		logger.info("activenet_home is: " + activenet_home);

		logger.info("Classloader: " + this.getClass().getClassLoader());

		String dll_file = "opencv_java343.dll";
		File dll_target = new File(activenet_home + "\\" + dll_file);

		installFile(this, dll_file, dll_target);

		logger.info("opencv_java343 is copied");
		try {
			// System.load takes an absolute file path, so the library folder and file name are
			// joined with a Windows separator; catching Throwable also covers the link error
			// raised when the file cannot be loaded.
			System.load(activenet_home + "\\" + dll_file);
			logger.info(activenet_home + "\\" + dll_file + " loaded");
		} catch (Throwable e) {
			String error = "Exception loading " + activenet_home + "\\" + dll_file + ": " + e.getMessage();
			logger.info(error);
			sendFailResponse(error, session);

		}
	}

	protected void sendFailResponse(String error_msg, Session session) {
		WebSocketResponse<Boolean> webSocketResponse = new WebSocketResponse<>();
		webSocketResponse.failed();
		webSocketResponse.setMessage(error_msg);
		session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(webSocketResponse));

	}

	@Override
	public void process(WebSocketRequestParameter request, Session session) {

		Parameters parameters = request.getParameters();
		/*
		 * Return the preset temp if one is given
		 */

		BigDecimal fakeTemp = parameters.getDecimal("fakeTemp", 1);
		// A preset value above zero short-circuits the request: it is returned as the temperature
		// and no camera is opened.
		if (fakeTemp.compareTo(BigDecimal.ZERO) > 0) {
			logger.info("fake temp: " + fakeTemp.toString());
			WebSocketResponse<BigDecimal> webSocketResponse = new WebSocketResponse<>();
			webSocketResponse.success();
			webSocketResponse.setValue(parameters.getDecimal("fakeTemp", 1));
			session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(webSocketResponse));
			return;
		}

		VideoCapture cap = null;
		boolean isCelsius = parameters.getBoolean("isCelsius");
		try {
			if (lastCameraNum >= 0) {
				cap = openCaptureDevice(lastCameraNum);
			}
			// With no cached index, or when the cached device no longer opens or fails the size
			// check, devices 0 to 9 are tried in order and the first accepted one is remembered.
			if (cap == null) {
				for (int i = 0; i < 10; i++) {
					cap = openCaptureDevice(i);
					if (cap != null) {
						lastCameraNum = i;
						break;
					}
				}
			}

			if (cap == null) {
				String error = "could not find the device.";
				logger.error(error);
				lastCameraNum = -1;
				sendFailResponse(error, session);
				return;
			}
			// capture the temperature.
			BigDecimal temp = getTemp(cap, isCelsius);
			logger.info("captured value: " + temp.toString());

			// send responses.
			WebSocketResponse<BigDecimal> webSocketResponse = new WebSocketResponse<>();
			webSocketResponse.success();
			webSocketResponse.setValue(temp);
			session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(webSocketResponse));
		} catch (Throwable e) {
			logger.error(e.getMessage());
			sendFailResponse("error occurs when process the request", session);
		} finally {
			// The capture is released after every request, so each call opens the device again.
			if (cap != null) {
				try {
					cap.release();
				} catch (Throwable t) {
					logger.error("error when release the camera", t.getMessage());
				}
			}
		}
	}

	/**
	 * Opens device num, passed to OpenCV offset by 700, asks for a 240 by 321 frame and reads the
	 * size back; only a device reporting exactly those dimensions is accepted. The caller owns and
	 * must release the returned capture; a rejection or exception returns null with the capture
	 * already released.
	 */
	public VideoCapture openCaptureDevice(int num) {
		VideoCapture cap = null;
		Mat mat = new Mat();
		try {
			cap = new VideoCapture(num + 700);

			// Cap captures the device?
			if (!cap.isOpened()) {
				logger.info("Cannot open Camera at port: " + num);
				return null;
			}
			logger.info("Camera opened at port:" + num);
			cap.set(Videoio.CAP_PROP_FRAME_WIDTH, 240.0);
			cap.set(Videoio.CAP_PROP_FRAME_HEIGHT, 321.0);
			double width = cap.get(Videoio.CAP_PROP_FRAME_WIDTH);
			double height = cap.get(Videoio.CAP_PROP_FRAME_HEIGHT);
			logger.info("cap width=" + width + ", height=" + height);
			cap.read(mat);
			logger.info("mat width=" + mat.cols() + ", height=" + mat.rows());
			if (height != 321.0 || width != 240.0) {
				logger.info("camera at port: " + num + " is not the desired device");
				cap.release();
				return null;
			} else {
				logger.info("Thermal camera found");
				return cap;
			}
		} catch (Throwable e) {
			if (cap != null) {
				try {
					cap.release();
				} catch (Throwable t) {
					logger.error("error when release the camera at port: " + num, e.getMessage());
				}
			}
			return null;
		}
	}

	/**
	 * Reads one frame and turns bytes 1 and 2 of its last row into a Fahrenheit value cut to one
	 * decimal. When byte 1 is not 255 it alone sets the value: 137 gives 103 + 0 = 103.0.
	 * Otherwise byte 2 is used: 15 gives 96.1 + 10 × 0.086 = 96.96, cut to 96.9.
	 */
	public static BigDecimal getTemp(VideoCapture cap, boolean isCelsius) throws Exception {
		double tFactor = 0.086;
		byte[] data = new byte[240];
		int t1, t2;
		BigDecimal temp;
		if (!cap.isOpened()) // Cap captures the device?
		{
			throw new Exception("Camera cannot be connected");
		}
		Mat mat = new Mat();
		cap.read(mat); // Cap grabs each frame and stores the data as an array
		// Row 320 is the last row of the 321-row frame that openCaptureDevice insisted on; bytes
		// are copied from its first column onward.
		mat.get(320, 0, data);
		logger.info("raw data captured: " + data);
		/*
		 * Convert values received from device to temperature
		 */
		t1 = data[1] & 0xFF;
		t2 = data[2] & 0xFF;
		if (t1 != 255) {
			temp = new BigDecimal(103 + (t1 - 137) * 0.0875).setScale(1, RoundingMode.DOWN);
		} else {
			temp = new BigDecimal(96.1 + (t2 - 5) * tFactor).setScale(1, RoundingMode.DOWN);
		}

		// Celsius is (F - 32) / 1.8 cut toward zero: 103.0 gives 71 / 1.8 = 39.44, returned as
		// 39.4.
		return isCelsius ? temp.subtract(BigDecimal.valueOf(32)).divide(BigDecimal.valueOf(1.8), 1, RoundingMode.DOWN).setScale(1, RoundingMode.DOWN) : temp;
	}

}
