/*
 * Pushes one input file through a series of runs that each fail in a later phase, then a run that
 * succeeds. All runs share one RelRun, so property changes carry over. Each failure checks the
 * exit code, the component code and message, and the batch status left behind. The final run
 * checks that events and balances end correct exactly once despite the earlier partial work.
 */
package com.portal.rel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/**
 * Job 4: a failure of each phase exits with its component's code and leaves
 * the session in its error state; a rerun of the same file resumes.
 */
public class RetryTest {

	private static void assertFailed(RelRun run, int exitCode, String code, String message) {
		assertEquals(run.err, exitCode, run.exitCode);
		assertTrue(run.err, run.err.contains(": " + code));
		assertTrue(run.err, run.err.contains(message));
	}

	@Test
	public void failsEachPhaseThenResumes() throws Exception {
		RelRun.freshDatabase();
		RelRun.execute("insert into account_t values (1, 10004, '/account', 0, 'NO-BALANCE-GROUP')");
		RelRun run = new RelRun();
		String file = "retry.out";
		run.input(file, 10001, 10002, 10004);
		// A preprocess script exiting 150 gives 4150. With a custom error code file that does not
		// exist, the message names that file instead.
		run.script("refuse.sh", "exit 150").set("infranet.rel.default.preprocess_script", "./refuse.sh");
		assertFailed(run.run(file), 4, "4150", "The preprocess script refused the input file");
		assertEquals("1", run.batchStatus(file));
		run.set("infranet.rel.custom_error_codes", "missing.properties");
		assertFailed(run.run(file), 4, "4150", "Please update missing.properties");
		run.set("infranet.rel.custom_error_codes", "custom_error_codes.properties");

		run.set("infranet.rel.default.preprocess_script", "./pin_rel_preprocess_cdr.pl");
		// Writing ten where resource 100 stood makes the load utility reject rows, giving 5002,
		// status 1 and no events.
		Files.write(run.dir.resolve(file), new String(Files.readAllBytes(run.dir.resolve(file)))
				.replace("\t100\t1.5\n", "\tten\t1.5\n").getBytes());
		assertFailed(run.run(file), 5, "5002", "The load utility rejected rows of " + file);
		assertEquals("1", run.batchStatus(file));
		assertEquals("0", RelRun.query("select count(*) from event_t"));

		// The file is rewritten with account 99999, which fails the pre-updater with 7001 and
		// leaves status 8 and still no events.
		run.input(file, 10001, 10002, 99999);
		assertFailed(run.run(file), 7, "7001", "found an event whose account does not exist");
		assertEquals("8", run.batchStatus(file));
		assertEquals("0", RelRun.query("select count(*) from event_t"));

		// With an updater batch size of 1, 10001 and 10002 are applied before 10004 fails for lack
		// of a balance group. That is why 20002 already holds 1.5, and log level 3 lets the
		// failure script's result reach the log.
		run.set("infranet.rel.default.updater_batch_size", "1").set("infranet.log.level", "3");
		run.input(file, 10001, 10002, 10004);
		assertFailed(run.run(file), 8, "8001", "found an account that has no balance group");
		assertEquals("2", run.batchStatus(file));
		assertTrue(run.log().contains("The failure script completed with return code: 0"));
		assertEquals("1.500000", RelRun.query("select current_bal from bal_grp_sub_bals_t where obj_id0 = 20002"));

		// After 10004 gets group 20004, the rerun resumes and every group holds 1.5, so impacts
		// from the failed run are not counted twice.
		RelRun.execute("insert into bal_grp_t values (1, 20004, '/balance_group', 0, 1, 10004)");
		assertEquals(run.err, 0, run.run(file).exitCode);
		assertEquals("0", run.batchStatus(file));
		assertEquals("3", RelRun.query("select count(*) from event_t"));
		for (String balanceGroup : new String[] { "20001", "20002", "20004" }) {
			assertEquals("1.500000", RelRun.query("select current_bal from bal_grp_sub_bals_t where obj_id0 = "
					+ balanceGroup));
		}
	}
}
