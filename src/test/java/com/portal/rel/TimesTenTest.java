/*
 * Runs a three-record load with -timesten tt1, pointing the tt1 data store keys at the same
 * MariaDB database and the class's updater at pin_rel_tt_updater_sp. It checks that balances
 * change as in a normal load. At log level 3, the log must also hold the TimesTen updater thread's
 * return code and the procedure's DBMS_OUTPUT lines.
 */
package com.portal.rel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 7: -timesten runs the update threads on the data store, and at log
 * level 3 the procedure's DBMS_OUTPUT lines reach the log.
 */
public class TimesTenTest {

	@Test
	public void updatesOnTheDataStore() throws Exception {
		RelRun.freshDatabase();
		RelRun run = new RelRun();
		run.set("infranet.rel.dbname.tt1", "127.0.0.1:3307/pin").set("infranet.rel.userid.tt1", "pin")
				.set("infranet.rel.password.tt1", "pin").set("infranet.log.level", "3")
				.set("infranet.rel.storable_class.event_delayed_session_gprs.updater_sproc",
						"pin_rel_tt.pin_rel_tt_updater_sp");
		run.run("-timesten", "tt1", run.input("tt.out", 10001, 10002, 10001));
		assertEquals(run.err, 0, run.exitCode);
		assertEquals("0", run.batchStatus("tt.out"));
		// 10001 has two records of 1.5, giving 3.0 on 20001.
		assertEquals("3.000000", RelRun.query("select current_bal from bal_grp_sub_bals_t where obj_id0 = 20001"));
		assertEquals("1.500000", RelRun.query("select current_bal from bal_grp_sub_bals_t where obj_id0 = 20002"));
		String log = run.log();
		assertTrue(log.contains("RELUpdaterThread_TimesTen: The update stored procedure for thread Update SP Thread 1"
				+ " completed with return code: 0"));
		assertTrue(log, log.contains("RELDbmsOutput: pin_rel_tt_updater_sp: session"));
		assertTrue(log, log.contains(" done, return code 0"));
	}
}
