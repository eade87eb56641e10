/*
 * Buffers change log records and writes them to the database on one background thread per org
 * context. Producers call the static queueAdd methods, which hand records to the registered
 * instance. Its add methods put records in an in-memory list, or serialize them to a disk file
 * once that list holds 1000 records, and then wake the worker. run takes records from
 * getNextRecord, memory first and then disk, and calls writeDB with a "site_db" connection,
 * retrying retryable SQL errors. When no record arrives for about ten minutes, run calls
 * registered cleanup methods under a database lock. startThread must register the instance before
 * anything is queued, and stopThread clears the run flag and waits for run to exit.
 */
package DrateFen.Tools;

import com.alrorel.libcontext.LibOrgContext;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Changes to objects that need to be logged should be sent by calling
 * ChangeLogQManager.queueAdd(ChangeLogRecord record). These records are placed in an in-memory queue and
 * written to the database by a background thread.
 * 
 * This code starts a thread that is constantly emptying this queue and writing to the database.
 * It takes care of spilling records to a disk queue file if the in-memory queue gets large.
 * Records need only implement the ChangeLogRecord interface; their writeDB method is called
 * as records get taken off of the queue.
 * Clients should avoid doing anything really time consuming in this method.
 *
 */
@ValidRunnable(reason="Lib Context set in run method")
public class ChangeLogQManager implements Runnable, Serializable {
  private static final long serialVersionUID = 200802L;
  /**
   * Once the memory queue holds this many records, new records go to the disk file instead.
   */
  private static final int max_memq = 1000;
  /**
   * Number of records written to the disk stream between resets of its object table, so the
   * ObjectOutputStream does not keep references to every record it has written.
   */
  private static final int max_disq_counter = 100;
  private static final String logCleanupLockName = "ChangeLogQManagerLogCleanup";
  
  private LibOrgContext libContext=null;
  private transient ArrayList<ChangeLogRecord> memq = new ArrayList<ChangeLogRecord>(max_memq);
  private transient boolean keep_running = true;
  private transient boolean is_peak_period = false;
  private transient File diskq=null;
  private transient FileOutputStream fos=null;
  private transient ObjectOutputStream oos=null;
  private transient FileInputStream fis=null;
  private transient ObjectInputStream ois=null;
  /**
   * Set by the first spill and cleared only when reading the file reaches its end. While it is
   * set, every new record goes to disk even if memory has room, so later records never overtake
   * ones already spilled.
   */
  private transient boolean diskq_may_contain_data=false;
  private transient int diskq_counter=0;
  private List<CleanupCallback> log_cleanup_methods = new ArrayList<CleanupCallback>();
  /**
   * Minimum gap between two calls of the same cleanup callback: 24 hours in milliseconds.
   */
  private long log_cleanup_interval = 86400000L;
  /**
   * Shared with the caller of startThread; both the writer and the cleanup look up the "site_db"
   * entry.
   */
  private Hashtable<String,DBConnectionManager> dbcmInstances=null;
  private long lastLogCleanupCheckTime = 0L; // last time we checked if should start a log clean up

  private String disk_file_name = "ANDiskChangeLogQ";

  private ChangeLogQManager(String path) {
    if (path==null) {
      path="";
    }
    String diskq_file_name=null;
    try {
      // The org context of the calling thread is captured here; startThread assigns the same
      // context again after construction.
      if (libContext==null) {
        libContext=LibOrgContext.getOrgContext();
      }
      // The site URL is appended to the base name, e.g. site URL "shop" gives
      // "ANDiskChangeLogQ-shop". With an empty path the file is relative to the working directory.
      // If anything here throws, diskq stays null, so addIt never spills and all records stay in
      // memory.
      diskq_file_name=diskQFileName(libContext.getOrgSiteUrl());
      diskq=(path.length()>0)?new File(path, diskq_file_name):new File(diskq_file_name);
    } catch (Exception e) {
      AppLogger.error("ChangeLogQManager; Unable to open or create disk queue for change log record queueing: "+e.getMessage());
    }
  }
  
  private String diskQFileName(String orgSiteUrl) {
   return disk_file_name+(Strings.isEmpty(orgSiteUrl) ? "" : "-"+orgSiteUrl); 
  }
  
  public static void queueAdd(List<ChangeLogRecord> record_group) {
    if (record_group==null) {
      return;
    }
    if (record_group.size()<=0) {
      return;
    }
    // Records are dropped with an error log when no instance is registered for the current org
    // context, so startThread must have run in that context first.
    if (LibOrgContext.getOrgContext().getChangeLogQueueManagerInstance()==null) {
      AppLogger.error("Attempting to log change record w/o starting the ChangeLogQManager thread");
      return;
    }
    LibOrgContext.getOrgContext().getChangeLogQueueManagerInstance().add(record_group);
  }
  
