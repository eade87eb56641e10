package DrateFen.Tools;

import com.alrorel.libcontext.LibOrgContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * Queue for logging application messages to the application log database.
 * <P>
 * Messages are put on a queue by the requesting thread and written out by an internal
 * thread.  Messages go in an in-memory queue unless that is full or the disk-based
 * queue still holds data, in which case they go in the disk-based queue.
 * <P>
 * While unqueueing is enabled, the internal thread moves messages from the queues to
 * the database, or to the text log file if the database is not available.
 * While unqueueing is paused, messages stay queued.
 */
@ValidRunnable(reason="Lib Context set in run method")
public class AppMessageQ implements Runnable, Serializable
{
  private static final long serialVersionUID = 200802L;

  public static final String sql_table_name = "application_log";
  public static final String sql_view_name = "application_log_view";
  public static final String key_field_name = "application_log_id";

  // these are bit definitions to be used to decide whether to enable a particular message type
  public static final int msg_type_debug = 0x1;
  public static final int msg_type_info = 0x2;
  public static final int msg_type_warn = 0x4;
  public static final int msg_type_error = 0x8;
  public static final int msg_type_sql_error = 0x10;
  public static final int msg_type_fatal = 0x20;
  public static final int msg_type_sql_call = 0x40;
  public static final int msg_type_alert = 0x80;

  public static final int alert_financial = 0x01;
  public static final int alert_dbconnection = 0x02;
  public static final int alert_reload_blocked = 0x04;
  public static final int alert_memory = 0x08;
  public static final int alert_cache_control = 0x10;
  public static final int alert_busy = 0x20;
  public static final int alert_logon_attack = 0x40;

  private static final int max_memq = 1000;
  private static final int max_disq_counter = 100;
  /**
   * SimpleDateFormat is not thread-safe. This shared instance is only used by the internal
   * thread's logging methods.
   */
  private static final SimpleDateFormat dbmon_date = new SimpleDateFormat("M/d H:mm:ss:SSS");

  private static final String disk_log_file_name = "ANDiskMessageQ";

  // LibOrgContext related
  private LibOrgContext libContext = null;

  // the Java messaging queue
  private transient ArrayList<AppMessageQ> memq = new ArrayList<AppMessageQ>(max_memq);  // in-memory message queue
  private transient boolean keep_running = true;
  private transient boolean running = true;
  private transient boolean unqueueing = false;
  private transient boolean paused = false;
  // disk-based message queue
  private transient File diskq = null;
  private transient FileOutputStream fos = null;
  private transient ObjectOutputStream oos = null;
  private transient FileInputStream fis = null;
  private transient ObjectInputStream ois = null;
  private transient boolean diskq_may_contain_data = false;
  private transient int diskq_counter = 0;

  //text file related
  private transient String current_text_file_path = ""; // for Text file logging, path that caused log file to be opened
  private transient String current_file_name = ""; // for Text file logging, current log file in the directory
  private transient LogFile log_file = null;  // for Text File Logging

  // properties
  private transient String global_source_application = null;
  private transient String global_source_version = null;
  protected transient int default_org_site_id = 0;
  protected transient String default_org_site_name = null;
  private transient String default_ip_address = null;
  private Hashtable<String,DBConnectionManager> dbcmInstances = null;
  private long db_instance_check_time = 0;

  // the actual message (contains the following fields in a row in the database)
  private long application_log_id = -1;
  private transient int org_site_id = 0; // will be set to the default_org_site_id when unqueued
  private transient String org_site_name = null; //ditto
  private java.util.Date event_time_utc = null; // will be set when created, not when queued
  private transient String ip_address = null; // will be set to the default value when unqueued
  private transient String source_application = null; // will be set to global value when unqueued
  private transient String source_version = null; //ditto
  private int message_type = 0; //same as msg_type_* constants
  private int message_subtype = 0; //same as alert_* constants
  private String message = null;
  private String exception_class = null;
  private String call_stack = null;
  private int sql_error_code = 0;
  private String sql_statement_stack = null;
  private BigDecimal thread_id = null;

