/*
 * Implements record locking through rows of a database lock table, each row keyed by the table
 * name concatenated with the record key. The connection-manager overloads borrow a connection, run
 * the connection-level worker through StaticInvokerHelper, and hand the connection back in a
 * finally block. The worker reads the lock row and refuses while another holder's lock is younger
 * than the timeout. Otherwise it updates or inserts the row through stored procedures, retrying
 * every 250 ms unless told not to wait. A null LockInfo means the lock was taken, and a non-null
 * one carries the reason it was not.
 */
package DrateFen.Tools;

import com.alrorel.util.legacy.StaticInvokerHelper;
import com.alrorel.util.legacy.functions.NoneParameterFunction;
import com.alrorel.util.legacy.functions.TenParametersFunction;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;

public abstract class SystemLock
{ public static final String sql_table_name = "SYSTEM_LOCKS";
  /**
   * Default for max_locked_millis in the overloads that take no timeout: 6 × 3,600,000 ms; a lock
   * held at least this long is taken over by the next caller.
   */
  public static final long default_max_locked_millis = 21600000L;	// do failsafe unlock after 6 hours
  
  /**
   * Returns true only when the worker returns null, meaning the lock was obtained; it passes no
   * timestamp check, owner 0, no session and no refresh.
   */
  public static boolean lockRecord(DBConnectionManager dbcm, String table_name, int key_value, int lock_id, boolean no_wait)
                      { return getLockInfo(dbcm, table_name, key_value, lock_id, no_wait, 0, 0, null, default_max_locked_millis, false) == null; }
  /**
   * Without refresh_locked_time, even a row already holding the same lock_id counts as held by
   * someone else and is refused until it expires; with it, that caller re-takes the row and
   * rewrites the locked time.
   */
  public static boolean lockRecord(DBConnectionManager dbcm, String table_name, int key_value, int lock_id, boolean no_wait, long max_locked_millis, boolean refresh_locked_time)
                      { return getLockInfo(dbcm, table_name, key_value, lock_id, no_wait, 0, 0, null, max_locked_millis, refresh_locked_time) == null; }
  /**
   * A non-null session_id selects the stored-procedure call that passes the session as an extra
   * argument.
   */
  public static boolean lockRecord(DBConnectionManager dbcm, String table_name, int key_value, int lock_id, boolean no_wait, long max_locked_millis, boolean refresh_locked_time, String session_id)
                      { return getLockInfo(dbcm, table_name, key_value, lock_id, no_wait, 0, 0, session_id, max_locked_millis, refresh_locked_time) == null; }

  /**
   * These overloads work on a caller-supplied connection and call the worker directly, without
   * StaticInvokerHelper and without freeing the connection.
   */
  @Deprecated
  public static boolean lockRecord(DBConnection dbc, String table_name, int key_value, int lock_id, boolean no_wait)
                      { return getLockInfo(dbc, table_name, key_value, lock_id, no_wait, 0, 0, null, default_max_locked_millis, false) == null; }
  @Deprecated
  public static boolean lockRecord(DBConnection dbc, String table_name, int key_value, int lock_id, boolean no_wait, String session_id)
                            { return getLockInfo(dbc, table_name, key_value, lock_id, no_wait, 0, 0, session_id, default_max_locked_millis, false) == null; }
  /**
   * Returns the LockInfo itself; a non-zero check_time makes the call fail with a warning when the
   * row's datetimestamp differs from it, so a save made in between is detected.
   */
  public static LockInfo lockRecordLock(DBConnectionManager dbcm, String table_name, int key_value, int lock_id, boolean no_wait, long check_time, int owner_id, String session_id)
                                  { return getLockInfo(dbcm, table_name, key_value, lock_id, no_wait, check_time, owner_id, session_id, default_max_locked_millis, false); }