  public static void queueAdd(ChangeLogRecord record) {
    if (LibOrgContext.getOrgContext().getChangeLogQueueManagerInstance()==null) {
      AppLogger.error("Attempting to log change record w/o starting the ChangeLogQManager thread");
      return;
    }
    LibOrgContext.getOrgContext().getChangeLogQueueManagerInstance().add(record);
  }
  
  public static void registerForLogCleanup(Class<?> cleanup_class, String method_name) {
    if (LibOrgContext.getOrgContext().getChangeLogQueueManagerInstance()==null) {
      AppLogger.error("No ChangeLogQManager thread available for log cleanup management");
      return;
    }
    LibOrgContext.getOrgContext().getChangeLogQueueManagerInstance().addCleanupClass(cleanup_class, method_name);
  }
  
  public static void setIsPeakPeriod(boolean is_peak_period) {
    if (LibOrgContext.getOrgContext().getChangeLogQueueManagerInstance()!=null) {
      // Only doLogCleanup reads this flag and does nothing while it is true; writing records is
      // not affected.
      LibOrgContext.getOrgContext().getChangeLogQueueManagerInstance().is_peak_period=is_peak_period;
    }
  }

  /**
   * Holds the monitor for the whole group, so the worker cannot take a record until all of them
   * are queued, and wakes the worker once at the end.
   */
  protected synchronized void add(List<ChangeLogRecord> record_group) {
    if (!keep_running) {
      return;
    }
    for (ChangeLogRecord record : record_group) {
      addIt(record);
    }
    notify();
  }
  
  protected synchronized void add(ChangeLogRecord record) {
    if (!keep_running) {
      return;
    }
    if (!addIt(record)) {
      return;
    }
    notify();
  }
  
  private boolean addIt(ChangeLogRecord record) {
    if (!keep_running) {
      return false;
    }
    // Spill when a disk file exists and either memory is full or earlier records are already on
    // disk. With 1000 records in memory, the 1001st starts the file; after that, every record goes
    // to disk until the reader reaches the file's end.
    if (diskq!=null && (diskq_may_contain_data || memq.size()>=max_memq)) {
      try {
        if (fos==null) {
          // Opening a FileOutputStream truncates the file. This happens only when fos is null: on
          // the first spill, or after the reader has closed the streams at the end of the file.
          fos=new FileOutputStream(diskq);
          oos=new ObjectOutputStream(fos);
          diskq_counter=0;
        }
        oos.writeUnshared(record);
        diskq_may_contain_data=true;
        diskq_counter++;
        if (diskq_counter>=max_disq_counter) {
          // reset drops the stream's table of already written objects every 100 records; after the
          // 100th write the counter goes back to 0.
          oos.reset();
          diskq_counter=0;
        }
        return true;
      } catch (Exception ex) {
        AppLogger.error(ex);
      }
    }
    // Also reached when the disk write throws, so the record then lands in memory even if memory
    // already holds 1000 entries.
    memq.add(record);
    return true;
  }

  private void addCleanupClass(Class cleanup_class, String method_name) {
    synchronized (log_cleanup_methods) {
      try {
        // getMethod finds only a public method whose single parameter type is exactly
        // DBConnectionManager; a failed lookup is only logged.
        Class arg_classes[] = {DBConnectionManager.class};
        Method cleanupMethod = cleanup_class.getMethod(method_name, arg_classes);
        log_cleanup_methods.add(new CleanupCallback(cleanup_class, cleanupMethod));
      } catch (Exception e) {
        AppLogger.error("ChangeLogQManager; Unable to get "+method_name+" method for class "+cleanup_class.getName());
      }
    }
  }

  /**
   * Pairs a registered cleanup method with the time it last succeeded; instances live in
   * log_cleanup_methods and are called only from doLogCleanup.
   */
  private class CleanupCallback {
    Class cleanupClass = null;
    Method cleanupMethod = null;
    Date last_called = null;
    
    CleanupCallback(Class cleanupClass, Method cleanupMethod) {
      this.cleanupClass=cleanupClass;
      this.cleanupMethod=cleanupMethod;
    }
    