  /**
   * This constructor builds the queue object itself; the other constructors build single messages.
   * With a null path, files are created relative to the working directory. If the text log or the
   * disk queue cannot be created, the queue still works without it: diskq stays null, so all
   * messages go to memory.
   */
  protected AppMessageQ(String path, String global_source_application, LibOrgContext libContext)
  {
    this.libContext = libContext;
    this.global_source_application = global_source_application;
    if(path == null)
      path = "";

    // current_text_file_path starts as "" in a new object, so this can only close a log file when
    // a non-empty path is given.
    if(!current_text_file_path.equals(path))
      closeLoggingFile();

    current_text_file_path = path;

    // open text log file if one will be used
    current_file_name = logFileName();
    try { log_file = new LogFile(path,current_file_name); }
    catch(Exception x) { System.out.println("Unable to open Logger file: "+(current_file_name)); System.out.flush(); }

    // open disk-based message queue for backup message queuing
    String diskq_file_name = null;
    try
    { diskq_file_name = diskQFileName(libContext.getOrgSiteUrl());
      diskq = Strings.isEmpty(path) ? new File(diskq_file_name) : new File(path,diskq_file_name);
      System.out.println("Opened disk queuing file for backup message queuing: "+diskq_file_name+(Strings.isEmpty(path) ? "" : ", path: "+path));
    }
    catch(Exception x)
    { System.out.println("Unable to create disk queuing file for backup message queueing: "+diskq_file_name+(Strings.isEmpty(path) ? "" : ", path "+path)+" ");
      System.out.flush();
    }
  }

  /**
   * The event time is taken when the message is built, not when it is queued or written.
   */
  protected AppMessageQ(int message_type, int message_subtype)
  {
    this.message_type = message_type;
    this.message_subtype = message_subtype;
    event_time_utc = Times.currentDateUTC();
  }

  /**
   * Rebuild object from Database Record
   */
  public AppMessageQ(DBRecord dbr) throws SQLException {
    this.application_log_id = dbr.getLong("application_log_id");
    this.org_site_id = dbr.getInt("org_site_id");
    this.event_time_utc = dbr.getDate("event_time_utc");
    this.ip_address = dbr.getString("ip_address");
    this.source_application = dbr.getString("source_application");
    this.source_version = dbr.getString("source_version");
    this.message_type = dbr.getInt("message_type");
    this.message_subtype = dbr.getInt("message_subtype");
    this.message = dbr.getString("message");
    this.exception_class = dbr.getString("exception_class");
    this.call_stack = dbr.getStringRaw("call_stack");
    this.sql_error_code = dbr.getInt("sql_error_code");
    this.sql_statement_stack = dbr.getStringRaw("sql_statement_stack");
    this.thread_id = dbr.getDecimal("thread_id", 0);
  }

  public void setMessage(String message)
  {
    this.message = message;
  }

  public void setExceptionClass(String exception_class)
  {
    this.exception_class = exception_class;
  }

  public void setCallStack(String call_stack)
  {
    this.call_stack = call_stack;
  }

  public void setSqlStatementStack(String sql_statement_stack)
  {
    this.sql_statement_stack = sql_statement_stack;
  }

  public void setSqlErrorCode(int sql_error_code)
  {
    this.sql_error_code = sql_error_code;
  }

  protected void setLogFile(LogFile logFile)
  {
      log_file = logFile;
  }

  protected LogFile getLogFile()
  {
      return log_file;
  }

  public String toString()
  {
    // Only the first line of the message is kept. An indexOf result of 0 or more stops the check,
    // so if there is any '\r' the '\n' is never searched. A null message throws here.
    int x; String sbt = message;
    if((x=sbt.indexOf("\r"))>=0 || (x=sbt.indexOf("\n"))>=0)
      sbt = message.substring(0,x); //only first line
    return Times.formatDateTime(Times.utcDateToClient(event_time_utc))+": "+sbt;
  }

  public void closeDBCM()
  {
    synchronized(this)
    { AppLogger.closeAppLogDbcmInstance(dbcmInstances);
    }
  }

  protected void closeLoggingFile()
  { synchronized(this)
    { if(log_file != null)
      { log_file.close();
        log_file = null;
      }
    }
  }

  public Date eventTimeUTC() { return event_time_utc; }
  public int messageType() { return message_type; }
  public int messageSubtype() { return message_subtype; }
  public int orgSiteID() { return org_site_id; }
  public String ipAddress() { return ip_address; }
  public String message() { return message; }

  protected String logFileName() { return logFileName(Times.currentDate()); }
  /**
   * This joins global_source_application with the date, such as app031524.txt. A null application
   * name yields "null031524.txt".
   */
  protected String logFileName(Date d) { return global_source_application+(new SimpleDateFormat("MMddyy").format(d))+".txt"; }
  protected String diskQFileName(String orgSiteUrl) { return disk_log_file_name+(Strings.isEmpty(orgSiteUrl) ? "" : "-"+orgSiteUrl); }

