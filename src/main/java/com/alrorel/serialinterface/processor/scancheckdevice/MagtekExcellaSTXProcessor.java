/*
 * Bridges websocket requests to a native check-scanning library loaded through JNI, turning each
 * named request into native submitRequest calls and sending the outcome back over the Jetty
 * session. init must run first: it installs the native files into the library folder, loads the
 * bridge library and registers that folder with it, and only after that can the native methods be
 * called. process lets one request run at a time through a busy flag, routes each method name to a
 * do handler, and sends the returned ResponseObject wrapped in a one-entry map. Device handlers
 * bracket their operation with an open call and a close call on one shared RequestObject, while
 * the file handlers read or delete image files under the library folder without touching the
 * device.
 */
package com.alrorel.serialinterface.processor.scancheckdevice;

import DrateFen.Tools.Parameters;
import DrateFen.Tools.Strings;

import com.alrorel.serialinterface.processor.AbstractProcessor;
import com.alrorel.serialinterface.websocket.data.WebSocketRequestParameter;
import com.alrorel.serialinterface.websocket.data.WebSocketResponse;
import com.alrorel.serialinterface.websocket.data.WebSocketResponseStatus;
import com.alrorel.serialinterface.websocket.util.JsonUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.eclipse.jetty.websocket.api.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RequestObject and ResponseObject are inner, non-static classes, so each instance is tied to a
 * processor instance; the handlers create them implicitly through this.
 */
public class MagtekExcellaSTXProcessor extends AbstractProcessor {
    private static final Logger logger = LoggerFactory.getLogger(MagtekExcellaSTXProcessor.class);
    
    /**
     * Set inside the synchronized block of process and cleared on its exit paths, including the
     * finally block; no other method reads or writes it.
     */
    private boolean isBusy = false;
    /**
     * Name of the method currently running, used only in the log line written when a request is
     * turned away as busy.
     */
    private String strBusyRequestFunction = null;

    /**
     * Function codes placed in RequestObject.RequestFunction before each submitRequest call. The
     * last five are also the websocket method names that process accepts for device queries and
     * commands.
     */
    private static String magtekGetDeviceList = "GETDEVICENAMES";
    private static String magtekOpenDevice = "OPENDEVICE";
    private static String magtekCloseDevice = "CLOSEDEVICE";
    private static String magtekScanCheck = "PROCESSDOCUMENT";
    private static String getImageFromDevice = "GETDEVICEIMAGE";
    private static String deviceClearPathExit = "CLEARPATHEXIT";
    private static String deviceClearPathEntry = "CLEARPATHENTRY";
    private static String queryDeviceCapabilities = "DEVICECAPABILITIES";
    private static String queryDeviceStatus = "DEVICESTATUS";
    private static String queryDeviceUsage = "DEVICEUSAGE";

    /**
     * Upper bound on PrintMessageFront and PrintMessageBack checked in setScanCheckOptions; a
     * 251-character message is rejected with an error string.
     */
    private static int maxPrintMessageLength = 250;

    /**
     * Data-URI header that generateImageBase64 puts in front of the base64 text.
     */
    private static final String BASE64_IMAGE_PREFIX = "data:image/jpg;base64,";

    
    //  JNI
    native int registerAssemblyHandler(String assemblyLocation, boolean bWriteToLog, String overrideDefaultDeviceListFile, boolean enableMagtekLibraryLog);
    /**
     * Takes a RequestObject and returns a ResponseObject or null. Both native methods work only
     * after init has loaded the bridge library; before that the JVM throws UnsatisfiedLinkError,
     * which openDevice and doGetDeviceNames catch as Throwable and turn into a CallStatus 1
     * response.
     */
    native ResponseObject submitRequest(Object request);
    
    /**
     * Only stores the parameters through setParameter; no file or native work happens until init.
     */
    public MagtekExcellaSTXProcessor(Parameters p) {
        setParameter(p);
    }
    
    /**
     * Prepares the native layer in a fixed order: install the files into the library folder, load
     * the bridge DLL with System.load, then call registerAssemblyHandler. A load failure or any
     * Throwable sends a failed response and ends the method, whereas an empty library path returns
     * after a log line without sending anything. On success a success status with an empty message
     * is sent.
     */
    @Override
    public void init(Parameters p, Session session) {
        logger.info("MagtekExcellaSTXProcessor; Initializing interface ...");
        try {
            String java_home = System.getProperty("java.home");
            logger.info("Java.home: " + java_home);
            // This folder receives the native files and is also the folder that doGetImageFromFile
            // and doDeleteImageFile resolve client file names against.
            String activenet_home = getLibPath();
            if (activenet_home == null || activenet_home.length() <= 0) {
                logger.error("invalid activenet home, terminate initialization");
                return;
            }
            logger.info("activenet_home is: " + activenet_home);
            logger.info("Classloader: " + this.getClass().getClassLoader());
            
            // install files
            String dll_file = "mtxmlmcr.dll";
            // Paths here are joined with a literal backslash, a Windows-style separator, unlike
            // the File.separator used by the image-file handlers. The plain DLL is installed
            // before the bridge DLL that is loaded below.
            File dll_target = new File(activenet_home + "\\" + dll_file);
            installFile(this, dll_file, dll_target);
            String overrideConfigFileName = null;
            // Defaults to true, so the ini file is installed and its full path is later passed to
            // registerAssemblyHandler unless the parameter is set to something other than true or
            // yes; in that case null is passed.
            String str = getParameter(p, "OverrideDefaultMagtekDeviceList", "true");
            if (str.equalsIgnoreCase("true") || str.equalsIgnoreCase("yes")) {
                String ini_file = "micrdev.ini";
                overrideConfigFileName = activenet_home + "\\" + ini_file;
                File ini_target = new File(overrideConfigFileName);
                installFile(this, ini_file, ini_target);
            }
            String bridge_file = "JNIMagtekExcellaCheckScanner.dll";
            File bridge_dll_target = new File(activenet_home + "\\" + bridge_file);
            installFile(this, bridge_file, bridge_dll_target);

            //
            // now load library
            //
            try {
                // System.load needs an absolute path, so the full target path is used. The failure
                // is caught as Throwable because load failures such as UnsatisfiedLinkError are
                // Errors, not Exceptions.
                System.load(activenet_home + "\\" + bridge_file);
                logger.info(activenet_home + "\\" + bridge_file + " loaded");
            }
            catch (Throwable e) {
                String error = "MagtekExcellaSTX; Exception loading " + activenet_home + "\\" + bridge_file + ": " + e.getMessage();
                logger.error(error);
                sendFailResponse(error, session);
                return;
            }
            
            //
            //  init the library with path and other initialization params
            //
            str = getParameter(p, "JNIWriteToLog");
            // Both flags use the empty-string default of the two-argument getParameter, so they
            // are false unless set to true or yes in any letter case.
            boolean JNIWriteToLog = str.equalsIgnoreCase("true") || str.equalsIgnoreCase("yes");
            str = getParameter(p, "EnableMagtekLibraryLog");
            boolean MagtekLibraryLoggingEnabled = str.equalsIgnoreCase("true") || str.equalsIgnoreCase("yes");
             // The folder is passed with a trailing backslash; the two booleans and the optional
             // ini path come from the parameters read above.
             registerAssemblyHandler(activenet_home + "\\", JNIWriteToLog, overrideConfigFileName, MagtekLibraryLoggingEnabled);
            logger.info("MagtekExcellaSTXProcessor; Assembly handler location registered: " + activenet_home + "\\");
            
            logger.info("MagtekExcellaSTXProcessor; init success");
            // Sent only after every step above completed without throwing.
            sendResponse(WebSocketResponseStatus.success, "", session);
        }
        catch (Throwable th) {
            // Catches any Throwable from the steps outside the inner load block and reports its
            // message as a failed response.
            logger.error("MagtekExcellaSTXProcessor; Init error: " + th);
            sendFailResponse(th.getMessage(), session);
            return;
        }

    }

