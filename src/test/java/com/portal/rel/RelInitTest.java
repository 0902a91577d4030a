package com.portal.rel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/**
 * Job 8: a program that drives pin_rel through Rel.relInit with -class gets
 * the exit code, and the file is moved to the archive or the reject folder.
 */
public class RelInitTest {

	/** The driving program: runs Rel.relInit in its own process, in the folder of Infranet.properties. */
	public static void main(String[] args) {
		// relInit's result becomes this process's exit code, which RelRun reads.
		System.exit(new Rel().relInit(args));
	}

	@Test
	public void archivesOrRejectsTheFile() throws Exception {
		RelRun.freshDatabase();
		RelRun run = new RelRun();
		// RelRun starts this class instead of Rel.
		run.mainClass = RelInitTest.class.getName();
		Files.createDirectory(run.dir.resolve("archive"));
		Files.createDirectory(run.dir.resolve("reject"));
		String file = run.input("driven.out", 10001);
		run.run("-class", "archive", ".", "reject", file);
		assertEquals(run.err, 0, run.exitCode);
		assertTrue(Files.exists(run.dir.resolve("archive/" + file)));
		assertEquals("0", run.batchStatus(file));

		// The first file was moved to archive. The same name is written again, so it is refused
		// with 1029 and moved to reject.
		run.input(file, 10001);
		run.run("-class", "archive", ".", "reject", file);
		assertEquals(1, run.exitCode);
		assertTrue(run.err, run.err.contains("1029"));
		assertTrue(Files.exists(run.dir.resolve("reject/" + file)));
	}
}
