package com.portal.pcm;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Stand-in for the PCM API's log file. The REL logs at 2 (error), 4 (warning)
 * and other values (debug); the file's level is 1 (errors), 2 (warnings too)
 * or 3 (everything).
 */
public class ErrorLog {

	private static final String[] LEVEL_NAMES = { "", "E", "W", "D" };

	private final String mFile;
	private final int mLevel;

	public ErrorLog(String file, int level) {
		mFile = file;
		mLevel = level;
	}

	public synchronized void log(Object source, int level, String msg) throws IOException {
		int needed = (level == 2) ? 1 : (level == 4) ? 2 : 3;
		if (needed > mLevel) {
			return;
		}
		String name = (source instanceof String) ? (String) source : source.getClass().getSimpleName();
		try (FileWriter out = new FileWriter(mFile, true)) {
			out.write(LEVEL_NAMES[needed] + " " + new Date() + " " + name + ": " + msg
					+ System.lineSeparator());
		}
	}
}