    /**
     * Runs one websocket request end to end: claims the busy flag, converts the JSON parameters to
     * a map, routes the method name to a handler, and sends the response. The websocket status
     * reflects only whether a ResponseObject came back: one carrying only an ErrorMessage is still
     * sent with status success, so clients must inspect CallStatus, ResultCode and ErrorMessage
     * inside the returned object.
     */
    @Override
    public void process(WebSocketRequestParameter p, Session session) {
        // validate input
        String requestFunction = p.getMethod();
        // Only one request runs at a time, because the native library opens and closes the device
        // around each call. A second request is turned away with "failed" rather than queued. The
        // flag is checked and set under one lock, so two requests cannot both pass.
        synchronized (this) {
            if (isBusy) {
                logger.info("MagtekExcellaSTXProcessor; Cannot process requested function ("
                        + requestFunction +"), still processing last request " + strBusyRequestFunction);
                sendResponse(WebSocketResponseStatus.failed, "Busy processing previous request ... please retry ...", session);
                return;
            }
            this.isBusy = true;
        }
        
        // Typed as a Map response so the handler result can be attached with setValue; the busy
        // and null-result paths use the static sendResponse instead.
        WebSocketResponse<Map> response = new WebSocketResponse<Map>();
        try {
            this.strBusyRequestFunction = requestFunction;
            logger.info("MagtekExcellaSTXProcessor; Processing " + requestFunction + "...");
            // An empty JSON object gives an empty map and is rejected below, so every method, even
            // getDeviceNames, needs at least one parameter such as RequestKey.
            HashMap<String,Object> requestParams = 
                    ( HashMap<String,Object>)p.getJsonParameterToObject(HashMap.class);
             
            if(requestParams == null || requestParams.size() <=0 ){
                logger.error("MagtekExcellaSTXProcessor; Missing request object parameters for "+ requestFunction);
                this.isBusy = false;
                response.sendResponse(WebSocketResponseStatus.exception, "Missing request object parameters", session);
                return;
            }
            
            ResponseObject requestResponse = null;
            // Method names are matched case-insensitively. A name matching no branch leaves
            // requestResponse null and ends with the failed response below.
            if (requestFunction.equalsIgnoreCase("scanCheck")) {
                requestResponse = doScanCheck(requestParams);
            } else if (requestFunction.equalsIgnoreCase("getImageFromDevice")) {
                requestResponse = doGetImageFromDevice(requestParams);
            } else if (requestFunction.equalsIgnoreCase("getDeviceNames")) {
                requestResponse = doGetDeviceNames(requestParams);
            } else if (requestFunction.equalsIgnoreCase("getImageFromFile")) {
                requestResponse = doGetImageFromFile(requestParams);
            } else if (requestFunction.equalsIgnoreCase("deleteImageFile")) {
                requestResponse = doDeleteImageFile(requestParams);
            } else if (requestFunction.equalsIgnoreCase(queryDeviceCapabilities)
            		|| requestFunction.equalsIgnoreCase(queryDeviceStatus)
            		|| requestFunction.equalsIgnoreCase(queryDeviceUsage)
            		
            		) { 
            	// Dispatch accepts any letter case, but doQueryDeviceInfo compares with equals, so
            	// only the exact upper-case names DEVICECAPABILITIES, DEVICESTATUS and DEVICEUSAGE
            	// get past it; deviceStatus, for example, comes back as an Invalid QueryFunction
            	// value error inside a success response.
            	requestResponse = doQueryDeviceInfo(requestFunction, requestParams);
            } else if (requestFunction.equalsIgnoreCase(deviceClearPathExit) ||
            		requestFunction.equalsIgnoreCase(deviceClearPathEntry)) { 
            	// The same case rule applies: doSendDeviceCommand accepts only CLEARPATHEXIT or
            	// CLEARPATHENTRY exactly as written.
            	requestResponse = doSendDeviceCommand(requestFunction, requestParams);
            }
            
            if (requestResponse == null) {
                logger.error("MagtekExcellaSTXProcessor; Error parsing parameters or no response from device library : " + requestFunction);
                this.isBusy = false;
                sendResponse(WebSocketResponseStatus.failed, "Error parsing parameters or no response from device library", session);
                return;                
            }
            // The handler result is nested in a one-entry map. isBusy is cleared before the send,
            // so the next request can start while this reply is still going out.
            HashMap<String, Object> temp = new HashMap<String, Object>();
            temp.put("MagtekResponse", requestResponse);
            response.setValue(temp);
            this.isBusy = false;
            response.sendResponse(WebSocketResponseStatus.success, "", session);
            return;
        }
        catch (Exception e) {
            // Reached for failures outside the handlers' own catch blocks, such as a
            // ClassCastException when a file name or ImageId is not a string; the client gets a
            // generic message while the detail goes to the log.
            logger.error("MagtekExcellaSTXProcessor; Exception processing request " + requestFunction + "; " + e.getMessage());
            this.isBusy = false;
            response.sendResponse(WebSocketResponseStatus.exception, "Exception processing request", session);
            return;
        }
        finally {
            // Runs after every return above, so the flag is cleared even when sending the response
            // throws.
            logger.info("MagtekExcellaSTXProcessor; Done processing " + requestFunction);
            this.isBusy = false;
        }
    }

    /**
     * Enumerate the devices connected to the PC (used to find the name of the connected device)
     * @param requestParams
     * @return A ResponseObject
     */
    private ResponseObject doGetDeviceNames(HashMap<String,Object> requestParams) {
    	
    	// Unlike the device handlers, this sends GETDEVICENAMES without an open or close call and
    	// without requiring DeviceName. A null result or any Throwable from the native call
    	// becomes a ResponseObject with CallStatus 1, and the caller's RequestKey is copied onto
    	// every result, so this method never returns null.
    	RequestObject request = new RequestObject(magtekGetDeviceList);
    	request.setRequestKey((String)requestParams.get("RequestKey"));
    	ResponseObject response = null;
    	try {
        	response = submitRequest(request);
        	if (response == null) {
        		logger.error("MagtekExcellaSTXProcessor; " + magtekGetDeviceList +" response from DLL is null");
        	}
    	}
    	catch (Throwable th) {
    		logger.error("MagtekExcellaSTXProcessor; " + magtekGetDeviceList + " response exception from submitRequest: " + th);        		
    	}
    	if (response == null) {
    		response = new ResponseObject();
    		response.setCallStatus("1");
    	}
    	response.setRequestKey(request.getRequestKey());
		logger.info("MagtekExcellaSTXProcessor; " + magtekGetDeviceList + " response from DLL: " + response.toString());
    	return response;
    }

    /**
     * Run a Scan Check process.
     * @param requestParams
     * @return A ResponseObject
     */
    private ResponseObject doScanCheck(HashMap<String,Object> requestParams) {
    	
        // Validates and copies every scan option into the request first and returns an error-only
        // ResponseObject if any is rejected, so the device is not opened for bad input.
        RequestObject request = new RequestObject();
    	String error = request.setScanCheckOptions(requestParams);
    	if (error != null && !error.isEmpty()) {
    		logger.error("MagtekExcellaSTXProcessor; options error: " + error);
    		return new ResponseObject(error);
    	}
    	
       	ResponseObject response = null;
       	// A non-null result from openDevice is the failure response; it is returned as is, and
       	// closeDevice is not called because the try block below has not been entered.
       	response = openDevice(request);
    	if (response != null) {
    		return response;
    	}
    	
    	try {
        	// The request that opened the device is reused with its function switched to
        	// PROCESSDOCUMENT, so the device name, timeouts and every scan option travel with it.
        	request.setRequestFunction(magtekScanCheck);
        	response = submitRequest(request);
        	if (response == null) {
        		throw new Exception("Response from library is NULL");
        	}
		    logger.debug("MagtekExcellaSTXProcessor; " + magtekScanCheck +" RESPONSE from DLL: " + response.toString());        		
		    // A result counts as failed when ResultCode is not 0 (a missing one reads as -1),
		    // CallStatus is 1, or ErrorMessage is non-empty; such a response goes back without
		    // RequestKey copied onto it, while the finally block still closes the device.
		    if (response.getResultCodeValue() != 0 || response.isCallFailed() ||
		    		(response.getErrorMessage() != null && !response.getErrorMessage().isEmpty())) {
		    	return response;
		    }
    	}
    	catch (Throwable th) {
    		// Covers the explicit null-response exception and anything the native call or the
    		// result checks throw; the replacement response has CallStatus 1 and no ErrorMessage.
    		logger.error("MagtekExcellaSTXProcessor; Exception from " + magtekScanCheck + " submitRequest: " + th + "/n" + getExceptionStackTrace(th));        		
    		response = new ResponseObject();
    		response.setCallStatus("1");
    		return response;
    	}
    	finally {
        	// Runs on success, on a failed result and after an exception; its result is dropped,
        	// so a close failure does not change what the caller receives.
        	closeDevice(request);    		
    	}
    	
    	//
    	// success
    	//
    	response.setRequestKey(request.getRequestKey());
		// Only the success path stamps the caller's RequestKey onto the native response before it
		// is logged and returned.
		logger.info("MagtekExcellaSTXProcessor; ScanCheck success. Response: " + response.toString());
    	return response;
    }
    