  /**
   * Any exception, including failing to get a connection, is logged and turned into an empty
   * LockInfo, so callers see a failed lock rather than an exception.
   */
  protected static LockInfo getLockInfo(DBConnectionManager dbcm, String table_name, int key_value, int lock_id, boolean no_wait, long check_time, int owner_id,
                                        String session_id, long max_locked_millis, boolean refresh_locked_time)
  { DBConnection dbc = null;
  
    try
    { dbc = dbcm.getConnection();
      // The lambda boxes the arguments and the casts unbox them, so the order and types here must
      // match the worker's parameter list exactly or a ClassCastException follows.
      return (LockInfo) StaticInvokerHelper.call((TenParametersFunction & Serializable) (p_dbc, p_table_name, p_key_value, p_lock_id, p_no_wait, p_check_time, p_owner_id, p_session_id, p_max_locked_millis, p_refresh_locked_time) ->
                                                     getLockInfo((DBConnection) p_dbc, (String) p_table_name, ((Integer) p_key_value).intValue(), ((Integer) p_lock_id).intValue(),
                                                                 ((Boolean) p_no_wait).booleanValue(), ((Long) p_check_time).longValue(), ((Integer) p_owner_id).intValue(),
                                                                 (String) p_session_id, ((Long) p_max_locked_millis).longValue(), ((Boolean) p_refresh_locked_time).booleanValue()),
                                                 dbc, table_name, key_value, lock_id, no_wait, check_time, owner_id, session_id, max_locked_millis, refresh_locked_time);
    }
    catch (SQLException e)
    { AppLogger.sqlError("SystemLock; exception getting lock " + table_name + key_value, e); }
    catch (Exception e)
    { AppLogger.error("SystemLock; exception getting lock " + table_name + key_value, e); }
    finally
    { dbcm.freeConnection(dbc);	}
    
    // Reached only after an exception; the LockInfo is non-null, so lockRecord reports false.
    return new LockInfo();
  }
    
  protected static LockInfo getLockInfo(DBConnection dbc, String table_name, int key_value, int lock_id, boolean no_wait, long check_time,
                                      int owner_id, String session_id, long max_locked_millis, boolean refresh_locked_time)
  { String system_lock_id = table_name + key_value;
  
    // Up to 100 attempts with a 250 ms delay after each failure, about 25 seconds in total before
    // giving up.
    for (int i = 0; i < 100; i++)
    { try
      { boolean got_lock = false;
        // No row means the record was never locked, which leads to the insert branch.
        DBRecord dbr = dbc.getRecordSetSP("p_SystemLocks_sel_bySystemLockId", new Object[]{system_lock_id});
        
        if (dbr.nextRecord())
        { if (check_time != 0)
          { long saved_time = dbr.getDate("datetimestamp").getTime();
            // This return happens before any lock check, so a changed timestamp is reported even
            // when the record is free.
            if (saved_time != check_time) return new LockInfo(dbr, "Warning: This record was modified by another user while you were making your changes.<br>If you save again, those changes will be lost.");
          }
          
          // A zero lock_id in the row is treated as free; the owner check below relies on it.
          int old_lock_id = dbr.getInt("lock_id");
          
          // See if we were already owner
          
          if (old_lock_id != 0 && (old_lock_id != lock_id || !refresh_locked_time))
          { Date locked_date_time = dbr.getDate("locked_date_time");

            // Do failsafe unlock if held for more than max_locked_millis
            
            if (((Date) StaticInvokerHelper.call((NoneParameterFunction & Serializable) Times::currentDate)).getTime() - locked_date_time.getTime() < max_locked_millis)
              return new LockInfo(dbr, "This record is being used by another user and cannot be modified at this time");
              
            // Reached only when the lock has expired, e.g. with the six-hour default a lock held 7
            // hours (25,200,000 ms ≥ 21,600,000) is logged here and then overwritten.
            AppLogger.error("Releasing system lock on table = " + table_name + ", key = " + key_value + " which has been held since " +
                                Times.formatDateTime(locked_date_time) + " by " + dbr.getString("session_id") + ", owner_id " + dbr.getInt("owner_id"));
          }
          // The attempt counts as success only when the procedure reports exactly one row changed;
          // any other count leaves got_lock false so the loop tries again.
          if (session_id == null)
            got_lock = dbc.executeUpdateSP("p_SystemLocks_upd_lock", new Object[]{system_lock_id, lock_id, old_lock_id, StaticInvokerHelper.call((NoneParameterFunction & Serializable) Times::currentDate), owner_id}) == 1;
          else
            got_lock = dbc.executeUpdateSP("p_SystemLocks_upd_lock", new Object[]{system_lock_id, lock_id, old_lock_id, StaticInvokerHelper.call((NoneParameterFunction & Serializable) Times::currentDate), owner_id, session_id}) == 1;
        }
        else
        { if (session_id == null)
            got_lock = dbc.executeUpdateSP("p_SystemLocks_ins_lock", new Object[]{system_lock_id, table_name, key_value, lock_id, StaticInvokerHelper.call((NoneParameterFunction & Serializable) Times::currentDate), owner_id}) == 1;
          else
            got_lock = dbc.executeUpdateSP("p_SystemLocks_ins_lock", new Object[]{system_lock_id, table_name, key_value, lock_id, StaticInvokerHelper.call((NoneParameterFunction & Serializable) Times::currentDate), owner_id, session_id}) == 1;
        }
        
        // null is the success signal every caller checks for.
        if (got_lock) return null;
    
        // With no_wait, one failed attempt ends the loop at once, skipping the delay.
        if (no_wait) break;
      }
      catch (SDIException e)
      { AppLogger.error("Exception on system lock " + system_lock_id, e); }
      catch (SQLException e)
      { AppLogger.error("Exception on system lock " + system_lock_id + ": " + e); break; }
      
      // Reached after a failed attempt or an SDIException; an SQLException breaks out before this
      // delay and so ends the retries.
      StaticInvokerHelper.accept(Utility::delay, 250L);
    }
    
    // Failures under no_wait are expected probes, so they are logged only at debug level.
    if (!no_wait)
      AppLogger.error("Failed to lock record in " + table_name + ", key = " + key_value);
    else
      AppLogger.debug("Failed to lock record in " + table_name + ", key = " + key_value + " for check");
    
    // Uses the same message as the held-lock case, so callers cannot tell exhausted retries or an
    // SQL error from a live lock.
    return new LockInfo("This record is being used by another user and cannot be modified at this time");
  }
  