    void invoke(DBConnectionManager dbcm) {
      if (cleanupMethod==null) {
        return;
      }
      Date now = new Date();
      // Each callback runs at most once per log_cleanup_interval: one that last ran 20 hours ago
      // is skipped, one that ran 25 hours ago runs. last_called is set only on success, so a
      // failing callback is tried again on the next cleanup pass.
      if (last_called != null) {
        if (now.getTime() - last_called.getTime() < log_cleanup_interval) {
          return;
        }
      }
      Object args[] = new Object[1];
      args[0] = dbcm;
      try {
        AppLogger.info("ChangeLogQManager; calling log cleanup method for "+(cleanupClass==null?"---":cleanupClass.getSimpleName()));
        // The receiver is null, so only a static method runs; an instance method throws, and the
        // error is logged below.
        cleanupMethod.invoke(null, args);
        last_called=now;
        AppLogger.info("ChangeLogQManager; finished log cleanup method for "+(cleanupClass==null?"---":cleanupClass.getSimpleName()));
      } catch (Exception e) {
        AppLogger.error("ChangeLogQManager; Exception calling log cleanup method for "+(cleanupClass==null?"---":cleanupClass.getSimpleName()), e);
      }
    }
  }
  
  /**
   * Called only by the worker thread. wait releases the monitor, so add can queue records and
   * notify the worker meanwhile.
   */
  private synchronized ChangeLogRecord getNextRecord() {
    // waits at most maxIterations intervals for a record before returning null
    int iterationWaitInterval=1000;
    long iterations=0;
    // 600 waits of 1000 ms each, about ten minutes without records, before run gets a null and a
    // chance to do cleanup.
    long maxIterations=600;
    while (keep_running && iterations++<maxIterations) {
      // Memory is drained before disk: records reach disk only after memory has filled, so the
      // oldest records sit in memory. Removing index 0 keeps first-in, first-out order.
      if (memq.size()>0) {
        ChangeLogRecord next_record = memq.get(0);
        memq.remove(0);
        return next_record;
      }
      if (diskq!=null && diskq_may_contain_data) {
        try {
          // The read streams open on the first disk read and are reused until the end of the file
          // is reached.
          if (fis==null) {
            fis=new FileInputStream(diskq);
            ois=new ObjectInputStream(fis);
          }
          ChangeLogRecord next_record=(ChangeLogRecord)ois.readUnshared();
          return next_record;
        } catch (ClassNotFoundException ex) {
          // the record's class is not here: its bytes are read past, so the next record follows
          AppLogger.error("ChangeLogQManager; disk queue record skipped, " + ex);
          continue;
        } catch (Exception ex) {
          // end of the disk queue (or unreadable): close all streams and go back to the memory queue
          if (!(ex instanceof EOFException)) {
            AppLogger.error("ChangeLogQManager; disk queue unreadable, the records after this are lost: " + ex);
          }
          try {
            if (ois!=null) {
              ois.close();
            }
            if (fis!=null) {
              fis.close();
            }
            if (oos!=null) {
              oos.close();
            }
            if (fos!=null) {
              fos.close();
            }
          } catch (IOException ex2) {
            ;
          } finally {
            // Clearing the flag and all four stream fields makes the next spill reopen, and so
            // truncate, the file and start a fresh object stream.
            diskq_may_contain_data=false;
            ois=null;
            fis=null;
            oos=null;
            fos=null;
          }
        }
      }
      if (!keep_running) {
        return null;
      }
      try {
        // The timed wait returns early on a notify from add or on the interrupt sent by
        // stopThread. The interrupt is swallowed, and the loop test then sees keep_running.
        wait(iterationWaitInterval);
      } catch (InterruptedException e) {
      }
    }
    return null;
  }
  