    /**
     * Open the magtek device.
     * @param request A RequestObject
     * @return A ResponseObject, if null OK.
     */
    private ResponseObject openDevice(RequestObject request) {
    	
    	// Returns null for success and a ResponseObject for failure, the reverse of the handlers'
    	// convention, which is why callers treat any non-null value as an error to hand back. It
    	// leaves request.RequestFunction set to OPENDEVICE, so callers set their own function
    	// afterwards.
    	try {
    		request.setRequestFunction(magtekOpenDevice);
    		ResponseObject response = submitRequest(request);
    		if (response == null) {
    			throw new Exception("Response from library is NULL");
    		}
    		logger.debug("MagtekExcellaSTXProcessor; " + magtekOpenDevice +" RESPONSE from DLL: " + response.toString());        		
    		if (response.getResultCodeValue() != 0 || response.isCallFailed() ||
    				(response.getErrorMessage() != null && !response.getErrorMessage().isEmpty())) {
    			return response;
    		}
    		
    		return null;
    	}
    	catch (Throwable th) {
    		logger.error("MagtekExcellaSTXProcessor; Exception from " + magtekOpenDevice + " submitRequest: " + th);        		
    		ResponseObject response = new ResponseObject();
    		response.setCallStatus("1");
    		// The exception message is carried in ErrorMessage so the client can see why the open
    		// failed.
    		response.setErrorMessage(th.getMessage());
    		return response;
    	} 
    }
    
    /**
     * Close the magtek device.
     * @param request A RequestObject
     * @return A response object, if null OK
     */
    private ResponseObject closeDevice(RequestObject request) {
    	
    	// Mirrors openDevice, with null meaning the close succeeded. Every caller in this class
    	// invokes it from a finally block and ignores the result, so a failed close shows up only
    	// in the log output.
    	try {
       		request.setRequestFunction(magtekCloseDevice);
    		ResponseObject response = submitRequest(request);
    		if (response == null) {
    			throw new Exception("Response from library is NULL");
    		}
    		logger.debug("MagtekExcellaSTXProcessor; " + magtekCloseDevice +" RESPONSE from DLL: " + response.toString());        		
    		if (response.getResultCodeValue() != 0 || response.isCallFailed() ||
    				(response.getErrorMessage() != null && !response.getErrorMessage().isEmpty())) {
    			return response;
    		}
    		
    		//
    		// success
    		//
    		return null;
    	}
    	catch (Throwable th) {
    		logger.error("MagtekExcellaSTXProcessor; Exception from " + magtekCloseDevice + " submitRequest: " + th);        		
    		ResponseObject response = new ResponseObject();
    		response.setCallStatus("1");
    		response.setErrorMessage(th.getMessage());
    		return response;
    	} 
    }

    /**
     * Fetches a stored image from the device by ImageId: RequestKey and DeviceName are required
     * through setCommonRequestParameters, ImageId must then be non-empty, and only after that is
     * the device opened, GETDEVICEIMAGE submitted and the device closed.
     */
    private ResponseObject doGetImageFromDevice(HashMap<String,Object> requestParams) {
    	
        RequestObject request = new RequestObject();
    	String error = request.setCommonRequestParameters(requestParams);
    	if (error != null && !error.isEmpty()) {
    		logger.error("MagtekExcellaSTXProcessor; options error: " + error);
    		return new ResponseObject(error);
    	}
        // This cast sits outside any try block, so a non-string ImageId throws ClassCastException
        // up to process, which answers with the exception status.
        request.setImageId((String)requestParams.get("ImageId"));
    	if (request.getImageId() == null || request.getImageId().isEmpty()) {
    		error = "Missing ImageId parameter";
    		logger.error("MagtekExcellaSTXProcessor; " + error);
    		return new ResponseObject(error);
    	}

    	ResponseObject response = null;
    	response = openDevice(request);
    	if (response != null) {
    		return response;
    	}
    	
    	try {
        	request.setRequestFunction(getImageFromDevice);
        	response = submitRequest(request);
        	if (response == null) {
        		throw new Exception("Response from library is NULL");
        	}
		    logger.debug("MagtekExcellaSTXProcessor; " + getImageFromDevice +" RESPONSE from DLL: " + response.toString());        		
		    if (response.getResultCodeValue() != 0 || response.isCallFailed() ||
		    		(response.getErrorMessage() != null && !response.getErrorMessage().isEmpty())) {
		    	return response;
		    }
    	}
    	catch (Throwable th) {
    		logger.error("MagtekExcellaSTXProcessor; Exception from " + getImageFromDevice + " submitRequest: " + th);        		
    		response = new ResponseObject();
    		response.setCallStatus("1");
    		response.setErrorMessage(th.getMessage());
    		return response;
    	}
    	finally {
        	// Closes after success, failure and exception alike, as in doScanCheck.
        	closeDevice(request);    		
    	}
    	
    	//
    	// success
    	//
    	response.setRequestKey(request.getRequestKey());
		logger.info("MagtekExcellaSTXProcessor; GetImage success. Response: " + response.toString());
    	return response;
	}

   
    /**
     * Reads an image file named by the client from the library folder and returns it in ImageData,
     * with ImageName and RequestKey echoed and CallStatus 0. No device call is made, so openDevice
     * and closeDevice are not involved.
     */
    private ResponseObject doGetImageFromFile(HashMap<String,Object> requestParams) {
    	
    	String imageFileName = (String)requestParams.get("ImageFileName");
    	
        // The client name is joined with File.separator, so a name containing .. segments is
        // caught only by the isInsideFolder check inside the lambda.
        String imagePath = getLibPath();
    	
    	String fullFileName = imagePath + File.separator + imageFileName;
    	ResponseObject response = new ResponseObject();
 		response.setImageName(imageFileName);
		response.setRequestKey((String)requestParams.get("RequestKey"));
		response.setCallStatus("0");

		logger.info("Getting magtek image file " + fullFileName);
		
		// The lambda returns an error string or null; AccessController.doPrivileged hands that
		// value back, and the response fields the lambda set are read after it returns.
		String errorMessage = AccessController.doPrivileged(
				(PrivilegedAction<String>) () -> {
				
					// Rejects names that resolve outside the folder, or to the folder itself,
					// before any File is read.
					if (!isInsideFolder(imagePath, fullFileName)) {
						logger.error("doGetImageFromFile; Image file name outside image folder: " + imageFileName);
						return "Invalid image file name: " + imageFileName;
					}
					File imageFile = null;
					try {
						imageFile = new File(fullFileName);
						// A missing file records an error message but does not return here;
						// loadImageData then finds no file and returns null, so ImageData stays
						// null and the message set here is what the caller sees.
						if (imageFile == null || !imageFile.isFile()) {
							logger.error("Image file not found: " + fullFileName);
							response.setErrorMessage("Image file not found: " + fullFileName);
						}
						logger.debug("doGetImageFromFile; found file [" + fullFileName + ", file size == " + imageFile.length() + "]");
					}
					catch (Exception e) {
						logger.error("Exception loading Magtek check image file " + fullFileName + ": "+ e.toString() + "/n" + getExceptionStackTrace(e));
						return e.getMessage();
					}
		
			    	// Failures inside loadImageData are logged there and come back as null, which
			    	// leaves ImageData null without an ErrorMessage.
			    	byte[] data = loadImageData(imageFile, imageFileName);
				   	response.setImageData(data);
				   	return null;
			});
    	       		
		// A non-null string from the lambda replaces any ErrorMessage set inside it.
		if (errorMessage != null && !errorMessage.isEmpty()) {
			response.setErrorMessage(errorMessage);
			return response;
		}
		logger.info("MagtekExcellaSTXProcessor; doGetImageFromFile done");
    	return response;

	}

