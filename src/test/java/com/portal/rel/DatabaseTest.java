/*
 * Calls the REL's Java database services and update threads directly against a freshly loaded
 * MariaDB in Oracle mode, bypassing the command line. setUp rebuilds the database before every
 * test and fills an RELConfig for the GPRS delayed class, which the thread helpers share. The
 * insert helpers write events, balance impacts and rel_sub_processes_t range rows. The pre-updater
 * and updater threads are then run on the test thread, and the tests read their error codes and
 * the rows they changed.
 */
package com.portal.rel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.Before;
import org.junit.Test;

/**
 * The database side through the Java code that calls it: pin_sequence, the
 * partitions, the consistency check and the pin_rel procedures.
 */
public class DatabaseTest {

	private static final String GPRS = "/event/delayed/session/gprs";

	private RELConfig mConfig;

	@Before
	public void setUp() throws Exception {
		RelRun.freshDatabase();
		mConfig = new RELConfig();
		mConfig.setUserId("pin");
		mConfig.setPassword("pin");
		mConfig.setDatabaseName("127.0.0.1:3307/pin");
		mConfig.setStorableClass(GPRS);
		mConfig.setSingleRowEventEnabled("0");
		mConfig.setUseEndTime(1);
		mConfig.setPreupdaterBatchSize(2);
		mConfig.setUpdaterBatchSize(2);
	}

