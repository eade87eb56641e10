/*
 * Handles websocket requests for a serial POS printer by mapping the request's method name to one
 * of three actions: open the cash drawer, print a receipt, or print on a slip. initParameters
 * fills the printer settings inherited from POSPrintReceiptProcessor from named parameters, and
 * init logs them after calling the parent's init. print and slipPrint check the input, the OS and
 * the port in the same way, then open a POSPrinter on com_port and decode the URL-encoded JSON
 * into Contents. Each Line is written with its own font. Every outcome is reported to the session,
 * and the port is closed in a finally block.
 */
package com.alrorel.serialinterface.processor.pointofsale;

import DrateFen.Tools.Parameters;

import com.alrorel.serialinterface.websocket.data.WebSocketRequestParameter;
import com.alrorel.serialinterface.websocket.data.WebSocketResponse;
import com.alrorel.serialinterface.websocket.data.WebSocketResponseStatus;
import com.alrorel.serialinterface.websocket.util.JsonUtils;

import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.util.List;

import org.eclipse.jetty.websocket.api.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneralPOSPrinterProcessor extends POSPrintReceiptProcessor {
    private static final Logger logger = LoggerFactory.getLogger(GeneralPOSPrinterProcessor.class);

    /**
     * The constant names must match the request method string exactly, including case, because
     * process resolves them with valueOf.
     */
    enum GeneralPOSPrinterAPI{
        open,
        print,
        slip;
    }

    public GeneralPOSPrinterProcessor(Parameters p, Session session) {
        super(p, session);
    }

    @Override
    public void process(WebSocketRequestParameter p, Session session) {
        String requestFunction = p.getMethod();
        GeneralPOSPrinterAPI api;
        // valueOf throws IllegalArgumentException for an unknown name such as "Print". Catching it
        // and setting null sends every unrecognised name to the single failed-response branch
        // below.
        try {
            api = GeneralPOSPrinterAPI.valueOf(requestFunction);
        } catch (IllegalArgumentException e) {
            api = null;
        }
        if(api == null){
            logger.error("GeneralPOSPrinterAPI; Null object for: " + requestFunction);
            sendResponse(WebSocketResponseStatus.failed, "GeneralPOSPrinterAPI null object ", session);
            return;
        }
        switch (api){
            case open:
                openCashDrawer(session, getPort(), false);
                break;
            case print:
                print(session, p.getJsonParameter());
                break;
            case slip:
                slipPrint(session, p.getJsonParameter());
                break;
            default:
                logger.error("GeneralPOSPrinterAPI; Invalid function: " + requestFunction);
                sendResponse(WebSocketResponseStatus.failed, "Invalid GeneralPOSPrinterAPI function ", session);
                return;
        }
    }

    @Override
    public void init(Session session) {
        super.init(session);
        // The port is logged with a COM prefix, so a com_port of 3 appears as "COM3".
        logger.info("COM port : " + "COM"+com_port);
        logger.info("pop_cash_drawer : " + pop_cash_drawer);
        logger.info("small_font : " + small_font);
        logger.info("medium_font : " + medium_font);
        logger.info("large_font : " + large_font);
        logger.info("small_font_char_count : " + small_font_char_count);
        logger.info("medium_font_char_count : " + medium_font_char_count);
        logger.info("large_font_char_count : " + large_font_char_count);
        logger.info("slip_print : " + slip_print);
        logger.info("default_print : " + default_print);
    }

    @Override
    void initParameters(Session session) {
        // The parameter keys drop the underscores used in the field names, so smallfont fills
        // small_font. com_port is the only key that keeps its underscore.
        com_port = getInt(getParameter("com_port"));
        small_font = getParameter("smallfont");
        medium_font = getParameter("mediumfont");
        large_font = getParameter("largefont");
        small_font_char_count = getInt(getParameter("smallfontcharcount"));
        medium_font_char_count = getInt(getParameter("mediumfontcharcount"));
        large_font_char_count = getInt(getParameter("largefontcharcount"));
        auto_cut = getParameter("autocut");
        eject_lines = getInt(getParameter("ejectlines"));
        pop_cash_drawer = getParameter("popcashdrawer");
        slip_print = getParameter("slipprint");
        default_print = getParameter("defaultprint");
    }

    /**
     * A new WebSocketResponse is built for each reply. It sends only the status and message to the
     * session.
     */
    private static void sendResponse(WebSocketResponseStatus status, String msg, Session session){
        WebSocketResponse<Boolean> webSocketResponse = new WebSocketResponse<>();
        webSocketResponse.sendResponse(status,msg,session);
    }

    /**
     * Prints a receipt. Each line is written in order with its font size, then the eject lines are
     * fed and the paper is cut. Every early exit reports the reason through showException instead
     * of throwing.
     */
    public void print(Session session, String json){
        if (json==null || json.length()==0) {
            showException("Empty contents", "Empty contents", session);
            return;
        }
        if (mac_os_x) {
            showException("It is macOs.","Not support macOs.", session);
            return;
        }
        // A port number of 0 is treated as "not configured", so no port is opened.
        if (com_port == 0) {
            showException("Missing com port in workstation record.", "POS Report will not be printed.", session);
            return;
        }

        logger.info("GeneralPOSPrinterAPI.print open COM port : " + com_port);
        // The constructor tries to open the port. A null out stream is the only failure signal
        // checked here.
        POSPrinter printer = new POSPrinter(com_port);
        if (printer.out == null)  {
            showException("Cannot open port COM" + com_port + ".", "Report will not be printed", session);
            logger.error("Cannot open printer at port COM" + com_port);
            return;
        }

        try {
            //decode json before use.
            json = URLDecoder.decode(json, "UTF-8");
            Contents contents = JsonUtils.readValue(json, Contents.class);
            if (contents.getLines()==null || contents.getLines().isEmpty()) {
                showException("Empty contents", "Empty contents", session);
                return;
            }
            // The font is set again before every line, so a line's size applies only to that line
            // and never carries over to the next one.
            for (Line line : contents.getLines()) {
                printer.changeFont(line.getFontSize());
                printer.printLine(line.getContent());
            }
            // The feed and the cut happen once, after all lines, so the cut falls below the last
            // printed line.
            printer.blankLines(contents.getEjectLines());
            printer.autoCut();
            showSuccess(session);
        }
        catch (Exception e)  {
            // An InvocationTargetException only wraps the real failure, so its target is logged
            // instead. The session still gets the outer exception's text.
            if (e instanceof InvocationTargetException) {
                logger.error(((InvocationTargetException)e).getTargetException().toString());
            }
            else {
                logger.error(e.toString());
            }
            showException("Exception", e.toString(), session);
            return;
        }
        finally {
            // This runs on every exit from the try block, including the "Empty contents" return,
            // so the port is released even when nothing is printed.
            printer.close();
            logger.info("GeneralPOSPrinterAPI.print closed COM port : " + com_port);
        }
    }

    /**
     * Same guards and decoding as print, but the printer is switched to slip mode first. The eject
     * lines are fed before the content instead of after it, and there is no auto-cut. defaultPrint
     * restores the normal mode only when the lines print without an exception.
     */
    public void slipPrint(Session session, String json){
        if (json==null || json.length()==0) {
            showException("Empty contents", "Empty contents", session);
            return;
        }
        if (mac_os_x) {
            showException("It is macOs.","Not support macOs.", session);
            return;
        }
        if (com_port == 0) {
            showException("Missing com port in workstation record.", "POS Report will not be printed.", session);
            return;
        }

        logger.info("printDefinedReport open COM port : " + com_port);
        POSPrinter printer = new POSPrinter(com_port);
        if (printer.out == null)  {
            showException("Cannot open port COM" + com_port + ".", "Report will not be printed", session);
            logger.error("Cannot open printer at port COM" + com_port);
            return;
        }
        try {
            //decode json before use.
            json = URLDecoder.decode(json, "UTF-8");
            Contents contents = JsonUtils.readValue(json, Contents.class);
            if (contents.getLines()==null || contents.getLines().isEmpty()) {
                showException("Empty contents", "Empty contents", session);
                return;
            }
            printer.slipPrint();
            printer.blankLines(contents.getEjectLines());
            for (Line line : contents.getLines()) {
                printer.changeFont(line.getFontSize());
                printer.printLine(line.getContent());
            }
            printer.defaultPrint();
            showSuccess(session);
        }
        catch (Exception e)  {
            if (e instanceof InvocationTargetException) {
                logger.error(((InvocationTargetException)e).getTargetException().toString());
            }
            else {
                logger.error(e.toString());
            }
            showException("Exception", e.toString(), session);
            return;
        }
        finally {
            printer.close();
            logger.info("printDefinedReport closed COM port : " + com_port);
        }
    }

    /**
     * Mirrors the decoded JSON body: an ejectLines count and an ordered list of lines. Its fields
     * are reached through these getters and setters.
     */
    static class Contents {
        int ejectLines;
        List<Line> lines;

        public List<Line> getLines() {
            return lines;
        }

        public void setLines(List<Line> lines) {
            this.lines = lines;
        }
        public int getEjectLines() {
            return ejectLines;
        }

        public void setEjectLines(int ejectLines) {
            this.ejectLines = ejectLines;
        }
    }

    /**
     * One printed row. fontSize is passed unchanged to POSPrinter.changeFont, and content is
     * passed to printLine.
     */
    static class Line {
        int fontSize;
        String content;

        public int getFontSize() {
            return fontSize;
        }

        public void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        @Override
        public String toString() {
            // Formats a line as, for example, fontSize : {2}, content : {Total}.
            return "fontSize : {" + fontSize + "}, content : {" + content+"}";
        }

    }
 }
