package com.portal.rel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs pin_rel as a user does: its own process, in a copy of apps/pin_rel,
 * with the sqlldr stand-in on the PATH; and reads the database.
 */
class RelRun {

	/**
	 * The test JVM's working folder: apps/pin_rel, stubs and target are resolved from it, so tests
	 * must run from the project root.
	 */
	static final Path ROOT = Paths.get("").toAbsolutePath();

	final Path dir;
	String mainClass = "com.portal.rel.Rel";
	int exitCode;
	String out;
	String err;

	RelRun() throws IOException {
		// Each RelRun gets its own temporary copy of apps/pin_rel. Nothing here deletes it.
		dir = Files.createTempDirectory("pin_rel");
		for (File file : ROOT.resolve("apps/pin_rel").toFile().listFiles()) {
			Files.copy(file.toPath(), dir.resolve(file.getName()));
		}
	}

	/** Loads a fresh database. */
	static void freshDatabase() throws Exception {
		Process start = new ProcessBuilder("bash", "stubs/db/start").redirectErrorStream(true)
				.redirectOutput(ROOT.resolve("target/db-start.log").toFile()).start();
		// The target folder must exist, since the log is written there.
		if (start.waitFor() != 0) {
			throw new IllegalStateException("stubs/db/start failed: see target/db-start.log");
		}
	}

	/** Sets a key of Infranet.properties; a null value removes it. */
	RelRun set(String key, String value) throws IOException {
		Path props = dir.resolve("Infranet.properties");
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(props)) {
			// Only lines starting with the key and a space are dropped, so "key=value" with no
			// space stays next to the new line, which goes at the end.
			if (!line.startsWith(key + " ")) {
				lines.add(line);
			}
		}
		if (value != null) {
			lines.add(key + " = " + value);
		}
		Files.write(props, lines);
		return this;
	}

	/** Writes an input file: a header, a detail record per account (amount 1.5, resource 100), a trailer. */
	String input(String name, long... accounts) throws IOException {
		long now = System.currentTimeMillis() / 1000;
		StringBuilder text = new StringBuilder("010\t\tSENDER\tRECIPIENT\t7\t\t" + now
				+ "\t\t\t\t\t\t\t\t\t\t\tRATING_PIPELINE\t\t/event/delayed/session/gprs\t\t\t0\n");
		for (long account : accounts) {
			// poid_db 1; each call starts 60 s before the header time and ends at it.
			text.append("020\t1 /account " + account + " 0\t" + (now - 60) + "\t" + now + "\t100\t1.5\n");
		}
		// The trailer count is the number of detail records, 0 when no account is given.
		text.append("090\t\t\t\t\t\t" + accounts.length + "\n");
		Files.write(dir.resolve(name), text.toString().getBytes(StandardCharsets.UTF_8));
		return name;
	}

	/** Runs pin_rel with the arguments, waiting for it. */
	RelRun run(String... args) throws Exception {
		return finish(start(args));
	}

	/**
	 * start does not wait; SessionTest uses it to keep a load running in the background.
	 */
	Process start(String... args) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(mainClass);
		for (String arg : args) {
			command.add(arg);
		}
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile());
		// stubs/bin comes first, so its sqlldr wins over any other on the PATH.
		builder.environment().put("PATH", ROOT.resolve("stubs/bin") + File.pathSeparator + System.getenv("PATH"));
		// Each run overwrites the output of the one before; finish reads it back only after the
		// process exits.
		builder.redirectOutput(dir.resolve("stdout.txt").toFile());
		builder.redirectError(dir.resolve("stderr.txt").toFile());
		return builder.start();
	}

	RelRun finish(Process process) throws Exception {
		exitCode = process.waitFor();
		out = new String(Files.readAllBytes(dir.resolve("stdout.txt")), StandardCharsets.UTF_8);
		err = new String(Files.readAllBytes(dir.resolve("stderr.txt")), StandardCharsets.UTF_8);
		return this;
	}

	/** Writes an executable script into the run's folder. */
	RelRun script(String name, String text) throws IOException {
		Path script = dir.resolve(name);
		Files.write(script, ("#!/bin/sh\n" + text + "\n").getBytes(StandardCharsets.UTF_8));
		script.toFile().setExecutable(true);
		return this;
	}

	/** Waits until the input file's /batch/rel has the status. */
	void awaitStatus(String name, String status) throws Exception {
		// Up to 300 polls 100 ms apart, about 30 s.
		for (int i = 0; i < 300 && !status.equals(batchStatus(name)); i++) {
			Thread.sleep(100);
		}
		if (!status.equals(batchStatus(name))) {
			throw new IllegalStateException(name + " never reached status " + status);
		}
	}

	String log() throws IOException {
		Path log = dir.resolve("pin_rel.pinlog");
		return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
	}

	static Connection connect() throws SQLException {
		// Same database and Oracle sql_mode as the stub's Oracle connection.
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3307/pin?sessionVariables=sql_mode=ORACLE",
				"pin", "pin");
	}

	/** The first column of the first row, as a string (null when there is no row). */
	static String query(String sql) throws SQLException {
		try (Connection connection = connect(); Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static void execute(String sql) throws SQLException {
		try (Connection connection = connect(); Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}

	/** The input file's /batch/rel status. */
	String batchStatus(String name) throws SQLException {
		// The file is matched by its absolute path in the run's folder.
		return query("select b.status from batch_t b, batch_rel_t r where b.poid_id0 = r.obj_id0"
				+ " and r.input_file_name = '" + dir.resolve(name) + "'");
	}
}
