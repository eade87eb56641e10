// Stand-in for the Windows .NET device bridges the service reaches through JNI (pin pads, the
// MagneSafe secure wallet reader, the MagTek Excella check scanner): the native library of
// stubs/native forwards every bridge call here, and the answers are built from each request.
// Rules of the pretend devices:
// - a pin pad approves a transaction for the request's amount with a VISA card ending in 1111;
//   an amount ending in .13 is declined (result code 51); an amount ending in .66 gets no answer
//   at all (the bridge fails, so the Java code's call status path runs); one ending in .55 takes
//   three seconds, as a customer slow with the card;
// - a wallet save answers an account id made from the client transaction id;
// - the secure wallet answers a SUCCESS decrypt response with an account id made from the
//   request's transaction id and the last four digits of its track 2 data;
// - the check scanner is named "Excella STX StandIn"; a scan reads MICR line
//   T021000021T 123456789U <check number> with the check number counting up from 1001, and
//   makes a JPEG image of the check, kept by image id and written to the bridge's folder on request.
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import com.alrorel.serialinterface.processor.payment.apdinterface.AbstractTransactionRequest;
import com.alrorel.serialinterface.processor.payment.apdinterface.AbstractTransactionResponse;

public class DeviceBridgeStandIn
{
	static final String SCANNER = "Excella STX StandIn";
	private static final AtomicInteger transactions = new AtomicInteger(5000);
	private static final AtomicInteger checks = new AtomicInteger(1000);
	private static final Map<Class<?>, String> folders = new ConcurrentHashMap<Class<?>, String>();
	private static final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();

	/** registerAssemblyHandler: remembers the folder the bridge was installed in. */
	public static int register(Object bridge, String path, boolean write_to_log)
	{
		folders.put(bridge.getClass(), path.endsWith("\\") ? path.substring(0, path.length() - 1) : path);
		System.out.println("Bridge stand-in registered for " + bridge.getClass().getSimpleName() + " at " + path);
		return 0;
	}

	/** submitTransaction and submitRequest: the bridge's answer, or null when the device fails. */
	public static Object submit(Object bridge, Object request) throws Exception
	{
		Object response = newResponse(bridge);
		if (request instanceof AbstractTransactionRequest)
			return pinPad((AbstractTransactionRequest<?>) request, (AbstractTransactionResponse) response);
		if (response.getClass().getSimpleName().equals("DecryptResponse"))
			return secureWallet(request, response);
		return checkScanner(bridge, request, response);
	}

	private static Object newResponse(Object bridge) throws Exception
	{
		for (Method m : bridge.getClass().getDeclaredMethods())
			if (m.getName().startsWith("submit") && java.lang.reflect.Modifier.isNative(m.getModifiers())) {
				Class<?> type = m.getReturnType();
				return java.lang.reflect.Modifier.isStatic(type.getModifiers()) ? type.getDeclaredConstructor().newInstance()
						: type.getDeclaredConstructor(bridge.getClass()).newInstance(bridge);
			}
		throw new IllegalStateException("no native submit method in " + bridge.getClass());
	}

	private static AbstractTransactionResponse pinPad(AbstractTransactionRequest<?> request, AbstractTransactionResponse response) throws InterruptedException
	{
		String amount = request.getOrderAmount();
		if (amount != null && amount.endsWith(".66"))
			return null;
		if (amount != null && amount.endsWith(".55"))
			Thread.sleep(3000);
		response.setCallStatus("0");
		response.setClientTransactionID(request.getClientTransactionID());
		response.setAMSTransactionID(String.valueOf(transactions.incrementAndGet()));
		response.setAmount(amount);
		response.setAccountID(request.getAccountID());
		if (amount != null && amount.endsWith(".13")) {
			response.setTransactionResultCode("51");
			response.setTransactionMessage("Declined");
			response.setCCGResponseMessage("DECLINED");
			return response;
		}
		response.setTransactionResultCode("0");
		response.setCCGResultCode("0");
		response.setCCGResponseMessage("APPROVED");
		response.setCCGAUTHCode("A" + response.getAMSTransactionID());
		response.setCardType("VISA");
		response.setLastFourDigits("1111");
		response.setCCExpMonth("12");
		response.setCCExpYear("30");
		if (request.getTransactionType().startsWith(AbstractTransactionRequest.TRANSACTION_TYPE_SAVE))
			response.setAccountID("WALLET-" + Integer.toHexString(String.valueOf(request.getClientTransactionID()).hashCode()));
		return response;
	}