  /**
   * Called by run each time getNextRecord returns null. Checks at most once an hour, then takes a
   * shared database lock so that only the holder runs the callbacks. It skips them if the lock
   * record shows a run within the last 12 hours.
   */
  private void doLogCleanup() {
    if (!keep_running) {
      return;
    }
    if (is_peak_period) {
      return;
    }
    synchronized (log_cleanup_methods) {
      if (log_cleanup_methods.isEmpty()) {
        return;
      }

      // The early returns above leave lastLogCleanupCheckTime unchanged. From the try below on,
      // the finally block records the check time even on failure, so the next attempt waits
      // another hour.
      if (System.currentTimeMillis() - lastLogCleanupCheckTime < 3600000L) {
        return;
      }
      DBConnectionManager dbcm = null;
      boolean got_lock=false;
      boolean isLogCleanupDone = false;
      try {
        dbcm = dbcmInstances.get("site_db"); // use same DBcm as ChangeLog record
        if (dbcm==null) {
          AppLogger.error("ChangeLogQManager.doLogCleanup unable to get DBConnectionManager instance");
          return;
        }
        // synchronize between all running instances (only one log cleanup at a time)
        got_lock = false;
        if (libContext == null) {
          AppLogger.error("ChangeLogQManager.doLogCleanup unable to get system lock because libContext==null");
        } else if (libContext.getInternetWorkstationId()==0) {
          AppLogger.error("ChangeLogQManager.doLogCleanup unable to get system lock because internetWorkstationId==0");
        } else  {
          got_lock = SystemLock.lockRecord(dbcm, logCleanupLockName, 
              99, libContext.getInternetWorkstationId(), true); // showAlreadyLockedErrors=true
        }
        if (got_lock) {
          try {
            Date lastCompleted = SystemLock.lastModified(dbcm, logCleanupLockName, 99);
            if (lastCompleted!=null) {
              long currentTime = Times.currentTime();
              if ((currentTime-lastCompleted.getTime())<43200000L) {
                // already did one in last 12 hours
                return;
              }
            }
          } catch (Exception e) {
            AppLogger.error("Exception trying to check last log cleanup time",e);
          }
          // keep_running is checked before and after each callback, so stopThread is not held up
          // by the callbacks that remain.
          if (!keep_running) {
            return;
          }
          AppLogger.info("ChangeLogQManager.doLogCleanup, calling registered change log cleanup methods...");
          label_callbacks:
          for (CleanupCallback cc : log_cleanup_methods) {
            if (cc==null) {
              continue label_callbacks;
            }
            cc.invoke(dbcm);
            if (!keep_running) {
              break label_callbacks;
            }
          }
          
          if (keep_running) { // done cleanup, not because we are stopping
            isLogCleanupDone = true;
            AppLogger.info("ChangeLogQManager.doLogCleanup, finished");
          } else {
            AppLogger.info("ChangeLogQManager.doLogCleanup, exiting because thread stopping ...");
          }
          
        }
      } catch (Throwable th) {
        AppLogger.error("ChangeLogQManager.doLogCleanup exception",th);
      } finally {
        lastLogCleanupCheckTime = System.currentTimeMillis();
        // The plain unlock is used only when every callback ran while the thread kept running; a
        // stop or an early return releases the lock with unlockRecordNoModif.
        if (dbcm!=null && got_lock) {
          try {
            if (isLogCleanupDone) {
              SystemLock.unlockRecord(dbcm, logCleanupLockName, 99);
            } else {
              SystemLock.unlockRecordNoModif(dbcm, logCleanupLockName, 99);
            }
          } catch (Exception e) {
            AppLogger.error("ChangeLogQManager.doLogCleanup; Exception trying to unlock log cleanup lock ("+logCleanupLockName+")", e);
          }
        }
      }
    }
  }
  
  /**
   * Entry point of the worker thread. next_record holds the record being written across passes, so
   * a record waiting for a retry or for a connection is not fetched again.
   */
  public void run() {
    AppLogger.info("ChangeLogQManager, thread running...");
    // Installs the captured org context on this thread before any static lookup through
    // LibOrgContext.
    LibOrgContext.setOrgContext(libContext);
    int retry_attempt=0;
    int max_retries=5;
    ChangeLogRecord next_record=null;
    while (keep_running) {
      // Exits when a different instance, or none, is registered, for example after stopThread has
      // cleared it.
      if (LibOrgContext.getOrgContext().getChangeLogQueueManagerInstance()!=this) {
        AppLogger.error("ChangeLogQManager, invalid instance");
        break;
      }
      if (next_record==null) {
        next_record = getNextRecord();
        if (next_record == null) {
          // nothing to process
          doLogCleanup();
          continue;
        }
        retry_attempt=0;
      }
      DBConnectionManager dbcm = dbcmInstances.get("site_db");
      // The record is kept in next_record and retried on the next pass, a second later.
      if (dbcm==null) {
        AppLogger.error("ChangeLogQManager no site_db DBConnectionManager instance, unable to process change log record");
        Utility.delay(1000);
        continue;
      }
      boolean success=false;
      boolean do_retry_sql_exception=false;
      try {
        next_record.writeDB(dbcm.getConnection());
        success=true;
      } catch (SQLException ex) {
        // retry_attempt grows on every SQL failure and is reset only when a new record is taken.
        // With max_retries 5, failures at counts 0 to 4 may retry, so a record is written at most
        // six times. Non-retryable SQL errors and other exceptions drop the record after logging.
        if ( (retry_attempt++<max_retries) && DBConnection.isRetryable(ex) ) {
          do_retry_sql_exception=true;
        }
      } catch (Exception e) {
        AppLogger.error(e);
      } finally {
        // The connection is freed with the outcome of the write on every path, failures included.
        dbcm.freeConnection(success);
        if (!success && !do_retry_sql_exception) {
          AppLogger.info("ChangeLogQManager; Unable to write record: "+next_record.toString());
        }
        // The record is kept only for a retry; the retry then waits 500 ms before the loop writes
        // it again.
        if (success || !do_retry_sql_exception) {
          next_record=null;
        }
        if (do_retry_sql_exception) {
          Utility.delay(500);
        }
      }
    }
    try {
      // Clearing the thread field is the signal that stopThread polls for to learn that this
      // thread has ended.
      LibOrgContext.getOrgContext().setChangeLogQueueManagerThread(null);
      // Closes any disk streams still open when the loop ends.
      if (ois!=null) {
        ois.close();
      }
      if (fis!=null) {
        fis.close();
      }
      if (oos!=null) {
        oos.close();
      }
      if (fos!=null) {
        fos.close();
      }
    } catch (IOException ex2) {
      return;
    }
    finally {
      AppLogger.info("ChangeLogQManager; thread stopped");
    }
  }
  
