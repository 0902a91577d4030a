package com.portal.pcm;

import java.io.IOException;
import java.util.Properties;

/**
 * Stand-in for the PCM API's default log: the file and level named by
 * infranet.log.file and infranet.log.level in Infranet.properties.
 */
public class DefaultLog {

	private static ErrorLog sLog;

	public static synchronized void log(Object source, int level, String msg) throws IOException {
		if (sLog == null) {
			Properties props = PortalContext.readProperties();
			sLog = new ErrorLog(props.getProperty("infranet.log.file", "default.pinlog").trim(),
					Integer.parseInt(props.getProperty("infranet.log.level", "1").trim()));
		}
		sLog.log(source, level, msg);
	}
}
