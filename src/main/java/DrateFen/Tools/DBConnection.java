package DrateFen.Tools;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTransientException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One pooled JDBC connection, with helpers that write SQL literals and run statements and stored
 * procedures. Procedures are called as {call name(?,...)}; a procedure that answers a result set
 * has its first column read as the row count. A failed statement's SQLException is kept until
 * clearSqlError, and one still kept when the connection is freed is logged as an SQL error with
 * the statements run (callers log their SQLExceptions only through this).
 */
public class DBConnection
{
	/** SQL Server's code for a sequence that does not exist, as the auto-number callers test it. */
	public static final int sequence_not_found = 99011;
	/** SQL Server's code for a sequence that reached its limit. */
	public static final int sequence_exhausted = 11728;

	private final DBConnectionManager dbcm;
	private final Connection connection;
	/**
	 * Reset on release; the pool closes a connection whose idle time since then passes its limit.
	 */
	long last_used = System.currentTimeMillis();
	/**
	 * Release ignores a connection not marked in use, so a second free does nothing.
	 */
	boolean in_use = false;
	private SQLException sql_error = null;
	/** The statements run since the connection was taken, logged with an SQL error left uncleared. */
	final List<String> statements = new ArrayList<String>();

	/**
	 * Created only by DBConnectionManager, which pools and closes it.
	 */
	DBConnection(DBConnectionManager dbcm, Connection connection)
	{
		this.dbcm = dbcm;
		this.connection = connection;
	}

	/**
	 * Deadlocks, timeouts and lost connections are worth another try; other errors are not.
	 */
	public static boolean isRetryable(SQLException e)
	{
		String state = e.getSQLState();
		// 1205 is SQL Server's deadlock-victim code. SQLState class 08 covers connection errors
		// and 40 covers transaction rollbacks.
		return e instanceof SQLTransientException || e.getErrorCode() == 1205
				|| (state != null && (state.startsWith("08") || state.startsWith("40")));
	}

	/**
	 * Returns the name unchanged.
	 */
	public String table(String table_name)
	{
		return table_name;
	}

	public String put(int value)
	{
		return Integer.toString(value);
	}

	public String put(long value)
	{
		return Long.toString(value);
	}

	public String put(boolean value)
	{
		// Booleans are written as 1 and 0, as SQL Server has no true or false literal.
		return value ? "1" : "0";
	}

	public String put(BigDecimal value)
	{
		// toPlainString avoids exponent notation: 1E+3 is written as 1000.
		return value == null ? "null" : value.toPlainString();
	}

	public String put(String value)
	{
		// Quotes are doubled inside the literal: it's gives 'it''s'.
		return value == null ? "null" : "'" + value.replace("'", "''") + "'";
	}

	public String putDateTime(Date value)
	{
		// A new format per call shares no SimpleDateFormat state between threads; the time is
		// written in the JVM's default zone.
		return value == null ? "null" : "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(value) + "'";
	}

	public DBRecord getRecordSet(CharSequence sql) throws SQLException
	{
		// A prepared statement already holds its SQL and runs with no text, while a plain
		// Statement is given the text here.
		try (Statement st = statement(sql); ResultSet rs = st instanceof PreparedStatement ? ((PreparedStatement) st).executeQuery() : st.executeQuery(sql.toString())) {
			return new DBRecord(rs);
		} catch (SQLException e) {
			// Kept as sql_error so the pool logs it when the connection is freed, then rethrown.
			throw error(e);
		}
	}

	public DBRecord getRecordSetSP(String procedure, Object[] parameters) throws SQLException
	{
		try (CallableStatement cs = call(procedure, parameters); ResultSet rs = cs.executeQuery()) {
			return new DBRecord(rs);
		} catch (SQLException e) {
			throw error(e);
		}
	}

	public int executeUpdate(CharSequence sql) throws SQLException
	{
		try (Statement st = statement(sql)) {
			return st instanceof PreparedStatement ? ((PreparedStatement) st).executeUpdate() : st.executeUpdate(sql.toString());
		} catch (SQLException e) {
			throw error(e);
		}
	}

	/**
	 * Runs the update again, up to retries more times, while it fails with a retryable error.
	 */
	public int executeUpdate(CharSequence sql, int retries) throws SQLException
	{
		for (int attempt = 0;; attempt++) {
			try {
				return executeUpdate(sql);
			} catch (SQLException e) {
				// attempt counts from 0, so retries = 2 allows up to three runs; an error that is
				// not retryable is thrown at once.
				if (attempt >= retries || !isRetryable(e))
					throw e;
				// Cleared so that a failure a later attempt recovers from is not logged on
				// release.
				clearSqlError();
				Utility.delay(100);
			}
		}
	}