	private static Object secureWallet(Object request, Object response) throws Exception
	{
		String track2 = (String) get(request, "EncryptionEncTrack2");
		String digits = track2.replaceAll("\\D", "");
		String last_four = digits.length() >= 4 ? digits.substring(digits.length() - 4) : digits;
		set(response, "RawResponse", "ResponseStatus=SUCCESS&ResponseMessage=Approved&AccountID=SW-"
				+ Integer.toHexString((get(request, "TransactionID") + track2).hashCode()) + "&LastFourDigits=" + last_four + "&CardType=VISA");
		set(response, "CallStatus", "0");
		return response;
	}

	private static Object checkScanner(Object bridge, Object request, Object response) throws Exception
	{
		String function = (String) get(request, "RequestFunction");
		set(response, "callStatus", "0");
		set(response, "ResultCode", "0");
		if (function.equals("GETDEVICENAMES")) {
			set(response, "DeviceNames", SCANNER);
			return response;
		}
		if (!SCANNER.equals(get(request, "DeviceName"))) {
			set(response, "ResultCode", "4");
			set(response, "ErrorMessage", "Device not found: " + get(request, "DeviceName"));
			return response;
		}
		switch (function) {
		case "PROCESSDOCUMENT": {
			int number = checks.incrementAndGet();
			String id = "check" + number;
			byte[] image = checkImage(number, (String) get(request, "ImageFileType"));
			images.put(id, image);
			set(response, "MICRRaw", "T021000021T 123456789U " + number);
			set(response, "MICRTransitNumber", "021000021");
			set(response, "MICRAccountNumber", "123456789");
			set(response, "MICRCheckNumber", String.valueOf(number));
			set(response, "FrontImageId", id);
			set(response, "FrontImageSize", String.valueOf(image.length));
			if ((Boolean) get(request, "IncludeImageInScanResponse"))
				set(response, "FrontImageData", image);
			if ((Boolean) get(request, "WriteImagesToLocalFile")) {
				String name = id + "." + String.valueOf(get(request, "ImageFileType")).toLowerCase();
				Files.write(new File(folders.get(bridge.getClass()) + File.separator + name).toPath(), image);
				set(response, "FrontImageFileName", name);
			}
			return response;
		}
		case "GETDEVICEIMAGE": {
			byte[] image = images.get((String) get(request, "ImageId"));
			if (image == null) {
				set(response, "ResultCode", "12");
				set(response, "ErrorMessage", "No image " + get(request, "ImageId"));
			}
			set(response, "ImageData", image);
			return response;
		}
		case "DEVICESTATUS":
		case "DEVICECAPABILITIES":
		case "DEVICEUSAGE":
			set(response, "DeviceQueryResponseData", (function + ": device " + SCANNER + ", documents scanned " + (checks.get() - 1000)).getBytes("UTF-8"));
			return response;
		default:
			return response;
		}
	}

	private static byte[] checkImage(int number, String type) throws Exception
	{
		BufferedImage image = new BufferedImage(600, 260, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 600, 260);
		g.setColor(Color.BLACK);
		g.drawString("PAY TO THE ORDER OF ____________    No. " + number, 30, 60);
		g.drawString("T021000021T 123456789U " + number, 30, 230);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, type == null || type.equalsIgnoreCase("TIF") ? "jpg" : type.toLowerCase(), out);
		return out.toByteArray();
	}

	private static Object get(Object o, String name) throws Exception
	{
		return field(o.getClass(), name).get(o);
	}

	private static void set(Object o, String name, Object value) throws Exception
	{
		field(o.getClass(), name).set(o, value);
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException
	{
		for (Class<?> c = type; c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		throw new NoSuchFieldException(name);
	}
}
