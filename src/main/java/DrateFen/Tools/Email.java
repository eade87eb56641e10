package DrateFen.Tools;

import com.alrorel.libcontext.ClassSynchronizationManager;
import com.alrorel.libcontext.LibOrgContext;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

@ValidRunnable(reason = "Lib Context set in run method")
public class Email implements Runnable  {

  /** Special characters allowed in dot-atom text of an email address */
  public static final String email_special_characters = "!#$%&\'*+-/=?^_`{|}~";
  /** System default valid email address string */
  public static final String SYSTEMDEFAULT = "systemdefault";

  private static final String email_queue_thread_name = "EmailQueue";
  private static final String email_send_message_thread_name = "EmailSendMessage";
  /** ActiveNetSites Email blacklist shared by all orgs */
  @TrulyStatic("ActiveNetSites Email blacklist shared by all orgs")
  private static List<String> blackList = null;
  /** Email blacklist locker shared by all orgs */
  @TrulyStatic("Email blacklist locker shared by all orgs")
  private static final Object locker = new Object();
  /** Email blacklist shared by all orgs */
  @TrulyStatic("Email blacklist shared by all orgs")
  private static boolean waitingForInitialization = false;
  /**
   * Email address validation pattern by {@link DrateFen.Tools.Email#isValidActiveEmailAddress(String) regex} for company wides
   */
  @TrulyStatic("Email address validation pattern by regex for company wides")
  private static final Pattern active_email_pattern = Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$");

  /**
   * Counts MessagingExceptions per message text across all instances and orgs. It is cleared each
   * time the 300000 ms (5 minute) window rolls over.
   */
  private static final Map<String, AtomicInteger> messageexception_counter = new ConcurrentHashMap<>();

  private LibOrgContext libContext = null;
  /**
   * Static and shared across orgs. It is read and written from the catch block in send() without a
   * lock.
   */
  private static long last_messageexception_window_end = 0;
  private static final int messageexception_logging_limit = 5;
  private long last_messageexception_logging = 0;
  private int last_messageexception_count = 0;
  private int deferred_messageexception_count = 0;

  private boolean keep_running = true;

  private String host = null;
  private int port = 25;
  private boolean authentication = false;
  private String from_addr = null;
  private String to_addr = null;
  private String cc_addr = null;
  private String bcc_addr = null;
  private String subject = null;
  private String body = null;
  private String reply_to_addr = null;
  private EmailAttachement attachement;
  private boolean html_type = false;
  private boolean sent_message = false;

  /**
   * Captures the caller's org context so run() can set it again on the new thread.
   */
  private Email() {
    this.libContext = LibOrgContext.getOrgContext();
  }

  /**
   * Construct email with sending data.
   *
   * @param host server to send the email from
   * @param port port using by email server
   * @param from_addr email address of sender
   * @param reply_to_addr email address of reply to
   * @param to_addr email address of receiver
   * @param cc_addr email address of carbonCopy
   * @param bcc_addr email address of blind carbon copy
   * @param subject subject of email
   * @param body text of email
   * @param html_type format of email
   * @param attachedFile file attached to email
   */
  private Email(String host, int port, String from_addr, String reply_to_addr, String to_addr, String cc_addr, String bcc_addr, String subject, String body, boolean html_type, EmailAttachement attachedFile) {
    // Every field except body and attachement is decoded with MaliciousCharacters. The body is
    // passed through as given.
    this();
    this.host = MaliciousCharacters.decode(host);
    this.port = port;
    this.from_addr = MaliciousCharacters.decode(from_addr);
    this.to_addr = MaliciousCharacters.decode(to_addr);
    this.cc_addr = MaliciousCharacters.decode(cc_addr);
    this.bcc_addr = MaliciousCharacters.decode(bcc_addr);
    this.subject = MaliciousCharacters.decode(subject);
    this.body = body;
    this.html_type = html_type;
    this.attachement = attachedFile;
    this.reply_to_addr = MaliciousCharacters.decode(reply_to_addr);
  }