	public int executeUpdateSP(String procedure, Object[] parameters) throws SQLException, SDIException
	{
		try (CallableStatement cs = call(procedure, parameters)) {
			// execute() is false when the first result is an update count. When it is a result
			// set, its first column is the count, and an empty set gives 0.
			if (!cs.execute())
				return cs.getUpdateCount();
			try (ResultSet rs = cs.getResultSet()) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		} catch (SQLException e) {
			throw error(e);
		}
	}

	/**
	 * Reserves count numbers for key in the AUTONUMBER table and returns the number after the
	 * reserved block; a key without a row starts at initial_number.
	 */
	public BigDecimal nextAutoNumber(String key, int count, int initial_number) throws SQLException
	{
		String table = table(AutoNumber.autonumber_sql_table_name);
		// The caller's auto-commit mode is saved here and restored in finally whether the
		// reservation succeeds or fails.
		boolean auto_commit = connection.getAutoCommit();
		try {
			connection.setAutoCommit(false);
			// When the update matches no row the key is new, and its row is inserted already
			// advanced. initial_number 100 and count 5 store 105, which is returned, leaving 100
			// to 104 reserved.
			if (executeUpdate("update " + table + " set nextnumber=nextnumber+" + put(count) + " where tablename=" + put(key)) == 0)
				executeUpdate("insert into " + table + " (tablename, nextnumber) values (" + put(key) + "," + put((long) initial_number + count) + ")");
			// Read back inside the same transaction, so the value includes this call's own
			// increment.
			DBRecord dbr = getRecordSet("select cast(nextnumber as bigint) as nextnumber from " + table + " where tablename=" + put(key));
			connection.commit();
			return dbr.nextRecord() ? BigDecimal.valueOf(dbr.getLong("nextnumber")) : BigDecimal.ZERO;
		} catch (SQLException e) {
			// Rolled back so a half-made reservation is not kept; the same exception is rethrown.
			connection.rollback();
			throw e;
		} finally {
			connection.setAutoCommit(auto_commit);
		}
	}

	/**
	 * Answers the sequence's next value, failing with sequence_not_found or sequence_exhausted.
	 */
	public BigDecimal getNextAutoNumberSequenceValue(String sequence_name) throws SQLException
	{
		DBRecord dbr;
		try {
			dbr = getRecordSet("select next value for " + sequence_name + " as next_value");
		} catch (SQLException e) {
			// SQL Server answers 208 for a missing object; H2, its stand-in, 90036 and 90006.
			int code = e.getErrorCode() == 208 || e.getErrorCode() == 90036 ? sequence_not_found
					: e.getErrorCode() == 90006 ? sequence_exhausted : e.getErrorCode();
			// Rebuilt with the mapped code while keeping message, SQLState and cause, and kept as
			// sql_error.
			throw error(new SQLException(e.getMessage(), e.getSQLState(), code, e));
		}
		dbr.nextRecord();
		return dbr.getDecimal("next_value");
	}

	public SQLException getSqlError()
	{
		return sql_error;
	}

	public void clearSqlError()
	{
		sql_error = null;
	}

	public ArrayList<DDRelation> ddRelations() throws SQLException
	{
		return dbcm.ddRelations(this);
	}

	void close()
	{
		try {
			connection.close();
		} catch (SQLException e) {
			AppLogger.error(e);
		}
	}

	private Statement statement(CharSequence sql) throws SQLException
	{
		// Recorded before it runs, so a failing statement appears in the error log made on
		// release.
		statements.add(sql.toString());
		return dbcm.use_prepared_statement ? connection.prepareStatement(sql.toString()) : connection.createStatement();
	}

	private CallableStatement call(String procedure, Object[] parameters) throws SQLException
	{
		StringBuilder sql = new StringBuilder("{call ").append(procedure).append("(");
		// One placeholder per parameter: two parameters give {call name(?,?)}.
		for (int i = 0; i < parameters.length; i++)
			sql.append(i == 0 ? "?" : ",?");
		CallableStatement cs = connection.prepareCall(sql.append(")}").toString());
		// Logged with the parameter values, since the SQL itself holds only placeholders.
		statements.add(sql + " " + java.util.Arrays.toString(parameters));
		for (int i = 0; i < parameters.length; i++)
			cs.setObject(i + 1, parameters[i] instanceof Date ? new Timestamp(((Date) parameters[i]).getTime()) : parameters[i]);
		return cs;
	}

	private SQLException error(SQLException e)
	{
		// Kept until clearSqlError or release, and returned so callers can write throw error(e).
		sql_error = e;
		return e;
	}
}