  protected LogFile getLoggingFile(Date date) { return new LogFile(current_text_file_path,logFileName(date)); }

  public void put(Parameters p)
  {
    p.put("application_log_id", application_log_id, true);
    p.put("org_site_id", org_site_id, true);
    p.putDateTime("event_time_utc", Times.utcDateToClient(event_time_utc), false);
    p.put("ip_address", ip_address, true);
    p.put("source_application", source_application, true);
    p.put("source_version", source_version, true);
    p.put("message_type", messageTypeToString(message_type));
    p.put("message", message, true);
    p.put("exception_class", exception_class, true);
    p.put("call_stack", call_stack, true);
    p.put("sql_error_code", sql_error_code, true);
    p.put("sql_statement_stack", sql_statement_stack, true);
    p.put("thread_id", thread_id, true);
  }

  /**
   * Only the lowest set bit is reported. For example, 0x0C (warn and error) gives "Warn", and 0
   * gives "??".
   */
  public static String messageTypeToString(int msg_type)
  { if((msg_type & msg_type_debug) != 0) return "Debug";
    if((msg_type & msg_type_info) != 0) return "Info";
    if((msg_type & msg_type_warn) != 0) return "Warn";
    if((msg_type & msg_type_error) != 0) return "Error";
    if((msg_type & msg_type_sql_error) != 0) return "SQL Error";
    if((msg_type & msg_type_fatal) != 0) return "Fatal";
    if((msg_type & msg_type_sql_call) != 0) return "SQL Call";
    if((msg_type & msg_type_alert) != 0) return "Alert";

    return "??";
  }

  /**
   * As with message types, the lowest set alert bit wins, and 0 gives "None".
   */
  public static String messageSubtypeToString(int msg_subtype)
  { if((msg_subtype & alert_financial) != 0) return "Financial";
    if((msg_subtype & alert_dbconnection) != 0) return "DataBase Connection";
    if((msg_subtype & alert_reload_blocked) != 0) return "Reload Blocked";
    if((msg_subtype & alert_memory) != 0) return "Memory Alert";
    if((msg_subtype & alert_cache_control) != 0) return "Cache control connection";
    if((msg_subtype & alert_busy) != 0) return "Busy";
    if((msg_subtype & alert_logon_attack) != 0) return "Logon attack";

    return "None";
  }

  public static void putEnabledMsgTypes(Parameters p, int types)
  {
    p.put("enable_debug",(types & AppMessageQ.msg_type_debug) != 0,true);
    p.put("enable_info",(types & AppMessageQ.msg_type_info) != 0,true);
    p.put("enable_warn",(types & AppMessageQ.msg_type_warn) != 0,true);
    p.put("enable_error",(types & AppMessageQ.msg_type_error) != 0,true);
    p.put("enable_sql_error",(types & AppMessageQ.msg_type_sql_error) != 0,true);
    p.put("enable_fatal",(types & AppMessageQ.msg_type_fatal) != 0,true);
    p.put("enable_sql_call",(types & AppMessageQ.msg_type_sql_call) != 0,true);
    p.put("enable_alert",(types & AppMessageQ.msg_type_alert) != 0,true);
  }

  public static int getEnabledMsgTypes(Parameters p)
  {
    int types = 0;
    if(p.getBoolean("enable_debug")) types |= AppMessageQ.msg_type_debug;
    if(p.getBoolean("enable_info")) types |= AppMessageQ.msg_type_info;
    if(p.getBoolean("enable_warn")) types |= AppMessageQ.msg_type_warn;
    if(p.getBoolean("enable_error")) types |= AppMessageQ.msg_type_error;
    if(p.getBoolean("enable_sql_error")) types |= AppMessageQ.msg_type_sql_error;
    if(p.getBoolean("enable_fatal")) types |= AppMessageQ.msg_type_fatal;
    if(p.getBoolean("enable_sql_call")) types |= AppMessageQ.msg_type_sql_call;
    if(p.getBoolean("enable_alert")) types |= AppMessageQ.msg_type_alert;
    return types;
  }

