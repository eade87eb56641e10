/*
 * Collects debug entries per thread, either file names or key/value/stack triples, in a list held
 * by a ThreadLocal instance, and renders them as text. The enabled flag is shared by all threads,
 * but only clear consults it; the add methods and toText record and print regardless of it.
 */
package DrateFen.Tools;

import java.util.ArrayList;
import java.util.List;

public class TraceDebug {
	
	@TrulyStatic("Valid static ThreadLocal, not org-specific")
	private static ThreadLocal<TraceDebug> instance = new ThreadLocal<TraceDebug>();
	private List<Object> trace = null;
	@TrulyStatic("For expected use in development, it should be okay to not be org-specific")
	private static boolean enabled = false;

	public static void setEnabled(boolean b) {
		enabled = b;
	}
	
	public static boolean isEnabled() {
		return enabled;
	}
		
	/*
	 * clear trace debug and disable it
	 */
	public static void clear() {
		// When disabled, clear does nothing, so entries added meanwhile stay in the thread's list.
		if(!enabled) {
			return;
		}

		getTrance().clear();
		enabled = false;
	}
	
	public static void addFileName(String fileName) {
		getTrance().add(fileName);
	}

	public static void addP(String key, String value, String stackTrace) {
		// Stored as a 3-element array; toText tells entry kinds apart by type, String or String[].
		getTrance().add(new String[] {key, value, stackTrace});
	}

	public static void addP(String key, boolean value, String stackTrace) {
		addP(key, value ? "true" : "false", stackTrace);
	}

	private static TraceDebug getInstance() {
		// Lazily creates one instance per thread; no method here removes it from the ThreadLocal.
		TraceDebug i = instance.get();
		if (i == null) {
			i = new TraceDebug();
			instance.set(i);
		}
		
		return i;
	}
	
	private static List<Object> getTrance() {
		TraceDebug td = getInstance();
		if(td.trace == null) {
			td.trace = new ArrayList<Object>();
		}
		return td.trace;
	}
	
	public static String toText() {
		StringBuilder s = new StringBuilder();
		if(!getTrance().isEmpty()) {
			s.append("\n**********************************************************\n");
			for(Object l: getTrance()) {
				if(l instanceof String)
					s.append("File : ").append(l.toString()).append("\n");
				if(l instanceof String[]) {
					String[] ll = (String[]) l; 
					s.append("P : ").append(ll[0]).append("\n")
					.append("-------------------------------------------\n")
					.append("    ").append(ll[1]).append("\n")
					.append("-------------------------------------------\n");
					// A null stack trace prints a blank line in its place.
					if(ll[2] == null)
						s.append("\n");
					else
						s.append("    ").append(ll[2]);
				}
				s.append("======================================================\n");
			}
		}
		return s.toString();
				
	}
}