  /**
   * Init email black list from DB.
   * If system info for enableEmailBlackListValidation not set, config will default to be enabled.
   */
   public static void init(DBConnection dbc) {
     // Callers that wait on locker are woken both on the early return and in finally, so no waiter
     // is left blocked.
     synchronized (locker) {

       // An existing non-empty list skips the reload. An empty or disabled list is reloaded on
       // every call.
       if (initializedBlackList()) {
         locker.notifyAll();
         return;
       }
       waitingForInitialization = true;
       try {
         String sql = "select keyvalue from " + dbc.table("SystemInfo") + " where keyword=" + dbc.put("enableEmailBlackListValidation");
         DBRecord dbr = dbc.getRecordSet(sql);
         // A missing SystemInfo row leaves validation enabled.
         boolean enableEmailBlackListValidation = true;
         if (dbr.nextRecord()) {
           enableEmailBlackListValidation = dbr.getBoolean("keyvalue");
         }

         if (enableEmailBlackListValidation) {
           sql =
             "select email_address from " + dbc.table("email_blacklist") + " where retired=" + dbc.put(false);
           dbr = dbc.getRecordSet(sql);
           List<String> emailBlackList = new LinkedList<String>();
           while (dbr.nextRecord()) {
             emailBlackList.add(dbr.getString("email_address"));
           }
           // The field is assigned only after the list is fully built, so readers never see a
           // partial list. When validation is disabled, any previously loaded list is kept.
           blackList = emailBlackList;
         }
         // When validation is enabled but blackList is still null, this dereference throws.
         AppLogger.info(enableEmailBlackListValidation ? blackList.size() + " records loaded for email black list." : "Email blacklist is disabled");
       } catch (SQLException e) {
         AppLogger.error("Exception loading email black list from ActiveNetSites DB.", e);
       } finally {
         // This is cleared even when the query fails, so initializedBlackList() is never stuck
         // returning false because of this flag.
         waitingForInitialization = false;
         locker.notifyAll();
       }
     }
   }

  /**
   * Check if email init completed and black list not empty.
   *
   * @return true if init finished and black list not empty, else false.
   */
  public static boolean initializedBlackList() {
    // An empty list counts as not initialized, so isInBlackList then rejects nothing.
    return (blackList != null) && !blackList.isEmpty() && !waitingForInitialization;
  }

  /**
   * Queue a text email message to be sent by the email queue.
   *
   * @param host server to send the email from
   * @param port port using by email server
   * @param from_addr email address of sender
   * @param to_addr email address of receiver
   * @param subject subject of email
   * @param body text of email
   */
  public static void sendEmail(String host, int port, String from_addr, String to_addr, String subject, String body)
  {
    sendEmail(host, port, from_addr, to_addr, null, null, subject, body);
  }

  /**
   * Queue a text email message to be sent by the email queue.
   *
   * @param host server to send the email from
   * @param port port using by email server
   * @param from_addr email address of sender
   * @param to_addr email address of receiver
   * @param subject subject of email
   * @param body text of email
   * @param reply_to_addr email address of reply to
   */
  public static void sendEmail(String host, int port, String from_addr, String to_addr, String subject, String body, String reply_to_addr)
  {
    sendEmail(host, port, from_addr, to_addr, null, null, subject, body, false, null, reply_to_addr);
  }

  /**
   * Queue a text email message to be sent by the email queue.
   *
   * @param host server to send the email from
   * @param port port using by email server
   * @param from_addr email address of sender
   * @param to_addr email address of receiver
   * @param cc_addr email address of carbonCopy
   * @param bcc_addr email address of blindCarbonCopy
   * @param subject subject of email
   * @param body text of email
   */
  public static void sendEmail(String host, int port, String from_addr, String to_addr, String cc_addr, String bcc_addr, String subject, String body)
  {
    sendEmail(host, port, from_addr, to_addr, cc_addr, bcc_addr, subject, body, false, null, null);
  }

