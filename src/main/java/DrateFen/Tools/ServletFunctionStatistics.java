/*
 * Keeps request counts and timings in nested tables: the org context, then library, then function
 * key, then date, then one statistics object. Lookups create any missing level while holding a
 * single class-wide lock from ClassSynchronizationManager. Recording a time first fetches or
 * creates the entry under that lock and then updates the entry under its own lock.
 */
package DrateFen.Tools;

import com.alrorel.libcontext.ClassSynchronizationManager;
import com.alrorel.libcontext.LibOrgContext;

import java.util.Date;
import java.util.Hashtable;
import java.util.Set;

public class ServletFunctionStatistics {
	public static final String statistics_sql_table_name = "servlet_function_statistics";

	private String key = null;
	private int request_count = 0;
	private long total_time = 0;
	private long max_time = 0;

	public ServletFunctionStatistics(String key) {
		this.key = key;
	}

	/**
	 * This locks the instance, so concurrent requests for the same entry do not lose updates. For
	 * example, times 30 and 50 give a count of 2, a total of 80 and a max of 50.
	 */
	private synchronized void setStats(long elapsed_time) {
		request_count++;
		total_time += elapsed_time;
		if (elapsed_time > max_time)
			max_time = elapsed_time;
	}

	public String key() {
		return key;
	}

	public int getRequestCount() {
		return request_count;
	}

	public long getTime() {
		return total_time;
	}

	public long getMaxTime() {
		return max_time;
	}

	/**
	 * The org-level table is created and stored in the context on first use. The returned library
	 * table is the stored one, so changes to it change the kept statistics.
	 */
	public static Hashtable<String, Hashtable<Date, ServletFunctionStatistics>> getLibraryFunctionStatistics(String library) {
		synchronized (ClassSynchronizationManager.syncObject(ServletFunctionStatistics.class)) {
			Hashtable<String, Hashtable<String, Hashtable<Date, ServletFunctionStatistics>>> org_function_statistics = LibOrgContext.getOrgContext().getServletFunctionStatistics();
			if (org_function_statistics == null) {
				org_function_statistics = new Hashtable<String, Hashtable<String, Hashtable<Date, ServletFunctionStatistics>>>();
				LibOrgContext.getOrgContext().setServletFunctionStatistics(org_function_statistics);
			}

			Hashtable<String, Hashtable<Date, ServletFunctionStatistics>> library_function_statistics = org_function_statistics.get(library);
			if (library_function_statistics == null) {
				library_function_statistics = new Hashtable<String, Hashtable<Date, ServletFunctionStatistics>>();
				org_function_statistics.put(library, library_function_statistics);
			}

			return library_function_statistics;
		}
	}

	/**
	 * This calls getLibraryFunctionStatistics while already holding the same lock, which is
	 * allowed because Java monitors are reentrant.
	 */
	public static Hashtable<Date, ServletFunctionStatistics> getFunctionStatistics(String library, String key) {
		synchronized (ClassSynchronizationManager.syncObject(ServletFunctionStatistics.class)) {
			Hashtable<String, Hashtable<Date, ServletFunctionStatistics>> library_function_statistics = getLibraryFunctionStatistics(library);
			Hashtable<Date, ServletFunctionStatistics> function_statistics = library_function_statistics.get(key);
			if (function_statistics == null) {
				function_statistics = new Hashtable<Date, ServletFunctionStatistics>();
				library_function_statistics.put(key, function_statistics);
			}
			return function_statistics;
		}
	}

	/**
	 * Dates are matched by Date equality, so two dates share an entry only when they are equal to
	 * the millisecond. Grouping therefore depends on the dates the callers pass.
	 */
	public static ServletFunctionStatistics getServletFunctionDateStatistics(String library, String key, Date date) {
		synchronized (ClassSynchronizationManager.syncObject(ServletFunctionStatistics.class)) {
			Hashtable<Date, ServletFunctionStatistics> function_statistics = getFunctionStatistics(library, key);
			ServletFunctionStatistics function_date_statistics = function_statistics.get(date);
			if (function_date_statistics == null) {
				function_date_statistics = new ServletFunctionStatistics(key);
				function_statistics.put(date, function_date_statistics);
			}
			return function_date_statistics;
		}
	}

	public static void setFunctionDateStatistics(String library, String key, Date date, long elapsed_time) {
		// The class lock is released before setStats takes the entry's own lock.
		getServletFunctionDateStatistics(library, key, date).setStats(elapsed_time);
	}

	// NOTE: this drops all statistics of the library, including ones that
	// have not been written yet
	public static void resetLibraryFunctionStatistics(String library) {
		// The library table stays in place after clearing, so later lookups fill it again.
		getLibraryFunctionStatistics(library).clear();
	}

	public static Set<Date> getFunctionStatisticsDates(String library, String key) {
		// This returns the live key view of the date table, and it creates an empty table for the
		// key if none exists.
		return getFunctionStatistics(library, key).keySet();
	}

	/**
	 * Like its delegate, this creates an empty entry when none exists for the date.
	 */
	public static ServletFunctionStatistics getFunctionDateStatistics(String library, String key, Date date) {
		return getServletFunctionDateStatistics(library, key, date);
	}
}
