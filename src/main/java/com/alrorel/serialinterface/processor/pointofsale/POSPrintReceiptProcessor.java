/*
 * Drives serial-port point-of-sale devices for a websocket client: a receipt printer, a cash
 * drawer and a customer pole display. The constructor stores the parameters, then init reads
 * workstation and site settings, fetches tax rates and the receipt header and footer from the
 * server through fetchObject, loads the Win32 comm driver and opens the pole display. process
 * sends each request down one of four paths: pop the drawer, update the pole display, print a
 * pre-formatted report, or fetch a saved receipt and print it. All device output goes through the
 * inner POSPrinter, which opens COMn by reflection over javax.comm, writes control sequences given
 * as comma-separated numbers and wraps text to the width of the current font. Results reach the
 * client as JSON success or exception messages on the session, and destroy releases the pole
 * display port and the HTTP client.
 */
package com.alrorel.serialinterface.processor.pointofsale;

import DrateFen.PointOfSale.POSFeeDetail;
import DrateFen.PointOfSale.POSReceipt;
import DrateFen.PointOfSale.POSReceiptCustomer;
import DrateFen.PointOfSale.POSReceiptItem;
import DrateFen.PointOfSale.POSTax;
import DrateFen.PointOfSale.POSTaxRates;
import DrateFen.Tools.CurrencyFormat;
import DrateFen.Tools.DateTimeFormat;
import DrateFen.Tools.MaliciousCharacters;
import DrateFen.Tools.Parameters;
import DrateFen.Tools.Strings;
import DrateFen.Tools.Times;