  /**
   * Queue an html format email message with attachment to be sent by the email queue.
   *
   * @param host server to send the email from
   * @param port port using by email server
   * @param from_addr email address of sender
   * @param to_addr email address of receiver
   * @param cc_addr email address of carbonCopy
   * @param bcc_addr email address of blind carbon copy
   * @param subject subject of email
   * @param body text of email
   * @param attached file attached to email
   */

  public static void sendEmail(String host, int port, String from_addr, String to_addr, String cc_addr, String bcc_addr, String subject, String body, EmailAttachement attached)
  {
    sendEmail(host, port, from_addr, to_addr, cc_addr, bcc_addr, subject, body, true, attached, null);
  }

  /**
   * Queue an email message to be sent by the email queue.
   *
   * @param host server to send the email from
   * @param port port using by email server
   * @param from_addr email address of sender
   * @param to_addr email address of receiver
   * @param cc_addr email address of carbonCopy
   * @param bcc_addr email address of blind carbon copy
   * @param subject subject of email
   * @param body text of email
   * @param html_type format of email
   */
  public static void sendEmail(String host, int port, String from_addr, String to_addr, String cc_addr, String bcc_addr, String subject, String body, boolean html_type)
  {
    sendEmail(host, port, from_addr, to_addr, cc_addr, bcc_addr, subject, body, html_type, null, null);
  }

  /**
   * If host, from, to, subject or body is null or empty, the message is dropped silently with no
   * log entry.
   */
  public static void sendEmail(String host, int port, String from_addr, String to_addr, String cc_addr, String bcc_addr, String subject, String body, boolean html_type, EmailAttachement attached, String reply_to_addr)
  {

    if (host == null || host.length() == 0)
    {
      return;
    }

    if (from_addr == null || from_addr.length() == 0)
    {
      return;
    }

    if (to_addr == null || to_addr.length() == 0)
    {
      return;
    }

    if (subject == null || subject.length() == 0)
    {
      return;
    }

    if (body == null || body.length() == 0)
    {
      return;
    }

    // The class-wide lock stops two callers from each starting a queue thread for the same org.
    synchronized (ClassSynchronizationManager.syncObject(Email.class))
    {
      if (LibOrgContext.getOrgContext().getEmailQueueInstance() == null)
      {
        Email email_queue_instance = new Email();
        Thread thread = new Thread(email_queue_instance, LibOrgContext.orgThreadName(email_queue_thread_name));
        // A daemon thread does not keep the JVM alive on shutdown, and any queued mail is lost.
        thread.setDaemon(true);
        thread.start();
        AppLogger.info("Email queue thread started");

        LibOrgContext.getOrgContext().setEmailQueueInstance(email_queue_instance);
        LibOrgContext.getOrgContext().setEmailQueueThread(thread);
      }

      LibOrgContext.getOrgContext().getEmailQueueInstance().queueMessage(new Email(host, port, from_addr, reply_to_addr, to_addr, cc_addr, bcc_addr, subject, body, html_type, attached));
      // Only subjects that contain "receipt" (case-insensitive) are logged on enqueue, to keep log
      // volume down.
      if (subject != null && subject.toLowerCase().contains("receipt")) {
        AppLogger.info(String.format("Queue email message, current queue %s, queue depth %s, email.to_addr %s, thread %s",
            LibOrgContext.getOrgContext().getEmailQueue(), LibOrgContext.getOrgContext().getEmailQueue().size(), to_addr, Thread.currentThread()));
      }
    }
  }

  /**
   * Synchronized on the queue instance so that notify() is legal. The consumer blocks in take()
   * rather than wait(), so this notify wakes nothing there.
   */
  private synchronized void queueMessage(Email email)
  {
    libContext.getEmailQueue().add(email);
    this.notify();
  }

