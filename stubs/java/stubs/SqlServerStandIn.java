// Stand-in for the SQL Server database the library runs on (SQL Server can't be had here):
// H2 in MODE=MSSQLServer with the main schema (src/main/resources/sql/schema.sql), and the stored
// procedures the library calls written as H2 aliases of the Java methods below.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class SqlServerStandIn
{
	/** Opens a new in-memory database with the schema and procedures; it lives until the JVM ends. */
	public static String createDatabase(String name) throws SQLException, IOException
	{
		String url = "jdbc:h2:mem:" + name + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
		try (Connection connection = DriverManager.getConnection(url, "sa", "sa"); Statement st = connection.createStatement();
				InputStream schema = SqlServerStandIn.class.getResourceAsStream("/sql/schema.sql")) {
			for (String sql : new String(schema.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";"))
				if (!sql.isBlank())
					st.execute(sql);
			String self = SqlServerStandIn.class.getName();
			st.execute("create alias p_SystemLocks_sel_bySystemLockId for \"" + self + ".selectLock\"");
			st.execute("create alias p_SystemLocks_ins_lock for \"" + self + ".insertLock\"");
			st.execute("create alias p_SystemLocks_upd_lock for \"" + self + ".updateLock\"");
			st.execute("create alias p_SystemLocks_upd_unlock for \"" + self + ".unlock\"");
			st.execute("create alias AUTONUMBER_SEQUENCE_CREATE for \"" + self + ".createSequence\"");
			st.execute("create alias AUTONUMBER_SEQUENCE_SET_START for \"" + self + ".setSequenceStart\"");
		}
		return url;
	}

	public static ResultSet selectLock(Connection c, String system_lock_id) throws SQLException
	{
		PreparedStatement ps = c.prepareStatement("select * from SYSTEM_LOCKS where system_lock_id=?");
		ps.setString(1, system_lock_id);
		return ps.executeQuery();
	}

	public static int insertLock(Connection c, String system_lock_id, String table_name, int key_value, int lock_id, Timestamp now, int owner_id) throws SQLException
	{
		return insertLock(c, system_lock_id, table_name, key_value, lock_id, now, owner_id, null);
	}

	public static int insertLock(Connection c, String system_lock_id, String table_name, int key_value, int lock_id, Timestamp now, int owner_id, String session_id) throws SQLException
	{
		return update(c, "insert into SYSTEM_LOCKS (system_lock_id, table_name, key_value, lock_id, locked_date_time, owner_id, session_id, datetimestamp) values (?,?,?,?,?,?,?,?)",
				system_lock_id, table_name, key_value, lock_id, now, owner_id, session_id, now);
	}

	/** Takes the lock only while the row still holds old_lock_id, so one of two racing takers wins. */
	public static int updateLock(Connection c, String system_lock_id, int lock_id, int old_lock_id, Timestamp now, int owner_id) throws SQLException
	{
		return updateLock(c, system_lock_id, lock_id, old_lock_id, now, owner_id, null);
	}

	public static int updateLock(Connection c, String system_lock_id, int lock_id, int old_lock_id, Timestamp now, int owner_id, String session_id) throws SQLException
	{
		return update(c, "update SYSTEM_LOCKS set lock_id=?, locked_date_time=?, owner_id=?, session_id=? where system_lock_id=? and lock_id=?",
				lock_id, now, owner_id, session_id, system_lock_id, old_lock_id);
	}

	public static int unlock(Connection c, String system_lock_id) throws SQLException
	{
		return update(c, "update SYSTEM_LOCKS set lock_id=0 where system_lock_id=?", system_lock_id);
	}

	/** Unlocks and marks the record modified at the time given. */
	public static int unlock(Connection c, String system_lock_id, Timestamp modified) throws SQLException
	{
		return update(c, "update SYSTEM_LOCKS set lock_id=0, datetimestamp=? where system_lock_id=?", modified, system_lock_id);
	}

	/** A maximum of 0 means no limit; the sequence starts at the larger of start and minimum. */
	public static int createSequence(Connection c, String name, int min_value, int max_value, int start, int cache) throws SQLException
	{
		return update(c, "create sequence " + name + " start with " + Math.max(start, min_value) + " minvalue " + min_value
				+ (max_value > 0 ? " maxvalue " + max_value : " no maxvalue") + (cache > 0 ? " cache " + cache : " no cache"));
	}

	public static int setSequenceStart(Connection c, String name, int start, int max_value) throws SQLException
	{
		return update(c, "alter sequence " + name + " restart with " + start + (max_value > 0 ? " maxvalue " + max_value : " no maxvalue"));
	}

	private static int update(Connection c, String sql, Object... parameters) throws SQLException
	{
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++)
				ps.setObject(i + 1, parameters[i]);
			return ps.executeUpdate();
		}
	}
}