  public static void putStackTraceMsgTypes(Parameters p, int types)
  {
    p.put("stack_trace_debug",(types & AppMessageQ.msg_type_debug) != 0,true);
    p.put("stack_trace_info",(types & AppMessageQ.msg_type_info) != 0,true);
    p.put("stack_trace_warn",(types & AppMessageQ.msg_type_warn) != 0,true);
    p.put("stack_trace_error",(types & AppMessageQ.msg_type_error) != 0,true);
    p.put("stack_trace_sql_error",(types & AppMessageQ.msg_type_sql_error) != 0,true);
    p.put("stack_trace_fatal",(types & AppMessageQ.msg_type_fatal) != 0,true);
    p.put("stack_trace_sql_call",(types & AppMessageQ.msg_type_sql_call) != 0,true);
    p.put("stack_trace_alert",(types & AppMessageQ.msg_type_alert) != 0,true);
  }

  public static int getStackTraceMsgTypes(Parameters p)
  { int types = 0;
    if(p.getBoolean("stack_trace_debug")) types |= AppMessageQ.msg_type_debug;
    if(p.getBoolean("stack_trace_info")) types |= AppMessageQ.msg_type_info;
    if(p.getBoolean("stack_trace_warn")) types |= AppMessageQ.msg_type_warn;
    if(p.getBoolean("stack_trace_error")) types |= AppMessageQ.msg_type_error;
    if(p.getBoolean("stack_trace_sql_error")) types |= AppMessageQ.msg_type_sql_error;
    if(p.getBoolean("stack_trace_fatal")) types |= AppMessageQ.msg_type_fatal;
    if(p.getBoolean("stack_trace_sql_call")) types |= AppMessageQ.msg_type_sql_call;
    if(p.getBoolean("stack_trace_alert")) types |= AppMessageQ.msg_type_alert;
    return types;
  }

  /**
   * Returns the AppMessageQ instance with the given keyval
   */
  public static AppMessageQ find(long id, Hashtable<String,DBConnectionManager> p_dbcmInstances)
  {
    // get the instance of DBCM
    DBConnectionManager dbcm = p_dbcmInstances.get("applog");
    if(dbcm == null) return null;
    // The lookup runs only for positive ids. Any database error is swallowed and reported as not
    // found.
    if(id <= 0) return null;

    DBConnection dbc = null;
    try
    { dbc = dbcm.getConnection();
      String sql = "select * from "+dbc.table(sql_view_name)+" where "+key_field_name+"="+dbc.put(id);
      DBRecord dbr = dbc.getRecordSet(sql);
      if(dbr.nextRecord()) return new AppMessageQ(dbr);
    }
    catch(Exception x) {}
    finally
    { // release the DBConnection
      // freeConnection is reached even when getConnection threw, in which case dbc is still null.
      dbcm.freeConnection(dbc);
    }
    return null;
  }

// for the application to call

  protected void putMessage(AppMessageQ mq)
  { synchronized(this)
    { if(!keep_running)
        return; // called after stopRunning() will not be recorded
      // The id recorded is the thread that queued the message, not the internal writer thread.
      mq.thread_id = new BigDecimal(Thread.currentThread().getId());
      // Once anything has gone to the disk queue, later messages also go there until it has been
      // drained. Without this, a newer message could sit in memory and be written out before older
      // ones waiting on disk.
      if(diskq != null && (diskq_may_contain_data || memq.size() >= max_memq))
      { try
        { if(fos == null)
          { fos = new FileOutputStream(diskq);
            oos = new ObjectOutputStream(fos);
            diskq_counter = 0;
          }
          // writeUnshared plus a reset every max_disq_counter writes keeps the stream's
          // back-reference table from growing without bound; after the reset, later objects are
          // written in full again.
          oos.writeUnshared(mq);
          diskq_may_contain_data = true;
          if((++diskq_counter) >= max_disq_counter)
          { oos.reset();
            diskq_counter = 0;
          }
          notify();
          return; // success
        }
        catch(Exception x) {} // fall back to the in-memory queue
      }
      // add to in-memory queue
      memq.add(mq);
      notify();
    }
  }

// the following routines are for the internal unqueueing thread

  protected void stopRunning()
  { synchronized(this)
    { keep_running = false;
      notify();
    }
  }

  protected boolean running()
  { synchronized(this)
    { return running;
    }
  }