  public static void stopThread()
  {
    if (LibOrgContext.getOrgContext().getEmailQueueThread() != null)
    {
      AppLogger.info("Stopping Email queue thread...");
      // The flag alone cannot unblock take(). The interrupt below is what wakes the thread so it
      // can see the flag.
      LibOrgContext.getOrgContext().getEmailQueueInstance().keep_running = false;
      try
      {
        LibOrgContext.getOrgContext().getEmailQueueThread().interrupt();
      }
      catch (Exception ignored) { }

      long start_wait_time = System.currentTimeMillis();
      // Waits until run() clears the thread reference, up to 2 * 60 * 1000 = 120000 ms. On
      // timeout, the instance and thread are left registered.
      while (LibOrgContext.getOrgContext().getEmailQueueThread() != null)
      {
        if (System.currentTimeMillis() - start_wait_time > 2 * 60 * 1000)
        {
          AppLogger.error("Email queue thread hasn't stopped yet, continuing on anyway");
          return;
        }

        Utility.delay(1000);
      }

      LibOrgContext.getOrgContext().setEmailQueueInstance(null);
      LibOrgContext.getOrgContext().setEmailQueueThread(null);
      AppLogger.info("Email queue thread stopped.");
    }
  }

  public void run()
  {
    // The context is thread-bound, so it is set again on every new thread before any LibOrgContext
    // call.
    LibOrgContext.setOrgContext(this.libContext);
    if (host == null)
    {
      // Queue
      while (keep_running)
      {
        try
        {
          // Blocks until a message arrives. An interrupt is logged and the loop re-checks
          // keep_running.
          Email em = (Email) (libContext.getEmailQueue().take());
          if (em != null) {
              if (em.subject != null && em.subject.toLowerCase().contains("receipt")) {
                AppLogger.info(String.format("Dequeue email message, queue depth %s, email.to_addr %s",
                    LibOrgContext.getOrgContext().getEmailQueue().size(), em.to_addr));
              }
              // Messages are sent one at a time. Each send blocks this queue thread for up to 2
              // minutes.
              em.sendMessage();
          }

        }
        catch (InterruptedException e)
        {
          AppLogger.error(e);
        }
      }
      AppLogger.info("Exiting Email queue thread for org");
      LibOrgContext.getOrgContext().setEmailQueueThread(null);
    }
    else
    {
      // Send message now
      send();
    }
  }

  /**
   * The queue thread runs this on the message instance. It starts a send thread that runs this
   * same object with host set, then waits for messageSent().
   */
  private synchronized void sendMessage()
  {
    Thread send_thread = new Thread(this, LibOrgContext.orgThreadName(email_send_message_thread_name));
    send_thread.start();

    long started = System.currentTimeMillis();

    while (true)
    {
      try
      {
        // wait() releases this object's monitor so that messageSent() on the send thread can
        // enter. The 10 s slices bound how often the timeout is checked.
        this.wait(10 * 1000);
      }
      catch (InterruptedException ignored) {}

      if (sent_message)
      {
        return;
      }

      // After 120000 ms, the queue moves on while the send thread may still be running.
      if (System.currentTimeMillis() - started >= 2 * 60 * 1000)
      {
        AppLogger.error("Timeout waiting to send message to " + to_addr + " re: " + subject);
        return;
      }
    }
  }

  private synchronized void messageSent()
  {
    sent_message = true;
    this.notify();
  }