  /**
   * Errors are logged and swallowed; the caller gets no sign that the unlock failed.
   */
  public static void unlockRecord(DBConnectionManager dbcm, String table_name, int key_value)
  { DBConnection dbc = null;

    try
    { dbc = dbcm.getConnection();
      // true makes the unlock call pass the current date as an extra argument.
      unlockRecord(dbc, table_name, key_value, true);
    }
    catch (SQLException e)
    { AppLogger.sqlError("SystemLock; exception releasing lock " + table_name + key_value, e);
      return;
    }
    catch (Exception e)
    { AppLogger.error("SystemLock; exception releasing lock " + table_name + key_value, e);
      return;
    }
    finally
    { dbcm.freeConnection(dbc); }
  }
  
  @Deprecated
  public static void unlockRecord(DBConnection dbc, String table_name, int key_value) throws SQLException
  { unlockRecord(dbc, table_name, key_value, true); }
  
  /**
   * SDIException is logged here, while SQLException propagates to the caller.
   */
  private static void unlockRecord(DBConnection dbc, String table_name, int key_value, boolean put_unlock_timestamp) throws SQLException
  { try
    { String system_lock_id = table_name + key_value;

      if (put_unlock_timestamp) dbc.executeUpdateSP("p_SystemLocks_upd_unlock", new Object[]{system_lock_id, Times.currentDate()});
      else                      dbc.executeUpdateSP("p_SystemLocks_upd_unlock", new Object[]{system_lock_id});
    }
    catch (SDIException e)
    { AppLogger.error(e); }
  }
  
