/*
 * Loads generated rated-event files through pin_rel end to end, each in its own process on a
 * freshly loaded database, and checks the rows, balances and files left behind. The first test
 * follows the batch row, found by input file name, to the poid range it owns and checks each
 * event's fixed columns and impacts. The others change one setting (virtual columns, the field
 * delimiter or an extra table) and check that the load still succeeds.
 */
package com.portal.rel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 1: a rated-event file loaded end to end, with the control files rewritten
 * (job 9), as a user runs pin_rel.
 */
public class LoadTest {

	@Before
	public void setUp() throws Exception {
		RelRun.freshDatabase();
	}

	@Test
	public void loadsAFile() throws Exception {
		RelRun run = new RelRun();
		// Account 10001 appears twice at 1.5 each, so group 20001 ends at 3.0 and 10002's group
		// 20002 at 1.5.
		String file = run.input("load.out", 10001, 10002, 10001);
		run.run(file);
		assertEquals(run.err, 0, run.exitCode);
		assertTrue(run.out, run.out.contains("The input file was successfully processed."));

		// input_file_name holds the full path, so the name is resolved against the run folder
		// before the lookup.
		String batch = RelRun.query("select obj_id0 from batch_rel_t where input_file_name = '" + run.dir.resolve(file)
				+ "'");
		assertEquals("0", run.batchStatus(file));
		assertEquals("3", RelRun.query("select num_total_records from batch_rel_t where obj_id0 = " + batch));
		// Events belong to the batch when their poid lies between the batch's start and end poids.
		// The count then demands the session, class, program, creation time and user that the load
		// sets on all three.
		String range = " from event_t e, batch_rel_t r, batch_t b where r.obj_id0 = " + batch
				+ " and b.poid_id0 = r.obj_id0 and e.poid_id0 between r.start_poid_id0 and r.end_poid_id0";
		assertEquals("3", RelRun.query("select count(*)" + range + " and e.session_obj_id0 = r.obj_id0"
				+ " and e.poid_db = 1 and e.poid_type = '/event/delayed/session/gprs' and e.program_name = 'IREL'"
				+ " and e.sys_descr = e.poid_type and e.created_t = b.start_t and e.userid_id0 = 2"
				+ " and e.userid_type = '/service/admin_client' and e.account_obj_type = '/account'"));
		assertEquals("3", RelRun.query("select count(*) from event_bal_impacts_t i, event_t e"
				+ " where i.obj_id0 = e.poid_id0 and i.account_obj_id0 = e.account_obj_id0 and e.session_obj_id0 = "
				+ batch));
		assertEquals("3.000000", RelRun.query("select current_bal from bal_grp_sub_bals_t where obj_id0 = 20001"));
		assertEquals("1.500000", RelRun.query("select current_bal from bal_grp_sub_bals_t where obj_id0 = 20002"));
		// No file named after the input plus a suffix may remain in the folder once the load has
		// finished.
		for (File left : run.dir.toFile().listFiles()) {
			assertTrue(left.getName(), !left.getName().startsWith(file + "."));
		}
	}

	@Test
	public void loadsTheClassIdsWithVirtualColumns() throws Exception {
		// With virtual columns enabled, the type strings must be left null and only the numeric
		// class id columns filled, in both event_t and event_bal_impacts_t.
		RelRun.execute("update virtual_columns_settings_t set vc_enabled = 1");
		RelRun run = new RelRun();
		run.run(run.input("virtual.out", 10003));
		assertEquals(run.err, 0, run.exitCode);
		assertEquals("1", RelRun.query("select count(*) from event_t where poid_type_id = 2 and poid_type is null"
				+ " and account_obj_type_id = 1 and account_obj_type is null"));
		assertEquals("1", RelRun.query("select account_obj_type_id from event_bal_impacts_t"));
	}

	@Test
	public void readsTheTrailerWithTheConfiguredDelimiter() throws Exception {
		RelRun run = new RelRun();
		String file = run.input("comma.out", 10001, 10002);
		Path path = run.dir.resolve(file);
		// Every tab in the file becomes a comma, the trailer's included.
		Files.write(path, new String(Files.readAllBytes(path)).replace('\t', ',').getBytes());
		// comma.sh turns the commas back into tabs in a copy under tabs/ and passes that copy and
		// the remaining arguments to the stock preprocess script. Only the REL's own reading of
		// the file, trailer included, therefore meets the comma delimiter.
		run.script("comma.sh", "mkdir -p tabs && tr , '\\t' < \"$1\" > \"tabs/${1##*/}\" && f=\"tabs/${1##*/}\""
				+ " && shift && exec ./pin_rel_preprocess_cdr.pl \"$f\" \"$@\"")
				.set("infranet.rel.default.field.delimiter", ",")
				.set("infranet.rel.default.preprocess_script", "./comma.sh");
		run.run(file);
		assertEquals(run.err, 0, run.exitCode);
		assertEquals("2", RelRun.query("select num_total_records from batch_rel_t"));
		assertEquals("2", RelRun.query("select count(*) from event_t"));
	}

	@Test
	public void loadsATmpTableWithAShortName() throws Exception {
		// tmp_impacts_t copies event_bal_impacts_t's columns, and its control file is the impacts
		// one aimed at the new table. It becomes the class's third table, with index validation
		// turned off.
		RelRun.execute("create table tmp_impacts_t as select * from event_bal_impacts_t");
		RelRun run = new RelRun();
		Files.write(run.dir.resolve("tmp_impacts_t.ctl"), new String(Files.readAllBytes(run.dir.resolve(
				"event_bal_impacts_t.ctl"))).replace("INTO TABLE event_bal_impacts_t", "INTO TABLE tmp_impacts_t")
				.getBytes());
		run.set("infranet.rel.storable_class.event_delayed_session_gprs.number_of_tables", "3")
				.set("infranet.rel.storable_class.event_delayed_session_gprs.table.3.name", "tmp_impacts_t")
				.set("infranet.rel.validate_indexes", "false");
		run.run(run.input("tmp.out", 10001));
		assertEquals(run.err, 0, run.exitCode);
		assertEquals("1", RelRun.query("select count(*) from event_t"));
		// No table whose name starts with tmp_impacts_t_ may be left once the load is done.
		assertEquals("0", RelRun.query("select count(*) from information_schema.tables where table_name like 'tmp_impacts_t_%'"));
	}
}