  /** Dbcm may be null at startup */
  protected void startUnqueueing(int default_org_site_id, String default_org_site_name,
                                 String global_source_version, String default_ip_address,
                                 Hashtable<String,DBConnectionManager> orgDbcmInstances)
  { synchronized(this)
    { this.global_source_version = global_source_version;
      this.default_org_site_id = default_org_site_id;
      this.default_org_site_name = default_org_site_name;
      this.default_ip_address = default_ip_address;
      this.dbcmInstances = orgDbcmInstances;
      unqueueing = true;
      notify();
    }
  }

  /**
   * This blocks the caller until the internal thread reaches its wait in getMessage with
   * unqueueing off. If the thread is never started or has already ended, paused never becomes true
   * and this loops forever.
   */
  protected void pauseUnqueueing()
  { synchronized(this)
    { unqueueing = false;
      paused = false;
      notify();
      while(!paused)
      { try { wait(1000); } catch(InterruptedException x) {}
      }
    }
  }

  /**
   * Internal thread
   */
  protected AppMessageQ getMessage()
  { synchronized(this)
    { do
      { if(unqueueing)
        { // read the in-memory queue first, it holds the older messages
          // The in-memory queue is read first. Messages only go to disk while
          // diskq_may_contain_data is set or memq is full, so whatever is in memory is older than
          // what is on disk.
          if(memq.size() > 0)
          { AppMessageQ mq = memq.get(0);
            memq.remove(0);
            return mq;
          }
          else if(diskq_may_contain_data)
          { // force reading from disk
            try
            {
              if(fis == null)
              { fis = new FileInputStream(diskq);
                ois = new ObjectInputStream(fis);
              }
              // Each call reads one object from the current read position. The streams stay open
              // between calls, so the next call continues with the next record.
              return (AppMessageQ)ois.readUnshared();
            }
            catch(Exception x)
            { // end of the disk queue or read error: close the streams
              // Reaching the end of the file and a read error are handled the same way. Both the
              // read and write streams are closed and nulled. The next putMessage that spills to
              // disk reopens the file with a new FileOutputStream, which truncates it, so entries
              // already read are not read again.
              try
              { if(ois != null)
                  ois.close();
                if(fis != null)
                  fis.close();
                if(oos != null)
                  oos.close();
                if(fos != null)
                  fos.close();
              }
              catch(IOException xx) { /* ignore */ }
              // do not reopen file, just keep reading from memory queue
              finally
              { diskq_may_contain_data = false;
                ois = null;
                fis = null;
                oos = null;
                fos = null;
              }
            }
          }
        }
        // paused or nothing queued: wait for new messages
        try { paused = !unqueueing; wait(1000); } catch(InterruptedException x) {}
      } while(keep_running);

      // if we get here, we are done
      return null;
    }
  }

  /**
   * Main run method for the AppMessageQ internal thread
   */
  public void run()
  {
    try
    { // set the libContext
      LibOrgContext.setOrgContext(libContext);

      while(keep_running)
      { AppMessageQ mq = getMessage();

        // getMessage returns null only after keep_running is false. Messages still queued at that
        // point are not written out.
        if(mq == null)
          continue; // stop requested, loop condition ends the thread

        // fill in various data fields
        mq.source_application = global_source_application;
        mq.source_version = global_source_version;
        mq.org_site_id = default_org_site_id;
        mq.org_site_name = default_org_site_name;
        mq.ip_address = default_ip_address;

        // get the connection and write to the database
        // (or write to the text log file if an attempt to write to the database fails)
        if((mq.message_type & AppLogger.enabledMessageTypes()) == 0 || dbcmInstances == null)
          logMsgToSystemOut(mq);
        else
        {
          DBConnectionManager dbcm = dbcmInstances.get("applog");
          // When the applog connection manager is missing, a new one is created at most once every
          // 300000 ms (5 minutes). In between, messages go to the text file.
          if(dbcm == null && (System.currentTimeMillis() - db_instance_check_time) > 300000) //check DBCM every 5 min
          { // try to connect to database
            try { dbcm = AppLogger.createAppLogDbcmInstance(dbcmInstances); }
            catch(Exception x) { System.out.println("error when create applog dbcm instance: "+x.getMessage()); }
            finally { db_instance_check_time = System.currentTimeMillis(); }
          }
          if(dbcm == null) // unable to connect to the database
            logMsgToFile(mq);
          else
          { boolean success = false;
            DBConnection dbc = null;
            try
            { // get DBConnection and write to the database
              dbc = dbcm.getConnection();
              this.logMsgToDb(dbc,mq);
              this.logMsgToSystemOut(mq);
              success = true;
            }
            catch(Exception x) { System.out.println(x.getMessage()); } // falls back to file logging below
            finally
            { // release the DBConnection, close the DBCM on failure
              dbcm.freeConnection(dbc);
              // After a failed write the connection managers are closed. db_instance_check_time is
              // set after every attempt, so the next rebuild happens no sooner than 5 minutes
              // later.
              if(!success)
                try { closeDBCM(); } catch(Exception x) { System.out.println("error when close the DBCM in finally block: "+x.getMessage()); }
              db_instance_check_time = System.currentTimeMillis();
            }
            // The message goes to the text file only when the database write fails. On success it
            // is printed to standard output only.
            if(!success) // this is outside the finally block for readability
              logMsgToFile(mq);
          }
        }
      }
      // if we get here, we have been requested to stop running
      running = false;

      //must close before we can promise that all entries are in the database and we can exit
      closeDBCM();
      closeLoggingFile();
    }
    catch(Throwable th)
    { System.out.println("AppMessageQ thread "+Thread.currentThread().getName()+", "+th.toString());
    }
    finally
    { System.out.println("AppMessageQ thread "+Thread.currentThread().getName()+", stopped");
    }
  }

