package DrateFen.Tools;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A named pool of JDBC connections to one database. The connection a thread takes with
 * getConnection stays bound to that thread, so the argument-less freeConnection calls release it.
 */
public class DBConnectionManager
{
	private final String instance_name;
	private final String jdbc_url;
	private final String user;
	private final String password;
	private final int max_connections;
	private final long max_idle_millis;
	final boolean use_prepared_statement;

	private final LinkedList<DBConnection> free_connections = new LinkedList<DBConnection>();
	private int connections_in_use = 0;
	private final ThreadLocal<DBConnection> thread_connection = new ThreadLocal<DBConnection>();
	private ArrayList<DDRelation> dd_relations = null;

	private DBConnectionManager(String instance_name, String jdbc_url, String user, String password, int max_connections,
			int max_idle_minutes, boolean use_prepared_statement)
	{
		this.instance_name = instance_name;
		this.jdbc_url = jdbc_url;
		this.user = user;
		this.password = password;
		this.max_connections = max_connections;
		// Minutes to milliseconds in long arithmetic: 30 gives 1,800,000. Zero or less turns idle
		// closing off.
		this.max_idle_millis = max_idle_minutes * 60000L;
		this.use_prepared_statement = use_prepared_statement;
	}

	/**
	 * Opens one connection at once, so a bad URL or login fails here. data_file_path and
	 * read_only are accepted for the callers' signature; this pool keeps no data file.
	 */
	public static DBConnectionManager createInstance(String instance_name, String jdbc_url, String user, String password,
			String data_file_path, int max_connections, int max_idle_minutes, boolean read_only, boolean use_prepared_statement)
			throws SQLException
	{
		// At least one connection, so a limit of zero or less cannot make every caller wait
		// forever.
		DBConnectionManager dbcm = new DBConnectionManager(instance_name, jdbc_url, user, password, Math.max(1, max_connections),
				max_idle_minutes, use_prepared_statement);
		// Taken and freed at once, which leaves one open connection in the pool.
		dbcm.freeConnection(dbcm.getConnection());
		return dbcm;
	}

	public String getInstanceName()
	{
		return instance_name;
	}

	/**
	 * Waits while all max_connections are in use; idle connections past max_idle_minutes are
	 * closed instead of reused.
	 */
	public synchronized DBConnection getConnection() throws SQLException
	{
		// A loop rather than an if: notifyAll wakes every waiter, and another one may take the
		// freed slot first.
		while (connections_in_use >= max_connections) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new SQLException("Interrupted waiting for a connection to " + instance_name);
			}
		}
		DBConnection dbc = null;
		long now = System.currentTimeMillis();
		for (Iterator<DBConnection> i = free_connections.iterator(); i.hasNext() && dbc == null;) {
			DBConnection candidate = i.next();
			// Each candidate leaves the list whether it is reused or closed, so stale ones passed
			// on the way are dropped.
			i.remove();
			if (max_idle_millis > 0 && now - candidate.last_used > max_idle_millis)
				candidate.close();
			else
				dbc = candidate;
		}
		if (dbc == null)
			dbc = new DBConnection(this, DriverManager.getConnection(jdbc_url, user, password));
		dbc.in_use = true;
		connections_in_use++;
		// Bound to this thread for the argument-less freeConnection; a second getConnection on the
		// same thread replaces the binding.
		thread_connection.set(dbc);
		return dbc;
	}

	/**
	 * Gives the connection back to the pool; null is ignored.
	 */
	public void freeConnection(DBConnection dbc)
	{
		release(dbc, true);
	}

	/**
	 * Frees the connection this thread took last.
	 */
	public void freeConnection()
	{
		freeConnection(true);
	}

	/**
	 * Frees this thread's connection; after a failed write (keep false) it is closed rather than
	 * pooled, since it may be broken.
	 */
	public void freeConnection(boolean keep)
	{
		release(thread_connection.get(), keep);
	}

	private synchronized void release(DBConnection dbc, boolean keep)
	{
		// Null, or a connection already freed, is ignored, so a double free cannot push
		// connections_in_use below its true count.
		if (dbc == null || !dbc.in_use)
			return;
		dbc.in_use = false;
		// Unbound only when it is the current thread's own connection.
		if (thread_connection.get() == dbc)
			thread_connection.remove();
		// The applog instance's own failures go to its text file instead, or logging would loop.
		if (dbc.getSqlError() != null && !AppLogger.app_logger_db_instance_name.equals(instance_name))
			AppLogger.sqlError(dbc.getSqlError(), new ArrayList<String>(dbc.statements));
		// Statements and error are cleared so the next user's log starts empty.
		dbc.statements.clear();
		dbc.clearSqlError();
		dbc.last_used = System.currentTimeMillis();
		if (keep)
			free_connections.addFirst(dbc);
		else
			dbc.close();
		// Counted down and waiters woken in both cases, since a closed connection frees a slot
		// too.
		connections_in_use--;
		notifyAll();
	}

	/**
	 * Closes the pooled connections and removes this instance from the given table.
	 */
	public synchronized void close(Hashtable<String, DBConnectionManager> instances)
	{
		if (instances != null)
			instances.remove(instance_name, this);
		// Only the idle connections are closed here.
		for (DBConnection dbc : free_connections)
			dbc.close();
		free_connections.clear();
	}

	synchronized ArrayList<DDRelation> ddRelations(DBConnection dbc) throws SQLException
	{
		// Fetched once per pool through the caller's connection and kept from then on.
		if (dd_relations == null)
			dd_relations = DDRelation.fetch(dbc);
		return dd_relations;
	}
}