  /**
   * Every path, including early returns and exceptions, ends in messageSent() through the finally
   * block. A host of "" returns before the try, so the waiter then relies on its timeout.
   */
  private void send()
  {
    if (host.length() == 0)
    {
      return;
    }
    StringBuffer finalToAddress = new StringBuffer();
    try
    {
      String email_from = from_addr;
      String email_from_name = "";
      int index = email_from.indexOf("<");
      if (index >= 0)
      {
        email_from_name = email_from.substring(0, index);
        email_from = email_from.substring(index + 1);
        if (email_from.endsWith(">")) email_from = email_from.substring(0, email_from.length() - 1);
      }

      Properties p = new Properties();
      p.put("mail.smtp.host", host);
      p.put("mail.smtp.port", port);
      p.put("mail.smtp.auth", authentication);
      Session sendMailSession = Session.getInstance(p, null);
      Message mailMessage = new MimeMessage(sendMailSession);
      Address from = new InternetAddress(email_from, email_from_name);
      mailMessage.setFrom(from);

      // Only the To list is filtered against the blacklist. Cc and Bcc are used as given.
      String[] to_addr_array = to_addr.split(",");
      for (int i = 0; i < to_addr_array.length; i++) {
        String address = to_addr_array[i].trim();

        if (!Strings.isEmpty(address) && !isInBlackList(address)) {
          finalToAddress.append(address + ",");
        }
      }
      // If every To address is blank or blacklisted, nothing is sent, even when Cc or Bcc are
      // present.
      if (finalToAddress.length() == 0) {
        AppLogger.error("No valid email address, quit email sending.");
        return;
      
      } else if (finalToAddress.charAt(finalToAddress.length() - 1) == ',') {
        finalToAddress.deleteCharAt(finalToAddress.length() - 1);
      }

      // Non-strict parsing is used, so looser address syntax is accepted.
      Address[] to = InternetAddress.parse(finalToAddress.toString(), false);
      mailMessage.setRecipients(Message.RecipientType.TO, to);

      if (cc_addr != null && cc_addr.length() > 0)
      {
        Address cc[] = InternetAddress.parse(cc_addr, false);
        mailMessage.setRecipients(Message.RecipientType.CC, cc);
      }

      if (bcc_addr != null && bcc_addr.length() > 0)
      {
        Address bcc[] = InternetAddress.parse(bcc_addr, false);
        mailMessage.setRecipients(Message.RecipientType.BCC, bcc);
      }

      mailMessage.setSubject(subject);

      Address[] adrss = new Address[1];

      if(reply_to_addr != null && reply_to_addr.length() > 0){
        Address replyTo = new InternetAddress(reply_to_addr, false);
        adrss[0] = replyTo;
      }
      else{
        ((MimeMessage) mailMessage).setSender(new InternetAddress("mailer@mail-sender.example"));
        adrss[0] = from;
      }
      mailMessage.setReplyTo(adrss);

      MailDateFormat mdf = new MailDateFormat();
      mdf.setTimeZone(Times.getTimeZone());
      String sendDate = mdf.format(new Date());
      // The date header is formatted in the application time zone from Times instead of the JVM
      // default.
      mailMessage.setHeader("date",sendDate);

      Multipart mp = new MimeMultipart();
      if (html_type)
      {
        MimeBodyPart mbp = new MimeBodyPart();
        mbp.setContent(body, "text/html;charset=utf-8");
        mp.addBodyPart(mbp);
      }
      else
      {
        // Lines that are exactly "EMPTY_FIELD" after trimming are removed from plain-text bodies.
        // For example, "a\nEMPTY_FIELD\nb" becomes "a\nb\n".
        if (body.indexOf("EMPTY_FIELD") >= 0)
        {
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw);
          BufferedReader br = new BufferedReader(new StringReader(body));

          try
          {
            String line = null;
            while ((line = br.readLine()) != null)
            {
              if (!line.trim().equals("EMPTY_FIELD"))
              {
                pw.println(line);
              }
            }
          }
          catch (Exception x)
          {
            AppLogger.error("Exception in Utility.sendEmail: " + x.toString());
          }
          finally
          {
            try
            {
              br.close();
            }
            catch (Exception x)
            {
              AppLogger.error("Exception in Utility.sendEmail (BufferedReader): " + x.toString());
            }
          }

          pw.flush();
          sw.flush();
          body = sw.getBuffer().toString();
        }

        // Plain-text bodies are reduced to text from HTML as well, keeping line breaks.
        String sanitized_text = HtmlSanitizer.getTextFromHtmlWithReturns(body);
        BodyPart text = new MimeBodyPart();
        text.setText(sanitized_text);
        mp.addBodyPart(text);
      }
      if (attachement != null) {
        for (MimeBodyPart attchment : attachement.getAttached())
          mp.addBodyPart(attchment);
      }
      mailMessage.setContent(mp);
      Transport.send(mailMessage);
      AppLogger.info("Sent email message '" + subject + "' to: " + finalToAddress + ((cc_addr != null && !cc_addr.isEmpty()) ? "; Cc: " + cc_addr : "") +
              ((bcc_addr != null && !bcc_addr.isEmpty()) ? "; Bcc: " + bcc_addr : "") +
              " send date:" + sendDate);
    }
    catch (AddressException ae)
    {
      AppLogger.error("AddressException sending email '" + subject + "' to '" + finalToAddress + "': " + ae.getMessage());
    } catch (UnsupportedEncodingException ae)
    {
      AppLogger.error("AddressException sending email '" + subject + "' to '" + finalToAddress + "': " + ae.getMessage());
    } catch (MessagingException me)
    {
      // Throttles logging: each distinct message text is logged at most 4 times per window. At
      // rollover, groups that reached 5 or more get one summary line.
      long now = Times.currentDate().getTime();
      long exception_window = now - last_messageexception_window_end;
      if (exception_window > 300000) {
        if (messageexception_counter.values().stream().anyMatch(messageCount -> messageCount.intValue() >= messageexception_logging_limit)) {
          messageexception_counter.forEach((messageGroup, messageCount) -> {
            if (messageCount.intValue() >= messageexception_logging_limit){
              AppLogger.error("MessagingException sending email: " + messageGroup + "(" + messageCount + " MessagingException occurances since last logged on "
                  + Times.dateTimeFormat().format(last_messageexception_window_end) + ").");
            }
          });
        }
        messageexception_counter.clear();
        last_messageexception_window_end = now;
      }
      int message_group_count = messageexception_counter.computeIfAbsent(String.valueOf(me.getMessage()), key -> new AtomicInteger(0)).incrementAndGet();
      if (message_group_count < messageexception_logging_limit) {
        AppLogger.error("MessagingException sending email '" + subject + "' to '" + finalToAddress + "': " + me.getMessage());
      }
    }
    finally{
      messageSent();
    }
  }

  private boolean isInBlackList(String email) {
    // Until the list is loaded and non-empty, no address is treated as blacklisted.
    if (!initializedBlackList()) {
      return false;
    }
    for (String s : blackList){
      // Matching is case-insensitive and on the whole address only, with no domain or wildcard
      // matching.
      if (!Strings.isEmpty(s) && s.equalsIgnoreCase(email)){
        AppLogger.warn("Email black list item found, invalid address is " + email + ", total black list size is " + blackList.size());
        return true;
      }
    }
    return false;
  }

  /**
   * Returns null when the address is valid, otherwise an error message.
   */
  public static String validateEmail(String email, boolean activePattern){
    if (activePattern){
      return isValidActiveEmailAddress(email) ? null : "The email address is malformed.";
    }
    return validateEmail(email);
  }

  public static String validateEmail(String s){
    s = MaliciousCharacters.decode(s);

    // A null input throws here unless decode maps null to something else.
    int index = s.indexOf("@");
    if (index == -1)  // no @ sign
    {
      return "The email address is malformed.";
    }

    String local_part = s.substring(0, index);
    if (!dotAtom(local_part))
    {
      return "The local part of the email address is malformed";
    }
    if (badDots(local_part)) {
        return "The local part of the email address is malformed";
    }

    String domain_part = s.substring(index + 1);
    if (!dotAtom(domain_part))
    {
      return "The domain part of the email address is malformed";
    }
    if (badDots(domain_part)) {
        return "The domain part of the email address is malformed";
    }

    // At least one dot is required in the domain, so "a@localhost" is rejected.
    if (new StringTokenizer(domain_part, ".").countTokens() <= 1)
    {
      return "The domain part of the email address is malformed";
    }

    return null;
  }
  /**
   * Works on a local copy. Each pass drops everything up to and including the first dot, so "a..b"
   * is caught when the remaining text starts with ".".
   */
  private static boolean badDots(String s) {

      int index = 0;
      while ((index = s.indexOf(".")) != -1)
      {
          if (index == 0) {
            // the source string had a leading dot
            return true;
          }
          if (index == s.length() - 1) {
            // the source string had a trailing dot
            return true;
          }
          if (s.charAt(index+1) == '.') {
            // the source string had 2 dots in a row
            return true;
          }

          s = s.substring(index + 1);

      }
      return false;

  }


  /**
   * StringTokenizer skips empty tokens, so dots alone never fail here. badDots checks leading,
   * trailing and doubled dots.
   */
  private static boolean dotAtom(String s)
  {
    StringTokenizer st = new StringTokenizer(s, ".");
    if (!st.hasMoreTokens())
    {
      return false;
    }

    if (!dotAtomText(st.nextToken()))
    {
      return false;
    }

    while (st.hasMoreTokens())
    {
      if (!dotAtomText(st.nextToken()))
      {
        return false;
      }
    }
    return true;
  }

  private static boolean dotAtomText(String s)
  {
    // consists of one or more [atext] characters
    if (s.length() == 0)
    {
      return false;
    }

    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);

      // isLetterOrDigit accepts any Unicode letter or digit, not just ASCII.
      if (!Character.isLetterOrDigit(c))
      {
        boolean special = false;
        for (int j = 0; j < email_special_characters.length(); j++)
        {
          if (c == email_special_characters.charAt(j))
          {
            special = true;
            break;
          }
        }
        if (!special)
        {
          return false;
        }
      }
    }
    return true;
  }
  /**
   * Never returns an empty string. If nothing survives, the result is SYSTEMDEFAULT. For example,
   * "..." gives "systemdefault" and "a..b" gives "a.b".
   */
  public static String removeAllNotDotAtomText(String s)
  {
    // strip leading and trailing dots, then keep only [atext] characters and single dots
    while(s.indexOf(".") == 0 && s.length() > 1){
      s = s.substring(1);
    }
    while(s.lastIndexOf(".") == s.length() - 1 && s.length() > 1){
      s = s.substring(0, s.length() - 1);
    }
    String returnString = "";
    if(".".equals(s)){
      s = "";
    }
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);

      if (!Character.isLetterOrDigit(c))
      {
        for (int j = 0; j < email_special_characters.length(); j++)
        {
          if (c == email_special_characters.charAt(j))
          {
            returnString += c;
            break;
          }
        }
        // A dot has already been appended by the special-character loop above, because "." is
        // inside "+-/" in the special-character string. So this extra append can double a dot.
        if(".".charAt(0) == c) {
          // a dot directly followed by another dot is dropped
          if (i + 1 >= s.length() || s.charAt(i+1) != c) {
            returnString += c;
          }
        }
      }
      else{
        returnString += c;
      }
    }
    if (returnString.isEmpty()) {
      returnString = SYSTEMDEFAULT;
    }
    return returnString;
  }
  /**
   * Check whether the thread is a background email system thread
   * @param t the thread that needs to check
   * @return true  is an email Thread. False if null or not a email thread.
   */
  public static boolean isEmailThread(Thread t){
    if (t == null) {
      return false;
    }
    String threadName = t.getName();
    // Matches by name prefix, so renaming either thread constant changes what counts as an email
    // thread.
    return threadName.startsWith(LibOrgContext.orgThreadName(email_queue_thread_name))
      || threadName.startsWith(LibOrgContext.orgThreadName(email_send_message_thread_name));
  }
  /**
   * Validates a field using the {@link #active_email_pattern} pattern.
   *
   * @param email The value to validate.
   * @return true if the email is not blank and not longer than 255 characters and has a syntax matching the patters, false otherwise.
   */
  public static boolean isValidActiveEmailAddress(String email) {
    email = MaliciousCharacters.decode(email);
    // Both blank input and input longer than 255 characters are rejected before the regex runs.
    if (org.apache.commons.lang3.StringUtils.isBlank(email) || org.apache.commons.lang3.StringUtils.length(email) > 255){
      return false;
    }
    return active_email_pattern.matcher(email).matches();
  }
}
