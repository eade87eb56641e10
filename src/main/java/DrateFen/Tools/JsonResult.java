/*
 * Holds one page of grid results: the current page, the total pages, the total records and the
 * Parameters rows added by addRow. getRows returns the live list, so changes a caller makes to it
 * change this result.
 */
package DrateFen.Tools;

import java.util.ArrayList;
import java.util.List;

public final class JsonResult {

	private int page;

	private int total;

	private int records;

	private List<Parameters> rows = new ArrayList<Parameters>();

	public JsonResult(int current_page, int total_pages, int total_records) {
		page = current_page;
		total = total_pages;
		records = total_records;
	}

	public void addRow(Parameters row) {
		rows.add(row);
	}

	public int getPage() {
		return page;
	}

	public int getRecords() {
		return records;
	}

	public List<Parameters> getRows() {
		return rows;
	}

	public int getTotal() {
		return total;
	}
}