 /**
 * Creates an instance and starts a thread that writes the queued change log records to the database
 *
 * @param diskq_path directory for the disk queue file
 * @param orgDbcmInstances DB connection managers, must contain "site_db"
 */
 
 public static void startThread(String diskq_path, Hashtable<String,DBConnectionManager> orgDbcmInstances) {
   // Only one thread per org context; the instance is registered before its thread starts, which
   // stops at once when it finds another instance registered.
   if (LibOrgContext.getOrgContext().getChangeLogQueueManagerThread()==null) {
     // Both the writer and the cleanup need "site_db"; without it, no instance or thread is
     // created.
     if (orgDbcmInstances==null || orgDbcmInstances.get("site_db")==null) {
       AppLogger.error("ChangeLogQManager; unable to start thread, invalid DB instances");
       return;
     }
     ChangeLogQManager queue_manager_thread_instance = new ChangeLogQManager(diskq_path);
     // run installs this context on the worker thread, so static lookups there resolve to this
     // instance.
     queue_manager_thread_instance.libContext=LibOrgContext.getOrgContext(); // share same libOrgContext
     queue_manager_thread_instance.dbcmInstances=orgDbcmInstances;
     Thread thread = new Thread(queue_manager_thread_instance, LibOrgContext.orgThreadName("ChangeLogQManager"));
     LibOrgContext.getOrgContext().setChangeLogQueueManagerInstance(queue_manager_thread_instance);
     LibOrgContext.getOrgContext().setChangeLogQueueManagerThread(thread);
     thread.start();
     AppLogger.info("ChangeLogQManager thread started.");
   } else {
     AppLogger.error("ChangeLogQManager; instance already exists, not starting thread");
   }
 }
 
 /**
* This is a helper method called to stop the current running thread
*/
  
 public static void stopThread() {
   try {
     if (LibOrgContext.getOrgContext().getChangeLogQueueManagerInstance()!=null) {
       AppLogger.info("Stopping ChangeLogQManager instance...");
       // Once this is false, add ignores new records and the loops in run and getNextRecord end.
       // Records still in memory or on disk are then not written.
       LibOrgContext.getOrgContext().getChangeLogQueueManagerInstance().keep_running=false;
     } else {
       AppLogger.info("stopThread: No ChangeLogQManager instance found!");
     }
     if (LibOrgContext.getOrgContext().getChangeLogQueueManagerThread()!=null) {
       AppLogger.info("Stopping ChangeLogQManager thread...");
       try {
         // The interrupt wakes the worker from its timed wait in getNextRecord.
         LibOrgContext.getOrgContext().getChangeLogQueueManagerThread().interrupt();
       } catch (Exception e) {
         
       }
       long start_wait_time=System.currentTimeMillis();
       while (LibOrgContext.getOrgContext().getChangeLogQueueManagerThread()!=null) {
         if (System.currentTimeMillis() - start_wait_time > 120000 ) { // 2 minutes
           AppLogger.error("ChangeLogQManager thread hasn't stopped yet, continuing on anyway");
           return;
         }
         Utility.delay(1000);
       }
       AppLogger.info("ChangeLogQManager thread stopped.");
     } else {
       AppLogger.error("stopThread: No ChangeLogQManager thread found!");
     }
   } finally {
     // Both fields are cleared even after the two-minute timeout, so startThread can be called
     // again afterwards.
     LibOrgContext.getOrgContext().setChangeLogQueueManagerInstance(null);
     LibOrgContext.getOrgContext().setChangeLogQueueManagerThread(null);
   }
 }
}