import com.alrorel.multilingual.StaticResourceUtil;
import com.alrorel.serialinterface.processor.AbstractProcessor;
import com.alrorel.serialinterface.websocket.data.WebSocketRequestParameter;
import com.alrorel.serialinterface.websocket.data.WebSocketResponse;
import com.alrorel.serialinterface.websocket.util.JsonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StreamCorruptedException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.eclipse.jetty.websocket.api.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class POSPrintReceiptProcessor extends AbstractProcessor {
	
	private static final Logger logger = LoggerFactory.getLogger(POSPrintReceiptProcessor.class);
	
	/**
	 * Font indexes understood by POSPrinter.changeFont; each picks one configured control sequence
	 * and one characters-per-line count.
	 */
	private static final int font_small = 0;
	
	private static final int font_medium = 1;
	
	private static final int font_large = 2;

	private static final Locale DEFAULT_LOCALE = Locale.US;
	
	/**
	 * When com_port equals this value, printReceipt sends the receipt text to System.err instead
	 * of a serial port.
	 */
	private static final int CONSOLE_DEBUG_PORT = -2;

	/**
	 * Set by printSavedReceipt from the fetched receipt and read later for log lines, including
	 * the one in POSPrinter.openCashDrawer.
	 */
	String receipt_number;
	String user_name = null;
	int site_id = 0;
	String site_name = null;
	String site_address1 = null;
	String site_address2 = null;
	String site_city = null;
	String site_state = null;
	String site_zip = null;
	String site_phone = null;
	String posreceipt_header = null;
	String posreceipt_footer = null;
	POSTaxRates tax_rates = null;
    
    /**
     * Font, cut, slip, default-print and drawer sequences are comma-separated numbers;
     * outputCodeSet writes each one as one byte, so "0x1B,64" sends the bytes 27 and 64.
     */
    String small_font = null;
    String medium_font = null;
    String large_font = null;
    /**
     * These counts become POSPrinter.line_width when the matching font is selected, and every
     * centring, padding and wrapping calculation depends on them.
     */
    int small_font_char_count = 0;
    int medium_font_char_count = 0;
    int large_font_char_count = 0;
    String auto_cut = null;
    String code_page = null;
    /**
     * Number of blank lines fed after a receipt or report, just before the cut sequence.
     */
    int eject_lines = 0;
    String slip_print = null;
    String default_print = null;
    String pop_cash_drawer = null;
    /**
     * One-shot flag copied from the request by process; POSPrinter.openCashDrawer clears it after
     * deciding whether to log the drawer event to the server.
     */
    private boolean openCashDrawer = false;
    boolean tabbed_admin_ui = false;
    /**
     * Receipt layout id used to fetch the header and footer; stays -1 until initParameters reads
     * it.
     */
    int pos_receipt_id = -1;
    String topmost_menu_id = "tab_pos";
	/**
	 * Every server request is built as secure_preface plus a path, carries jsession_id as the
	 * JSESSIONID cookie, and has sdireqauth_id as its first query parameter.
	 */
	public String secure_preface = null;
    public String jsession_id = null;
    public String sdireqauth_id = null;
    /**
     * Zero means no receipt printer is configured; CONSOLE_DEBUG_PORT selects console output.
     */
    int com_port = 0;
    int pole_display_com_port = 0;
    boolean enable_pole_display = false;
    /**
     * Unlike the receipt printer, which is opened and closed for each job, the pole display stays
     * open from init until destroy.
     */
    private POSPrinter pole_display_printer = null;
    String message_for_pole_display = null;
    /**
     * Pole display command strings, sent as text lines by displayPoleDisplayMessage rather than as
     * byte sequences through outputCodeSet.
     */
    String cursor_first_line = null;
    String cursor_second_line = null;
    String clear_display = null;
    String scroll_text_first_line = null;
    String scroll_text_second_line = null;
    String display_clock = null;
    String character_between_hours_and_minutes = null;
    /**
     * One pooled client shared by fetchObject and logPOSDrawerOpenEvent; fetchObject builds it on
     * demand if it is null.
     */
    CloseableHttpClient httpClient;

	public POSPrintReceiptProcessor(Parameters p, Session session) {
		// The parameters must be set before init, because init and initParameters read every
		// setting through getParameter.
		this.setParameter(p);
		init(session);
		// init's server fetches usually build the client already through fetchObject, so this call
		// runs only when none of them got that far.
		if (httpClient == null) {
			initConnectionFactory();
		}
	}

	/*
	 * Handles one request; the expected parameters are:
	 * 
	 * open_cash_drawer_only: boolean; if true only open the cash drawer
	 * openCashDrawer: boolean; whether the drawer open event is logged to the server
	 * 
	 * polo_display_printer_only: boolean; if true only update the pole display
	 * first_line_message: string
	 * first_line_scroll: boolean
	 * first_line_display_clock: boolean
	 * second_line_message: string
	 * second_line_scroll: boolean
	 * second_line_display_clock: boolean
	 * 
	 * defined_report_printer_only: boolean; if true only print the report
	 * content: the report content, formatted as <string line1> <enter> <string line2> <enter> ...
	 * 
	 * Otherwise a receipt is printed:
	 * receiptheader_id: int
	 * open_cash_drawer: boolean
	 * locale: language tag, the default locale is used if empty
	 */
	@Override
	public void process(WebSocketRequestParameter request, Session session) {
		// The three flags are checked in order, so if a request sets several, only the first one
		// that is true is acted on.
		Parameters p = request.getParameters();
		String locale;
		if(p.getBoolean("open_cash_drawer_only")) {
			openCashDrawer = p.getBoolean("openCashDrawer");
			// The drawer-only path reads the port from the stored parameter, not from the com_port
			// field that init may have reset to zero.
			openCashDrawer(session, getInt(getParameter("com_port")));
		}else if(p.getBoolean("polo_display_printer_only")) {
			displayPoleDisplayMessage(p.getString("first_line_message"), p.getBoolean("first_line_scroll"), p.getBoolean("first_line_display_clock"), p.getString("second_line_message"), p.getBoolean("second_line_scroll"), p.getBoolean("second_line_display_clock"));
		}else if(p.getBoolean("defined_report_printer_only")) {
			printDefinedReport(p.getString("content"), session);
		} else {
			locale = p.getString("locale");
			Locale l;
			// An empty tag selects en-US, which is also the locale that reuses the header, footer
			// and tax names loaded at init.
			if (locale.isEmpty()) {
				l = DEFAULT_LOCALE;
			} else {
				try {
					l = Locale.forLanguageTag(locale);
				} catch (Exception e) {
					logger.error("Invalid language tag for printing POS receipt");
					l = DEFAULT_LOCALE;
				}
			}
			// Receipt printing needs the saved receipt header id; the drawer opens only if both
			// this flag and the receipt's own flag are true.
			printSavedReceipt(p.getInt("receiptheader_id"), p.getBoolean("open_cash_drawer"), session, l);
		}
	}

	@Override
	public void init(Session session) {
		// The base init runs first, and initParameters then fetches server data before any port is
		// touched.
		super.init(session);
		initParameters(session);

        // mac_os_x comes from the base class; on that platform no comm driver is loaded and the
        // ports keep the values initParameters read.
        if (!mac_os_x) {
        	// Locate the DLL and driver on the local file system
        	String java_home = System.getProperty("java.home");
        	logger.info("The Java home directory is: " + java_home);
        	System.setSecurityManager(null);
        	// The comm library is looked for in the JRE's bin and lib directories under java.home.
        	File dll_file = new File(java_home + "\\bin\\win32com.dll");
        	File prop_file = new File(java_home + "\\lib\\javax.comm.properties");
        	com_port = getInt(getParameter("com_port"));
        	enable_pole_display = getBoolean(getParameter("enable_pole_display"));
        	if (enable_pole_display == true){
        		pole_display_com_port = getInt(getParameter("pole_display_com_port"));
        	}
        	// check to see that the dll_file and prop_file exist; if not attempt to install them
        	if (com_port > 0 || pole_display_com_port > 0) {
        		if (!dll_file.exists() || !prop_file.exists()) {
                    if (!dll_file.exists()) {
                        if (!installFile("win32com.dll", dll_file, true)) {
	                        return;
                        }
                    }
                    if (!prop_file.exists()) {
                        if (!installFile("javax.comm.properties", prop_file, true)) {
	                        return;
                        }
                    }
        		}
        	}

        	if (com_port > 0 || pole_display_com_port > 0) {
        		try {
        			logger.info("POSPrintReceiptProcessor initializing driver... ");
        			// The driver class is loaded by name and initialize is invoked reflectively on
        			// a fresh instance.
        			Class<?> driver = Class.forName("com.sun.comm.Win32Driver");
        			driver.getMethod("initialize", (Class []) null).invoke(driver.newInstance(), (Object []) null);
        		}
        		catch (Exception e) {
        			// Only one port is zeroed on failure: with com_port 3 and pole port 4 only
        			// com_port becomes 0, while the pole display port is cleared only when no
        			// receipt port is set.
        			if (com_port > 0) {
						showException("Unable to initialize the Comm Port driver." ,"POS Receipts will not be printed.", session, e);
        				com_port = 0;
        				logger.error("Exception initializing the Comm port driver: " + e.toString());
        			}else {
        				showException("Unable to initialize the Pole Display Comm Port driver." ,"Pole Display will not be displayed.", session, e);
        				pole_display_com_port = 0;
        				logger.error("Exception initializing the Pole Display Comm port driver: " + e.toString());
        			}
        			// Reflective calls wrap the driver's own failure, so the wrapped exception is
        			// logged as well.
        			if (e instanceof java.lang.reflect.InvocationTargetException) {
        				logger.error(((InvocationTargetException) e).getTargetException().toString());
        			}
        		}
        	}
		}

		// initPoleDisplayPrinter returns false only after it has already sent an exception, so the
		// success message is sent only when no error went out.
		boolean haveNoResponse = true;
		if (enable_pole_display == true) {
			// Get parameters for controlling pole display
			message_for_pole_display = getParameter("message_for_pole_display");
			cursor_first_line = getParameter("cursor_first_line");
			cursor_second_line = getParameter("cursor_second_line");
			clear_display = getParameter("clear_display");
			scroll_text_first_line = getParameter("scroll_text_first_line");
			scroll_text_second_line = getParameter("scroll_text_second_line");
			display_clock = getParameter("display_clock");
			character_between_hours_and_minutes = getParameter("character_between_hours_and_minutes");
			haveNoResponse = initPoleDisplayPrinter(session);
			// Display welcome message on pole display.
			displayPoleDisplayMessage(message_for_pole_display, true, false, null, false, true);
		}
		if (haveNoResponse) {
			showSuccess(session);
		}
	}

    void initParameters(Session session) {
    	// Everything here is read once per session; the tax rate and header/footer fetches each
    	// make one or two HTTP attempts before init goes on.
    	secure_preface = getParameter("secure_preface");
        jsession_id = getParameter("jsession_id");
        sdireqauth_id = getParameter("sdireqauth_id");
        site_id =  getInt(getParameter("site_id"));
        user_name = getParameter("user_name");
        site_name = getParameter("sitename");
        site_address1 = getParameter("address1");
        site_address2 = getParameter("address2");
        site_city = getParameter("city");
        site_state = getParameter("site_state");
        site_zip = getParameter("zipcode");
        site_phone = getParameter("p1");
        tax_rates = getTaxRates(site_id, session);
        com_port = getInt(getParameter("com_port"));
        small_font = getParameter("smallfont");
        medium_font = getParameter("mediumfont");
        large_font = getParameter("largefont");
        small_font_char_count = getInt(getParameter("smallfontcharcount"));
        medium_font_char_count = getInt(getParameter("mediumfontcharcount"));
        large_font_char_count = getInt(getParameter("largefontcharcount"));
        auto_cut = getParameter("autocut");
        code_page = getParameter("code_page");
        eject_lines = getInt(getParameter("ejectlines"));
        slip_print = getParameter("slipprint");
        default_print = getParameter("defaultprint");
        tabbed_admin_ui = getBoolean(getParameter("tabbed_admin_ui"));
        pos_receipt_id = getInt(getParameter("posreceipt_id"));

        // Header and footer are fetched for en-US; printReceipt fetches them again for other
        // locales and falls back to these.
        String[] header_footer = fetchPOSReceiptHeaderFooter(pos_receipt_id, session);

        // A failed fetch gives empty strings, which printReceipt treats as no header or footer; a
        // non-null result needs at least two elements.
        posreceipt_header = header_footer == null ? "" : header_footer[0];
        posreceipt_footer = header_footer == null ? "" : header_footer[1];
        pop_cash_drawer = getParameter("popcashdrawer");
    }
    
    private void initConnectionFactory() {

		// Plain sockets serve http, and https uses the context built by createTrustVerifySSL.
		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
				.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.INSTANCE)
				.register("https", new SSLConnectionSocketFactory(createTrustVerifySSL()))
				.build();

		PoolingHttpClientConnectionManager connManager = 
				  new PoolingHttpClientConnectionManager(socketFactoryRegistry);
		
		HttpClients.custom().setConnectionManager(connManager);

		// The builder from getProxy adds a proxy route when the proxy system properties are set
		// and shares the pooled connection manager.
		httpClient = getProxy().setConnectionManager(connManager).build();
    }

	// Calls to get objects back from the server
	
    public void printSavedReceipt(int receipt_header_id, boolean open_cash_drawer, Session session, Locale locale) {
    	// The receipt is requested already localized; the locale goes to the server as a language
    	// tag such as "fr-CA".
    	Object receipt = fetchObject("/" + sdiFunction("getPOSReceipt") + "&receiptheader_id=" + receipt_header_id + "&locale=" + locale.toLanguageTag(), session);
    	
		// A null or non-receipt result stops here with no further message, apart from any errors
		// fetchObject already sent.
		if (receipt != null  && receipt instanceof POSReceipt)	{
			POSReceipt r = (POSReceipt) receipt;
			this.receipt_number = r.receipt_number;
	    	printReceipt(r, open_cash_drawer, session, locale);
		}
    }
	
	Object fetchObject(String url, Session session) {
		// Starts with retry count 0, which allows two attempts in all.
		return fetchObject(url, session, 0);
	}

	Object fetchObject(String url, Session session, int retryCount) {
		logger.info("POSPrintReceiptProcessor fetchObject...");
		// Attempt 0 runs at once, attempt 1 waits 200 ms, and a call with count 2 returns null, so
		// one lookup makes at most two requests and sends at most two error messages.
		if (retryCount > 1) {
			logger.error("Retried but still can't fetch object from remote server.");
			return null;
		}
		if (retryCount == 1) {
			try {
				Thread.currentThread().sleep(200);
			} catch (InterruptedException e) {
				logger.error("Thread exception " + e.getMessage());
			}
		}
		CloseableHttpResponse response = null;
		Object obj;
		try {
			// url starts with a slash, for example "/getPOSTaxRates.sdi?sdireqauth=...&site_id=5",
			// and is appended to the server prefix.
			HttpGet request = new HttpGet(secure_preface + url);
			request.setHeader("cookie", "JSESSIONID=" + jsession_id);
			if(httpClient == null) {
				initConnectionFactory();
			} 
			response = httpClient.execute(request);
			InputStream is = response.getEntity().getContent();
			ObjectInputStream ois = new ObjectInputStream(is);
			// FETCH_FILTER comes from the base class and is set before readObject, so it governs
			// every class in the serialized stream.
			ois.setObjectInputFilter(FETCH_FILTER);
			obj = ois.readObject();
			ois.close();
		} catch (InvalidClassException e) {
			showException(e.getMessage(),"This can occur when the server is running a version of "
					+ "the software which is not compatible with what you are running. Try stopping "
					+ "and restarting your browser. If that doesn't work, please contact your system "
					+ "administrator.", session, e);
			logger.error("Classes are invalid");
			// Every catch sends the error to the client and then retries with the count raised by
			// one; a second failure therefore returns null.
			return fetchObject(url, session, ++retryCount);
		} catch (StreamCorruptedException e) {
			showException(e.getMessage(),"This can occur when the server is running a version of "
					+ "the software which is not compatible with what you are running. Try stopping "
					+ "and restarting your browser. If that doesn't work, please contact your system "
					+ "administrator.", session, e);
			logger.error("Stream corrupted");
			return fetchObject(url, session, ++retryCount);
		} catch (MalformedURLException e) {
			showException(e.getMessage(),session);
			logger.error("MalformedURLException in fetchObject: " + e.getMessage());
			return fetchObject(url, session, ++retryCount);
		} catch (IOException e) {
			showException(e.getMessage(), session);
			logger.error("IOException in fetchObject: " + e.getMessage());
			return fetchObject(url, session, ++retryCount);
		} catch (ClassNotFoundException e) {
			showException(e.getMessage(), session);
			logger.error("ClassNotFoundException in fetchObject: " + e.getMessage());
			return fetchObject(url, session, ++retryCount);
		} catch (Exception e) {
			showException(e.getMessage(), session);
			logger.error("Exception in fetchObject: " + e.getMessage());
			return fetchObject(url, session, ++retryCount);
		}  finally {
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
					logger.error("Exception in close connection: " + e.getMessage());
				}
			}
		}
		logger.info("POSPrintReceiptProcessor fetchObject, returning " + (obj == null ? "null" : "object"));
		return obj;
	}
	
    private String sdiFunction(String function)
    {
    	// For example, "getPOSTaxRates" becomes "getPOSTaxRates.sdi?sdireqauth=" plus the id, so
    	// callers add further parameters with "&".
    	String destination = function + ".sdi";
    	// attach the request authorization as the first URL parameter
    	destination += "?sdireqauth=" + sdireqauth_id;
    	return destination;
    }
    
    public static Boolean isBlank(String str) {
    	// Null and "" count as blank; whitespace does not.
    	return (str == null || str.isEmpty());
    }

	POSTaxRates getTaxRates(int site_id, Session session) {
		// This variant sends no locale, so the server picks the tax names' language; a
		// non-POSTaxRates result gives null.
		Object o = fetchObject("/" + sdiFunction("getPOSTaxRates") + "&site_id=" + site_id, session);
		return o instanceof POSTaxRates ? (POSTaxRates) o : null;
    }

	POSTaxRates getTaxRates(int site_id, Session session, Locale locale) {
		// Used by printReceipt for non-default locales, where a null result falls back to the
		// rates loaded at init.
		Object o = fetchObject("/" + sdiFunction("getPOSTaxRates") + "&site_id=" + site_id + "&locale="
			+ locale.toLanguageTag(), session);
		return o instanceof POSTaxRates ? (POSTaxRates) o : null;
    }

    String[] fetchPOSReceiptHeaderFooter(int posreceipt_id, Session session) {
		return fetchPOSReceiptHeaderFooter(posreceipt_id, session, null);
	}

	String[] fetchPOSReceiptHeaderFooter(int posReceiptId, Session session, Locale locale) {
		// A null locale is sent as "en-US", so the one-argument overload and init get the
		// default-locale texts.
		Object o = fetchObject("/" + sdiFunction("getPOSReceiptHeaderFooter") + "&posreceipt_id=" + posReceiptId
				+ "&locale=" + (locale == null ? DEFAULT_LOCALE : locale).toLanguageTag(), session);
		return o instanceof String[] ? (String[]) o : null;
	}

	public void printReceipt(POSReceipt receipt, boolean open_cash_drawer, Session session, Locale locale) {
		// With port -2 the receipt is written to System.err, even on Mac OS X where printing
		// otherwise returns without any response.
		boolean consoleDebugMode = com_port == CONSOLE_DEBUG_PORT;
		if (mac_os_x && !consoleDebugMode) {
			return;
		}
		// A zero port means no printer is configured, or init zeroed it after the driver failed to
		// load.
		if (com_port == 0) {
			showException("Missing POS printer COM port in workstation record.","POS Receipts will not be printed.", session);
			return;
		}
		POSPrinter printer = null;

		try {
			logger.info("Print receipt open COM port : " + com_port);
			// The POSPrinter constructor reports failure by leaving out null rather than by
			// throwing.
			printer = new POSPrinter(com_port);
			// In console mode isDebugging is reset to false, so text goes to System.err instead of
			// only to the log.
			if (consoleDebugMode) {
				printer.out = System.err;
				printer.isDebugging = false;
			}
			// The code page is sent first, so every later character is printed in that code page.
			setUpPrinterCodePage(printer, code_page);
			// One retry after 500 ms; if the port still fails, a debugging printer (negative port)
			// carries on and only logs each line.
			if (printer.out == null) {
				logger.info("Sleep before retry open printer at COM port " + com_port);
				Thread.currentThread().sleep(500);
				printer = new POSPrinter(com_port);
				if (printer.out == null) {
					logger.error("Cannot open printer (retry) at COM port " + com_port);
					if (!printer.isDebugging) {
						showException("Cannot open COM port " + com_port + ".","POS Receipts will not be printed", session);
						return;
					}
				}
			}
			
		// The drawer is popped before any text, and only when both the request and the receipt ask
		// for it.
		if (open_cash_drawer && receipt.open_cash_drawer) {
			printer.openCashDrawer(true);
		}
		logger.info("printReceipt () #" + this.receipt_number);
		// fetch the is_printed value
		Object o = fetchObject("/" + sdiFunction("isReceiptPrinted") + "&receiptheader_id=" + receipt.receipt_header_id + "&from_pos=1", session);
		boolean receipt_printed = false;
		if (o instanceof Boolean)
		{
			receipt_printed = (Boolean) o;
		}
			
		// Totals and per-tax amounts come from this combined fee detail, while line items are
		// printed from receipt_items.
		POSFeeDetail detail = receipt.charges();

		// Print the receipt header
		printer.changeFont(font_large);
		printer.printCenter(receipt.caption);
		printer.blankLines(1);
		printer.changeFont(font_small);
		printer.printLine(receipt.caption + " #" + this.receipt_number);

		String timestamp;
		// The receipt's own format is switched to the workstation's time zone and then adapted to
		// the locale; without one, the JVM's short date and time style is used.
		if (receipt.dateFormat != null) {
			receipt.dateFormat.setTimeZone(TimeZone.getDefault());
			DateTimeFormat.DateTimeFormatConfiguration dateTimeFormatConf = DateTimeFormat.DateTimeFormatConfiguration.builder()
				.locale(locale)
				.dateTimeFormat(Times.convertDateTime(receipt.dateFormat, locale, receipt.enableCanadaFrenchTimeFormat))
				.capitalizeTheFirstLetter(true).build();

			timestamp = DateTimeFormat.formatDate(new Date(), dateTimeFormatConf);
		} else {
			timestamp = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date());

		}

		// The resource text takes the timestamp and the user name as its two arguments.
		String printedByDesc = StaticResourceUtil.getResource("aui.pos.receipt.print.print_triggered_by", locale, new String[] {
			timestamp, this.user_name
		});
		printer.printLine(printedByDesc);

		if (receipt_printed)
		{
			printer.printLine(StaticResourceUtil.getResource("aui.pos.receipt.print.general.duplicate_pos_receipt", locale));
		}
		
		// Localized site details are used only for non-default locales and when the receipt
		// carries them; each field that is null falls back to the workstation value.
		boolean multilingualSiteInfo = !locale.equals(DEFAULT_LOCALE) && receipt.siteInfo != null;
		printer.printLine(multilingualSiteInfo ? Optional.ofNullable(receipt.siteInfo.siteName).orElse(site_name) : site_name);
		printer.printLine(multilingualSiteInfo ? Optional.ofNullable(receipt.siteInfo.address1).orElse(site_address1) : site_address1);
		printer.printLine(multilingualSiteInfo ? Optional.ofNullable(receipt.siteInfo.address2).orElse(site_address2) : site_address2);
		String cityName = multilingualSiteInfo ? Optional.ofNullable(receipt.siteInfo.siteCity).orElse(site_city)
			: site_city;
		// The city line is printed only when a city is present, formatted as "City, ST 12345".
		if (cityName.length() > 0) {
			printer.printLine(cityName + ", " + site_state + " " + site_zip);
		}
		printer.printLine(site_phone);
		// translate the header and footer
		final boolean useDefaultLocale = locale.equals(DEFAULT_LOCALE);
		final String[] receiptHeaderFooter;
		if(useDefaultLocale) {
			receiptHeaderFooter = new String[] {posreceipt_header, posreceipt_footer};
		} else {
			receiptHeaderFooter = Optional.ofNullable(fetchPOSReceiptHeaderFooter(this.pos_receipt_id, session, locale))
				.orElse(new String[] {posreceipt_header, posreceipt_footer});
		}
		if(receiptHeaderFooter[0] != null && !receiptHeaderFooter[0].isEmpty()){
			printer.blankLines(1);
			printer.printLine(receiptHeaderFooter[0]);
		}

		// printDashedLine feeds two blank lines, then prints line_width minus one dashes.
		printer.printDashedLine();
		
		// The formatter comes from receipt and locale settings and is used for every amount below.
		CurrencyFormat.CurrencyFormatConfiguration currencyFormatConfig = CurrencyFormat.CurrencyFormatConfiguration.builder()
				.enableFrenchCurrencyFormat(receipt.enableFrenchCurrencyFormat)
				.locale(locale)
				.build();

		NumberFormat nf = CurrencyFormat.getCurrencyFormat(currencyFormatConfig);
		
		// Cash rounding is summed over every visible item, payments included, before payments are
		// skipped for the item listing.
		BigDecimal temp_cash_rounded_amount = BigDecimal.ZERO;
		for(int i = 0; i < receipt.receipt_items.size(); ++i) {
			POSReceiptItem ri = receipt.receipt_items.get(i);
			if (!ri.isVisible()) {
				continue;
			}
			if (ri.cash_rounded_amount.signum() != 0) {
				temp_cash_rounded_amount = temp_cash_rounded_amount.add(ri.cash_rounded_amount);
			}
			if (ri.isPayment()) {
				continue;
			}
			printer.printLine(ri.description);

			// print adds no line break, so the server description runs into the start of the next
			// line printed.
			if (ri.isServerEntry()){
				printer.print(ri.server_description);
			}
			// Grouped details take precedence; a quantity other than 1 prints as, for example, 3
			// at 2.50 giving "3 * $2.50  $7.50", and intValue drops any fraction, so 1.5 shows as
			// 1.
			if (ri.groupedFeeDetails != null && ri.groupedFeeDetails.size() > 0) {
				for (int j = 0; j < ri.groupedFeeDetails.size(); ++j) {
					POSFeeDetail pfd = ri.groupedFeeDetails.get(j);
					if (pfd.qty.compareTo(BigDecimal.ONE) != 0) {
						printer.printLeftAndRightOnTopLine(pfd.description, pfd.qty.intValue() + " * " + nf.format(pfd.unit_price) + printer.spaces(2) + nf.format(pfd.fee_portion));
					}
					else {
						printer.printLeftAndRightOnTopLine(pfd.description, nf.format(pfd.fee_portion));
					}
				}
			}
			else {
				// Without grouped details, fee_details must be non-null here, and each detail
				// prints only its fee portion.
				for (int j = 0; j < ri.fee_details.size(); ++j) {
					POSFeeDetail pfd = ri.fee_details.get(j);
					printer.printLeftAndRightOnTopLine(pfd.description, nf.format(pfd.fee_portion));
				}
			}

			// Short-description receipts leave out customer and receipt notes.
			if (receipt.short_description != true) {
				printer.printNotes(2, ri.customer_notes);
				printer.printNotes(2, ri.receipt_notes);
			}
			// Server entries and receipts that hide personal information show no customer name.
			if (!ri.isServerEntry()) {
				if (ri.customer != null) {
					if (!receipt.hide_personal_information)
						printer.printIndentedLine(2, ri.customer.name);
				}
			}
		}

		// print the cash rounding adjustment
		if (temp_cash_rounded_amount.signum() != 0) {
			// The rounding line shows the negated sum: items rounded by +0.02 in total print
			// -0.02.
			printer.printLeftAndRight(
				StaticResourceUtil.getResource("aui.pos.receipt.print.general.cash_payment_rounding", locale),
				nf.format(temp_cash_rounded_amount.negate()));
		}
		

		// Print the totals
		printer.blankLines(1);
		// The subtotal is printed once, just before the first non-zero tax; a receipt with no tax
		// has no subtotal line.
		boolean printedSubtotal = false;

		final POSTaxRates taxRates;
		if(useDefaultLocale) {
			taxRates = tax_rates;
		} else {
			taxRates = Optional.ofNullable(getTaxRates(this.site_id, session, locale)).orElse(tax_rates);
		}

		// Each tax kind in POSTax.values gets its own line, with its name taken by ordinal from
		// the rate table.
		for (POSTax.whichTax which_tax : POSTax.values) {
			BigDecimal tax = detail.tax(which_tax);
			BigDecimal taxDiscount = taxDiscount(receipt, which_tax);
			boolean isTaxDiscounted = false;
			// Negative per-item taxes are added back to show the gross tax: a net 0.80 with -0.20
			// of discounts prints 1.00 and then a discount line of -0.20.
			if (taxDiscount.signum() < 0) {
				isTaxDiscounted = true;
				tax = tax.add(taxDiscount.abs());
			}
			if (tax.signum() != 0) {
				if (!printedSubtotal) {
					printer.printLeftAndRight(
						StaticResourceUtil.getResource("aui.pos.receipt.print.general.subtotal", locale),
						nf.format(detail.fee_portion.subtract(temp_cash_rounded_amount)));
					printedSubtotal = true;
				}
				// Without tax rates the tax line is printed with an empty label.
				String taxName = taxRates == null ? "" : taxRates.tax_name[which_tax.ordinal()];
				printer.printLeftAndRight(taxName, nf.format(tax));
				if (isTaxDiscounted == true) {
					printer.printLeftAndRight(taxName + " " + StaticResourceUtil.getResource("aui.pos.receipt.print.general.discount", locale), nf.format(taxDiscount));
				}

			}
		}

		// check to see if Convenience fee payment exist
		// print convenience fee label and convenience fee value
		if (receipt.getConvenienceFee().signum() != 0) {
			// Convenience fee and surcharge discount lines appear only when their amounts are
			// non-zero.
			printer.printLeftAndRight(receipt.getConvenienceFeeLabel(), nf.format(receipt.getConvenienceFee()));
		}

		if (receipt.getConvFeeSurchargeDiscount().signum() != 0) {
			printer.printLeftAndRight(
				StaticResourceUtil.getResource(
					"aui.pos.receipt.print.general.active_advantage_member_discount", locale),
				nf.format(receipt.getConvFeeSurchargeDiscount()));
		}

		// Total charges are total plus convenience fee plus surcharge discount minus rounding:
		// 50.00 + 2.00 + (-0.50) - 0.02 prints 51.48.
		printer.printLeftAndRight(
			StaticResourceUtil.getResource("aui.pos.receipt.print.general.total_charges", locale),
			nf.format(detail.total().add(receipt.getConvenienceFee()).add(receipt.getConvFeeSurchargeDiscount())
				.subtract(temp_cash_rounded_amount)));

		// get credit card fee payment then print value
		if (receipt.getCCFee().signum() > 0) {
			// The credit card processing fee is printed after the total but not added to it; it is
			// added to the amount due below.
			printer.printLeftAndRightOnTopLine(
				StaticResourceUtil.getResource(
					"aui.pos.receipt.print.general.total_credit_card_processing_fee", locale),
				nf.format(receipt.getCCFee()));
		}

		printer.printDashedLine();
		boolean printed_payments = false;
		
		POSReceiptCustomer customer = null;
		// Only cash payments, with their change, and credit card fees are added here; other
		// payment kinds are printed but not subtracted from the amount due.
		BigDecimal payments = BigDecimal.valueOf(0);
		for (int i = 0; i < receipt.receipt_items.size(); ++i) {
			POSReceiptItem ri = receipt.receipt_items.get(i);
			if (!ri.isPayment()) {
				continue;
			}
			// skip type 8 payments that have neither an amount nor change
			if (ri.type == 8) {
				// A type 8 payment is skipped when both its amount and its change are zero; an
				// amount of 5.00 with change 0 is still printed.
				if (ri.payment_amount.add(ri.cash_change_amount).signum() == 0 && !(ri.cash_change_amount.signum() != 0)) {
					continue;
				}
			}
			// is it a different person (customer) paying?
			boolean show_payer = false;
			// The payer block appears for the first payment with a customer and again whenever a
			// later payment's customer id differs from the last one shown.
			if (customer == null) {
				show_payer = (ri.customer != null);
			}
			else {
				show_payer = (ri.customer != null && customer.customer_id != ri.customer.customer_id);
			}
			if (show_payer) {
				if (!receipt.hide_personal_information){
					printer.changeFont(font_medium);
					printer.printLine(StaticResourceUtil.getResource("aui.pos.receipt.print.general.payer", locale));
					printer.changeFont(font_small);
					customer = ri.customer;
					if (customer == null) {
						printer.printLine(
							StaticResourceUtil.getResource("aui.pos.receipt.print.general.drop_in_customer",
								locale));
					} else {
							printer.printLine(customer.name);
							printer.printLine(customer.address1);
							printer.printLine(customer.address2);
							printer.printLine(customer.city + ", " + customer.state + " " + customer.zip);
					}
				}
			}
			// move the cash rounded amount out of the payment amount
			if (ri.type == 4) {
				ri.payment_amount = ri.payment_amount.subtract(ri.cash_rounded_amount);
			}
			// print the included CC fee in the payment amount
			if (ri.isCCPayment() && ri.ccFeeAmount.signum() > 0) {
				// Card payments with a fee show amount plus change plus fee, so the printed figure
				// includes the fee.
				printer.printLeftAndRight(ri.description,
					nf.format(ri.payment_amount.add(ri.cash_change_amount).add(ri.ccFeeAmount)));
			} else {
				printer.printLeftAndRight(ri.description, nf.format(ri.payment_amount.add(ri.cash_change_amount)));
			}
			
			if (ri.cash_change_amount.signum() > 0) {
				printer.blankLines(1);
				printer.printLeftAndRight(
					StaticResourceUtil.getResource("aui.pos.receipt.print.general.change", locale),
					nf.format(ri.cash_change_amount));
			}
			// Track cash payments
			if (ri.isCashPayment()) {
				// Change is added back because payment_amount alone leaves it out, matching the
				// figure printed for the payment.
				payments = payments.add(ri.payment_amount).add(ri.cash_change_amount);
			}
			// Track CC fees
			if (ri.isCCPayment() && ri.ccFeeAmount.signum() > 0) {
				payments = payments.add(ri.ccFeeAmount);
			}
			printed_payments = true;
		}
		if (printed_payments) {
			printer.printDashedLine();
		}
		// print the amount due on the receipt
		BigDecimal amount_due = detail.total().add(receipt.getConvenienceFee())
			.add(receipt.getConvFeeSurchargeDiscount()).subtract(temp_cash_rounded_amount).subtract(payments);

		if (receipt.getCCFee().signum() > 0) {
			amount_due = detail.total().add(receipt.getConvenienceFee()).add(receipt.getConvFeeSurchargeDiscount())
				.add(receipt.getCCFee()).subtract(temp_cash_rounded_amount).subtract(payments);
		}
		// Payments and amount due are printed only while something remains owed; a paid or
		// overpaid receipt leaves these lines out.
		if (amount_due.signum() > 0) {
			printer.printLeftAndRight(
				StaticResourceUtil.getResource("aui.pos.receipt.print.general.payments", locale),
				nf.format(payments));
			printer.printLeftAndRight(
				StaticResourceUtil.getResource("aui.pos.receipt.print.general.amount_due", locale),
				nf.format(amount_due));
			printer.printDashedLine();
		}
		for (int i = 0; i < receipt.receipt_items.size(); ++i) {
			POSReceiptItem ri = receipt.receipt_items.get(i);
			if (ri.isCCPayment()) {
				// Each card payment gets a signature line, its id number and the last four
				// characters of the card number, so "123456789" prints "6789".
				printer.printSignatureLine();
				printer.printLine(ri.id_number);
				String cc = ri.card_number;
				if (cc != null) {
					printer.printLine(cc.length() <= 4 ? cc : cc.substring(cc.length() - 4, cc.length()));
				}
			}
		}
		// Disclaimers and receipt text go through printNotes, so "<br>" in them starts a new line.
		if(receipt.POSProducts_disclaimers != null && receipt.POSProducts_disclaimers.length() > 0) {
			printer.printNotes(0, receipt.POSProducts_disclaimers);
			printer.printDashedLine();
		}
		printer.printNotes(0, receipt.receipt_text);

		if(receiptHeaderFooter[1] != null && receiptHeaderFooter[1].length() > 0) {
			printer.blankLines(1);
			printer.printLine(receiptHeaderFooter[1]);
		}

		// Eject lines are fed before the cut sequence, so the printed text clears the cutter.
		printer.blankLines(eject_lines);
		printer.autoCut();
			// A debugging printer without output is reported as a port failure; otherwise a
			// receipt printed for the first time is marked printed on the server before success is
			// sent.
			if (printer.out == null && printer.isDebugging) {
				showException("Cannot open COM port " + com_port + ".","POS Receipts will not be printed", session);
			} else {
				if(!receipt_printed) {
					fetchObject("/" + sdiFunction("setReceiptPrinted") + "&receiptheader_id=" + receipt.receipt_header_id + "&from_pos=1", session);
				}
				showSuccess(session);
			}
		}
		catch(Throwable e) {
			// Any Throwable, errors included, is logged and reported to the client as a failed
			// print.
			logger.error("Exception in print receipt: ", e);
			e.printStackTrace();
			showException("Exception in print receipt.","POS Receipts will not be printed",session);
		}
		finally {
			try {
				// close catches its own exceptions, and this catch handles anything left.
				printer.close();
				logger.info("Print receipt closed COM port : " + com_port);
			} catch (Exception e) {
				logger.error("Exception closing print receipt COM port: " + com_port, e);
			}
			
		}
	}

	private static void setUpPrinterCodePage(POSPrinter printer, String code_page) {
		// An empty or null code page sends nothing, leaving the printer's current code page in
		// use.
		if (!Strings.isEmpty(code_page)) {
			logger.info("Printer uses code page: " + code_page);
			printer.outputCodeSet(printer.out, code_page);
		} else {
			logger.info("No code page set, use printer default");
		}
	}

	private BigDecimal taxDiscount(POSReceipt receipt, POSTax.whichTax whichTax) {
		// Sums only the negative amounts of one tax kind over visible non-payment items,
		// preferring grouped details, so the result is zero or negative: -0.10 and -0.05 give
		// -0.15.
		BigDecimal taxDiscount = BigDecimal.ZERO;

		for (POSReceiptItem ri : receipt.receipt_items) {
			if (!ri.isVisible()) {
				continue;
			}
			if (ri.isPayment()) {
				continue;
			}

			if (ri.groupedFeeDetails != null && ri.groupedFeeDetails.size() > 0) {
				for (POSFeeDetail feeDetail : ri.groupedFeeDetails) {
					if (feeDetail.tax(whichTax).signum() < 0) {
				        taxDiscount = taxDiscount.add(feeDetail.tax(whichTax));
					}		
				}
			} else if (ri.fee_details != null) {
					for (POSFeeDetail feeDetail : ri.fee_details) {
						if (feeDetail.tax(whichTax).signum() < 0) {
					        taxDiscount = taxDiscount.add(feeDetail.tax(whichTax));
						}					
				}
			}
		}
		return taxDiscount;
	}

	// Send messages back to the client
	
	private void showException(String msg, Session session) {
		// Both shorter overloads end in the four-argument form with null for the missing values.
		this.showException(msg,null,session);
	}
	
	protected void showException(String msg, String details, Session session) {
		showException(msg, details, session, null);
	}

	private void showException(String msg, String details, Session session, Exception exception) {
    	// A null message is replaced so the log and the client always get some text.
    	if (msg == null) {
    		msg = "Exception returned no error message";
    	}
    	logger.error(msg);
    	if (exception != null) {
    		exception.printStackTrace();
    	}

    	WebSocketResponse response = new WebSocketResponse<>();
        response.exception();
        // Message and details are each wrapped at 80 characters and separated by two "<br>" tags
        // inside one html element.
        if (details == null) 
			response.setMessage("<html>" + wrappedHTMLString(msg) + "</html>");
		else 
			response.setMessage("<html>" + wrappedHTMLString(msg) + "<br><br>" + wrappedHTMLString(details) + "</html>");
		
		// sendStringByFuture does not wait for delivery, so this method returns before the client
		// has received the message.
		session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
	}
	
   protected void showSuccess (Session session) {
   
		// The client gets a success response carrying the message "Success".
		WebSocketResponse response = new WebSocketResponse<>();

		response.success();
		response.setMessage("Success");

		session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));

   }

	private HttpClientBuilder getProxy() {
		// The proxy is used only when both system properties are non-empty; a non-numeric port
		// makes Integer.parseInt throw out of initConnectionFactory.
		String proxyHost = System.getProperty("activenet.proxy.host");
		String proxyPort = System.getProperty("activenet.proxy.port");
		if (!Strings.isEmpty(proxyHost) && !Strings.isEmpty(proxyPort)) {
			HttpHost proxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort), "http");
			DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
			return HttpClients.custom().setRoutePlanner(routePlanner);
		}
		return HttpClientBuilder.create();
	}

	// Wraps the text at 80 characters with <br> line breaks
	private static String wrappedHTMLString(String s) {
		// Greedy wrap: a word that would push the line past 80 characters starts a new line after
		// "<br>", so a 78-character line followed by "word" (78 + 1 + 4 = 83) breaks; splitting on
		// single whitespace keeps empty words from repeated spaces.
		if (s == null) {
			return "";
		}
		String[] splits = s.split("\\s");
		StringBuilder sb = new StringBuilder();
		int length = 0;
		int line_width = 80;
		for (int i = 0; i < splits.length; i++) {
			if (sb.length() == 0) {
				sb.append(splits[i]);
				length = splits[i].length();
			} else if (length + 1 + splits[i].length() > line_width) {
				sb.append("<br>");
				sb.append(splits[i]);
				length = splits[i].length();
			} else {
				sb.append(" ").append(splits[i]);
				length += splits[i].length() + 1;
			}
		}
		return sb.toString();
	}

	// Class containing everything needed to implement printing via javax.comm	
	
	class POSPrinter 
	{
		/**
		 * The stream every printer method writes to; it stays null when the port could not be
		 * opened and is System.err in console mode.
		 */
		PrintStream out;
		/**
		 * Zero until changeFont runs, so callers select a font before printing any aligned text.
		 */
		int line_width;
		/**
		 * Starting at -1 makes the first changeFont call always send its sequence.
		 */
		int current_font;
		/**
		 * The javax.comm classes are looked up by name and called reflectively, and the open port
		 * is held as a plain Object.
		 */
		Class<?> comm_port_identifier_class;
		Class<?> serial_port_class;
		Object serial_port;
		/**
		 * Set when a negative port could not be opened; text is then logged instead of written.
		 */
		boolean isDebugging;
		boolean printToSystemErr;
	
		POSPrinter(int com_port)
		{
			out = null;
			line_width = 0;
			current_font = -1;
			comm_port_identifier_class = null;
			serial_port_class = null;
			serial_port = null;
			isDebugging = false;
			printToSystemErr = false;
        	try {
				comm_port_identifier_class = Class.forName("javax.comm.CommPortIdentifier");
				serial_port_class = Class.forName("javax.comm.SerialPort");
				Object [] args1 = new Object[1];
				// A port number of 3 becomes the name "COM3".
				args1[0] = "COM" + com_port;
				Class [] proto_args1 = new Class[1];
				proto_args1[0] = Class.forName("java.lang.String");
				logger.info("POSPrinter calling getPortIdentifier for COM" + com_port);
				// getPortIdentifier is static, so it is invoked with a null target.
				Object port_id = comm_port_identifier_class.getMethod("getPortIdentifier", proto_args1).invoke(null, args1);
				if (port_id == null) {
					logger.error("Cannot find requested COM port");
					return;
				}
				Object [] args2 = new Object[2];
				args2[0] = "POSPrint";
				// The owner name and a 2000 millisecond wait are passed to javax.comm's open for
				// the case where the port is busy.
				args2[1] = new Integer(2000);
				Class [] proto_args2 = new Class[2];
				proto_args2[0] = Class.forName("java.lang.String");
				proto_args2[1] = Integer.TYPE;
				logger.info("POSPrinter opening COM port " + com_port + "...");
				serial_port = comm_port_identifier_class.getMethod("open", proto_args2).invoke(port_id, args2);
				if (serial_port == null) {
					logger.error("Cannot open requested COM port");
					return;
				}
				logger.info("POSPrinter opened COM port " + com_port + ", opening output stream ...");
				OutputStream os = (OutputStream) serial_port_class.getMethod("getOutputStream", (Class []) null).invoke(serial_port, (Object []) null);
				logger.info("POSPrinter opening print stream from OutputStream " + (os == null ? "null" : "") + "...");
				// Autoflush is off, so output reaches the port when the buffer fills or when close
				// flushes it.
				out = new PrintStream(os, false);
            }
            catch (Exception e) {
           		// Reflective failures arrive wrapped, so the underlying cause is logged instead of
           		// the wrapper.
           		if (e instanceof java.lang.reflect.InvocationTargetException) {
           			logger.error(((InvocationTargetException) e).getTargetException().toString());
            	}
            	else {
            		logger.error(e.toString());
				}
            }
        	logger.info("POSPrinter init finished; output stream " + (out == null ? "null" : "set"));
			// Only negative ports become debugging printers; a positive port that failed keeps
			// isDebugging false, and callers check out for null.
			if(out == null && com_port < 0)
				isDebugging = true;
		}

		protected void close() {
			try {
				// Flushing sends any buffered output to the port, and write errors found by
				// checkError are logged without stopping the close.
				out.flush();
				// check for print errors and ignore if any occur
				if (out.checkError()) {
					logger.info("POSPrinter flush checkError<>0");
				}
				// System.err is left open in console mode; only the serial stream and the port are
				// closed.
				if (out != System.err) {
					out.close();
					logger.info("POSPrinter closed output stream after flush");
				}
				serial_port_class.getMethod("close", (Class []) null).invoke(serial_port, (Object [])null);
				logger.info("POSPrinter closed COM port : " + com_port);
			}
			catch(Exception e) {
				logger.error("Exception in close: " + e.toString());
			}
		}
		
		private void printCenter(String s) {
			if(s == null || s.length() == 0)
				return;
			try {
				// Width 42 and a 7-character caption give (42 - 7) / 2 = 17 leading spaces; a
				// caption wider than the line gets a negative count, which spaces turns into "".
				int indent = (line_width - s.length()) / 2;
				printLine(spaces(indent) + s);
			}
			catch(Exception e) {
				logger.error("Exception in printCenter: " + e.toString());
			}
		}
		
		private void print(String s) {
			if(s == null || s.length() == 0)
				return;
			// In debugging mode text is only logged, with no decoding.
			if (isDebugging) {
				logger.info("POSPrinter.print | " + s);
				return;
			}
            s=MaliciousCharacters.decode(s);
			try {
				out.print(s);
			}
			catch(Exception e) {
				logger.error("Exception in print: " + e.toString());
			}
		}
		
		private void printSignatureLine() {
			blankLines(2);
			try {
				// "X" plus line_width minus one dashes fills exactly one line: 42 characters at
				// width 42.
				StringBuilder sb = new StringBuilder("X");
				for(int count = line_width - 1; --count >= 0; )
					sb.append("-");
				printLine(sb.toString());
			}
			catch(Exception e) {
				logger.error("Exception in printSignatureLine: " + e.toString());
			}
		}
		
		private void printDashedLine() {
			blankLines(2);
			try {
				StringBuilder sb = new StringBuilder();
				// The loop runs line_width minus one times, so width 42 gives 41 dashes.
				for(int count = line_width - 1; --count >= 0; )
					sb.append("-");
				printLine(sb.toString());
			}
			catch(Exception e) {
				logger.error("Exception in printDashedLine: " + e.toString());
			}
		}
		
		private void printIndentedLine(int indent, String s) {
			// Whitespace-only text prints nothing, so empty names leave no gap.
			if(s == null || s.trim().length() == 0)
				return;
			try {
				printLine(spaces(indent) + s);
			}
			catch(Exception e) {
				logger.error("Exception in printIndentedLine: " + e.toString());
			}
		}

		private void printNotes(int indent, String s) {
			// Text is decoded once here, so printWrapped can print it without decoding again.
			if(s == null || s.length() == 0)
				return;
			s=MaliciousCharacters.decode(s);
			blankLines(1);
			try {
				int index;
				String part;
				// Each "<br>" ends a segment, and an empty segment from "a<br><br>b" prints as a
				// blank line between "a" and "b".
				while((index = s.indexOf("<br>")) >= 0) {
					part = s.substring(0, index);
					s = s.substring(index + 4);
					printWrapped(indent, part);
				}
				if(s.length() > 0)
					printWrapped(indent, s);
			}
			catch(Exception e) {
				logger.error("Exception in printNotes: " + e.toString());
			}
		}
	
		private void printWrapped(int indent, String s) {
			// Empty segments print as a blank line, which keeps consecutive "<br>" tags visible.
			if(s.length() == 0)
			{
				blankLines(1);
				return;
			}
			// Greedy wrap at line_width: continuation lines get the same indent, and a word longer
			// than the line prints alone and unbroken.
			String [] splits = s.split("\\s");
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < splits.length; ++i) {
				if(sb.length() == 0)
					sb.append(spaces(indent)).append(splits[i]);		
				else
				if(sb.length() + 1 + splits[i].length() > line_width) {
					printLine(sb.toString(),false);
					sb.setLength(0);
					sb.append(spaces(indent)).append(splits[i]);		
				}
				else
					sb.append(" ").append(splits[i]);
			}
			if(sb.length() > 0)
				printLine(sb.toString(),false);
		}

		protected void printLine(String s) {
			// Decodes by default; callers whose text is already decoded use the two-argument form
			// with false.
			printLine(s, true);
		}
		protected void printLine(String s, boolean decodeSpecialCharacter) {
			// Blank text is dropped, so vertical space must come from blankLines.
			if(s == null || s.trim().length() == 0)
				return;
			if (isDebugging) {
				logger.info("POSPrinter.printLine | " + s);
				return;
			}
			// decoding is optional; callers pass text that is already decoded
			if (decodeSpecialCharacter) {
				s = MaliciousCharacters.decode(s);
			}
			try {
				out.println(s);
			}
			catch(Exception e) {
				logger.error("Exception in printLine: " + e.toString());
				e.printStackTrace();
			}
		}
		
		private void printLeftAndRight(String left, String right) {
			try {
                left=MaliciousCharacters.decode(left);
				// Only the left text is decoded; the right text is assumed plain, such as a
				// formatted amount.
				int width = left.length() + right.length();
				// Width 42 and right text "$10.00" leave 42 - 6 - 4 = 32 characters for the left
				// text plus "... "; when that leaves no room, nothing is printed.
				if(width >= line_width) {
					int left_width = line_width - right.length() - 4;
					if(left_width > 0)
						printLine(left.substring(0, left_width) + "... " + right, false);
				}
				else		
					printLine(left + spaces(line_width - width) + right, false);
			}
			catch(Exception e) {
				logger.error("Exception in printLeftAndRight: " + e.toString());
				e.printStackTrace();
			}
		}
		
		private void printLeftAndRightOnTopLine(String left, String right) {
			try {
                left=MaliciousCharacters.decode(left);
				int width = left.length() + right.length();
				if(width >= line_width) {
					// On overflow the first part of the left text and the amount share the first
					// line, separated by four spaces, and the rest of the left text follows on the
					// next line.
					int left_width = line_width - right.length() - 4;
					if(left_width > 0) {
						printLine(left.substring(0, left_width) + "    " + right, false);
						printLine(left.substring(left_width), false);
					}
				}
				else		
					printLine(left + spaces(line_width - width) + right, false);
			}
			catch(Exception e) {
				logger.error("Exception in printLeftAndRight: " + e.toString());
				e.printStackTrace();
			}
		}
		
		private String spaces(int count) {
			// Zero or a negative count gives "", which keeps the padding calculations safe when
			// text is wider than the line.
			StringBuilder sb = new StringBuilder();
			while(--count >= 0)
				sb.append(" ");
			return sb.toString();
		}
		
		protected void blankLines(int count) {
			try {
				// Each count prints one empty line, or logs one line in debugging mode.
				while(--count >= 0) {
					if (isDebugging) {
						logger.info("POSPrinter.blankLine | ");
					} else {
						out.println();
					}
				}
			}
			catch(Exception e) {
				logger.error("Exception in blankLines: " + e.toString());
				e.printStackTrace();
			}
		}
		
	    public void autoCut()
	    {
	        // These helpers send the configured sequence for their action; an empty setting sends
	        // nothing.
	        outputCodeSet(out, auto_cut);
	    }

	    public void slipPrint()
	    {
	        outputCodeSet(out, slip_print);
	    }

	    public void defaultPrint()
	    {
	        outputCodeSet(out, default_print);
	    }
	    
	    public void openCashDrawer(boolean isANet)
	    {
			// isANet controls both this log line and the server event below.
			if(isANet)
				logger.error("openCashDrawer () #" + receipt_number);
	        outputCodeSet(out, pop_cash_drawer);
	    	// The server event is logged only when process set the flag from the request; the flag
	    	// is cleared afterwards even when no event was logged.
	    	if (openCashDrawer) {
	    		if (isANet)
	    			logPOSDrawerOpenEvent();
				openCashDrawer = false;
			}
	    }
	    
	    private void logPOSDrawerOpenEvent()
	    {
			CloseableHttpResponse response = null;

			try {
				// Only the request's success matters; the response body is not read, and failures
				// are only logged.
				HttpGet request = new HttpGet(secure_preface + "/" + sdiFunction("logPOSDrawerOpenEvent"));
				request.setHeader("cookie", "JSESSIONID=" + jsession_id);
				response = httpClient.execute(request);
				
			} catch(Exception e) {
				logger.error("Exception in logPOSDrawerOpenEvent: " + e.toString());
			} finally {
				if (response != null) {
					try {
						response.close();
					} catch (IOException e) {
						logger.error("Exception in close connection: " + e.getMessage());
					}
				}
			}
	    }
		
		protected void changeFont(int font) {
			// Resending the current font is skipped; an unknown font number updates current_font
			// but sends nothing and keeps the old width.
			if(font == current_font) {
				return;
			}
			current_font = font;
			
			switch (font) {
			case font_small:
				outputCodeSet(out, small_font);
				line_width = small_font_char_count;
				break;
			case font_medium:
				outputCodeSet(out, medium_font);
				line_width = medium_font_char_count;
				break;
			case font_large:
				outputCodeSet(out, large_font);
				line_width = large_font_char_count;
				break;
			}
		}
		
		private void outputCodeSet(PrintStream out, String bytes) {
			if (isDebugging) {
				logger.info("POSPrinter.outputCodeSet: " + bytes);
				return;
			}
			// Integer.decode accepts decimal, "0x" hex and leading-zero octal tokens, and
			// write(int) sends the low eight bits of each as one byte.
			StringTokenizer st = new StringTokenizer(bytes, ",");
			try {
				while(st.hasMoreTokens()) {
					out.write(Integer.decode(st.nextToken()));
				}
			}
			catch(Exception e) {
				logger.error("Exception in outputCodeSet: " + e.toString());
			}
		}
	}
	public void openCashDrawer(Session session, int com_port)
	{
		// The drawer-only request path passes true, so a drawer opened that way can be logged on
		// the server.
		openCashDrawer(session, com_port, true);
	}
	public void openCashDrawer(Session session, int com_port, boolean isANet)
	{
		POSPrinter printer = null;
		try {
			logger.info("CashDrawer open COM port : " + com_port);
			// Same open-and-retry pattern as printReceipt: one retry after 500 ms, then the client
			// is told the drawer could not be opened.
			printer = new POSPrinter(com_port);
			if (printer.out == null) {
				Thread.currentThread().sleep(500);
				logger.info("CashDrawer retry open COM port : " + com_port);
				printer = new POSPrinter(com_port);
				if (printer.out == null) {
					showException("Cannot open COM port " + com_port + ".", "Not able to open cash drawer", session);
					return;
				}
			}
			// Success is sent as soon as the drawer sequence is written; the port is closed in
			// finally, which flushes the bytes.
			printer.openCashDrawer(isANet);
			showSuccess(session);
		} catch (Exception e) {
			logger.error("Exception in open cash drawer: ", e);
			showException("Exception in open cash drawer.", "Not able to open cash drawer", session, e);
		} finally {
			printer.close();
			logger.info("CashDrawer closed COM port : " + com_port);
		}
	}


	/**
	 *
	 * Initialize the pole display printer.
	 * @return indicator on the status of the pole display initialization.
	 *
	 */

	public boolean initPoleDisplayPrinter(Session session) {
		// An open display is reused; on Mac OS X true is returned without opening anything, so
		// displayPoleDisplayMessage does nothing there.
		if (pole_display_printer != null){
			// the pole_display_printer is initialized before.
			return true;
		}
		if (mac_os_x ){
			return true;
		}
		// false is returned only after an exception has been sent, which init relies on to hold
		// back its success message.
		if (pole_display_com_port == 0) {
			showException("Missing Pole display's comm port in workstation record.", "Pole display will not be display.", session);
			return false;
		}
		pole_display_printer = new POSPrinter(pole_display_com_port);
		// A failed open leaves the field null, so later display calls do nothing until a new init.
		if (pole_display_printer.out == null) {
			pole_display_printer = null;
			showException("Cannot open port COM" + pole_display_com_port + ".", "Not able to display pole message.", session);
			return false;
		}
		return true;
	}
	/**
	 * Displays a message on the pole display
	 */
	public void displayPoleDisplayMessage(String first_line_message, boolean first_line_scroll, boolean first_line_display_clock, String second_line_message, boolean second_line_scroll, boolean second_line_display_clock) {
		// Each update clears the screen, or without a clear command positions both cursors, then
		// writes each line.
		if (pole_display_printer == null)
			return;
		// clear screen
		if (clear_display != null && clear_display.length() > 0){
			pole_display_printer.printLine(clear_display);
		}else{
			pole_display_printer.printLine(cursor_first_line);
			pole_display_printer.printLine(cursor_second_line);
		}
		// A line is written when it has text or asks for the clock; scrolling takes precedence
		// over the clock, and the clock over plain text.
		if ((first_line_message != null && first_line_message.length() > 0) || first_line_display_clock) {
			StringBuilder commands_and_messages = new StringBuilder();
			if (first_line_scroll) {
				commands_and_messages.append(scroll_text_first_line).append(first_line_message);
			} else if (first_line_display_clock) {
				// The clock command is followed by two digits for hours,
				// the character separating hours from minutes,
				// and two digits for minutes
				Calendar calendar = Calendar.getInstance();
				// Calendar.HOUR is the 12-hour field, so midnight and noon read 0 and print as
				// "12", and 9:05 prints "09" plus the separator plus "05".
				commands_and_messages.append(display_clock)
						.append(calendar.get(Calendar.HOUR) == 0 ? "12" : formatToTwoDigits(calendar.get(Calendar.HOUR)))
						.append(character_between_hours_and_minutes)
						.append(formatToTwoDigits(calendar.get(Calendar.MINUTE)));
			} else {
				commands_and_messages.append(cursor_first_line).append(first_line_message);
			}

			// Commands go through printLine, so they are decoded and followed by a line break, and
			// a blank command string is skipped.
			pole_display_printer.printLine(commands_and_messages.toString());
		}
		if ((second_line_message != null && second_line_message.length() > 0) || second_line_display_clock) {
			StringBuilder commands_and_messages = new StringBuilder();
			if (second_line_scroll) {
				commands_and_messages.append(scroll_text_second_line).append(second_line_message);
			} else if (second_line_display_clock) {
				// The clock command is followed by two digits for hours,
				// the character separating hours from minutes,
				// and two digits for minutes
				Calendar calendar = Calendar.getInstance();
				commands_and_messages.append(display_clock)
						.append(calendar.get(Calendar.HOUR) == 0 ? "12" : formatToTwoDigits(calendar.get(Calendar.HOUR)))
						.append(character_between_hours_and_minutes)
						.append(formatToTwoDigits(calendar.get(Calendar.MINUTE)));
			} else {
				commands_and_messages.append(cursor_second_line).append(second_line_message);
			}
			// The second line follows the same rules as the first, using its own cursor and scroll
			// commands.
			pole_display_printer.printLine(commands_and_messages.toString());
		}

	}

	/**
	 * Returns a string in 2 digits format for times that need to be in 2 digits.
	 * Example: input integer of 5 gets returned as "05".
	 */
	public static String formatToTwoDigits(int time) {
		StringBuilder time_string = new StringBuilder();
		// Only single-character values are padded, so 5 becomes "05" while 12 and -5 are returned
		// unchanged.
		if (String.valueOf(time).length() == 1) {
			time_string.append("0").append(time);
		} else {
			// long enough
			time_string.append(time);
		}
		return time_string.toString();
	}

	// Prints a defined report which is passed URL encoded
	public void printDefinedReport(String defined_content, Session session) {
		// Empty content and Mac OS X return without any response to the client.
		if(defined_content == null || defined_content.length() == 0)
			return;
		if (mac_os_x)
			return;
		if (com_port == 0) {
			showException("Missing com port in workstation record.","POS Report will not be printed.", session);
				return;
			}
		logger.info("printDefinedReport open COM port : " + com_port);
		POSPrinter printer = new POSPrinter(com_port);
		if(printer.out == null) {
			showException("Cannot open port COM" + com_port + ".","Report will not be printed", session);
			logger.error("Cannot open printer at port COM" + com_port);
			return;
		}
		try {
			// URLDecoder turns "+" into a space and %XX sequences into UTF-8 characters before the
			// text is split into lines.
			defined_content = URLDecoder.decode(defined_content, "UTF-8");
			BufferedReader br = new BufferedReader(new StringReader(defined_content));
			try {
				String line = null;
				while((line = br.readLine()) != null) {
					// "&QUOT;" becomes an apostrophe, and empty lines become paper feeds because
					// printLine would skip them.
					if (line.contains("&QUOT;"))
					    line = line.replace("&QUOT;", "'");
					if(line.length() < 1) {
						printer.blankLines(1);
					} else {
						printer.printLine(line);
					}
				}
			} catch(Exception e) {
				// A read failure stops the listing, but the eject lines and cut still run.
				logger.error("Exception in printDailyClose: " + e.toString());
			} finally {
				try { br.close(); }
				catch(Exception x) { logger.error("Exception in printDailyClose(BufferedReader): " + x.toString()); }
			}
			printer.blankLines(eject_lines);
			printer.autoCut();
		}
		catch(Exception e) {
			// The port is still closed by finally after this early return.
			if (e instanceof java.lang.reflect.InvocationTargetException) {
				logger.error(((InvocationTargetException) e).getTargetException().toString());
				return;
			}
			logger.error(e.toString());
		} finally {
			printer.close();
			logger.info("printDefinedReport closed COM port : " + com_port);
			}
	}
	
	/*
	 * On the session ending, close the pole display IO resource
	 */
	@Override
	public void destroy() {

		// The pole display is closed and cleared here, so a later init would open it again.
		if(pole_display_printer != null) {
			pole_display_printer.close();
			pole_display_printer = null;
		}
		// Setting the client to null lets fetchObject build a new one if it is called again.
		if (httpClient != null) {
			try {
				httpClient.close();
			} catch (IOException e) {
				logger.error("Exception in close connection: " + e.getMessage());
			}
			httpClient = null;
		}
			
		
	}

	@Override
	public int getPort() {
		// Reports the receipt printer port, which is 0 when no printer is configured or the driver
		// failed to load.
		return com_port;
	}

	@Override
	public int getExtraPort() {
		// Reports the pole display port, which is 0 when the display is disabled or its driver
		// failed to load.
		return pole_display_com_port;
	}

	private static final HostnameVerifier DEFAULT_VERIFY = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return hostname.endsWith("pos-server.example");
		}
	};

	private static SSLContext createTrustVerifySSL() {
		SSLContext sslContext = null;

		// Install the TLS context with the default trust managers
		try {
			// Null key and trust managers make the context use the platform defaults, with TLS
			// version 1.2.
			sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, null, new SecureRandom());

			// The socket factory is installed as the default for every HttpsURLConnection in the
			// process, not only for this processor's client.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

		} catch (Exception e) {
			// On failure the error is logged and the context is still returned, null if
			// getInstance failed.
			logger.error("Set default SSL factory failed, " + e.getMessage());
		}

		return sslContext;

	}

}
