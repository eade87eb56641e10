/*
 * Routes application log messages through one logger object per org context, which LibOrgContext
 * stores and getInstance fetches on every static call. The call order is openLoggingFile, then
 * startUnqueueing, then close. openLoggingFile creates the AppMessageQ and its thread.
 * startUnqueueing stores database settings, builds the applog DBConnectionManager and starts the
 * queue draining. close stops the thread. Every logging method ends in the instance queueMessage,
 * which filters by type mask and builds an AppMessageQ record with call stack and SQL statement
 * text before putting it on the queue. The getMessages overloads read records back from
 * application_log_view through the same applog dbcm entry.
 */
package DrateFen.Tools;

import com.alrorel.libcontext.LibOrgContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class AppLogger
{
	/**
	 * Key of the applog entry in the per-org dbcm Hashtable. Creating, closing and every
	 * getMessages overload look the entry up by this exact name.
	 */
	public static final String app_logger_db_instance_name = "applog";		// dbcm instance name for applogger
	
	/**
	 * Queue thread names are this prefix, a dash and the org site URL. isAppLoggerThread matches
	 * on the prefix, so renaming it changes which threads that test recognises.
	 */
	private static final String app_logger_queue_thread_name = "AppLoggerQueue";		// Prefix for thread name
	
	/**
	 * Bit mask of types that queueMessage accepts, tested with & against each message type. Debug
	 * and sql_call are not in it, so those messages are dropped unless a caller enables them.
	 */
	protected static final int default_enabled_message_types = AppMessageQ.msg_type_info + AppMessageQ.msg_type_warn + AppMessageQ.msg_type_error + 
																	AppMessageQ.msg_type_sql_error + AppMessageQ.msg_type_fatal + AppMessageQ.msg_type_alert;
	
	/**
	 * Types whose messages get a call stack captured even when no exception is passed.
	 */
	protected static final int default_stack_trace_message_types = AppMessageQ.msg_type_error + AppMessageQ.msg_type_sql_error + AppMessageQ.msg_type_fatal;
	
	/**
	 * Per-instance values changed by the static setters. When the context holds no logger,
	 * getInstance hands out a throwaway instance, so setter calls made before openLoggingFile are
	 * lost.
	 */
	protected int enabled_message_types = default_enabled_message_types;

	protected int stack_trace_message_types = default_stack_trace_message_types;
	
	/**
	 * Only read and written through logSQLConnections and setLogSQLConnections. Nothing in this
	 * class checks it before queueing, so the decision stays with callers.
	 */
	protected boolean log_sql_connections = false;								// for debugging
	
	
	// Used when connecting DBCM instance -- if these are not set, then not logging
	private String applogger_jdbc_url = null;
	private String user = null;
	private String password = null;
	/**
	 * These defaults hold until startUnqueueing overwrites them. They are passed to
	 * DBConnectionManager.createInstance whenever the applog instance is built.
	 */
	private int max_app_log_db_connections = 1;														// default is only one concurrent connection
	private int db_connection_max_idle_minutes = 10;
	private boolean use_prepared_statement = true;
	
	/**
	 * Used here only in console diagnostics. startUnqueueing hands the queue its own copies of the
	 * same values.
	 */
	private int org_site_id = 0;
	private String org_site_name = null;

	/**
	 * Both are set together by openLoggingFile. queueMessage treats either being null as having no
	 * queue and prints to the console instead. close nulls only message_q, after which
	 * queueThread() returns null.
	 */
	private AppMessageQ message_q = null;
	private Thread queue_thread = null;

	/**
	 * Instances are created only by getInstance and openLoggingFile (or subclasses). Only
	 * openLoggingFile registers one in the context.
	 */
	protected AppLogger()
	{ 
	}
	
	// Returns the AppLogger of the current LibOrgContext;
	// ...if there is none for this LibOrgContext, return a new one without a message queue
	//
	protected static AppLogger getInstance()
	{
		// Every static method calls this again on each access, so each one acts on whatever logger
		// the current context holds at that moment.
		LibOrgContext libContext = LibOrgContext.getOrgContext();
		
		AppLogger appLogger = libContext.getAppLogger();
		if (appLogger != null)
			return appLogger;

// The new instance is not registered, so each call made without a registered logger builds, prints
// and discards another one.
System.out.println("WARNING: Created new AppLogger instance, no message queue!");
		return new AppLogger();
	}

	// Creates the AppLogger instance for this LibOrgContext and starts its message queue thread
	//
	public static void openLoggingFile(String text_file_path, String source_application)
	{
		// Whatever logger the context held before is replaced at setAppLogger below.
		AppLogger instance = new AppLogger();
		LibOrgContext libContext = LibOrgContext.getOrgContext();

		// Name thread same as org site
		String org_site_url = libContext.getOrgSiteUrl();

		// Example: org site URL "site1" gives "AppLoggerQueue-site1". A null or empty URL gives
		// "AppLoggerQueue-DefaultOrgSiteUrl".
		String thread_name = AppLogger.app_logger_queue_thread_name + "-" + (Strings.isEmpty(org_site_url)?"DefaultOrgSiteUrl":org_site_url);

		// The AppMessageQ is the Runnable the thread runs. An empty source application name is
		// replaced by the default shown.
		instance.message_q = new AppMessageQ(text_file_path, Strings.isEmpty(source_application)?"DefaultActiveNetServlet":source_application, libContext);
		instance.queue_thread = new Thread(instance.message_q, thread_name);
		// The thread starts before setAppLogger runs. Logging calls made in between still go to
		// the previous or throwaway instance.
		instance.queue_thread.start();
System.out.println("INFO: Created new AppLogger instance and message queue thread: " + thread_name + " [text_file_path: " + text_file_path + ", source app: " + source_application + "]");
		libContext.setAppLogger(instance);
	}

	/**
	 * Does nothing when no queue exists. Otherwise it delegates to the queue, which may throw
	 * SDIException.
	 */
	public static void pauseUnqueueing() throws SDIException
	{
		if (AppLogger.getInstance().message_q != null)
			AppLogger.getInstance().message_q.pauseUnqueueing();
	}

	/**
	 * Must follow openLoggingFile in the same context. Without a queue it prints an error and
	 * returns without storing any of the parameters, so no applog dbcm is created.
	 */
	public static void startUnqueueing(String source_version,
												String ip_address,
												int org_site_id,
												String org_site_name,
												Hashtable<String,DBConnectionManager> orgDbcmInstances,
												String applogger_jdbc_url,
												String user,
												String password,
												int max_app_log_db_connections,
												int db_connection_max_idle_minutes,
												boolean use_prepared_statement) throws Exception
	{
		if (AppLogger.getInstance().message_q == null)
		{

System.out.println("ERROR! AppLogger.startUnqueueing, no message q! [org_site: " + org_site_name + " : " + org_site_id + "]");
			return;
		}

		// Save these params for creating an applogger dbcm instance
		//
		AppLogger.getInstance().applogger_jdbc_url = applogger_jdbc_url;
		AppLogger.getInstance().user = user;
		AppLogger.getInstance().password = password;
		AppLogger.getInstance().max_app_log_db_connections = max_app_log_db_connections;
		AppLogger.getInstance().db_connection_max_idle_minutes = db_connection_max_idle_minutes;
		AppLogger.getInstance().use_prepared_statement = use_prepared_statement;

		// The org site fields are set before createAppLogDbcmInstance runs, so its console
		// messages can name the site.
		AppLogger.getInstance().org_site_id = org_site_id;
		AppLogger.getInstance().org_site_name = org_site_name;
		
		// Create dbcm instance for applog, when applogger_jdbc_url passed
		//
		AppLogger.createAppLogDbcmInstance(orgDbcmInstances);
		
		// The applog entry is put into orgDbcmInstances before the queue receives that table. If
		// creation failed or was skipped, the queue still starts.
		AppLogger.getInstance().message_q.startUnqueueing(org_site_id, org_site_name, source_version, ip_address, orgDbcmInstances);
	}

	// Creates (or recreates) the applog dbcm instance in the given instance table
	//
	protected static DBConnectionManager createAppLogDbcmInstance(Hashtable<String,DBConnectionManager> orgDbcmInstances)
	{
		// If no applog jdbc connection string, then not logging
		//
		if (Strings.isEmpty(AppLogger.getInstance().applogger_jdbc_url) ||
			Strings.isEmpty(AppLogger.getInstance().user) ||
			Strings.isEmpty(AppLogger.getInstance().password) ||
			orgDbcmInstances == null)
		{

// Returns null and leaves the table untouched when the URL, user or password is empty or the table
// is null. This is the path taken when no applog database is configured.
System.out.println("ERROR! createAppLogDbcmInstance, Invalid parameters! [org_site: " + AppLogger.getInstance().org_site_name + " : " + AppLogger.getInstance().org_site_id + "]");
			return null;
		}
				
		// Locking the Hashtable itself serialises create and close with any other code
		// synchronising on it. The nested closeAppLogDbcmInstance locks the same monitor again,
		// which Java allows for the thread already holding it.
		synchronized (orgDbcmInstances)
		{
			DBConnectionManager dbcm = orgDbcmInstances.get(AppLogger.app_logger_db_instance_name);
			// An existing applog instance is closed first, so calling startUnqueueing a second
			// time replaces the connection manager rather than leaving two.
			if (dbcm != null)
				AppLogger.closeAppLogDbcmInstance(orgDbcmInstances);			// Force existing to close
	
			
System.out.println("Creating AppLogger dbcm instance for org site [" + AppLogger.getInstance().org_site_name + " : " + AppLogger.getInstance().org_site_id + "]");			
			try
			{
				dbcm = DBConnectionManager.createInstance(AppLogger.app_logger_db_instance_name,
									AppLogger.getInstance().applogger_jdbc_url,
									AppLogger.getInstance().user,
									AppLogger.getInstance().password,
									null,							// no data file path
									AppLogger.getInstance().max_app_log_db_connections,
									AppLogger.getInstance().db_connection_max_idle_minutes,
									false,
									AppLogger.getInstance().use_prepared_statement);

				// Stored under the name the new instance reports, so later lookups by
				// app_logger_db_instance_name find it.
				orgDbcmInstances.put(dbcm.getInstanceName(), dbcm);
			}
		    
			catch (Exception e)
			{
				System.out.println("Exception trying to create DBCM instance for AppLogger (" + AppLogger.getInstance().applogger_jdbc_url + ", user " + AppLogger.getInstance().user + "): " + e.getMessage());
			}
			
			return dbcm;
		}
	}
	
	/**
	 * Returns quietly for a null table or when no applog entry exists. Otherwise the table is
	 * handed to dbcm.close.
	 */
	public static void closeAppLogDbcmInstance(Hashtable<String,DBConnectionManager> orgDbcmInstances)
	{
		if (orgDbcmInstances == null)
			return;
				
		synchronized (orgDbcmInstances)
		{
			DBConnectionManager dbcm = orgDbcmInstances.get(AppLogger.app_logger_db_instance_name);
			if (dbcm != null)
			{
				dbcm.close(orgDbcmInstances);
				dbcm = null;			
			}
		}
	}

	/**
	 * Returns null after close has run, because close nulls message_q, or when no queue was ever
	 * opened.
	 */
	public static Thread queueThread()
	{
		return (AppLogger.getInstance().message_q == null) ? null : AppLogger.getInstance().queue_thread;
	}

	public static void close()
	{
		if (AppLogger.getInstance().message_q != null)
		{
			// Stop the queue thread!
			//
			AppLogger.getInstance().message_q.stopRunning();
			// stopRunning asks the queue to finish, then this polls every 500 ms until running()
			// is false. close therefore blocks the caller until the queue thread exits, with no
			// time limit.
			while (AppLogger.getInstance().message_q.running())
				Utility.delay(500);
			
			// With the queue gone, later logging calls in this context fall back to console
			// output.
			AppLogger.getInstance().message_q = null;
		}
	}
	
	public static boolean isAppLoggerThread(Thread t)
	{
		if (t == null)
			return false;

		// Matches on the name prefix alone, so any thread named with this prefix counts, whatever
		// runs on it.
		return (t.getName().startsWith(AppLogger.app_logger_queue_thread_name));
	}
	
	public static int defaultEnabledMessageTypes()
	{
		return AppLogger.default_enabled_message_types;
	}
	
	public static int enabledMessageTypes()
	{
		return AppLogger.getInstance().enabled_message_types;
	}
	
	/**
	 * Replaces the whole mask. Example: setEnabledMesssageTypes(enabledMessageTypes() |
	 * AppMessageQ.msg_type_debug) adds debug while keeping the other enabled types.
	 */
	public static void setEnabledMesssageTypes(int new_enabled_message_types)
	{
		AppLogger.getInstance().enabled_message_types = new_enabled_message_types;
	}

	public static int defaultStackTraceMessageTypes()
	{
		return AppLogger.default_stack_trace_message_types;
	}

	public static int stackTraceMessageTypes()
	{
		return AppLogger.getInstance().stack_trace_message_types;
	}
	
	/**
	 * Also replaces the whole mask. Types in it get the caller's stack captured even when no
	 * exception is given.
	 */
	public static void setStackTraceMesssageTypes(int new_stack_trace_message_types)
	{
		AppLogger.getInstance().stack_trace_message_types = new_stack_trace_message_types;
	}
	
	public static boolean logSQLConnections()
	{
		return AppLogger.getInstance().log_sql_connections;
	}
	
	public static void setLogSQLConnections(boolean state)
	{
		AppLogger.getInstance().log_sql_connections = state;
	}

	// Get dest application text file for given date
	//
	public static LogFile getLoggingFile(Date date)
	{
		// Requires a queue opened by openLoggingFile in this context, because message_q is used
		// directly.
		return AppLogger.getInstance().message_q.getLoggingFile(date);
	}
	
	/**
	 * Debug is outside the default enabled mask, so these calls are dropped unless debug has been
	 * enabled.
	 */
	public static void debug(String message)
	{
		AppLogger.queueMessage(AppMessageQ.msg_type_debug, message, null, null, false, null);
	}

	public static void debug(Throwable e)
	{
		AppLogger.queueMessage(AppMessageQ.msg_type_debug, null, e, null, false, null);
	}

	public static void debug(String message, Throwable e)
	{
		AppLogger.queueMessage(AppMessageQ.msg_type_debug, message, e, null, false, null);
	}
	
	public static void debug(String message, List<?> statement_stack)
	{
		AppLogger.queueMessage(AppMessageQ.msg_type_debug, message, null, statement_stack, false, null);
	}

	// This function used to skip unnecessary work for debug message
	public static boolean isDebugLogEnabled()
	{
		// Applies the same mask test as queueMessage, so callers can skip building costly debug
		// text that would be thrown away.
		return ((AppMessageQ.msg_type_debug & AppLogger.getInstance().enabled_message_types) != 0);
	}
	
	public static void info(String message)
	{
		// Info is never filtered by the enabled mask; see isDisabledAndNotInfoMessageType.
		AppLogger.queueMessage(AppMessageQ.msg_type_info, message, null, null, false, null);
	}

	public static void info(String message, List<?> statement_stack)
	{
		AppLogger.queueMessage(AppMessageQ.msg_type_info, message, null, statement_stack, false, null);
	}
	
	
	public static void warn(String message)
	{
		AppLogger.queueMessage(AppMessageQ.msg_type_warn, message, null, null, false, null);
	}

	public static void warn(String message, Exception  e)
	{
		AppLogger.queueMessage(AppMessageQ.msg_type_warn, message, e, null, false, null);
	}

	public static void warn(String message, List<?> statement_stack)
	{
		AppLogger.queueMessage(AppMessageQ.msg_type_warn, message, null, statement_stack, false, null);
	}
	
	
	public static void sqlError(Exception e)
	{
		// Only the sql_error type keeps an SQLException. Other types given one are dropped in
		// queueMessage.
		AppLogger.queueMessage(AppMessageQ.msg_type_sql_error, null, e, null, false, null);
	}
	
	public static void sqlError(String message, Throwable e)
	{
		AppLogger.queueMessage(AppMessageQ.msg_type_sql_error, message, e, null, false, null);
	}
	
	public static void sqlError(Throwable e, List<?> statement_stack)
	{
		AppLogger.queueMessage(AppMessageQ.msg_type_sql_error, null, e, statement_stack, false, null);
	}
	
	
	public static void fatal(String message)
	{
		AppLogger.queueMessage(AppMessageQ.msg_type_fatal, message, null, null, false, null);
	}

	public static void fatal(Throwable e)
	{
		AppLogger.queueMessage(AppMessageQ.msg_type_fatal, null, e, null, false, null);
	}
	
	public static void fatal(String message, Throwable e)
	{
		AppLogger.queueMessage(AppMessageQ.msg_type_fatal, message, e, null, false, null);
	}
	
	public static void fatal(String message, Thread stack_trace_thread)
	{
		// Records the stack of the given thread rather than the caller's, for example to show
		// where another thread currently is.
		AppLogger.queueMessage(AppMessageQ.msg_type_fatal, message, null, null, false, stack_trace_thread);
	}

	
	public static void sqlCall(String message)
	{
		AppLogger.queueMessage(AppMessageQ.msg_type_sql_call, message, null, null, false, null);
	}

	public static void logSQLConnection(String message)
	{
		// Passing sql_connection as true forces a stack capture even though sql_call is not in the
		// default stack-trace mask.
		AppLogger.queueMessage(AppMessageQ.msg_type_sql_call, message, null, null, true, null);
	}

	
	public static void alert(int message_subtype, String message)
	{
		// The only path with a nonzero subtype. The subtype is stored as given and matched later
		// by the subtype bits in the type_flags overload of getMessages.
		AppLogger.getInstance().queueMessage(AppMessageQ.msg_type_alert, message_subtype, message, null, null, false, null);
	}


	public static void error(String message)
	{
		AppLogger.queueMessage(AppMessageQ.msg_type_error, message, null, null, false, null);		
	}

	public static void error(Throwable e)
	{
		AppLogger.queueMessage(AppMessageQ.msg_type_error, null, e, null, false, null);		
	}

	public static void error(String message, Throwable e)
	{
		AppLogger.queueMessage(AppMessageQ.msg_type_error, message, e, null, false, null);		
	}

	public static void error(String message, Throwable e, boolean appendExceptionMessageTextToMessage)
	{
		// Example: message "Save failed" with an exception whose getMessage() is "timeout" is
		// queued as "Save failed [timeout]". Nothing is appended when either part is empty or
		// null.
		if (appendExceptionMessageTextToMessage && !Strings.isEmpty(message) && e != null)
			message = AppLogger.appendExceptionMessageText(message, e);
		
		AppLogger.queueMessage(AppMessageQ.msg_type_error, message, e, null, false, null);		
	}

	public static void logMessage(int app_message_q_type, Throwable e)
	{
		// Arbitrary type values pass the same filters. Any value whose bits are not enabled is
		// dropped, except info.
		AppLogger.queueMessage(app_message_q_type, null, e, null, false, null);		
	}

	public static void logMessage(int app_message_q_type, String message)
	{
		AppLogger.queueMessage(app_message_q_type, message, null, null, false, null);		
	}

	public static void logMessage(int app_message_q_type, String message, Throwable e)
	{
		AppLogger.queueMessage(app_message_q_type, message, e, null, false, null);		
	}

	private static void queueMessage(int message_type,
									String message,
									Throwable exception,
									List<?> statement_stack,
									boolean sql_connection,
									Thread stack_trace_thread)
	{
		// Every path except alert uses subtype 0.
		AppLogger.getInstance().queueMessage(message_type, 0, message, exception, statement_stack, sql_connection, stack_trace_thread);
	}

	
	
	
	private boolean isDisabledAndNotInfoMessageType(int message_type) {
		// Info always passes. Any other type is dropped when it shares no bit with
		// enabled_message_types. Example: with the default mask, debug & mask is 0, so this
		// returns true.
		if (message_type != AppMessageQ.msg_type_info && 
				((message_type & enabled_message_types) == 0 )) {
			return true;
		}
		return false;
	}
	
	private boolean isMessageAndExceptionNull(String message, Throwable exception) {
		if (message == null && exception == null) {
			return true;
		}
		return false;
	}
	
	private boolean isMessageTypeNotMatchSqlException(int message_type, Throwable exception){
		// True for an SQLException under any type other than sql_error. The message is then
		// dropped, so SQLExceptions are recorded only through sqlError calls.
		if ((message_type != AppMessageQ.msg_type_sql_error) && 
            	exception != null && 
            	exception instanceof SQLException)
        {
            return true;
        }
		return false;
	}
	
	private boolean isQueueThreadOrMessageQNull(String message,Throwable exception) {
		if (queue_thread == null ||  message_q == null)
		{
			// Before a queue exists or after close, the message goes to stdout. When the message
			// is null the exception text is used; queueMessage has already rejected the case where
			// both are null.
			System.out.println("Message is: " + ((message != null) ? message : exception.toString()));
			return true;
		} else {
			return false;
		}
	}
	

	private void queueMessage(int message_type,
							int message_subtype,
							String message,							// some callers pass null message, and just give us an exception
							Throwable exception,
							List<?> statement_stack,
							boolean sql_connection,
							Thread stack_trace_thread)		// When AppLogger is called from other thread (e.g. debug logging from awt thread)
	{
		
		// The checks run in a fixed order: type mask, empty content, SQLException under the wrong
		// type, missing queue. A record is built only after all four pass.
		if (isDisabledAndNotInfoMessageType(message_type)) {			// Can be incredibly verbose...
		      return;
		}
		
		if (isMessageAndExceptionNull(message, exception)) {
			
			return;
		}
		
		if (isMessageTypeNotMatchSqlException(message_type, exception)) {		// These messages are logged separately
			return;
		}

      if (isQueueThreadOrMessageQNull(message, exception))
      {
      	return;
      }

		String exception_class = (exception == null) ? null : exception.getClass().getName();

	      // A null or empty message is replaced by the exception text, so every queued record has
	      // a message.
	      message = resetMessageIfMessageIsEmpty(message, exception, exception_class);

		
		AppMessageQ mq = new AppMessageQ(message_type, message_subtype);
		mq.setMessage(message);
		mq.setExceptionClass(exception_class);
		// Carries the vendor error code only for SQLException. Every other case records 0.
		mq.setSqlErrorCode((exception == null || !(exception instanceof SQLException)) ? 0 : ((SQLException)exception).getErrorCode());
		
		StackTraceElement[] stack = null;
		int stack_start = 0; 
		int stack_end = 0;
		
		try
		{
			// A stack is captured for an exception, a type in the stack-trace mask, an SQL
			// connection message or an explicit thread. Otherwise stack stays null and no call
			// stack is stored.
			if (exception != null || 
				(message_type & stack_trace_message_types) != 0 ||
				sql_connection ||
				stack_trace_thread != null)
			{
				if (exception == null)
				{
					if (stack_trace_thread != null)
					{
						stack = stack_trace_thread.getStackTrace();
						stack_start = 0;
					}
					else
					{
						stack = Thread.currentThread().getStackTrace();
						// In the usual frame layout, index 0 is getStackTrace, followed by this
						// method, the static queueMessage and the public logging method, so index
						// 4 is the first caller frame.
						stack_start = 4;		// skip this thread!
					}
					
					stack_end = stack.length;
					
					// Don't report stack frames after the last "AN" class frame
					
					for (int i = stack.length - 1; i >= 0; i--)
					{
						StackTraceElement elem = stack[i];
						if (elem.getClassName().startsWith("AN"))
							break;
						stack_end--;
					}
				}
				else
				{
					// An exception's trace is used whole, from frame 0 and without trimming.
					stack = exception.getStackTrace();
					// Use the call stack from the inner cause when there is one
					Throwable cause = exception.getCause();
					// Only the immediate cause is consulted; deeper causes are ignored.
					if (cause != null)
						stack = cause.getStackTrace();
					
					stack_end = stack.length;
				}
			}
		}
		
		catch (SecurityException e)
		{ 
			// cannot get stack due to missing code access permission for our code library
		}
		
	
		// The record is complete before putMessage hands it to the queue thread.
		formatCallStack(mq, stack, stack_start, stack_end);
		formatSqlStatementStack(statement_stack, mq);
		message_q.putMessage(mq);
	}
	
	
	/**
	 * Writes each entry on its own line. Example: ["select 1", "update t"] becomes two lines. A
	 * non-String element throws ClassCastException, which is caught, and then no statement stack
	 * is set.
	 */
	private void formatSqlStatementStack(List<?> statement_stack, AppMessageQ mq) {
		if (statement_stack != null)
		{
			StringWriter sw = null;
			PrintWriter pw = null;
			
			try
			{
				sw = new StringWriter();
				pw = new PrintWriter(sw);
				
				for (int i = 0; i < statement_stack.size(); i++)
					pw.println(((String)statement_stack.get(i)));

				pw.flush();
				sw.flush();
				mq.setSqlStatementStack(sw.getBuffer().toString());
			}
			
			catch (Exception e)
			{
				// Not critical, we'll just skip it
			}
			
			finally
			{
				try
				{
					// Closing a StringWriter leaves its buffer intact. The IOException catch
					// exists because StringWriter.close declares that exception.
					pw.close();
					sw.close();
				}
				
				catch (IOException e)
				{
				}
			}
			
		}
	}
	
	
	/**
	 * Writes frames from stack_start up to, but not including, stack_end, one
	 * StackTraceElement.toString per line. A start at or past the end yields an empty string.
	 */
	private void formatCallStack(AppMessageQ mq, StackTraceElement[] stack, int stack_start, int stack_end) {
		if (stack != null)
		{
			StringWriter sw = null;
			PrintWriter pw = null;
			
			try
			{
				sw = new StringWriter();
				pw = new PrintWriter(sw);
				
				for (int i = stack_start; i < stack_end; i++)
				{
					StackTraceElement elem = stack[i];
					pw.println(elem.toString());
				}
				pw.flush();
				sw.flush();
				mq.setCallStack(sw.getBuffer().toString());
			}
			
			catch (Exception e)
			{
				// Not critical, we'll just skip it
			}
			
			finally
			{
				try
				{
					pw.close();
					sw.close();
				}
				
				catch (IOException e)
				{
				}
			}
			
		}
	}
	
	
	/**
	 * Example: a null message with an SQLException whose toString is "java.sql.SQLException: bad"
	 * and error code 208 becomes "bad (SQLError:208)". With no exception, the result is an empty
	 * string.
	 */
	private String resetMessageIfMessageIsEmpty(String message, Throwable exception, String exception_class) {
		if (message == null || message.length() == 0)
	      {
	         message = (exception != null) ? exception.toString() : "";
			// Strips the fully qualified class name and ": " that Throwable.toString puts in front
			// of the exception message.
			if (exception_class != null && message.startsWith(exception_class + ": "))
				message = message.substring(exception_class.length() + 2);
			
			if (exception != null && exception instanceof SQLException)
			{
				message += " (SQLError:" + ((SQLException)exception).getErrorCode() + ")";
			}
	      }
		return message;
	}
	
	private static String appendExceptionMessageText(String message, Throwable exception)
	{
		// Returns the message unchanged for an empty message, a null exception or an exception
		// with no message text.
		if (Strings.isEmpty(message) || exception == null)
			return message;
		
		String exceptionMessage = exception.getMessage();
		if (!Strings.isEmpty(exceptionMessage))
		{
			message += " [" + exceptionMessage + "]";
		}

		return message;
	}

	public static ArrayList<AppMessageQ> getMessages(	Date d,
																	Parameters filter,
																	int number_to_show, 
																	Hashtable<String,DBConnectionManager> dbcmInstances)
	{
		// Passing the same date as start and end covers that whole calendar day.
		return AppLogger.getMessages(d, d, filter, number_to_show, dbcmInstances);
	}

	public static ArrayList<AppMessageQ> getMessages(	Date start_d, 
																	Date end_d, 
																	Parameters filter,
																	int number_to_show, 
																	Hashtable<String,DBConnectionManager> dbcmInstances)
	{
        // Returns null when the table has no applog entry.
        DBConnectionManager dbcm = dbcmInstances.get(AppLogger.app_logger_db_instance_name);		// Only use generic applogger dbcm instance...
        if (dbcm == null)
        {
        	return null;
        }
		
		// A missing start takes the end date, or today if the end is also missing. A missing end
		// becomes today, so both null reads today only.
		if (start_d == null)
			start_d = (end_d != null) ? end_d : Times.today();
		if (end_d == null)
			end_d = Times.today();
		
		// Both bounds are cut to midnight in client time, then converted to UTC. Example: start
		// and end both on day D select D 00:00 <= event time < D+1 00:00.
		Calendar c = Calendar.getInstance();
		c.setTime(start_d);
		Times.clearTime(c);
		Date start_utc_date = Times.clientDateToUTC(c.getTime());
		
		c.setTime(end_d);
		Times.clearTime(c);
		Date end_utc_date = Times.clientDateToUTC(c.getTime());
		
		DBConnection dbc = null;
		
		try
		{
	        dbc = dbcm.getConnection();
	        
	        StringBuilder sql = new StringBuilder();
	        
	        // "top" caps the row count at number_to_show, taken from whichever end of the log the
	        // order below selects.
	        sql.append("select top ").append(number_to_show).append(" * from ").append(dbc.table("application_log_view"));
	        
	        // Up to the end of end_d (one day in ms past its start)
	        sql.append(" where event_time_utc>=").append(dbc.putDateTime(start_utc_date)).append(" and event_time_utc<").append(dbc.putDateTime(new Date(end_utc_date.getTime() + 86400000L)));
	        
	        // Reads the queue's default_org_site_id, so a queue must exist. A value of 0 or less
	        // applies no site restriction.
	        if (AppLogger.getInstance().message_q.default_org_site_id > 0)
	        	sql.append(" and org_site_id=").append(dbc.put(AppLogger.getInstance().message_q.default_org_site_id));

	        boolean sort_descending = true;
	        
	        if (filter != null)
	        {
	        	AppLogger.appendTypeFilters(filter, dbc, sql);
				// The sort direction decides which rows the cap keeps.
				if (filter != null && filter.getBoolean("sortascending"))
					sort_descending = false;
	        }
	        
	        // Descending order, the default, fetches the newest N rows. The reversal below then
	        // returns them oldest first. With sortascending the oldest N come back oldest first.
	        sql.append(" order by application_log_id").append(sort_descending?" desc":"");
			ArrayList<AppMessageQ> records = new ArrayList<AppMessageQ>();
	
	        DBRecord dbr = dbc.getRecordSet(sql);

	        while (dbr.nextRecord())
			{
				records.add(new AppMessageQ(dbr));
			}

	        if (sort_descending)
	        {
	        	ArrayList<AppMessageQ> ordered_records = new ArrayList<AppMessageQ>();
	        	
	        	for (int i = records.size() - 1; i >= 0; i--)
	        		ordered_records.add(records.get(i));
	        	
	        	records = ordered_records;
	        	ordered_records = null;
	        }
	        
	        return records;
		}
		
		catch (Exception e)
		{
			// Any failure is printed and leads to the null return below. The finally block still
			// frees the connection.
			System.out.println("ERROR! AppLogger, reading the log failed: " + e);
		}
		
		finally
		{
			dbcm.freeConnection(dbc);
		}
		
		return null;
	}
    
	private static void appendTypeFilters(Parameters filter,
											DBConnection dbc, 
											StringBuilder sql) 
	{
		// ORs one message_type equality for each enabled_* flag set. Example: enable_warn and
		// enable_error give " and (message_type=W or message_type=E)" using dbc.put values. If no
		// flag is set, no type restriction is added.
		StringBuilder types = new StringBuilder();						//Append message type filter selections			
		
		if (filter.getBoolean("enable_debug"))
		{
			types.append("message_type=").append(dbc.put(AppMessageQ.msg_type_debug));
		}
		
		if (filter.getBoolean("enable_info"))
		{
			if (types.length() > 0)
				types.append(" or ");
			types.append("message_type=").append(dbc.put(AppMessageQ.msg_type_info));
		}
		
		if (filter.getBoolean("enable_warn"))
		{
			if (types.length() > 0)
				types.append(" or ");
			types.append("message_type=").append(dbc.put(AppMessageQ.msg_type_warn));
		}
		
		if (filter.getBoolean("enable_error"))
		{
			if (types.length() > 0)
				types.append(" or ");
			types.append("message_type=").append(dbc.put(AppMessageQ.msg_type_error));
		}

		if (filter.getBoolean("enable_sql_error"))
		{
			if (types.length() > 0)
				types.append(" or ");
			types.append("message_type=").append(dbc.put(AppMessageQ.msg_type_sql_error));
		}
		
		if (filter.getBoolean("enable_fatal"))
		{
			if (types.length() > 0)
				types.append(" or ");
			types.append("message_type=").append(dbc.put(AppMessageQ.msg_type_fatal));
		}
		
		if (filter.getBoolean("enable_sql_call"))
		{
			if (types.length() > 0)
				types.append(" or ");
			types.append("message_type=").append(dbc.put(AppMessageQ.msg_type_sql_call));
		}

		if (filter.getBoolean("enable_alert"))
		{
			if (types.length() > 0)
				types.append(" or ");
			types.append("message_type=").append(dbc.put(AppMessageQ.msg_type_alert));
		}
		
		
		if (types.length() > 0)
			sql.append(" and (").append(types).append(")");
		
		String keywords = filter.getString("messagekeywords");
		if (keywords.length() > 0)
		{
			// Spaces become % wildcards, and % is added at both ends. Example: "disk full" becomes
			// "%disk%full%", which matches both words in that order with anything between them.
			keywords = keywords.replace(" ", "%");
			if (!keywords.startsWith("%"))
				keywords = "%" + keywords;
			if (!keywords.endsWith("%"))
				keywords = keywords + "%";
			
			sql.append(" and message like ").append(dbc.put(keywords));
		}
		
		String ip_address = filter.getString("messageipaddress");
		// The IP address must match exactly.
		if (ip_address.length() > 0)
			sql.append(" and ip_address=").append(dbc.put(ip_address));
	}



	
	
	
	/**
	 * Unlike the other overloads, start_d is not cut to midnight and has no upper bound, row cap
	 * or site filter. Rows are grouped by type, subtype, site and address, then ordered by id.
	 */
	public static List<AppMessageQ> getMessages(Date start_d,
			int type_flags,
			int subtype_flags,
			Hashtable<String,DBConnectionManager> dbcmInstances)
	{
		DBConnectionManager dbcm = dbcmInstances.get(AppLogger.app_logger_db_instance_name);
		if (dbcm == null)
		{
			return null;
		}

		Calendar c = Calendar.getInstance();
		c.setTime(start_d);
		Date start_utc_date = Times.clientDateToUTC(c.getTime());

		DBConnection dbc = null;

		try
		{
			dbc = dbcm.getConnection();

			StringBuilder sql = new StringBuilder();

			sql.append("select * from ").append(dbc.table("application_log_view"));

			sql.append(" where event_time_utc>=").append(dbc.putDateTime(start_utc_date));

			StringBuilder types = new StringBuilder();

			// Each type bit set in type_flags adds an equality. Type bits not tested here are
			// ignored.
			if ((type_flags & AppMessageQ.msg_type_debug) != 0)
			{
				if (types.length() > 0)
					types.append(" or ");
				types.append("message_type=").append(dbc.put(AppMessageQ.msg_type_debug));
			}

			if ((type_flags & AppMessageQ.msg_type_info) != 0)
			{
				if (types.length() > 0)
					types.append(" or ");
				types.append("message_type=").append(dbc.put(AppMessageQ.msg_type_info));
			}

			if ((type_flags & AppMessageQ.msg_type_warn) != 0)
			{
				if (types.length() > 0)
					types.append(" or ");
				types.append("message_type=").append(dbc.put(AppMessageQ.msg_type_warn));
			}

			if ((type_flags & AppMessageQ.msg_type_error) != 0)
			{
				if (types.length() > 0)
					types.append(" or ");
				types.append("message_type=").append(dbc.put(AppMessageQ.msg_type_error));
			}

			if ((type_flags & AppMessageQ.msg_type_sql_error) != 0)
			{
				if (types.length() > 0)
					types.append(" or ");
				types.append("message_type=").append(dbc.put(AppMessageQ.msg_type_sql_error));
			}

			if ((type_flags & AppMessageQ.msg_type_fatal) != 0)
			{
				if (types.length() > 0)
					types.append(" or ");
				types.append("message_type=").append(dbc.put(AppMessageQ.msg_type_fatal));
			}

			if ((type_flags & AppMessageQ.msg_type_sql_call) != 0)
			{
				if (types.length() > 0)
					types.append(" or ");
				types.append("message_type=").append(dbc.put(AppMessageQ.msg_type_sql_call));
			}

			// Each subtype bit from 0x01 to 0x40 adds a message_subtype equal to that bit's value.
			// Example: type_flags with alert and subtype_flags 0x05 give "(message_type=A and
			// (message_subtype=1 or message_subtype=4))". With no subtype bits set it is plain
			// "message_type=A", which matches every alert.
			if ((type_flags & AppMessageQ.msg_type_alert) != 0)
			{
				StringBuilder subtypes = new StringBuilder();

				if ((subtype_flags & 1) != 0)
				{
					if (subtypes.length() > 0)
						subtypes.append(" or ");
					subtypes.append("message_subtype=").append(dbc.put(1));
				}

				if ((subtype_flags & 2) != 0)
				{
					if (subtypes.length() > 0)
						subtypes.append(" or ");
					subtypes.append("message_subtype=").append(dbc.put(2));
				}

				if ((subtype_flags & 4) != 0)
				{
					if (subtypes.length() > 0)
						subtypes.append(" or ");
					subtypes.append("message_subtype=").append(dbc.put(4));
				}

				if ((subtype_flags & 8) != 0)
				{
					if (subtypes.length() > 0)
						subtypes.append(" or ");
					subtypes.append("message_subtype=").append(dbc.put(8));
				}

				if ((subtype_flags & 0x10) != 0)
				{
					if (subtypes.length() > 0)
						subtypes.append(" or ");
					subtypes.append("message_subtype=").append(dbc.put(16));
				}

				if ((subtype_flags & 0x20) != 0)
				{
					if (subtypes.length() > 0)
						subtypes.append(" or ");
					subtypes.append("message_subtype=").append(dbc.put(32));
				}

				if ((subtype_flags & 0x40) != 0)
				{
					if (subtypes.length() > 0)
						subtypes.append(" or ");
					subtypes.append("message_subtype=").append(dbc.put(64));
				}

				if (types.length() > 0)
					types.append(" or ");
				if (subtypes.length() > 0)
					types.append("(");
				types.append("message_type=")
						.append(dbc.put(AppMessageQ.msg_type_alert));
				if (subtypes.length() > 0)
					types.append(" and (").append(subtypes).append("))");

			}


			// A type_flags with none of the tested bits adds no type clause, so every type since
			// start_d is returned.
			if (types.length() > 0)
				sql.append(" and (").append(types).append(")");

			sql.append(" order by message_type,message_subtype,org_site_id,ip_address,application_log_id");

			List<AppMessageQ> records = new ArrayList<>();

			DBRecord dbr = dbc.getRecordSet(sql);

			while (dbr.nextRecord())
			{
				records.add(new AppMessageQ(dbr));
			}

			return records;
		}

		catch (Exception e)
		{
			// Prints only the exception class and returns null.
			System.out.println("getMessages failure!"+e.getClass().getName());
		}

		finally
		{
			dbcm.freeConnection(dbc);
		}

		return null;
	}


	// Print stack elements from thread, can restrict to just ActiveNet code executing when caller provides restrictToActiveNetCode parameter
	public static List<String> getStackFromThread(Thread thread)
	{
		return getStackFromThread(thread, false);
	}
	/**
	 * Lists every frame as text, innermost first. With restrictToActiveNetCode, only frames whose
	 * text contains one of the two substrings tested are kept.
	 */
	public static List<String> getStackFromThread(Thread thread, boolean restrictToActiveNetCode)
	{
		List<String> stack = new ArrayList<String>();
		
		StackTraceElement[] elements = thread.getStackTrace();
		
		for (StackTraceElement elem : elements)
		{
			String stack_line = elem.toString();
			
			if (!restrictToActiveNetCode || stack_line.contains("ANServlet") || stack_line.contains("activenet"))
				stack.add(stack_line);
		}

		
		return stack;
	}
	
	
}
