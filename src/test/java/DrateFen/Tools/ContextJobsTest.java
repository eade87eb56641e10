/*
 * Exercises annotation-driven servlet function metadata, request statistics kept per
 * LibOrgContext, per-thread lock objects and parameters, and the trace and log file helpers. The
 * empty static methods report and plain serve only as reflection targets, one annotated and one
 * not. Tests that install a new LibOrgContext rely on the later static calls reading their state
 * from that context.
 */
package DrateFen.Tools;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alrorel.libcontext.ClassSynchronizationManager;
import com.alrorel.libcontext.LibOrgContext;

/** L19 and L20: servlet function metadata and statistics, the org context and its helpers. */
class ContextJobsTest
{
	/**
	 * The first test reads these values back; under licenseRequired 6 it expects license 2 to pass
	 * and license 8 to fail.
	 */
	@ANServletFunction(adminLogon = true, menuID = "reports", licenseRequired = 6, validateToken = true)
	public static void report()
	{
	}

	public static void plain()
	{
	}

	@Test
	void servletFunctionsReadTheirAnnotation() throws Exception
	{
		Method report = ContextJobsTest.class.getMethod("report");
		Map<String, List<ServletFunction>> functions = new HashMap<String, List<ServletFunction>>();
		functions.put("report", Collections.singletonList(new ServletFunction("reports.Sales", report)));
		// Two entries under one name make a lookup by name alone ambiguous, so find returns null
		// for plain and needs the class name a.A to choose.
		functions.put("plain", Arrays.asList(new ServletFunction("a.A", ContextJobsTest.class.getMethod("plain")), new ServletFunction("b.B", report)));
		ServletFunction sf = ServletFunction.find(functions, "report");
		assertTrue(sf.adminLogon());
		assertTrue(sf.needToValidateToken());
		assertEquals("reports", sf.menuID());
		assertTrue(sf.allowedByLicense(2));
		assertFalse(sf.allowedByLicense(8));
		assertEquals(AccessEnum.none, sf.access());
		// The class name and the method name are joined with a colon.
		assertEquals("reports.Sales:report", sf.displayName());
		assertNull(ServletFunction.find(functions, "plain"));
		ServletFunction plain = ServletFunction.find(functions, "plain", "a.A");
		assertFalse(plain.adminLogon());
		// A method without the annotation yields an empty rule array, not null.
		assertEquals(0, plain.getResourceIsolationRules().length);
	}

	@Test
	void functionStatisticsAddUpPerOrgContext()
	{
		// A new context, so counts from earlier tests are not added in.
		LibOrgContext.setOrgContext(new LibOrgContext());
		Date day = new Date(0);
		ServletFunctionStatistics.setFunctionDateStatistics("lib", "report", day, 30);
		ServletFunctionStatistics.setFunctionDateStatistics("lib", "report", day, 50);
		ServletFunctionStatistics stats = ServletFunctionStatistics.getFunctionDateStatistics("lib", "report", day);
		// Calls timed at 30 and 50 give count 2, total 80 and maximum 50.
		assertEquals(2, stats.getRequestCount());
		assertEquals(80, stats.getTime());
		assertEquals(50, stats.getMaxTime());
		LibOrgContext.setOrgContext(new LibOrgContext());
		// The same day read under a replaced context starts again at zero.
		assertEquals(0, ServletFunctionStatistics.getFunctionDateStatistics("lib", "report", day).getRequestCount());
	}

	@Test
	void eachOrgContextHasItsOwnStateAndLocks() throws Exception
	{
		LibOrgContext first = new LibOrgContext();
		LibOrgContext.setOrgContext(first);
		first.setOrgSiteUrl("site1");
		Object lock = ClassSynchronizationManager.syncObject(String.class);
		assertSame(lock, ClassSynchronizationManager.syncObject(String.class));
		assertEquals(LibOrgContext.getOrgContext().getOrgSiteUrl(), "site1");
		// A one-element array carries the other thread's result out, since a lambda may capture
		// only effectively final locals.
		Object[] other_lock = new Object[1];
		Thread other = new Thread(() -> other_lock[0] = ClassSynchronizationManager.syncObject(String.class));
		other.start();
		// join makes the other thread's write visible before it is compared.
		other.join();
		assertNotSame(lock, other_lock[0]);

		Parameters p = new Parameters();
		LibGlobals.parameters.set(p);
		assertSame(p, LibGlobals.parameters.get());
		LibGlobals.removeAll();
		assertNull(LibGlobals.parameters.get());
	}

	@Test
	void traceAndLogFilesRecordWhatHappened(@TempDir Path dir) throws Exception
	{
		TraceDebug.setEnabled(true);
		TraceDebug.addFileName("Login.html");
		TraceDebug.addP("name", "Ann", null);
		String text = TraceDebug.toText();
		assertTrue(text.contains("Login.html") && text.contains("name") && text.contains("Ann"), text);
		TraceDebug.clear();
		// clear also switches tracing off.
		assertFalse(TraceDebug.isEnabled());

		LogFile log = new LogFile(dir.toString(), "app.txt");
		log.println(new Date(), "started");
		// Closed first so the line is on disk before it is read; only the separator and text are
		// checked, not the date's form.
		log.close();
		assertTrue(Files.readString(dir.resolve("app.txt")).contains(": started"));
	}
}
