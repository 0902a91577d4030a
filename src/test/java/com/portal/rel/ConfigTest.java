/*
 * Runs pin_rel in its own process with a changed command line or Infranet.properties, and checks
 * that each bad setting is refused the same way. A refusal means exit code 1, a REL Driver code
 * and message on standard error, and the exit line on standard output. Each RelRun works on its
 * own copy of the application folder. Its set calls stack, so later runs in a test keep the
 * earlier changes.
 */
package com.portal.rel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The command line and Infranet.properties rules: each refusal exits 1 with
 * its own code and message.
 */
public class ConfigTest {

	/**
	 * The captured stderr or stdout is the assertion message, so a failed check shows what pin_rel
	 * printed.
	 */
	private static void assertRefused(RelRun run, String code, String message) {
		assertEquals(run.err, 1, run.exitCode);
		assertTrue(run.err, run.err.contains("REL Driver: " + code));
		assertTrue(run.err, run.err.contains(message));
		assertTrue(run.out, run.out.contains("Exiting with return code: 1"));
	}

	@Test
	public void refusesAnEmptyCommandLine() throws Exception {
		assertRefused(new RelRun().run(), "1026", "An invalid command-line was provided.");
	}

	@Test
	public void refusesMissingAndEmptyMandatoryKeys() throws Exception {
		RelRun run = new RelRun();
		assertRefused(run.set("infranet.rel.dbname", null).run("x.out"), "1031",
				"The infranet.rel.dbname key is missing from the properties file.");
		assertRefused(run.set("infranet.rel.dbname", "-").run("x.out"), "1032",
				"The infranet.rel.dbname value is missing from the properties file.");
	}

	@Test
	public void refusesBadNumbers() throws Exception {
		RelRun run = new RelRun();
		assertRefused(run.set("infranet.rel.updater_threads", "two").run("x.out"), "1036",
				"The value of infranet.rel.updater_threads is not a valid number.");
		assertRefused(run.set("infranet.rel.updater_threads", "-1").run("x.out"), "1035",
				"The updater threads value -1 is not valid. It must be between 1 and 8");
		// updater_threads is set back to a valid 2 because the line above left it at -1, which
		// would be refused before the partition set number is looked at.
		assertRefused(run.set("infranet.rel.updater_threads", "2").set("infranet.rel.partition_set_number", "8")
				.run("x.out"), "1003", "The partition set number 8 is out of range. It must be between 1 and 7.");
	}

	@Test
	public void refusesAnUnreachableDatabase() throws Exception {
		RelRun run = new RelRun();
		// Nothing is expected to listen on port 1 of the loopback address, so the run must stop at
		// the connection with 1011.
		run.set("infranet.rel.dbname", "127.0.0.1:1/pin").run(run.input("x.out", 10001));
		assertRefused(run, "1011", "Could not connect to the database.");
	}
}
