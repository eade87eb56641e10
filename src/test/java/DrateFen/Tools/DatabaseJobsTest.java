/*
 * Runs the database-backed helpers on a fresh database per test: application log messages queued
 * to a table, record locks, auto-numbers from the AUTONUMBER table, a memory cache and database
 * sequences, the change-log queue with its disk overflow, data dictionary relations, and mail sent
 * to a GreenMail SMTP server. The @BeforeEach method installs a new LibOrgContext and a connection
 * manager on a newly named database. Tests borrow connections from dbcm and return them in finally
 * blocks; count and await read the database to see work finished by background threads.
 */
package DrateFen.Tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alrorel.libcontext.LibOrgContext;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import stubs.SqlServerStandIn;

/** L13 to L18 on the SQL Server stand-in (H2) and a served SMTP test server. */
class DatabaseJobsTest
{
	/**
	 * Static because JUnit makes a new instance for each test; the counter gives every test a
	 * database name of its own, jobs1, jobs2 and so on.
	 */
	static int databases = 0;
	DBConnectionManager dbcm;
	String url;

	@BeforeEach
	void database() throws Exception
	{
		LibOrgContext.setOrgContext(new LibOrgContext());
		url = SqlServerStandIn.createDatabase("jobs" + (++databases));
		dbcm = DBConnectionManager.createInstance("site_db", url, "sa", "sa", null, 3, 10, false, true);
	}

	/**
	 * The argument follows "from", so callers pass a table name with an optional where clause; the
	 * connection is returned even when the query fails.
	 */
	private long count(String sql) throws Exception
	{
		DBConnection dbc = dbcm.getConnection();
		try {
			DBRecord dbr = dbc.getRecordSet("select count(*) as n from " + sql);
			dbr.nextRecord();
			return dbr.getLong("n");
		} finally {
			dbcm.freeConnection(dbc);
		}
	}