	@Test
	public void reservesAPoidRangeWithItsPartitionBits() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		try (Connection connection = RelRun.connect()) {
			// The assertions fix the shape of the range: end minus start is 4 times incrementBy,
			// which is between 1 and 20. Bits 44 to 59 hold the day number, now / 86400 (for
			// example 1,700,000,000 s gives day 19675). Bits 60 and up hold the 3 passed here.
			PoidRange range = RELServices.fetchPoidRange(connection, "ORACLE", 5, now, 3, GPRS, 20);
			assertTrue(range.incrementBy >= 1 && range.incrementBy <= 20);
			assertEquals(BigInteger.valueOf(4L * range.incrementBy), range.endPoid.subtract(range.startPoid));
			assertEquals(now / 86400, range.startPoid.shiftRight(44).longValue() & 0xFFFF);
			assertEquals(3, range.startPoid.shiftRight(60).intValue());
			// A second reservation in partition 0 must start past the first range's end once that
			// end's partition bits, 3 << 60, are taken off.
			PoidRange next = RELServices.fetchPoidRange(connection, "ORACLE", 1, now, 3, "/event/session", 20);
			assertTrue(next.startPoid.compareTo(range.endPoid.subtract(BigInteger.valueOf(3).shiftLeft(60))) > 0);
			assertEquals(0, next.startPoid.shiftRight(60).intValue());
			try {
				// A maximum one below the increment just granted must be refused with 1037, not
				// silently honoured.
				RELServices.fetchPoidRange(connection, "ORACLE", 5, now, 1, GPRS, range.incrementBy - 1);
				fail("an increment above the maximum was taken");
			} catch (RELException e) {
				assertEquals(1037, e.getErrorCode());
			}
		}
	}

	@Test
	public void findsThePartitionOfADelayedClass() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		try (Connection connection = RelRun.connect()) {
			// event_t resolves to PARTITION_LAST for the current time, while event_bal_impacts_t
			// has no PARTITION_LAST_PIN and is refused with 1018.
			assertEquals("PARTITION_LAST", RELServices.fetchPartition(connection, now, mConfig, "event_t"));
			try {
				RELServices.fetchPartition(connection, now, mConfig, "event_bal_impacts_t");
				fail("a table without PARTITION_LAST_PIN was taken");
			} catch (RELException e) {
				assertEquals(1018, e.getErrorCode());
			}
		}
	}

	/**
	 * One event plus one balance impact of resource 100 for it. The amount is spliced in as SQL
	 * text, so decimals such as 1.5 keep their exact form.
	 */
	private void addEvent(long poid, long account, String amount) throws Exception {
		RelRun.execute("insert into event_t (poid_db, poid_id0, account_obj_id0) values (1, " + poid + ", "
				+ account + ")");
		RelRun.execute("insert into event_bal_impacts_t (obj_id0, account_obj_id0, resource_id, amount) values ("
				+ poid + ", " + account + ", 100, " + amount + ")");
	}

	/**
	 * Every range starts at status 105 with nothing processed. The threads move it to 100 on
	 * success or 102 on error, as the tests below check.
	 */
	private void addRange(long session, long thread, long start, long end) throws Exception {
		RelRun.execute("insert into rel_sub_processes_t (obj_id0, rec_id, start_poid_id0, end_poid_id0, status,"
				+ " num_processed, num_sub_bal_processed) values (" + session + ", " + thread + ", " + start + ", "
				+ end + ", 105, 0, 0)");
	}

	/**
	 * run() is called instead of start(), so the thread body runs on the test thread and
	 * getErrorCode is final on return.
	 */
	private int runPreUpdater(long session, long thread) {
		RELThread t = new RELPreUpdaterThread(session, thread, "pin_rel.pin_rel_pre_updater_sp", mConfig, "pre");
		t.run();
		return t.getErrorCode();
	}

	private int runUpdater(long session, long thread) {
		RELThread t = new RELUpdaterThread(session, thread, "pin_rel.pin_rel_updater_sp", mConfig, "upd", 1);
		t.run();
		return t.getErrorCode();
	}

	/**
	 * Range 1 holds only accounts 10001 and 10002 and succeeds. Range 2 adds 99999, which has no
	 * account, so it fails with 7001, status 102 and the account in status_msg. Thread 3 has no
	 * row and gives 7002.
	 */
	@Test
	public void preUpdaterChecksTheAccountsOfItsRange() throws Exception {
		addEvent(101, 10001, "1");
		addEvent(102, 10002, "1");
		addEvent(103, 99999, "1");
		addRange(1, 1, 101, 102);
		addRange(1, 2, 101, 103);
		assertEquals(0, runPreUpdater(1, 1));
		assertEquals("100", RelRun.query("select status from rel_sub_processes_t where rec_id = 1"));
		assertEquals(7001, runPreUpdater(1, 2));
		assertEquals("102", RelRun.query("select status from rel_sub_processes_t where rec_id = 2"));
		assertTrue(RelRun.query("select status_msg from rel_sub_processes_t where rec_id = 2").contains("99999"));
		assertEquals(7002, runPreUpdater(1, 3));
	}

	@Test
	public void updaterAppliesImpactsOnceAcrossARerun() throws Exception {
		RelRun.execute("insert into account_t values (1, 10004, '/account', 0, 'NO-BALANCE-GROUP')");
		addEvent(201, 10001, "1.5");
		addEvent(202, 10001, "2");
		addEvent(203, 10004, "7");
		addEvent(204, 10002, "3");
		addRange(2, 1, 201, 204);
		// Account 10004 exists but has no balance group, so the run stops with 8001 after two
		// events. Events 201 and 202 are applied, 1.5 + 2 = 3.5 on group 20001, and 2 is recorded
		// as processed.
		assertEquals(8001, runUpdater(2, 1));
		assertEquals("102", RelRun.query("select status from rel_sub_processes_t where rec_id = 1"));
		assertEquals("2", RelRun.query("select num_processed from rel_sub_processes_t where rec_id = 1"));
		assertEquals("3.500000", RelRun.query("select current_bal from bal_grp_sub_bals_t where obj_id0 = 20001"));

		// Once 10004 gets group 20004, two more runs of the same range succeed. 20001 stays at 3.5
		// while 20004 and 20002 get 7 and 3 once each, so impacts already applied are never
		// applied again.
		RelRun.execute("insert into bal_grp_t values (1, 20004, '/balance_group', 0, 1, 10004)");
		assertEquals(0, runUpdater(2, 1));
		assertEquals(0, runUpdater(2, 1));
		assertEquals("3.500000", RelRun.query("select current_bal from bal_grp_sub_bals_t where obj_id0 = 20001"));
		assertEquals("7.000000", RelRun.query("select current_bal from bal_grp_sub_bals_t where obj_id0 = 20004"));
		assertEquals("3.000000", RelRun.query("select current_bal from bal_grp_sub_bals_t where obj_id0 = 20002"));
		assertEquals("100", RelRun.query("select status from rel_sub_processes_t where rec_id = 1"));
		// Session 2 has no thread 9 row, which gives 8002.
		assertEquals(8002, runUpdater(2, 9));
	}

	/**
	 * Both sessions have a thread 1 row, so the handler must key on session and thread together.
	 * Changing session 2's row leaves session 1's at 105 and 0.
	 */
	@Test
	public void statusTableUpdatesOnlyTheSessionsOwnRow() throws Exception {
		addRange(1, 1, 101, 102);
		addRange(2, 1, 201, 202);
		try (Connection connection = RelRun.connect()) {
			RELStatusTableHandler handler = new RELStatusTableHandler(connection);
			assertEquals(2, handler.getNumRows());
			handler.updateRowColValue(2, 1, RELStatusTableHandler.STATUS_COL, RELStatusTableHandler.UPDATE_ERROR);
			handler.updateRowColValue(2, 1, RELStatusTableHandler.NUM_PROCESSED_COL, 5L);
			assertEquals("102", handler.getRowColValue(2, 1, RELStatusTableHandler.STATUS_COL));
			assertEquals("5", handler.getRowColValue(2, 1, RELStatusTableHandler.NUM_PROCESSED_COL));
			assertEquals("105", handler.getRowColValue(1, 1, RELStatusTableHandler.STATUS_COL));
			assertEquals("0", handler.getRowColValue(1, 1, RELStatusTableHandler.NUM_PROCESSED_COL));
		}
	}

	/**
	 * Table 3 is event_missing_t, which gets a control file copied from event_t but has no
	 * database table. The consistency check therefore exits 10 with 10001 and leaves the batch at
	 * status 1.
	 */
	@Test
	public void consistencyCheckRefusesAMissingTable() throws Exception {
		RelRun run = new RelRun();
		run.set("infranet.rel.storable_class.event_delayed_session_gprs.number_of_tables", "3")
				.set("infranet.rel.storable_class.event_delayed_session_gprs.table.3.name", "event_missing_t");
		Files.copy(run.dir.resolve("event_t.ctl"), run.dir.resolve("event_missing_t.ctl"));
		run.run(run.input("check.out", 10001));
		assertEquals(run.err, 10, run.exitCode);
		assertTrue(run.err, run.err.contains("Database Consistency Check: 10001"));
		assertTrue(run.err, run.err.contains("found a table that does not exist"));
		assertEquals("1", run.batchStatus("check.out"));
	}

}