	/**
	 * Returns the file's bytes for the client: a tif extension returns them untouched, while any
	 * other extension decodes them with ImageIO and re-encodes them in the format named by the
	 * extension. Returns null when the file does not exist, cannot be read or cannot be decoded.
	 */
	private static byte[] loadImageData(File file, String imageFileName) {
    	
		if (file != null && file .exists() ) {
		
			// The buffer is sized from file.length() cast to int, so the whole file is held in
			// memory at once.
			byte[] data = new byte[(int) file.length()];
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				// read may return fewer bytes than asked, so the loop advances offset by each
				// count until the buffer is full; -1 at end of file stops it early, leaving the
				// rest of the buffer as zeros.
				for (int offset = 0, count_read; offset < data.length; offset += count_read) {
					count_read = fis.read(data, offset, data.length - offset);
					if (count_read == -1) break;
				}
			}
			catch (Exception e) {
				logger.error("loadImageData; Exception initializng FileInputStream: " + e.toString() + "/n" + getExceptionStackTrace(e));
				return null;
			}
			finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						logger.error("loadImageData; Exception closing image file: " + e.toString());
					}
				}
		    }
			
			String imageFormat = "jpg";
			try {
				// Takes the text after the last dot, so check.jpg gives jpg. With no dot
				// lastIndexOf is -1 and substring(0) yields the whole name as the format; a null
				// name throws, is caught, and keeps the jpg default.
				imageFormat = imageFileName.substring(imageFileName.lastIndexOf(".") + 1);
			}
			catch (Exception e ) {
				logger.error("loadImageData; Format not found in file name " + imageFileName + ": " + e.toString());
			}
			// Only the extension tif, in any case, skips re-encoding; a .tiff name goes through
			// ImageIO.
			if (imageFormat.equalsIgnoreCase("tif")) {
				return data;
			}
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ByteArrayInputStream in = new ByteArrayInputStream(data);
				BufferedImage image = null;
				try {
					// ImageIO.read returns null rather than throwing when no installed reader
					// recognizes the bytes; the check below turns that into a null result.
					image = ImageIO.read(in);
				}
				catch (IOException e) { 
		 			logger.error("loadImageData; Exception from ImageIO.read: " + e.toString() + "/n" + getExceptionStackTrace(e));
					return null;
				}
				if (image == null || image.getHeight(null) <= 0 || image.getWidth(null) <=0) {
					logger.error("loadImageData; Image from ImageIO.read is null or size = 0");
		    		return null;					
				}
				// If no writer handles the format name, ImageIO.write returns false and writes
				// nothing, so the method then returns an empty array.
				ImageIO.write(image, imageFormat, out);
			} catch (IOException e) {
				logger.error("loadImageData; Exception loading Magtek check image to output stream: "+ e.toString() + "/n" + getExceptionStackTrace(e));
	    		return null;
			}
	    	return out.toByteArray();
        }
		else {
			logger.error("loadImageData file not found");
    		return null;
		}
    }
    
    /**
     * Encodes bytes as standard base64 behind the data-URI prefix; null or empty input gives an
     * empty string, though the ResponseObject getters return null before reaching that case.
     */
    private static String generateImageBase64(byte[] data){
    	
    	if (data != null && data.length > 0){
    		 Base64.Encoder encoder = Base64.getEncoder();
    		 return BASE64_IMAGE_PREFIX + encoder.encodeToString(data);
    	}
    	return "";
    }

    /**
     * Deletes an image file named by the client from the library folder, behind the same
     * isInsideFolder check as doGetImageFromFile, and reports problems through ErrorMessage while
     * CallStatus stays 0.
     */
    private ResponseObject doDeleteImageFile(HashMap<String,Object> requestParams) {
    	
    	String imageFileName = (String)requestParams.get("ImageFileName");
    	
        String imagePath = getLibPath();
    	String fullFileName = imagePath + File.separator + imageFileName;
    	ResponseObject response = new ResponseObject();
 		response.setImageName(imageFileName);
		response.setRequestKey((String)requestParams.get("RequestKey"));
		response.setCallStatus("0");

		logger.info("Getting magtek image file " + fullFileName);
		
		// As in doGetImageFromFile, a non-null string from the lambda becomes the ErrorMessage.
		String errorMessage = AccessController.doPrivileged(
				(PrivilegedAction<String>) () -> {
				
					if (!isInsideFolder(imagePath, fullFileName)) {
						logger.error("doDeleteImageFile; Image file name outside image folder: " + imageFileName);
						return "Invalid image file name: " + imageFileName;
					}
					File imageFile = null;
					try {
						imageFile = new File(fullFileName);
						if (imageFile == null || !imageFile.isFile()) {
							logger.error("doDeleteImageFile; Image file not found: " + fullFileName);
							response.setErrorMessage("Image file not found: " + fullFileName);
						}
						// delete is attempted even after the not-found message above; for a
						// missing file it returns false and the message becomes File delete
						// failed.
						if (!imageFile.delete()) {
							logger.error("doDeleteImageFile; file delete failed");
							response.setErrorMessage("File delete failed");
						}
						
						logger.debug("doDeleteImageFile; found file [" + fullFileName + ", file size == " + imageFile.length() + "]");
					}
					catch (Exception e) {
						logger.error("Exception deleting Magtek check image file " + fullFileName + ": "+ e.toString() + "/n" + getExceptionStackTrace(e));
						return e.getMessage();
					}
					return null;
			});
    	       		
		if (errorMessage != null && !errorMessage.isEmpty()) {
			response.setErrorMessage(errorMessage);
			return response;
		}
		logger.info("MagtekExcellaSTXProcessor; doDeleteImageFile done");
    	return response;

	}

    /**
     * Invoke a Magtek device query function, i.e. DeviceCapabilities, Status, or Usage
     *
     * @param - requestParams
     * @return A ResponseObject
     */
    private ResponseObject doQueryDeviceInfo(String queryFunction, HashMap<String,Object> requestParams) {
    	
    	// Validates the query name by exact, case-sensitive comparison, then follows the same
    	// sequence as the other device handlers: common parameters, open, submit with the query
    	// name as the function, close in finally. On success getDeviceQueryResponse exposes any
    	// DeviceQueryResponseData as UTF-8 text.
    	String error = null;
    	if (queryFunction == null || !(queryFunction.equals(queryDeviceCapabilities) ||
    			queryFunction.equals(queryDeviceStatus) || queryFunction.equals(queryDeviceUsage))) {
    		error  = "Invalid QueryFunction value: " + queryFunction;
    		logger.error("MagtekExcellaSTXProcessor; options error: " + error);
    		return new ResponseObject(error);
    	}
    	
        RequestObject request = new RequestObject();
    	ResponseObject response = null;
    	// Only RequestKey, DeviceName and the optional connect timeout are read for queries; the
    	// scan options keep their defaults.
    	error = request.setCommonRequestParameters(requestParams);
    	if (error != null && !error.isEmpty()) {
    		logger.error("MagtekExcellaSTXProcessor; options error: " + error);
    		return new ResponseObject(error);
    	}
    	response = openDevice(request);
    	if (response != null) {
    		return response;
    	}
    	
    	try {
        	request.setRequestFunction(queryFunction);
        	response = submitRequest(request);
        	if (response == null) {
        		throw new Exception("Response from library is NULL");
        	}
		    logger.debug("MagtekExcellaSTXProcessor; QueryDevice RESPONSE from DLL: " + response.toString());        		
		    if (response.getResultCodeValue() != 0 || response.isCallFailed() ||
		    		(response.getErrorMessage() != null && !response.getErrorMessage().isEmpty())) {
		    	return response;
		    }
    	}
    	catch (Exception e) {
    		logger.error("MagtekExcellaSTXProcessor; Exception from QueryDevice submitRequest: " + e);        		
    		response = new ResponseObject();
    		response.setCallStatus("1");
    		response.setErrorMessage(e.getMessage());
    		return response;
    	}
    	finally {
        	closeDevice(request);    		
    	}
    	
    	//
    	// success
    	//
    	response.setRequestKey(request.getRequestKey());
		logger.info("MagtekExcellaSTXProcessor; QueryDevice success. Response: " + response.toString());
    	return response;
    }

    /**
     * Invoke a Magtek command function
     *
     * @param - requestParams
     * @return A ResponseObject
     */
    private ResponseObject doSendDeviceCommand(String commandFunction, HashMap<String,Object> requestParams) {
    	
    	// Same sequence as doQueryDeviceInfo for CLEARPATHEXIT and CLEARPATHENTRY; the command
    	// name itself is sent as the request function.
    	String error = null;
    	if (commandFunction == null || !(commandFunction.equals(deviceClearPathExit) || commandFunction.equals(deviceClearPathEntry))) {
    		error  = "Invalid CommandFunction value: " + commandFunction;
    		logger.error("MagtekExcellaSTXProcessor; options error: " + error);
    		return new ResponseObject(error);
    	}
    	
        RequestObject request = new RequestObject();
    	ResponseObject response = null;
    	error = request.setCommonRequestParameters(requestParams);
    	if (error != null && !error.isEmpty()) {
    		logger.error("MagtekExcellaSTXProcessor; options error: " + error);
    		return new ResponseObject(error);
    	}
    	response = openDevice(request);
    	if (response != null) {
    		return response;
    	}
    	
    	try {
        	request.setRequestFunction(commandFunction);
        	response = submitRequest(request);
        	if (response == null) {
        		throw new Exception("Response from library is NULL");
        	}
		    logger.debug("MagtekExcellaSTXProcessor; sendDeviceCommand RESPONSE from DLL: " + response.toString());        		
		    if (response.getResultCodeValue() != 0 || response.isCallFailed() ||
		    		(response.getErrorMessage() != null && !response.getErrorMessage().isEmpty())) {
		    	return response;
		    }
    	}
    	catch (Exception e) {
    		logger.error("MagtekExcellaSTXProcessor; Exception from sendDeviceCommand submitRequest: " + e);        		
    		response = new ResponseObject();
    		response.setCallStatus("1");
    		response.setErrorMessage(e.getMessage());
    		return response;
    	}
    	finally {
        	closeDevice(request);    		
    	}
    	
    	//
    	// success
    	//
    	response.setRequestKey(request.getRequestKey());
		logger.info("MagtekExcellaSTXProcessor; sendDeviceCommand success. Response: " + response.toString());
    	return response;
    }


    /**
     * Passes an empty-string default to Parameters.getString, which lets init call
     * equalsIgnoreCase on the result directly.
     */
    public static String getParameter(Parameters p, String name) {
        return getParameter(p, name, "");
    }
    
    public static String getParameter(Parameters p, String name, String defaultValue) {
        String s = p.getString(name, defaultValue);
        // Each lookup is logged with its value unless the name contains password in any letter
        // case; DbPassword, for example, is not logged.
        if (name.toLowerCase().indexOf("password") < 0) logger.info("Param: " + name + "=" + s);
        return s;
    }

    /**
     * Sends a status and message with no value body, using a throwaway Boolean-typed response.
     */
    private static void sendResponse(WebSocketResponseStatus status, String msg, Session session) {
        WebSocketResponse<Boolean> webSocketResponse = new WebSocketResponse<Boolean>();
        webSocketResponse.sendResponse(status, msg, session) ;       
    }
    
    /**
     * Builds the failed response by hand and sends it with sendStringByFuture, so the method
     * returns without waiting for delivery; a serialization or session error is only logged, so
     * init still returns normally.
     */
    protected void sendFailResponse(String error_msg, Session session) {
        try {
            WebSocketResponse<Boolean> webSocketResponse = new WebSocketResponse<Boolean>();
            webSocketResponse.failed();
            webSocketResponse.setMessage(error_msg);
            session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(webSocketResponse));
        } catch (Exception e) {
            logger.error("sendFailResponse; Exception sending response: " + e.getMessage());
        }
    }
    
    /**
     * Mutable set of request settings handed to submitRequest. Fields keep their declared defaults
     * unless setCommonRequestParameters or setScanCheckOptions overwrites them from client
     * parameters, and one instance is reused for the open, operation and close calls.
     */
    public class RequestObject {
    			String RequestFunction = null;
    	        String RequestKey = null;
    	        String DeviceName = null;         
    	        int DeviceConnectTimeoutMillis = 0;               
    	        /**
    	         * The feed timeout is held as text and checked with Strings.isNumeric rather than
    	         * parsed, unlike the int DeviceConnectTimeoutMillis.
    	         */
    	        String FeedTimeoutMillis = "10000"; // ms
    	        String MICRFmtCode = "6200";
    	        String MICRQuality = null;
    	        String ImageSide = "NONE";
    	        String ImageFileType = "JPG";
    	        String ImageColor = "GRAY8";
    	        String ImageResolution = "100X100";
    	        String ImageCompression = "NONE";
    	        boolean IncludeImageInScanResponse = true;
    	        boolean WriteImagesToLocalFile = false;
    	        String PrintOnCheck = "NO";
    	        String PrintMessageFront = "";
    	        String PrintMessageBack = "";
    	        String PrintFont = "INTFONT1";
    	        String PrintStyle = "NORMAL";
    	        String PrintRate = null;
    	        String ImageId = null;
    	        int ImageSize = 0;

    	        RequestObject() {
    	        }
    	        
    	        RequestObject(String requestFunction) {
    	        	RequestFunction = requestFunction;
    	        }
    	  	    
    	        /**
    	         * Returns null when the parameters are acceptable and an error message otherwise,
    	         * which the handlers wrap in an error-only ResponseObject. RequestKey must be
    	         * present, though an empty string passes; DeviceName must be non-empty;
    	         * DeviceConnectTimeoutMillis is optional.
    	         */
    	        protected String setCommonRequestParameters(HashMap<String,Object> params) {
    	        	
    	        	try {
    	                String val = (String)params.get("RequestKey");
    	        		if (val == null) {
    	        			return "Missing RequestKey param";
    	        		}
    	                setRequestKey(val);

    	                val = (String)params.get("DeviceName");
    	                if (val == null || val.isEmpty()) {
    	                	 return "Missing DeviceName param";
    	                }  
    	                setDeviceName(val);
    	                
	    	            // An absent timeout ends validation here with success, leaving the field
	    	            // at 0.
	    	            Object o = params.get("DeviceConnectTimeoutMillis");
	    	            if (o == null) {
	    	            	return null;
	    	            }
	    	            // Only an Integer instance is accepted; a String such as "5000" returns
	    	            // the invalid-value error.
	    	            if (o instanceof Integer) {
	    	            	setDeviceConnectTimeoutMillis((int)o);
	    	            }
	    	            else {
	    	            	return "Invalid DeviceConnectTimeoutMillis value";
	    	            }    	            
	    	            
	    	            // sanity check
	    	            if ((getDeviceConnectTimeoutMillis() < 0 || getDeviceConnectTimeoutMillis() > (5*60*1000))) {
	    	            	// Values below 0 or above 300000 ms (5*60*1000) are not an error but
	    	            	// are reset to 0, so 400000 becomes 0.
	    	            	logger.warn("Invalid DeviceConnectTimeout, must be > 0 and less than 5 minutes. Resetting to 0 so device default will be used");
	    	            	setDeviceConnectTimeoutMillis(0);
	    	            }   	         

						return null;
            		}
            	    catch (Exception e) {
        	    		  logger.error("setCommonRequestParameters; Exception: " + e.getMessage() + "/n" + getExceptionStackTrace(e));
        	    	    // Any exception, such as a ClassCastException when RequestKey or
        	    	    // DeviceName is not a string, becomes the returned error string through
        	    	    // its message.
        	    	    return e.getMessage();
            	    }     	        	
    	        }

    	        /**
    	         * Runs the common checks, then applies each optional scan setting only when
    	         * present and non-empty, so absent ones keep the field defaults; it returns at the
    	         * first problem and null when everything is valid. Options such as
    	         * FeedTimeoutMillis must arrive as strings, because a JSON number fails the String
    	         * cast and its exception message is returned.
    	         */
    	        protected String setScanCheckOptions(HashMap<String,Object> params) {
    	        	
    	        	try {
    	        		String error = setCommonRequestParameters(params);
       	        		if (error != null && !error.isEmpty()) {
        	        		return error;
        	        	}
    	              	            
    	                String val = (String)params.get("FeedTimeoutMillis");
    	                if (val != null && !val.isEmpty()) {
    	                	if (!Strings.isNumeric(val)) {
    	                		return "Invalid FeedTimeoutMillis value";
    	                	}
    	                	setFeedTimeoutMillis(val);
    	                }

    	                val = (String)params.get("MICRFmtCode");
                        if (val != null && !val.isEmpty()) {
                        	if (!Strings.isNumeric(val)) {
    	                		return "Invalid MICRFmtCode value";
    	                	}
                            setMICRFmtCode(val);
                        }
                        
                        val = (String)params.get("MICRQuality");
                        if (val != null && !val.isEmpty()) {
                        	if (!Strings.isNumeric(val)) {
    	                		return "MICRQuality value must be numeric";
    	                	}
                            setMICRQuality(val);
                        }
                        
                        val = (String)params.get("ImageSide");
                        if (val != null && !val.isEmpty()) {
                            setImageSide(val);
                        }
                        
                        val = (String)params.get("ImageFileType");
                        if (val != null && !val.isEmpty()) {
                            setImageFileType(val);
                        }
                        
                        val = (String)params.get("ImageCompression");
                        if (val != null && !val.isEmpty()) {
                            setImageCompression(val);
                        }
                        
                        val = (String)params.get("ImageColor");
                        if (val != null && !val.isEmpty()) {
                            setImageColor(val);
                        }
                        
                        val = (String)params.get("ImageResolution");
                        if (val != null && !val.isEmpty()) {
                            setImageResolution(val);
                        }
                       
                        // Format rules apply only when an image side other than NONE is requested,
                        // and they check the merged values, so a default can cause the rejection.
                        // With a side set and no other image options, the defaults JPG, GRAY8 and
                        // compression NONE give Image Compression NONE is not supported for JPG
                        // image files, so JPG requests must pass ImageCompression JPEG.
                        if (!ImageSide.equalsIgnoreCase("NONE")) {
                        	if (Strings.isEmpty(ImageFileType)) {
        	                	return "ImageFileType parameter is missing";
        	                }
                        	
                        	if (ImageFileType.equalsIgnoreCase("JPG")) {
                        		if (ImageColor.equalsIgnoreCase("GRAY8") || ImageColor.equalsIgnoreCase("COL24")) {
                        			if (!ImageCompression.equalsIgnoreCase("JPEG")) {
                        				return "Image Compression " + ImageCompression + " is not supported for JPG image files";
                        			}
                        		}
                        		else {
                        			return "Image Color " + ImageColor + " is not supported for JPG image files";
                        		}
                        	}
                        	else if (ImageFileType.equalsIgnoreCase("TIF")) {
                        		// A TIF request must override the JPG-oriented defaults:
                        		// ImageColor BW and ImageResolution 200X200 are required, and
                        		// compression may stay NONE or be GROUP4.
                        		if (!ImageColor.equalsIgnoreCase("BW")) {
                        			return "Image Color " + ImageColor + " is not supported for TIFF image files";
                        		}
                        		if (!ImageResolution.equalsIgnoreCase("200X200")) {
                        			return "Image Resolution " + ImageResolution + " is not supported for TIFF image files";
                        		}
                        		if (!(ImageCompression.equalsIgnoreCase("NONE") || ImageCompression.equalsIgnoreCase("GROUP4"))) {
                        			return "Image Compression " + ImageCompression + " is not supported for TIFF image files";
                        		}
                        	}
                        	else {
                        		return "Invalid ImageFileType (" + ImageFileType + "); Supported types = JPG, TIF";
                        	}
                        }
                        
                        // Boolean options arrive as strings: only true, in any case, sets them,
                        // and any other non-empty text such as yes sets them false.
                        val = (String)params.get("WriteImagesToLocalFile");
                        if (val != null && !val.isEmpty()) {
                            setWriteImagesToLocalFile(val.equalsIgnoreCase("true"));
                        }
                        
                        val = (String)params.get("IncludeImageInScanResponse");
                        if (val != null && !val.isEmpty()) {
                            setIncludeImageInScanResponse(val.equalsIgnoreCase("true"));
                        }
                        
                        val = (String)params.get("PrintOnCheck");
                        if (val != null && !val.isEmpty()) {
                            setPrintOnCheck(val);
                        }
                        
                        val = (String)params.get("PrintMessageFront");
                        if (val != null && !val.isEmpty()) {
                        	if (val.length() > maxPrintMessageLength) {
                        		return "PrintMessageFront value exceeds " + maxPrintMessageLength + " characters";
                        	}
                            setPrintMessageFront(val);
                        }
                        
                        val = (String)params.get("PrintMessageBack");
                        if (val != null && !val.isEmpty()) {
                        	if (val.length() > maxPrintMessageLength) {
                        		return "PrintMessageBack value exceeds " + maxPrintMessageLength + " characters";
                        	}
                            setPrintMessageBack(val);
                        }
                  
                        val = (String)params.get("PrintFont");
                        if (val != null && !val.isEmpty()) {
                            setPrintFont(val);
                        }
                        
                        val = (String)params.get("PrintStyle");
                        if (val != null && !val.isEmpty()) {
                            setPrintStyle(val);
                        }

                        // PrintRate is handled last, so its early return for an absent value skips
                        // no other option; a non-numeric value fails the whole request.
                        val = (String)params.get("PrintRate");
                        if (val == null || val.isEmpty()) {
                        	return null;
                        }
                        if (!Strings.isNumeric(val)) {
                        	return "PrintRate value must be numeric";
                        }
                        setPrintRate(val);

                        return null;
            		}
            	    catch (Exception e) {
        	    		  logger.error("setScanCheckOptions; Exception: " + e.getMessage() + "/n" + getExceptionStackTrace(e));
        	    	    return e.getMessage();
            	    }     	        	
    	        }

    	        
    	        public String getRequestFunction() {
    				return RequestFunction;
    			}

    			public void setRequestFunction(String requestFunction) {
    				RequestFunction = requestFunction;
    			}

    			public String getRequestKey() {
    				return RequestKey;
    			}

    			public void setRequestKey(String requestKey) {
    				this.RequestKey = requestKey;
    			}

    			public String getDeviceName() {
    				return DeviceName;
    			}

    			public void setDeviceName(String deviceName) {
    				DeviceName = deviceName;
    			}

    			public String getFeedTimeoutMillis() {
    				return FeedTimeoutMillis;
    			}

    			public void setFeedTimeoutMillis(String value) {
    				FeedTimeoutMillis = value;
    			}

    			/**
    			 * Stores the same decimal text that setFeedTimeoutMillis would receive from a
    			 * client, for example 10000 becomes "10000".
    			 */
    			public void setFeedTimeoutMillisInt(int feedTimeoutMillis) {
    				FeedTimeoutMillis = String.valueOf(feedTimeoutMillis);
    			}

    			public int getDeviceConnectTimeoutMillis() {
    				return DeviceConnectTimeoutMillis;
    			}

    			public void setDeviceConnectTimeoutMillis(int value) {
    				DeviceConnectTimeoutMillis = value;
    			}

    			public String getMICRFmtCode() {
    				return MICRFmtCode;
    			}

    			public void setMICRFmtCode(String mICRFmtCode) {
    				MICRFmtCode = mICRFmtCode;
    			}

    			public String getMICRQuality() {
    				return MICRQuality;
    			}

    			public void setMICRQuality(String mICRQuality) {
    				MICRQuality = mICRQuality;
    			}

    			public String getImageSide() {
    				return ImageSide;
    			}

    			public void setImageSide(String imageSide) {
    				ImageSide = imageSide;
    			}

    			public String getImageFileType() {
    				return ImageFileType;
    			}

    			public void setImageFileType(String imageFileType) {
    				ImageFileType = imageFileType;
    			}

    			public String getImageCompression() {
    				return ImageCompression;
    			}

    			public void setImageCompression(String imageCompression) {
    				ImageCompression = imageCompression;
    			}

       			public String getImageColor() {
    				return ImageColor;
    			}

    			public void setImageColor(String imageColor) {
    				ImageColor = imageColor;
    			}

    			public String getImageResolution() {
    				return ImageResolution;
    			}

    			public void setImageResolution(String imageResolution) {
    				ImageResolution = imageResolution;
    			}

    			public boolean getWriteImagesToLocalFile() {
    				return WriteImagesToLocalFile;
    			}

    			public void setWriteImagesToLocalFile(boolean value) {
    				WriteImagesToLocalFile = value;
    			}

    			public String getPrintOnCheck() {
    				return PrintOnCheck;
    			}

    			public void setPrintOnCheck(String printOnCheck) {
    				PrintOnCheck = printOnCheck;
    			}

    			public String getPrintMessageFront() {
    				return PrintMessageFront;
    			}

    			public void setPrintMessageFront(String printMessageFront) {
    				PrintMessageFront = printMessageFront;
    			}

    			public String getPrintMessageBack() {
    				return PrintMessageBack;
    			}

    			public void setPrintMessageBack(String printMessageBack) {
    				PrintMessageBack = printMessageBack;
    			}

    			public String getPrintFont() {
    				return PrintFont;
    			}

    			public void setPrintFont(String printFont) {
    				PrintFont = printFont;
    			}

    			public String getPrintStyle() {
    				return PrintStyle;
    			}

    			public void setPrintStyle(String printStyle) {
    				PrintStyle = printStyle;
    			}

    			public String getPrintRate() {
    				return PrintRate;
    			}

    			public void setPrintRate(String printRate) {
    				PrintRate = printRate;
    			}

    			public boolean getIncludeImageInScanResponse() {
   					return IncludeImageInScanResponse;
   				}

   				public void setIncludeImageInScanResponse(boolean value) {
   					IncludeImageInScanResponse = value;
   				}

   				public void setImageId(String val) {
   					ImageId = val;
   				}

   				public String getImageId() {
   					return ImageId;
   				}

   				public void setImageSize(int val) {
   					ImageSize = val;
   				}

   				public int getImageSize() {
   					return ImageSize;
   				}

   	        }
    
	/**
	 * Result of a device call or a local file operation. Instances returned by submitRequest come
	 * from the native side, while this class builds its own for validation errors (ErrorMessage
	 * only), caught exceptions (CallStatus 1) and the file handlers (CallStatus 0). Getters such
	 * as getFrontImage and getDeviceQueryResponse derive text from the raw byte arrays.
	 */
	public class ResponseObject {

        private String RequestKey = null;                  
        private String ResultCode = null;                    
        private String DeviceReturnCode = null;           
        private String ErrorMessage = null;                  
        private String callStatus = null; 
        /**
         * The value the handlers pass to setCallStatus on failure and the one isCallFailed tests
         * for.
         */
        public static final String CALL_STATUS_FAILED = "1";
        private String DeviceNames = null;
    
        private String MICRDecode = null;
        private String MICRRaw = null;
        private String MICRTransitNumber = null;
        private String MICRAccountNumber = null;
        private String MICRCheckNumber = null;
        private String MICRCheckAmount = null;
        private String MICRBankNumber = null;
        private String MICRCheckType = null;
        private String MICRCheckCountry = null;
        private String MICRAux = null;
        private String MICROnUs = null;
        private String MICREpc = null;

        private String FrontImageId = null;
        private String BackImageId = null;
        private String FrontImageFileName = null;
        private String BackImageFileName = null;
        private String FrontImageSize = null;
        private String BackImageSize = null;
        private byte[] FrontImageData = null;
        private byte[] BackImageData = null;
        private String ImageName = null;
        private byte[] ImageData = null;
        private byte[] DeviceQueryResponseData = null;
        
        public ResponseObject(){}
        public ResponseObject(String errorMessage){ErrorMessage = errorMessage;}
        
		public String getCallStatus() {
			return callStatus;
		}

		public void setCallStatus(String callStatus) {
			this.callStatus = callStatus;
		}

		protected boolean isCallFailed() {
            if ("1".equals(getCallStatus())) {
                return true;
            }
            return false;
        }
		
		public String getResultCode() {
			return ResultCode;
		}

		/**
		 * A missing or empty ResultCode reads as -1, so the handlers treat it as a failure;
		 * non-numeric text makes Integer.valueOf throw NumberFormatException, which the handlers'
		 * catch blocks turn into a CallStatus 1 response.
		 */
		public int getResultCodeValue() {
			return (ResultCode == null || ResultCode.length() == 0 ? -1 : Integer.valueOf(ResultCode));
		}
		
		public void setResultCode(String resultCode) {
			ResultCode = resultCode;
		}

		public void setDeviceReturnCode(String value) {
			DeviceReturnCode = value;
		}
			
		public String getDeviceReturnCode() {
			return DeviceReturnCode;
		}
			
		/**
		 * Same conversion as getResultCodeValue, with -1 for a missing or empty code.
		 */
		public int getDeviceReturnCodeValue() {
			return (DeviceReturnCode == null || DeviceReturnCode.length() == 0 ? -1 : Integer.valueOf(DeviceReturnCode));
		}
			
		
		public String getErrorMessage() {
			return ErrorMessage;
		}

		public void setErrorMessage(String errorMessage) {
			ErrorMessage = errorMessage;
		}

		/**
		 * Returns the same ErrorMessage field as getErrorMessage.
		 */
		public String getUserErrorMessage() {
			return ErrorMessage;
		}

		public String getRequestKey() {
			return RequestKey;
		}

		public void setRequestKey(String requestKey) {
			RequestKey = requestKey;
		}

		public String getDeviceNames() {
			return DeviceNames;
		}

		public void setDeviceNames(String deviceNames) {
			DeviceNames = deviceNames;
		}

		public String getMicrRaw() {
			return MICRRaw;
		}

		public void setMICRRaw(String mICRRaw) {
			MICRRaw = mICRRaw;
		}

		public String getMicrTransitNumber() {
			return MICRTransitNumber;
		}

		public void setMICRTransitNumber(String mICRTransitNumber) {
			MICRTransitNumber = mICRTransitNumber;
		}

		public String getMicrAccountNumber() {
			return MICRAccountNumber;
		}

		public void setMICRAccountNumber(String mICRAccountNumber) {
			MICRAccountNumber = mICRAccountNumber;
		}

		public String getMicrCheckNumber() {
			return MICRCheckNumber;
		}

		public void setMICRCheckNumber(String mICRCheckNumber) {
			MICRCheckNumber = mICRCheckNumber;
		}

		public String getMicrCheckAmount() {
			return MICRCheckAmount;
		}

		public void setMICRCheckAmount(String mICRCheckAmount) {
			MICRCheckAmount = mICRCheckAmount;
		}

		public String getMicrBankNumber() {
			return MICRBankNumber;
		}

		public void setMICRBankNumber(String mICRBankNumber) {
			MICRBankNumber = mICRBankNumber;
		}

		public String getMicrDecode() {
			return MICRDecode;
		}

		public void setMICRDecode(String mICRDecode) {
			MICRDecode = mICRDecode;
		}

		public String getMicrCheckType() {
			return MICRCheckType;
		}

		public void setMICRCheckType(String mICRCheckType) {
			MICRCheckType = mICRCheckType;
		}

		public String getMicrCheckCountry() {
			return MICRCheckCountry;
		}

		public void setMICRCheckCountry(String mICRCheckCountry) {
			MICRCheckCountry = mICRCheckCountry;
		}

		public String getMicrAux() {
			return MICRAux;
		}

		public void setMICRAux(String val) {
			MICRAux = val;
		}

		public String getMicrOnUs() {
			return MICROnUs;
		}

		public void setMICROnUs(String val) {
			MICROnUs = val;
		}

		public String getMicrEpc() {
			return MICREpc;
		}

		public void setMICREpc(String val) {
			MICREpc = val;
		}

		public String getFrontImageId() {
			return FrontImageId;
		}

		public void setFrontImageId(String frontImageId) {
			FrontImageId = frontImageId;
		}

		public String getBackImageId() {
			return BackImageId;
		}

		public void setBackImageId(String backImageId) {
			BackImageId = backImageId;
		}

		public String getFrontImageFileName() {
			return FrontImageFileName;
		}

		public void setFrontImageFileName(String frontImageFileName) {
			FrontImageFileName = frontImageFileName;
		}

		public String getBackImageFileName() {
			return BackImageFileName;
		}

		public void setBackImageFileName(String backImageFileName) {
			BackImageFileName = backImageFileName;
		}

		public String getFrontImageSize() {
			return FrontImageSize;
		}

		public void setFrontImageSize(String frontImageSize) {
			FrontImageSize = frontImageSize;
		}

		public String getBackImageSize() {
			return BackImageSize;
		}

		public void setBackImageSize(String backImageSize) {
			BackImageSize = backImageSize;
		}

		public byte[] getFrontImageData() {
			return FrontImageData;
		}

		/**
		 * Gives the front image as a data-URI base64 string, or null when there is no data, so an
		 * empty array never produces a bare prefix.
		 */
		public String getFrontImage() {
			if (FrontImageData == null || FrontImageData.length == 0) {
				return null;
			}
			return generateImageBase64(FrontImageData);
		}
			
		public void setFrontImageData(byte[] frontImageData) {
			FrontImageData = frontImageData;
		}

		public byte[] getBackImageData() {
			return BackImageData;
		}

		public String getBackImage() {
			if (BackImageData == null || BackImageData.length == 0) {
				return null;
			}
			return generateImageBase64(BackImageData);
		}
		
		public void setBackImageData(byte[] backImageData) {
			BackImageData = backImageData;
		}

		public String getImageName() {
			return ImageName;
		}

		public void setImageName(String value) {
			ImageName = value;
		}

		public byte[] getImageData() {
			return ImageData;
		}

		public String getImage() {
			if (ImageData == null || ImageData.length == 0) {
				return null;
			}
			return generateImageBase64(ImageData);
		}
			
		public void setImageData(byte[] val) {
			ImageData = val;
		}

		public byte[] getDeviceQueryResponseData() {
			return DeviceQueryResponseData;
		}

		/**
		 * Decodes the query bytes as UTF-8; null or empty data gives null.
		 */
		public String getDeviceQueryResponse() {
			if (DeviceQueryResponseData == null || DeviceQueryResponseData.length == 0) {
				return null;
			}
			return new String(DeviceQueryResponseData, StandardCharsets.UTF_8);
		}
			
		public void setDeviceQueryResponseData(byte[] data) {
			DeviceQueryResponseData = data;
		}
		
		/**
		 * Builds a log line. ResultCode and RequestKey always appear, possibly as null; other
		 * fields appear only when non-empty, and byte arrays are shown by length except the query
		 * data, which is also decoded. Raw MICR, transit and account values are masked before
		 * being written.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("ResultCode =").append(ResultCode);
			if (ErrorMessage != null && ErrorMessage.length() > 0) {
				sb.append(sb.length() > 0 ? ", " : "").append("ErrorMessage=").append(ErrorMessage); 
			}
			if (DeviceNames != null && !DeviceNames.isEmpty()) {
				sb.append(sb.length() > 0 ? ", " : "").append("DeviceNames=").append(DeviceNames); 
			}
			if (MICRDecode != null && !MICRDecode.isEmpty()) {
				sb.append(sb.length() > 0 ? ", " : "").append("MICRDecodeState=").append(MICRDecode); 
			}
			if (MICRRaw != null && !MICRRaw.isEmpty()) {
				// Every digit of the raw MICR line becomes *, so 12345 gives *****.
				sb.append(sb.length() > 0 ? ", " : "").append("MICRRaw=").append(MICRRaw.replaceAll("\\d","*")); 
			}
			if (MICRTransitNumber != null && !MICRTransitNumber.isEmpty()) {
				sb.append(sb.length() > 0 ? ", " : "").append("MICRTransitNumber=");
				// Values of 4 or more characters have each digit before the final four replaced,
				// so 123456789 prints as *****6789; shorter values are printed unchanged.
				if (MICRTransitNumber.length() >= 4) {
					// mask all but the last 4 characters
					sb.append(MICRTransitNumber.substring(0, MICRTransitNumber.length() - 4).replaceAll("\\d","*")).append(MICRTransitNumber.substring(MICRTransitNumber.length() - 4));
				}
				else {
					sb.append(MICRTransitNumber);
				}
			}
			if (MICRAccountNumber != null && !MICRAccountNumber.isEmpty()) {
				sb.append(sb.length() > 0 ? ", " : "").append("MICRAccountNumber=");
				if (MICRAccountNumber.length() >= 4) {
					// mask all but the last 4 characters
					sb.append(MICRAccountNumber.substring(0, MICRAccountNumber.length() - 4).replaceAll("\\d","*")).append(MICRAccountNumber.substring(MICRAccountNumber.length() - 4));
				}
				else {
					sb.append(MICRAccountNumber);
				}
			}
			if (MICRCheckNumber != null && !MICRCheckNumber.isEmpty()) {
				sb.append(sb.length() > 0 ? ", " : "").append("MICRCheckNumber=").append(MICRCheckNumber); 
			}
			if (MICRCheckAmount != null && !MICRCheckAmount.isEmpty()) {
				sb.append(sb.length() > 0 ? ", " : "").append("MICRCheckAmount=").append(MICRCheckAmount); 
			}
			if (MICRBankNumber != null && !MICRBankNumber.isEmpty()) {
				sb.append(sb.length() > 0 ? ", " : "").append("MICRBankNumber=").append(MICRBankNumber); 
			}
			if (MICRCheckType != null && !MICRCheckType.isEmpty()) {
				sb.append(sb.length() > 0 ? ", " : "").append("MICRCheckType=").append(MICRCheckType); 
			}
			if (MICRCheckCountry != null && !MICRCheckCountry.isEmpty()) {
				sb.append(sb.length() > 0 ? ", " : "").append("MICRCheckCountry=").append(MICRCheckCountry); 
			}
			if (MICRAux != null && !MICRAux.isEmpty()) {
				sb.append(sb.length() > 0 ? ", " : "").append("MICRAux=").append(MICRAux); 
			}
			if (MICROnUs != null && !MICROnUs.isEmpty()) {
				sb.append(sb.length() > 0 ? ", " : "").append("MICROnUs=").append(MICROnUs); 
			}
			if (MICREpc != null && !MICREpc.isEmpty()) {
				sb.append(sb.length() > 0 ? ", " : "").append("MICREpc=").append(MICREpc); 
			}
			if (FrontImageId != null && !FrontImageId.isEmpty()) {
				sb.append(sb.length() > 0 ? ", " : "").append("FrontImageId=").append(FrontImageId); 
			}
			if (BackImageId != null && !BackImageId.isEmpty()) {
				sb.append(sb.length() > 0 ? ", " : "").append("BackImageId=").append(BackImageId); 
			}
			if (FrontImageFileName != null && !FrontImageFileName.isEmpty()) {
				sb.append(sb.length() > 0 ? ", " : "").append("FrontImageFileName=").append(FrontImageFileName); 
			}
			if (BackImageFileName != null && !BackImageFileName.isEmpty()) {
				sb.append(sb.length() > 0 ? ", " : "").append("BackImageFileName=").append(BackImageFileName); 
			}
			if (FrontImageSize != null && !FrontImageSize.isEmpty()) {
				sb.append(sb.length() > 0 ? ", " : "").append("FrontImageSize=").append(FrontImageSize); 
			}
			if (BackImageSize != null && !BackImageSize.isEmpty()) {
				sb.append(sb.length() > 0 ? ", " : "").append("BackImageSize=").append(BackImageSize); 
			}
			if (FrontImageData != null && FrontImageData.length > 0) {
				sb.append(sb.length() > 0 ? ", " : "").append("FrontImageData Size =").append(FrontImageData.length);
			}
			if (BackImageData != null && BackImageData.length > 0) {
				sb.append(sb.length() > 0 ? ", " : "").append("BackImageData Size =").append(BackImageData.length);
			}
	        if (ImageName != null && !ImageName.isEmpty()) {
	        	sb.append(sb.length() > 0 ? ", " : "").append("Fetched Image Name=").append(ImageName); 
	        }
	        if (ImageData != null && ImageData.length > 0) {
	        	sb.append(sb.length() > 0 ? ", " : "").append("Fetched Image Size =").append(ImageData.length);
	        }
	        if (DeviceQueryResponseData != null && DeviceQueryResponseData.length > 0) {
	        	sb.append(sb.length() > 0 ? ", " : "").append("DeviceQueryResponseData Size = ").append(DeviceQueryResponseData.length);
	        	sb.append(sb.length() > 0 ? ", " : "").append("getDeviceQueryResponse(String) = ").append(getDeviceQueryResponse());
	        }
			// Appended unconditionally, so the line ends with RequestKey=null when no key was set;
			// CallStatus is added only when it is not null.
			sb.append(", ").append("RequestKey=").append(RequestKey); 
			if (callStatus != null) {
				sb.append(", ").append("CallStatus=").append(callStatus); 
			}
			return sb.toString();
		}
	} 
	
	/**
	 * Resolves both paths to canonical form, which follows .. segments and symbolic links, and
	 * accepts the target only when it lies strictly under the folder. With folder /opt/lib, the
	 * name ../x.jpg resolves to /opt/x.jpg and fails, and an empty name resolves to the folder
	 * itself and also fails; resolution errors count as outside.
	 */
	private static boolean isInsideFolder(String folder, String fullFileName)
	{
		try {
			File base = new File(folder + File.separator).getCanonicalFile();
			File target = new File(fullFileName).getCanonicalFile();
			// Path.startsWith compares whole name elements, so /opt/lib2/x.jpg does not count as
			// inside /opt/lib, which a plain string prefix test would accept.
			return !target.equals(base) && target.toPath().startsWith(base.toPath());
		}
		catch (Exception e) {
			logger.error("isInsideFolder; Exception resolving " + fullFileName + ": " + e.toString());
			return false;
		}
	}

	/**
	 * Captures the full printStackTrace output, including causes, as one string so it can go into
	 * a single log call.
	 */
	private static String getExceptionStackTrace(Throwable e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}
}