	/**
	 * Polls up to 200 times at 50 ms, about ten seconds, then asserts once more so a timeout fails
	 * the test.
	 */
	private static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 200 && !condition.call(); i++)
			Thread.sleep(50);
		assertTrue(condition.call());
	}

	@Test
	void theApplicationLogIsWrittenAndReadBack(@TempDir Path logs) throws Exception
	{
		Hashtable<String, DBConnectionManager> instances = new Hashtable<String, DBConnectionManager>();
		AppLogger.openLoggingFile(logs.toString(), "tests");
		// Starts moving queued messages into application_log; the test sees them only by polling
		// that table.
		AppLogger.startUnqueueing("1.0", "127.0.0.1", 5, "site five", instances, url, "sa", "sa", 1, 10, true);
		try {
			AppLogger.error("boom");
			AppLogger.warn("careful");
			await(() -> count("application_log") == 2);
			List<AppMessageQ> messages = AppLogger.getMessages(new Date(), null, 10, instances);
			assertEquals(2, messages.size());
			// The first message returned is the error, which was logged first.
			assertEquals("boom", messages.get(0).message());
			// With enable_warn set, the first message returned is the warning.
			Parameters only_warnings = new Parameters();
			only_warnings.put("enable_warn", true);
			assertEquals("careful", AppLogger.getMessages(new Date(), only_warnings, 10, instances).get(0).message());

			// An SQL error the caller leaves uncleared is logged with the statements that led to it.
			DBConnection dbc = dbcm.getConnection();
			// The update names an absent table, so it throws; the connection is then freed with
			// its error left in place.
			assertThrows(java.sql.SQLException.class, () -> dbc.executeUpdate("update no_such_table set x=1"));
			dbcm.freeConnection(dbc);
			await(() -> count("application_log where message_type=" + AppMessageQ.msg_type_sql_error) == 1);
			// Index 2 is the third message, after the two logged above.
			AppMessageQ sql_error = AppLogger.getMessages(new Date(), null, 10, instances).get(2);
			assertEquals(AppMessageQ.msg_type_sql_error, sql_error.messageType());
			assertEquals(1, count("application_log where sql_statement_stack like '%update no_such_table set x=1%'"));
		} finally {
			// In finally so logging is closed even when an assertion fails.
			AppLogger.close();
		}
	}

	@Test
	void aRecordLockHasOneOwnerAtATime() throws Exception
	{
		// Owner 100 takes the lock; the next call shows the same owner may lock again, while owner
		// 200 is refused.
		assertTrue(SystemLock.lockRecord(dbcm, "customers", 5, 100, true));
		assertTrue(SystemLock.lockRecord(dbcm, "customers", 5, 100, true, 60000, true));
		assertFalse(SystemLock.lockRecord(dbcm, "customers", 5, 200, true));
		// checkLock gives null while the record is locked and a modification time once it is
		// unlocked.
		assertNull(SystemLock.checkLock(dbcm, "customers", 5));
		SystemLock.unlockRecord(dbcm, "customers", 5);
		Date modified = SystemLock.checkLock(dbcm, "customers", 5);
		assertNotNull(modified);
		// This lock and unlock by owner 200 leave the time held in modified out of date.
		assertTrue(SystemLock.lockRecord(dbcm, "customers", 5, 200, true));
		SystemLock.unlockRecord(dbcm, "customers", 5);

		// Saving over a change made since the record was read is refused.
		assertNotNull(SystemLock.lockRecordLock(dbcm, "customers", 5, 300, true, modified.getTime(), 1, "s1"));
		// With the stale time the lock is refused, giving non-null; with the current time read
		// here it is granted, giving null.
		Date now = SystemLock.checkLock(dbcm, "customers", 5);
		assertNull(SystemLock.lockRecordLock(dbcm, "customers", 5, 300, true, now.getTime(), 1, "s1"));
	}

	@Test
	void aLockHeldPastItsTimeIsReleased() throws Exception
	{
		// Null means session-a, owner 42, now holds the lock.
		assertNull(SystemLock.lockRecordLock(dbcm, "orders", 9, 100, true, 0, 42, "session-a"));
		// The sleep makes the lock older than the 10 ms passed below, so session-b may take it
		// over.
		Thread.sleep(50);
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		// System.out is captured to check that the takeover prints the previous holder, and
		// restored in finally.
		System.setOut(new java.io.PrintStream(printed, true));
		try {
			assertTrue(SystemLock.lockRecord(dbcm, "orders", 9, 200, true, 10, false, "session-b"));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("by session-a, owner_id 42"), printed.toString());
		// Session-b now holds the lock, so owner 100 is refused.
		assertFalse(SystemLock.lockRecord(dbcm, "orders", 9, 100, true));
	}

	@Test
	void autoNumbersComeFromTheTableAndItsCache() throws Exception
	{
		DBConnection dbc = dbcm.getConnection();
		try {
			// With no row yet, the pass key starts at 1 and counts up.
			assertEquals(BigDecimal.valueOf(1), AutoNumber.nextAutoNumber(dbc, AutoNumber.Key.pass_autonumber_key, 0));
			assertEquals(BigDecimal.valueOf(2), AutoNumber.nextAutoNumber(dbc, AutoNumber.Key.pass_autonumber_key, 0));
			assertEquals(BigDecimal.valueOf(9000001), AutoNumber.nextAutoNumber(dbc, AutoNumber.Key.reservation_autonumber_key, 3));

			// In a peak period a pooled key fetches a block and hands numbers out from memory.
			assertEquals(BigDecimal.valueOf(1000001), AutoNumber.nextAutoNumber(dbc, AutoNumber.Key.receipt_autonumber_key, 0, true, false));
			// The call above used the cache, so the table's next number is read to confirm a block
			// beyond 1000002 was reserved.
			DBRecord row = dbc.getRecordSet("select nextnumber from AUTONUMBER where tablename='RECEIPTNUMBER'");
			row.nextRecord();
			long after_block = row.getLong("nextnumber");
			assertTrue(after_block > 1000002, "a block was reserved: " + after_block);
			// The second number comes from memory: the table's value stays where the block left
			// it.
			assertEquals(BigDecimal.valueOf(1000002), AutoNumber.nextAutoNumber(dbc, AutoNumber.Key.receipt_autonumber_key, 0, true, false));
			row = dbc.getRecordSet("select nextnumber from AUTONUMBER where tablename='RECEIPTNUMBER'");
			row.nextRecord();
			assertEquals(after_block, row.getLong("nextnumber"));
			// Once the block is used up the cache refills, and the numbers run on without a gap.
			for (int i = 3; i <= 60; i++)
				assertEquals(BigDecimal.valueOf(1000000 + i), AutoNumber.nextAutoNumber(dbc, AutoNumber.Key.receipt_autonumber_key, 0, true, false));
			// A block that would run past the key's maximum goes on from its next starting number.
			dbc.executeUpdate("insert into AUTONUMBER (tablename, nextnumber) values ('NOMONEYNUMBER', 3999998)");
			// Starting from 3999998, each of five draws must stay at or below 3999999 or lie above
			// 300000000.
			for (int i = 0; i < 5; i++) {
				long number = AutoNumber.nextAutoNumber(dbc, AutoNumber.Key.no_money_receipt_autonumber_key, 0, true, false).longValue();
				assertTrue(number <= 3999999 || number > 300000000, "in range: " + number);
			}
		} finally {
			dbcm.freeConnection(dbc);
		}
	}

	@Test
	void sequencesAreCreatedOnFirstUseAndRestartPastTheirLimit() throws Exception
	{
		// Switches this context's auto-numbers to database sequences.
		LibOrgContext.getOrgContext().setUseDBSequencesForAutoNumbers(true);
		DBConnection dbc = dbcm.getConnection();
		try {
			dbc.executeUpdate("insert into AUTONUMBER (tablename, nextnumber) values ('PERMITNUMBER', 41)");
			// The sequence starts at the table's value 41.
			assertEquals(BigDecimal.valueOf(41), AutoNumber.nextAutoNumber(dbc, AutoNumber.Key.permit_autonumber_key, 0));
			assertEquals(BigDecimal.valueOf(42), AutoNumber.nextAutoNumber(dbc, AutoNumber.Key.permit_autonumber_key, 0));

			dbc.executeUpdate("insert into AUTONUMBER (tablename, nextnumber) values ('RECEIPTNUMBER7', 1999999)");
			// The row with suffix 7 serves the receipt key called with 7; after 1999999 the next
			// number is 100000001.
			assertEquals(BigDecimal.valueOf(1999999), AutoNumber.nextAutoNumber(dbc, AutoNumber.Key.receipt_autonumber_key, 7));
			assertEquals(BigDecimal.valueOf(100000001), AutoNumber.nextAutoNumber(dbc, AutoNumber.Key.receipt_autonumber_key, 7));
			assertNull(dbc.getSqlError());
		} finally {
			dbcm.freeConnection(dbc);
		}
	}

	/** A change log record of the caller's: one row to insert. */
	static class Visit implements ChangeLogRecord, Serializable
	{
		/**
		 * Visits are serializable so records beyond the memory queue can go to the disk file
		 * checked below.
		 */
		private static final long serialVersionUID = 1L;
		/**
		 * Shared by all instances; a count of 0 lets writeDB go straight through unless a test
		 * installs a closed latch.
		 */
		static CountDownLatch gate = new CountDownLatch(0);
		final int id;

		Visit(int id)
		{
			this.id = id;
		}

		@Override
		public void writeDB(DBConnection con) throws Exception
		{
			// Waits at most 20 seconds and ignores whether the latch opened, so a test that never
			// counts down cannot hold the writer longer.
			gate.await(20, TimeUnit.SECONDS);
			con.executeUpdate("insert into visits (id) values (" + con.put(id) + ")");
		}
	}

	@Test
	void changeLogRecordsAreWrittenInOrderEvenPastTheMemoryQueue(@TempDir Path queue_dir) throws Exception
	{
		DBConnection dbc = dbcm.getConnection();
		// The identity column n numbers rows in insert order, which the last check compares with
		// id to prove the order.
		dbc.executeUpdate("create table visits (n int identity, id int)");
		dbcm.freeConnection(dbc);
		Hashtable<String, DBConnectionManager> instances = new Hashtable<String, DBConnectionManager>();
		instances.put("site_db", dbcm);
		// A closed latch holds the writer at the first record, so the 1200 queued records overflow
		// to disk.
		Visit.gate = new CountDownLatch(1);
		ChangeLogQManager.startThread(queue_dir.toString(), instances);
		try {
			List<ChangeLogRecord> visits = new ArrayList<ChangeLogRecord>();
			for (int i = 1; i <= 1200; i++)
				visits.add(new Visit(i));
			ChangeLogQManager.queueAdd(visits);
			assertTrue(Files.size(queue_dir.resolve("ANDiskChangeLogQ")) > 0);
			// Opening the latch lets the writer drain both memory and disk.
			Visit.gate.countDown();
			await(() -> count("visits") == 1200);
			assertEquals(0, count("visits v where v.id <> v.n"));
		} finally {
			ChangeLogQManager.stopThread();
		}
	}

	@Test
	void dataDictionaryRelationsAreReadOnce() throws Exception
	{
		DBConnection dbc = dbcm.getConnection();
		try {
			// Inserts one relation from Passes.Customer_ID to Customers.
			dbc.executeUpdate("insert into DDRelations values ('Passes', 'Customer_ID', 'Customers', 1, 1, 0)");
			assertEquals(1, DDRelation.fetch(dbc).size());
			// Table names match regardless of case.
			assertEquals(1, DDRelation.getForeignKeys(dbc, "passes").size());
			// A table with no foreign keys gives null rather than an empty list, while the same
			// relation appears as one delete constraint on Customers.
			assertNull(DDRelation.getForeignKeys(dbc, "customers"));
			assertEquals(1, DDRelation.getDeleteConstraints(dbc, "customers").size());
		} finally {
			dbcm.freeConnection(dbc);
		}
	}

	@Test
	void emailGoesOutButNotToBlacklistedAddresses(@TempDir Path dir) throws Exception
	{
		GreenMail smtp = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			DBConnection dbc = dbcm.getConnection();
			dbc.executeUpdate("insert into email_blacklist values ('blocked@example.com', 0)");
			// Loads the blacklist from the table before any send.
			Email.init(dbc);
			dbcm.freeConnection(dbc);
			assertTrue(Email.initializedBlackList());
			// Two recipients are given, but the assertions below expect only the first, since the
			// second is on the blacklist.
			Email.sendEmail("localhost", smtp.getSmtp().getPort(), "Front Desk <desk@example.com>", "ann@example.com, blocked@example.com",
					"Your receipt", "Thank you Ann\nEMPTY_FIELD\nTotal: $12.50\nPaid by card & cash");
			assertTrue(smtp.waitForIncomingEmail(20000, 1));
			MimeMessage message = smtp.getReceivedMessages()[0];
			assertEquals("Your receipt", message.getSubject());
			assertEquals(1, message.getAllRecipients().length);
			assertEquals("ann@example.com", message.getAllRecipients()[0].toString());
			// The first body part holds the text; carriage returns from the mail line endings are
			// stripped before comparing, and the EMPTY_FIELD line is expected to be gone.
			String text = (String) ((javax.mail.Multipart) message.getContent()).getBodyPart(0).getContent();
			assertEquals("Thank you Ann\nTotal: $12.50\nPaid by card & cash", text.replace("\r", "").trim());
			// validateEmail returns null for a valid address and a message otherwise.
			assertNull(Email.validateEmail("ann@example.com"));
			assertNotNull(Email.validateEmail("ann@@example"));

			// A file from disk and bytes added by name are both attached.
			Path file = Files.writeString(dir.resolve("plan.txt"), "from disk");
			FileAttachement files = new FileAttachement(file.toString());
			files.addAttachment("in memory".getBytes(), "memo.txt");
			Email.sendEmail("localhost", smtp.getSmtp().getPort(), "desk@example.com", "ann@example.com", null, null, "Papers", "<p>Attached</p>", files);
			assertTrue(smtp.waitForIncomingEmail(20000, 2));
			javax.mail.Multipart parts = (javax.mail.Multipart) smtp.getReceivedMessages()[1].getContent();
			// Body, file from disk and the named bytes make three parts, in that order.
			assertEquals(3, parts.getCount());
			assertEquals("memo.txt", parts.getBodyPart(2).getFileName());
			assertEquals("in memory", new String(parts.getBodyPart(2).getInputStream().readAllBytes()));
		} finally {
			// Both the mail thread and the server are stopped even if an assertion fails.
			Email.stopThread();
			smtp.stop();
		}
	}
}