  /**
   * Unlocks without passing a timestamp; unlike unlockRecord, failures are rethrown as an
   * SQLException with a generic message.
   */
  public static void unlockRecordNoModif(DBConnectionManager dbcm, String table_name, int key_value) throws SQLException
  { DBConnection dbc = null;

    try
    { dbc = dbcm.getConnection();
      unlockRecord(dbc, table_name, key_value, false);
    }
    catch (SQLException e)
    { AppLogger.sqlError("SystemLock; exception releasing lock (nomodif) " + table_name + key_value, e);
      throw new SQLException("Cannot get system lock DB connection");
    }
    catch (Exception e)
    { AppLogger.error("SystemLock; exception releasing lock (nomodif) " + table_name + key_value, e);
      throw new SQLException("Cannot get system lock DB connection");
    }
    finally
    { dbcm.freeConnection(dbc); }
  }

  /**
   * Returns null while the record is locked, the row's datetimestamp when it is unlocked, and
   * Times.baseDate() when no row exists.
   */
  public static Date checkLock(DBConnectionManager dbcm, String table_name, int key_value) throws SQLException
  { DBConnection dbc = null;
  
    try
    { dbc = dbcm.getConnection();
      String system_lock_id = table_name + key_value;
      DBRecord dbr = dbc.getRecordSetSP("p_SystemLocks_sel_bySystemLockId", new Object[]{system_lock_id});

      if (dbr.nextRecord())
      { if (dbr.getInt("lock_id") != 0) return null;
        else                            return dbr.getDate("datetimestamp");
      }
    }
    catch (SQLException e)
    { AppLogger.sqlError("SystemLock; exception checking lock " + table_name + key_value, e);
      throw new SQLException("Cannot get system lock DB connection");
    }
    catch (Exception e)
    { AppLogger.error("SystemLock; exception checking lock " + table_name + key_value, e);
      throw new SQLException("Cannot get system lock DB connection");
    }
    finally
    { dbcm.freeConnection(dbc); }

    // Only reached when no lock row exists for the key.
    return Times.baseDate();
  }

  /**
   * Returns locked_date_time only while a lock is held; it returns null when the record is
   * unlocked or has no row.
   */
  public static Date getLockedTime(DBConnectionManager dbcm, String table_name, int key_value) throws SQLException
  { DBConnection dbc = null;
  
    try
    { dbc = dbcm.getConnection();
      String system_lock_id = table_name + key_value;
      DBRecord dbr = dbc.getRecordSetSP("p_SystemLocks_sel_bySystemLockId", new Object[]{system_lock_id});

      if (dbr.nextRecord())
      { if (dbr.getInt("lock_id") != 0) return dbr.getDate("locked_date_time");
      }
    }
    catch (SQLException e)
    { AppLogger.sqlError("SystemLock; exception getting locked datetime on " + table_name + key_value, e);
      throw new SQLException("Cannot get system lock DB connection");
    }
    catch (Exception e)
    { AppLogger.error("SystemLock; exception getting locked datetime on " + table_name + key_value, e);
      throw new SQLException("Cannot get system lock DB connection");
    }
    finally
    { dbcm.freeConnection(dbc); }

    return null;
  }

  /**
   * Returns datetimestamp whatever the lock state, or null when no row exists; errors are rethrown
   * as SQLException.
   */
  public static Date lastModified(DBConnectionManager dbcm, String table_name, int id) throws SQLException
  { DBConnection dbc = null;
  
    try
    { dbc = dbcm.getConnection();
      String system_lock_id = table_name + id;
      DBRecord dbr = dbc.getRecordSetSP("p_SystemLocks_sel_bySystemLockId", new Object[]{system_lock_id});
      
      return dbr.nextRecord() ? dbr.getDate("datetimestamp") : null;
    }
    catch (SQLException e)
    { AppLogger.sqlError("SystemLock; exception checking last modified on lock " + table_name + id, e);
      throw new SQLException("Cannot get system lock DB connection");
    }
    catch (Exception e)
    { AppLogger.error("SystemLock; exception checking last modified on lock " + table_name + id, e);
      throw new SQLException("Cannot get system lock DB connection");
    }
    finally
    { dbcm.freeConnection(dbc); }
  }
}