  private void logMsgToDb(DBConnection dbc, AppMessageQ mq) throws SQLException, SDIException
  {
    // build the insert statement
    StringBuilder sql = new StringBuilder("insert into application_log (")
      .append("org_site_id,")
      .append("event_time_utc,")
      .append("ip_address,")
      .append("source_application,")
      .append("source_version,")
      .append("message_type,")
      .append("message_subtype,")
      .append("message,")
      .append("exception_class,")
      .append("call_stack,")
      .append("sql_error_code,")
      .append("sql_statement_stack,")
      .append("thread_id")
      .append(") values (")
      .append((mq.org_site_id > 0) ? dbc.put(mq.org_site_id) : null).append(",")
      .append(dbc.putDateTime(mq.event_time_utc)).append(",")
      .append(dbc.put(mq.ip_address)).append(",")
      .append(dbc.put(mq.source_application)).append(",")
      .append(dbc.put(mq.source_version)).append(",")
      .append(dbc.put(mq.message_type)).append(",")
      .append(dbc.put(mq.message_subtype)).append(",")
      .append(dbc.put(mq.message)).append(",")
      .append(dbc.put(mq.exception_class)).append(",")
      .append(dbc.put(mq.call_stack)).append(",")
      .append(dbc.put(mq.sql_error_code)).append(",")
      .append(dbc.put(mq.sql_statement_stack)).append(",")
      .append(dbc.put(mq.thread_id))
      .append(")");

    // execute the statement
    dbc.executeUpdate(sql);
  }

  private void logMsgToSystemOut(AppMessageQ mq)
  {
    Date now = Times.currentDate();
    System.out.println((mq.org_site_name != null ? mq.org_site_name+" " : "")+dbmon_date.format(now)+", "+mq.message);
    if(mq.sql_statement_stack != null)
    { System.out.println("***** SQL Rollback Log");
      System.out.print(mq.sql_statement_stack);
      System.out.println("***** End of SQL Rollback Log");
    }
    if(mq.call_stack != null)
      System.out.print(mq.call_stack);
    System.out.flush();
  }

  private void logMsgToFile(AppMessageQ mq)
  {
    // The file name includes the current date (MMddyy), so the log rolls over to a new file when
    // the day changes, for example a name ending 031524.txt.
    String new_file_name = logFileName();
    if(!new_file_name.equals(current_file_name))
    { closeLoggingFile();
      // reopen new one
      current_file_name = new_file_name;
      try { log_file = new LogFile(current_text_file_path,current_file_name); }
      catch(Exception x) { System.out.flush(); }
    }

    Date now = Times.currentDate();
    System.out.println(dbmon_date.format(now)+", "+mq.message);
    System.out.flush();

    if(log_file != null)
    { try
      { log_file.println(now,mq.message);
        if(mq.sql_statement_stack != null)
        { log_file.println("***** SQL Rollback Log");
          log_file.print(mq.sql_statement_stack);
          log_file.println("***** End of SQL Rollback Log");
        }
      }
      catch(Exception x)
      { System.out.println("Error in dbmon: "+x.toString());
        System.out.flush();
      }
    }

    if(mq.call_stack != null)
    { System.out.print(mq.call_stack);
      if(log_file != null)
        log_file.print(mq.call_stack);
    }
  }
}
