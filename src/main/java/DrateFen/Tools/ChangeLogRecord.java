package DrateFen.Tools;

/**
 * 
 * ChangeLogRecord is a base interface that queued records must implement.
 * 
 * Records implementing this interface will be queued by ChangeLogQManager and
 * their writeDB method will be called to actually cause whatever the record represents
 * to happen (i.e. a row inserted record would call Insert stmt).  These methods should be written
 * in a transaction-safe way since the record may be processed more than once in error conditions.
 * 
 *
 */
public interface ChangeLogRecord 
  {
  /**
   * May be called again for the same record after a retryable SQL error, so writes must tolerate
   * repeats.
   */
  public void writeDB(DBConnection con) throws Exception;
}
