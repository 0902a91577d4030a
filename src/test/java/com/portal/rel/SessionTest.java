package com.portal.rel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 2, 3 and 5: refusals, -override, and waiting for a load of the same
 * partition set, each run as a user runs pin_rel.
 */
public class SessionTest {

	@Before
	public void setUp() throws Exception {
		RelRun.freshDatabase();
	}

	private static void assertRefused(RelRun run, String code, String message) {
		assertEquals(run.err, 1, run.exitCode);
		assertTrue(run.err, run.err.contains("REL Driver: " + code));
		assertTrue(run.err, run.err.contains(message));
	}

	@Test
	public void refusesBadInputFiles() throws Exception {
		RelRun run = new RelRun();
		String file = run.input("twice.out", 10001);
		assertEquals(0, run.run(file).exitCode);
		assertRefused(run.run(file), "1029", "has already been processed");
		String text = new String(Files.readAllBytes(run.dir.resolve(file)));
		// Dropping the first line removes the header record.
		Files.write(run.dir.resolve("noheader.out"), text.substring(text.indexOf('\n') + 1).getBytes());
		assertRefused(run.run("noheader.out"), "1021", "does not start with a header record of type 010");
		// poid_db 2 is not this database's 1.
		Files.write(run.dir.resolve("otherdb.out"), text.replace("\t1 /account", "\t2 /account").getBytes());
		assertRefused(run.run("otherdb.out"), "1020", "The poid_db 2 in the input file does not belong to this database (1).");
	}

	@Test
	public void waitsRefusesAndOverridesARunningLoad() throws Exception {
		RelRun first = new RelRun();
		// sqlldr's exit code is kept, but the wait of 60 s holds the load at status 80 while the
		// other runs start.
		first.script("slow_sqlldr", "sqlldr \"$@\"; rc=$?; sleep 60; exit $rc")
				.set("infranet.rel.default.load_util", "./slow_sqlldr direct=true");
		String file = first.input("running.out", 10001, 10002, 10003);
		Process running = first.start(file);
		first.awaitStatus(file, "80");

		assertRefused(first.run(file), "1030", "is being processed by another session");

		RelRun waiting = new RelRun();
		// Another file waits on the running load. The assert below shows the timeout counts in
		// milliseconds: refused with 1028 after at least 1.5 s, leaving batch status 1.
		waiting.set("infranet.rel.polling_time_out", "1500");
		long before = System.currentTimeMillis();
		assertRefused(waiting.run(waiting.input("waiting.out", 10001)), "1028", "Timed out waiting");
		assertTrue(System.currentTimeMillis() - before >= 1500);
		assertEquals("1", waiting.batchStatus("waiting.out"));

		running.destroy();
		running.waitFor();
		// The killed run's session is left open; -override takes it over, with the default load
		// utility back.
		first.set("infranet.rel.default.load_util", null).run("-override", file);
		assertEquals(first.err, 0, first.exitCode);
		assertEquals("0", first.batchStatus(file));
		assertEquals("3", RelRun.query("select count(*) from event_t"));
		assertEquals("1.500000", RelRun.query("select current_bal from bal_grp_sub_bals_t where obj_id0 = 20001"));
	}
}
