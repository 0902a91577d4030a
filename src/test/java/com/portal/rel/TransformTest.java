/*
 * Loads a CSV file through the transform script chosen by its .csv extension. It then checks that
 * a .bad file, whose script exits 2, ends with exit code 3 and 3002.
 */
package com.portal.rel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/**
 * Job 6: a file whose extension has a transform script is turned into the
 * loader's format (.trn), moved to the storable class's interim directory
 * (PIN_REL_TRANSFORM_CDR) and loaded; a failing script ends with 3000 + its code.
 */
public class TransformTest {

	@Test
	public void transformsByExtension() throws Exception {
		RelRun.freshDatabase();
		RelRun run = new RelRun();
		// csv2rel.sh writes a header naming PIN_REL_TRANSFORM_CDR, one detail record per CSV line
		// (account, then amount, with the current time as start and end) and a trailer with the
		// record count.
		run.script("csv2rel.sh", "awk -F, -v t=\"$(date +%s)\" '"
				+ "BEGIN { printf \"010\\t\\tS\\tR\\t1\\t\\t%s\\t\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tPIN_REL_TRANSFORM_CDR"
				+ "\\t\\t/event/delayed/session/gprs\\t\\t\\t0\\n\", t }\n"
				+ "{ printf \"020\\t1 /account %s 0\\t%s\\t%s\\t100\\t%s\\n\", $1, t, t, $2; n++ }\n"
				+ "END { printf \"090\\t\\t\\t\\t\\t\\t%d\\n\", n }' \"$1\" > \"$2\"")
				.script("broken.sh", "exit 2")
				.set("infranet.rel.file_extension.csv.transform_script", "./csv2rel.sh")
				.set("infranet.rel.file_extension.bad.transform_script", "./broken.sh")
				.set("infranet.rel.storable_class.event_delayed_session_gprs.interim_directory", "interim");
		Files.createDirectory(run.dir.resolve("interim"));
		// classid_values.txt is copied into the interim folder as well, because the transformed
		// file is loaded from there.
		Files.copy(run.dir.resolve("classid_values.txt"), run.dir.resolve("interim/classid_values.txt"));
		// Accounts 10001 and 10003 get 2.5 and 4, checked below on groups 20001 and 20003.
		Files.write(run.dir.resolve("calls.csv"), "10001,2.5\n10003,4\n".getBytes());
		run.run("calls.csv");
		assertEquals(run.err, 0, run.exitCode);
		assertEquals("2", RelRun.query("select count(*) from event_t"));
		assertEquals("2.500000", RelRun.query("select current_bal from bal_grp_sub_bals_t where obj_id0 = 20001"));
		assertEquals("4.000000", RelRun.query("select current_bal from bal_grp_sub_bals_t where obj_id0 = 20003"));
		// The .trn file must be gone from both the run folder and the interim folder after the
		// load.
		assertFalse(Files.exists(run.dir.resolve("calls.csv.trn")));
		assertFalse(Files.exists(run.dir.resolve("interim/calls.csv.trn")));

		Files.write(run.dir.resolve("calls.bad"), "10001,1\n".getBytes());
		run.run("calls.bad");
		assertEquals(3, run.exitCode);
		assertTrue(run.err, run.err.contains("Transform Script: 3002"));
	}
}
