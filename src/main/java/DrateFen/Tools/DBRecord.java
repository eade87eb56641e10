package DrateFen.Tools;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * The rows of a query, read whole when it runs so that nothing needs closing. nextRecord moves to
 * the next row; columns are found ignoring case.
 */
public class DBRecord extends BaseRecord
{
	private final Iterator<Map<String, Object>> rows;
	private Map<String, Object> row = null;

	DBRecord(ResultSet rs) throws SQLException
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		ResultSetMetaData md = rs.getMetaData();
		while (rs.next()) {
			// LinkedCaseInsensitiveMap keeps column order and matches names in any case; two
			// columns whose labels differ only in case keep the later value.
			Map<String, Object> values = new LinkedCaseInsensitiveMap<Object>();
			for (int i = 1; i <= md.getColumnCount(); i++)
				values.put(md.getColumnLabel(i), rs.getObject(i));
			list.add(values);
		}
		rows = list.iterator();
	}

	public boolean nextRecord()
	{
		// Past the last row, row is null and every column counts as invalid.
		row = rows.hasNext() ? rows.next() : null;
		return row != null;
	}

	@Override
	protected boolean isInvalidColumnName(String column_name)
	{
		return row == null || !row.containsKey(column_name);
	}

	@Override
	protected Object getValue(String column_name)
	{
		return row.get(column_name);
	}
}
