package com.portal.pcm;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the PCM API's database helpers. Oracle connect strings
 * (host:port/database) reach MariaDB in its Oracle mode; a TimesTen data store
 * is a MariaDB database too, whose connection runs the anonymous blocks that the
 * REL sends there as calls.
 */
public class DatabaseConnection {

	private static final Pattern BLOCK = Pattern.compile("(?is)\\s*begin\\s+([\\w.]+)\\s*(?:\\((.*)\\))?\\s*;\\s*end;\\s*");

	public static Connection createOracleConnection(String url, String user, String password) throws SQLException {
		return DriverManager.getConnection("jdbc:mariadb://" + url.trim() + "?sessionVariables=sql_mode=ORACLE",
				user, password);
	}

	public static Connection createTimesTenConnection(String user, String password, String dbName, String secInfo)
			throws SQLException {
		final Connection connection = createOracleConnection(dbName, user, password);
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
				new Class<?>[] { Connection.class }, (proxy, method, args) -> {
					if (method.getName().equals("prepareCall")) {
						args[0] = toCall((String) args[0]);
					}
					try {
						return method.invoke(connection, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	/**
	 * "begin NAME(:a,...); end;" becomes "{call NAME(?,...)}"; the block that reads
	 * back DBMS_OUTPUT (max bytes, done, buffer) calls dbms_output.get_buffer.
	 */
	static String toCall(String block) {
		Matcher m = BLOCK.matcher(block);
		if (m.matches()) {
			return "{call " + m.group(1) + "(" + (m.group(2) == null ? "" : m.group(2).replaceAll(":\\w+", "?")) + ")}";
		}
		if (block.contains("dbms_output.get_line")) {
			return "{call dbms_output.get_buffer(?,?,?)}";
		}
		return block;
	}

	public static Process exec_sql_cmd(String cmd, String password) throws IOException {
		return Runtime.getRuntime().exec(cmd.replaceFirst("PASSWORD", Matcher.quoteReplacement(password)));
	}
}
