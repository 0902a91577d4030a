package com.portal.rel;

import com.portal.pcm.DatabaseConnection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Static service methods used by the loader.
 */
public class RELServices {

	public static final String REL_RESOURCES = "com.portal.rel.RELResources";

	public static final String DB2_DRIVER = "COM.ibm.db2.jdbc.app.DB2Driver";

	public static final String SQLSERVER_URL = "jdbc:microsoft:sqlserver://";

	public static final String SQLSERVER_SELECTMETHOD = "cursor";

	public static final String LAST_PARTITION = "PARTITION_LAST";

	public static final String REALTIME_LAST_PARTITION = "PARTITION_LAST_PIN";

	/**
	 * The day or partition mode bits of a poid start at this bit. The raw id must stay below it.
	 */
	public static final int PURGING_BITS_START = 44;

	/**
	 * The delayed partition set number is ORed in from this bit for /event/delayed/ classes.
	 */
	public static final int DELAYED_PARTITION_BITS_START = 60;

	// Buffer size used when reading the input files.
	public static final int READ_WRITE_BUFFER_SIZE = 0x40000; // 256K

	// Used to turn a timestamp into a day number for partitioning.
	public static final int NUMBER_OF_SECS_PER_DAY = 86400;

	public static final String[] MS_INTERPRETER = { "cmd", "/c" }; // Command interpreter prefix for MS Windows.

	/**
	 * Returned when no db number is found in the input file. It is also the starting value in
	 * fetchThreadIdPoid.
	 */
	public static final long NOT_FOUND = -1;

	private static final String PIN_SEQUENCE_PKG_NAME = "pin_sequence";

	private static final String GET_NEW_POID_RANGE_PROC_NAME = "get_new_poid_id_range";

	private static final String GET_NEW_POID_PROC_NAME = "get_new_poid_id";

	private static final String POID_IDS2_SEQUENCE_NAME = "POID_IDS2";

	/**
	 * This is the upper bound for a header creation timestamp. Anything above it, or below 0, is
	 * rejected.
	 */
	private static final long HIGHEST_PIN_TIME_VALUE = 9999999999L; // highest valid creation timestamp

	/**
	 * A ResourceBundle instance for the RELResources.properties file.
	 */
	private static ResourceBundle sResBundle;

	/**
	 * This is loaded from the custom error codes file the first time a custom code is looked up,
	 * then reused.
	 */
	private static PropertyResourceBundle sCustomErrorCodesResBundle;

	private static final String TRANSFORM_OUT_FILE_EXTENSION = ".trn";

	private static final String STORABLE_CLASS_ACCOUNT = "/account";

	private static final String POID_ID0_FIELD_NAME = "poid_id0";

	private static final String OBJ_ID0_FIELD_NAME = "obj_id0";

	private static final String COMMIT_STATEMENT = "COMMIT;";

	private static final String IMPORT_COMMAND_FILE = "rel_import.db2";

	private static final String IMPORT_NULLDATA_FILE = "rel_empty.dat";

	private static final String CONNECT_TO_STRING = "CONNECT TO ";

	private static final String USER_STRING = " USER ";

	private static final String USING_STRING = " USING ";

	/**
	 * This replaces a table's contents with the empty data file, which empties the table.
	 */
	private static final String IMPORT_FROM_STRING = "IMPORT FROM " + IMPORT_NULLDATA_FILE + " OF DEL REPLACE INTO ";

	private static final String DISCONNECT_STRING = "DISCONNECT ";

	private static final String STATEMENT_TERMINATOR = ";";

	private static final String DB2_IMPORT_COMMAND = "db2 -tsf " + IMPORT_COMMAND_FILE;

	/**
	 * This keeps track of the sequence number in the header record for each input file.
	 */
	private static int fileSequenceNumber = 0;

	/**
	 * Create a database connection for the loader.
	 * 
	 * @param databaseType
	 *            The database type. Only ORACLE is supported.
	 * @param databaseUser
	 *            The name of the user used to connect to the database.
	 * @param databasePassword
	 *            The database user's associated password.
	 * @param databaseUrl
	 *            The connect string of the database.
	 * @param databaseHost
	 *            The database host. Not used.
	 * @param databasePort
	 *            The database port. Not used.
	 * @return A JDBC connection.
	 * @exception RELException
	 *                If the database type is not supported or the creation of the JDBC connection fails.
	 */
	public static Connection createDBConnection(String databaseType, String databaseUser, String databasePassword,
			String databaseUrl, String databaseHost, String databasePort) throws RELException {
		Connection connection = null;
		// Only the Oracle type is accepted. Host and port are not used to build the connection.
		if (databaseType.equals(RELConfig.ORACLE_DATABASE)) {
			connection = createOCIConnection(databaseUrl, databaseUser, databasePassword);
		} else {
			throw new RELException(RELException.UNSUPPORTED_DBTYPE, new Object[] { databaseType, RELConfig.ORACLE_DATABASE });
		}
		return connection;
	}

	/**
	 * Close database connection.
	 * 
	 * @param connection
	 *            The JDBC connection to be closed.
	 */
	public static void closeConnection(Connection connection) {
		try {
			// SQL errors on close are ignored so that cleanup paths keep going.
			connection.close();
		} catch (SQLException e) {
			// Do nothing if an SQL error occurs.
		}
	}

	/**
	 * Delete rows from tables using whole or only parts of a single THREAD.
	 * 
	 * @param connection
	 *            The JDBC connection to be used.
	 * @param tableName
	 *            The table from which rows will be deleted.
	 * @param fieldName
	 *            The field that will be used to select rows to be deleted.
	 * @param startPoid
	 *            The poid to be used as the minimum value to compare with.
	 * @param endPoid
	 *            The poid to be used as the maximum value to compare with.
	 * @param databaseType
	 *            The type of the database.
	 * @exception RELException
	 *                If there is an error deleting the rows from the particular table.
	 */
	public static void deleteRows(Connection connection, String tableName, String fieldName, BigInteger startPoid,
			BigInteger endPoid, String databaseType) throws RELException {
		String deleteStmtString = "";
		try {
			// On Oracle, temp tables are dropped outright rather than emptied, except the
			// unprocessed events table, which keeps its structure and only loses rows.
			if (tableName.toLowerCase().startsWith(RELConfig.DEFAULT_TEMP_TABLE)
					&& !tableName.toLowerCase().equals(RELUnprocessedEventsHandler.TABLE_NAME)
					&& databaseType.equals(RELConfig.ORACLE_DATABASE)) {
				dropTempTable(connection, tableName);
			} else {
				// Both bounds are inclusive. The text is kept in deleteStmtString so it can be
				// logged for manual use if the delete fails.
				deleteStmtString = "DELETE FROM " + tableName + " WHERE " + fieldName + " >= " + startPoid + " AND "
						+ fieldName + " <= " + endPoid;

				RELLog.log(8, deleteStmtString, RELLog.CHILD_LOG);

				try (PreparedStatement deleteStatement = connection.prepareStatement(deleteStmtString)) {
					deleteStatement.executeUpdate();
				}
			}
		} catch (SQLException e) {
			RELLog.log(new RELServices(), 2, e.getMessage(), RELLog.ALL_LOGS);
			// Log the statement so that it can be run manually in the DB.
			RELLog.log(new RELServices(), 2, deleteStmtString, RELLog.ALL_LOGS);
			RELLog.log(new RELServices(), 2, "Please run the above DELETE statement manually in the DB.", RELLog.ALL_LOGS);
			throw new RELException(RELException.SQL_ERROR);
		}
	}

	/**
	 * Delete rows from tables using whole or only parts of a single THREAD.
	 * 
	 * @param connection
	 *            The JDBC connection to be used.
	 * @param tablesStr
	 *            The semicolon separated tables from which rows will be deleted.
	 * @param startPoid
	 *            The poid to be used as the minimum value to compare with.
	 * @param endPoid
	 *            The poid to be used as the maximum value to compare with.
	 * @param databaseType
	 *            The type of the database.
	 * @exception RELException
	 *                If there is an error deleting the rows from the particular table.
	 */
	public static void deleteRowsInTables(Connection connection, String tablesStr, BigInteger startPoid,
			BigInteger endPoid, String databaseType) throws RELException {
		boolean success = true;
		// StringTokenizer skips empty tokens, so doubled or trailing semicolons add no table. An
		// empty string deletes nothing and raises no error.
		StringTokenizer st = new StringTokenizer(tablesStr, ";");
		while (st.hasMoreElements()) {
			String tableName = (String) st.nextElement();
			try {
				DatabaseMetaData dbmd = connection.getMetaData();
				// Both names are upper-cased to match how the dictionary stores unquoted names.
				// Tables without a poid_id0 column, including names the metadata does not find,
				// are deleted by obj_id0.
				try (ResultSet rs = dbmd.getColumns(null, null, tableName.toUpperCase(), POID_ID0_FIELD_NAME.toUpperCase())) {
					if (rs.next()) {
						deleteRows(connection, tableName, POID_ID0_FIELD_NAME, startPoid, endPoid, databaseType);
					} else {
						deleteRows(connection, tableName, OBJ_ID0_FIELD_NAME, startPoid, endPoid, databaseType);
					}
				}
			} catch (SQLException e) {
				RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
				// A failure does not stop the loop. Every table is tried, then a single SQL_ERROR
				// is thrown at the end.
				success = false;
			} catch (RELException e) {
				success = false;
			}
		}
		if (!success) { // one or more of the DELETEs failed
			throw new RELException(RELException.SQL_ERROR);
		}
	}

	/**
	 * Create a temporary table as a copy of the given table.
	 * 
	 * @param connection
	 *            The JDBC connection to be used.
	 * @param tempTableName
	 *            The temp table name for the table being saved.
	 * @param dataTableName
	 *            The table that is being saved.
	 * @exception RELException
	 *                If there is an error creating the temp table.
	 */
	public static void createTempTable(Connection connection, String tempTableName, String dataTableName)
			throws RELException {

		String sql = "CREATE TABLE " + tempTableName + " AS SELECT * FROM " + dataTableName;
		try (Statement statement = connection.createStatement()) {
			statement.executeUpdate(sql);
		} catch (SQLException e) {
			RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.SQL_ERROR);
		}
	}

	/**
	 * Drop the given table.
	 * 
	 * @param connection
	 *            The JDBC connection to be used.
	 * @param tmpTableName
	 *            The name of the table to be dropped.
	 * @exception RELException
	 *                if there is any error.
	 */
	public static void dropTempTable(Connection connection, String tmpTableName) throws RELException {

		String sql = "DROP TABLE " + tmpTableName;
		RELLog.log(8, sql, RELLog.CHILD_LOG);
		try (Statement statement = connection.createStatement()) {
			statement.executeUpdate(sql);
		} catch (SQLException e) {
			// Only "table does not exist" is tolerated, so dropping an absent temp table is a
			// no-op. Every other error fails the call.
			if (e.getErrorCode() != 942) { // 942 is the error code for "The table does not exist"
				RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
				throw new RELException(RELException.SQL_ERROR);
			} else { // don't die if the table simply does not exist
				RELLog.log(8, "Table " + tmpTableName + " does not exist, no need to drop", RELLog.ALL_LOGS);
			}
		}
	}

	/**
	 * The method used to delete the rows from the tmp tables.
	 * 
	 * @param tmpTableNames
	 *            The names of the tmp tables.
	 * @param config
	 *            This data structure is used for getting parameters from the configuration file.
	 * @exception RELException
	 *                If there is an error deleting the rows from the tmp tables.
	 */
	public static void deleteAllRowsFromTmpTables(Enumeration<String> tmpTableNames, RELConfig config)
			throws RELException {
		try {
			// Build the DB2 connect and disconnect statements.
			String connectToStr = CONNECT_TO_STRING + config.getDatabaseName() + USER_STRING + config.getUserId()
					+ USING_STRING + config.getPassword() + STATEMENT_TERMINATOR;
			String disconnectStr = DISCONNECT_STRING + config.getDatabaseName() + STATEMENT_TERMINATOR;
			// Both files live in the working directory. The command file is rewritten for every
			// table, because FileWriter truncates it. The data file stays empty, so IMPORT with
			// REPLACE leaves each table with no rows.
			File commandFile = new File(IMPORT_COMMAND_FILE);
			commandFile.createNewFile();
			commandFile.deleteOnExit();
			File dataFile = new File(IMPORT_NULLDATA_FILE);
			dataFile.createNewFile();
			dataFile.deleteOnExit();
			// Replace the contents of each tmp table with the empty data file.
			while (tmpTableNames.hasMoreElements()) {
				// Build the db2import command file.
				try (BufferedWriter out = new BufferedWriter(new FileWriter(commandFile))) {
					out.write(connectToStr);
					out.newLine();
					out.write(IMPORT_FROM_STRING + tmpTableNames.nextElement() + STATEMENT_TERMINATOR);
					out.newLine();
					out.write(COMMIT_STATEMENT);
					out.newLine();
					out.write(disconnectStr);
					out.newLine();
				}
				// Create a process.
				Process dbLoader = Runtime.getRuntime().exec(DB2_IMPORT_COMMAND);
				// Both output streams are drained on their own threads so the child cannot block
				// on a full pipe before waitFor returns.
				RELStreamGobbler errorGobbler = new RELStreamGobbler(dbLoader.getErrorStream(), RELDriver.STDERR, "");
				RELStreamGobbler outputGobbler = new RELStreamGobbler(dbLoader.getInputStream(), RELDriver.STDOUT, "");
				errorGobbler.start();
				outputGobbler.start();
				// Wait for the process to finish.
				dbLoader.waitFor();
				int exitValue = dbLoader.exitValue();
				RELLog.log(8, "The database load utility completed with return code: " + exitValue, RELLog.CHILD_LOG);
				if (exitValue != 0) {
					throw new RELException(RELException.DB2_IMPORT_FAILED, new Object[] { Integer.toString(exitValue) });
				}
			}
		} catch (IOException e) {
			RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.FILE_IO_ERR);
		} catch (InterruptedException e) {
			RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.INTERRUPTED_ERROR);
		}
	}

	/**
	 * Roll back the database
	 * 
	 * @param connection
	 *            The JDBC connection to be used
	 * @exception RELException
	 *                if the rollback method throws it.
	 */
	public static void rollback(Connection connection) throws RELException {
		try {
			connection.rollback();
		} catch (SQLException e) {
			RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.SQL_ERROR);
		}
	}

	/**
	 * Get the number of records in the input file.
	 * 
	 * @param inputFilePath
	 *            The location of the input file.
	 * @param config
	 *            This data structure is used for getting parameters from the configuration file.
	 * @return The number of records in the input file.
	 * @exception RELException
	 *                If there is an error getting the number of records in the input file.
	 */
	public static int getCDRCount(String inputFilePath, RELConfig config) throws RELException {
		int cdrCount = 0;
		boolean trailerFound = false;

		BufferedReader cdrFile = null;
		RandomAccessFile raCdrFile = null;
		try {
			raCdrFile = new RandomAccessFile(inputFilePath, "r");
			int fileSize = (int) raCdrFile.length();
			// Process the header record in raCdrFile.
			String headerRec = raCdrFile.readLine();
			if (headerRec == null) {
				return cdrCount;
			}
			processHeaderRec(headerRec, config);
			// The scan starts 100 bytes before the end and moves back 100 bytes per pass until one
			// seek yields at least two lines. The first line after a seek may start mid-line, but
			// with two lines read the last one began after a newline and is whole. For a 1000 byte
			// file the seeks go to 900, then 800, and so on. A file of 100 bytes or less is never
			// scanned and falls through to the full count.
			int charsRead = 100; // step size for searching backwards from the end of the file
			// Search for the trailer record in the raCdrFile file.
			String line1 = "";
			String line2 = "";
			int linesRead = 0;
			int startPos = fileSize - charsRead;
			while (linesRead < 2 && startPos > 0) {
				linesRead = 0;
				// Read from further back each iteration until at least two lines are found.
				if (startPos > 0) {
					raCdrFile.seek(startPos);
					while ((line2 = raCdrFile.readLine()) != null) {
						line1 = line2;
						linesRead++;
					}
					startPos -= charsRead;
					continue; // loop again
				}
			}
			// line1 is the last line in the file
			if (linesRead >= 2 && line1.startsWith(config.getTrailerRecordtype())) {
				trailerFound = true;
				// A trailer record was found.
				String[] fieldArray = line1.split(Pattern.quote(config.getFieldDelimiter()));
				String cdrCountString = fieldArray[config.getTrailerRecordcountPosition() - 1];
				cdrCount = Integer.parseInt(cdrCountString);
			}
			// If a trailer rec was not found in the input file, run through the whole input file.
			if (!trailerFound) {
				// Find the number of detail records in the file.
				cdrFile = new BufferedReader(new FileReader(inputFilePath), READ_WRITE_BUFFER_SIZE);
				String nextLine = "";
				while ((nextLine = cdrFile.readLine()) != null) {
					if (nextLine.startsWith(config.getDetailRecordType())) {
						cdrCount++;
					}
				}
			}
		} catch (FileNotFoundException e) {
			RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.FILE_NOT_FOUND_ERR, new Object[] { inputFilePath });
		} catch (IOException e) {
			RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.FILE_IO_ERR);
		} finally {
			try {
				if (raCdrFile != null) {
					raCdrFile.close();
				}
				if (cdrFile != null) {
					cdrFile.close();
				}
			} catch (IOException e) {
				RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
				throw new RELException(RELException.FILE_IO_ERR);
			}
		}
		return cdrCount;
	}

	/**
	 * Run the preprocessing script. The preprocessing script should have the following arguments: <br>
	 * $argv[0] input file path <br>
	 * $argv[1] interim directory <br>
	 * $argv[2] tables string <br>
	 * $argv[3] start_poid <br>
	 * $argv[4] end_poid <br>
	 * $argv[5] cdr occurrence number <br>
	 * $argv[6] sort limit <br>
	 * $argv[7] script flags <br>
	 * $argv[8] single row event enabled <br>
	 * $argv[9] virtual column is enabled
	 * 
	 * @param inputFilePath
	 *            Path to the input file.
	 * @param startPoid
	 *            The start poid.
	 * @param endPoid
	 *            The end poid.
	 * @param cdrOcc
	 *            The cdr occurrence number.
	 * @param config
	 *            This data structure is used for getting parameters from the configuration file.
	 * @param sessionStats
	 *            an instance of RELSessionStatHandler
	 * @exception RELException
	 *                If there is an error running the preprocess script.
	 */
	public static void preprocessCDRFile(String inputFilePath, BigInteger startPoid, BigInteger endPoid, int cdrOcc,
			RELConfig config, RELSessionStatHandler sessionStats) throws RELException {

		String preprocessScript = config.getPreprocessScript();
		String interimDirectory = config.getInterimDirectory();
		String tablesStr = config.getTablesStr();
		String preprocessFlags = config.getPreprocessFlags();
		String startPoidStr = startPoid.toString();
		String endPoidStr = endPoid.toString();
		String cdrOccStr = String.valueOf(cdrOcc);
		String sortLimit = config.getSortLimit().toString();
		String singleRowEventEnabled = config.getSingleRowEventEnabled();
		String virtualColFlag = "0";
		// An empty script name skips preprocessing. Every config value above is still read first.
		if (preprocessScript.equals("")) {
			RELLog.log(8, "Skipping the preprocessing script.", RELLog.CHILD_LOG);
			return;
		}
		RELLog.log(8, "Starting the preprocess script...", RELLog.CHILD_LOG);
		// Any non-zero setting is passed to the script as "1".
		if (config.getVirtualColIsEnabled() != 0) {
			virtualColFlag = "1";

			RELLog.log(8, "Virtual Column is enabled", RELLog.CHILD_LOG);
		}

		Process preprocessor = null;
		int exitValue = 0;
		// This string is only for logs and exception arguments, not for running the command.
		String invokedUponString = new String();
		try {
			String osName = System.getProperty("os.name");
			// On Windows the script is passed to perl. Elsewhere it is executed directly, so it
			// must be runnable on its own. The arguments go as an array, so spaces inside a value
			// are not split.
			if (osName != null && osName.trim().toLowerCase().indexOf("windows") != -1) {
				// Pre-process CDR in the Windows way.

				// On Windows the script is run through perl.
				String preprocessCommandPerl[] = { "perl", preprocessScript, inputFilePath, interimDirectory,
						tablesStr, startPoidStr, endPoidStr, cdrOccStr, sortLimit, preprocessFlags,
						singleRowEventEnabled, virtualColFlag };
				for (int i = 0; i < preprocessCommandPerl.length; i++) {
					invokedUponString += preprocessCommandPerl[i] + " ";
				}
				RELLog.log(8, invokedUponString, RELLog.CHILD_LOG);
				preprocessor = Runtime.getRuntime().exec(preprocessCommandPerl);
			} else {
				// Other systems run the script directly.
				String preprocessCommand2[] = { preprocessScript,
						inputFilePath, interimDirectory, tablesStr, startPoidStr,
						endPoidStr, cdrOccStr, sortLimit, preprocessFlags, singleRowEventEnabled, virtualColFlag };
				for (int i = 0; i < preprocessCommand2.length; i++) {
					invokedUponString += preprocessCommand2[i] + " ";
				}
				RELLog.log(8, invokedUponString, RELLog.CHILD_LOG);
				preprocessor = Runtime.getRuntime().exec(preprocessCommand2);
			}
			RELStreamGobbler errorGobbler = new RELStreamGobbler(preprocessor.getErrorStream(), RELDriver.STDERR, inputFilePath);
			RELStreamGobbler outputGobbler = new RELStreamGobbler(preprocessor.getInputStream(), RELDriver.STDOUT, inputFilePath);
			errorGobbler.start();
			outputGobbler.start();

			preprocessor.waitFor();
			exitValue = preprocessor.exitValue();
			RELLog.log(8, "The preprocess script completed with return code: " + exitValue, RELLog.CHILD_LOG);
			// A negative exit code maps to PREPROCESS_SCRIPT_ERROR itself. A positive one is added
			// to it, so exit 3 becomes PREPROCESS_SCRIPT_ERROR + 3.
			if (exitValue < 0) {
				exitValue = RELException.PREPROCESS_SCRIPT_ERROR; // make a negative number a positive one
				RELLog.log(2, "The negative return code is not supported, resetting it to: " + exitValue, RELLog.ALL_LOGS);
				throw new RELException(RELException.PREPROCESS_SCRIPT_ERROR, new Object[] { invokedUponString });
			} else if (exitValue != 0) {
				exitValue += RELException.PREPROCESS_SCRIPT_ERROR;
				throw new RELException(exitValue, new Object[] { invokedUponString });
			}
		} catch (RELException e) {
			throw e;
		} catch (Exception e) {
			RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.PREPROCESS_SCRIPT_ERROR, new Object[] { invokedUponString });
		}
	}

	/**
	 * Run the transform script. The transform script should have the following arguments:
	 * <p>
	 * $argv[0] input file path <br>
	 * $argv[1] transform out file path <br>
	 * $argv[2] cdr occurrence number <br>
	 * $argv[3] flags for transform script
	 * </p>
	 * 
	 * @param inputFilePath
	 *            Path to the input file.
	 * @param cdrOcc
	 *            The cdr occurrence for the input file.
	 * @param config
	 *            This data structure is used for getting parameters from the configuration file.
	 * @param bundle
	 *            Used to get the file extension specific flags.
	 * @return Path to the transformed input file.
	 * @exception RELException
	 *                If there is an error running the transform script.
	 */
	public static String transformFile(String inputFilePath, long cdrOcc, RELConfig config,
			PropertyResourceBundle bundle) throws RELException {

		String transformOutFilePath = inputFilePath;
		String transformScript = "";
		String transformFlags = "0"; // sets the default value

		// Find the extension for the file.
		int pos = inputFilePath.lastIndexOf(".");
		if (pos == -1) {
			return transformOutFilePath;
		}
		// Get the file extension according to the input file.
		String extension = inputFilePath.substring(pos + 1);
		// Get the transform script for this input file that has this extension.
		try {
			// A missing key or an empty value for this extension skips the transform and returns
			// the input path. A missing flags key keeps "0".
			transformScript = bundle.getString("infranet.rel.file_extension." + extension + ".transform_script");
		} catch (MissingResourceException e) {
			RELLog.log(8, "Skipping the transformation script.", RELLog.CHILD_LOG);
			return transformOutFilePath;
		}
		if (transformScript.equals("")) {
			RELLog.log(8, "Skipping the transformation script.", RELLog.CHILD_LOG);
			return transformOutFilePath;
		}
		// Get the flags for this input file that has this extension (default is 0).
		try {
			transformFlags = bundle.getString("infranet.rel.file_extension." + extension + ".transform_flags");
		} catch (MissingResourceException e) {
			// do nothing
		}
		// Find the base file name.
		String fileName;
		// Only "/" is treated as a separator for the base name.
		int sepPos = inputFilePath.lastIndexOf("/");
		if (sepPos != -1) {
			fileName = inputFilePath.substring(sepPos + 1);
		} else {
			fileName = inputFilePath;
		}
		String interimDirectory = config.getInterimDirectory();
		// No separator is added, so the interim directory needs its own trailing one. For example,
		// "/in/cdr.evt" with "/tmp/" gives "/tmp/cdr.evt.trn".
		transformOutFilePath = interimDirectory + fileName + TRANSFORM_OUT_FILE_EXTENSION;
		String cdrOccStr = String.valueOf(cdrOcc);
		RELLog.log(8, "Starting the transformation script...", RELLog.CHILD_LOG);
		Process transformer = null;
		int exitValue = 0;
		String invokedUponString = new String();
		try {
			String osName = System.getProperty("os.name");
			if (osName != null && osName.trim().toLowerCase().indexOf("windows") != -1) {
				// Transform CDR in the Windows way.
				// On Windows the script is run through perl.
				String transformCommandList[] = { "perl", transformScript, inputFilePath, transformOutFilePath,
						cdrOccStr, transformFlags };
				for (int i = 0; i < transformCommandList.length; i++) {
					invokedUponString += transformCommandList[i] + " ";
				}
				transformer = Runtime.getRuntime().exec(transformCommandList);
			} else {
				String transformCommandList2[] = { transformScript, inputFilePath, transformOutFilePath, cdrOccStr,
						transformFlags };
				for (int i = 0; i < transformCommandList2.length; i++) {
					invokedUponString += transformCommandList2[i] + " ";
				}
				transformer = Runtime.getRuntime().exec(transformCommandList2);
			}
			RELStreamGobbler errorGobbler = new RELStreamGobbler(transformer.getErrorStream(), RELDriver.STDERR, "");
			RELStreamGobbler outputGobbler = new RELStreamGobbler(transformer.getInputStream(), RELDriver.STDOUT, "");
			errorGobbler.start();
			outputGobbler.start();
			transformer.waitFor();
			exitValue = transformer.exitValue();
			RELLog.log(8, "The transformation script completed with return code: " + exitValue, RELLog.CHILD_LOG);
			// The same mapping as the preprocess script applies: negative exit codes map to
			// TRANSFORM_SCRIPT_ERROR, and positive ones are added to it.
			if (exitValue < 0) {
				exitValue = RELException.TRANSFORM_SCRIPT_ERROR; // make a negative number a positive one
				RELLog.log(2, "The negative return code is not supported, resetting it to: " + exitValue, RELLog.ALL_LOGS);
				throw new RELException(RELException.TRANSFORM_SCRIPT_ERROR, new Object[] { invokedUponString });
			} else if (exitValue != 0) {
				exitValue += RELException.TRANSFORM_SCRIPT_ERROR;
				throw new RELException(exitValue, new Object[] { invokedUponString });
			}
		} catch (RELException e) {
			throw e;
		} catch (Exception e) {
			RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.TRANSFORM_SCRIPT_ERROR, new Object[] { invokedUponString });
		}
		return transformOutFilePath;
	}

	/**
	 * Process the success/failure script depending on whether the isSuccess flag is true or false respectively. The
	 * success/failure script should have the following arguments: <br>
	 * $argv[0] input file path <br>
	 * $argv[1] interim directory <br>
	 * $argv[2] flags for the success/failure script
	 * 
	 * @param isSuccess
	 *            The success situation flag.
	 * @param config
	 *            This data structure is used for getting parameters from the configuration file.
	 * @exception RELException
	 *                If there is an error running the success/failure script.
	 */
	public static void processSuccessFailureScript(boolean isSuccess, RELConfig config) throws RELException {
		String inputFilePath = config.getInputFilePath();
		String interimDirectory = config.getInterimDirectory();
		String status = null;
		String successFailureScript = null;
		String successFailureFlags = null;
		if (isSuccess) {
			// Set all the parameters needed for success.
			status = "success";
			successFailureScript = config.getSuccessScript();
			successFailureFlags = config.getSuccessFlags();
		} else {
			// Set all the parameters that are needed for failure.
			status = "failure";
			successFailureScript = config.getFailureScript();
			successFailureFlags = config.getFailureFlags();
		}
		// An empty script name for the chosen outcome skips it without error.
		if (successFailureScript.equals("")) {
			RELLog.log(8, "Skipping the " + status + " script.", RELLog.CHILD_LOG);
			return;
		}
		RELLog.log(8, "Starting the " + status + " script...", RELLog.CHILD_LOG);

		Process successFailureExec = null;
		int exitValue = 0;
		String invokedUponString = new String();
		try {
			String osName = System.getProperty("os.name");
			if (osName != null && osName.trim().toLowerCase().indexOf("windows") != -1) {
				// On Windows the script is run through perl.
				String successFailureCommandList[] = { "perl", successFailureScript, inputFilePath, interimDirectory,
						successFailureFlags };
				for (int i = 0; i < successFailureCommandList.length; i++) {
					invokedUponString += successFailureCommandList[i] + " ";
				}
				successFailureExec = Runtime.getRuntime().exec(successFailureCommandList);
			} else {
				// Other systems run the script directly.
				String successFailureCommandList2[] = { successFailureScript, inputFilePath, interimDirectory,
						successFailureFlags };
				for (int i = 0; i < successFailureCommandList2.length; i++) {
					invokedUponString += successFailureCommandList2[i] + " ";
				}
				successFailureExec = Runtime.getRuntime().exec(successFailureCommandList2);
			}
			RELStreamGobbler errorGobbler = new RELStreamGobbler(successFailureExec.getErrorStream(), RELDriver.STDERR,
					inputFilePath);
			RELStreamGobbler outputGobbler = new RELStreamGobbler(successFailureExec.getInputStream(), RELDriver.STDOUT,
					inputFilePath);
			errorGobbler.start();
			outputGobbler.start();
			successFailureExec.waitFor();
			exitValue = successFailureExec.exitValue();
			RELLog.log(8, "The " + status + " script completed with return code: " + exitValue, RELLog.CHILD_LOG);
			// The success and failure scripts each map their exit code onto their own base. A
			// negative code maps to the base, and a positive one is added to it.
			if (exitValue < 0) {
				if (isSuccess) {
					exitValue = RELException.SUCCESS_SCRIPT_ERROR; // make a negative number a positive one
					RELLog.log(2, "The negative return code is not supported, resetting it to: " + exitValue, RELLog.ALL_LOGS);
					throw new RELException(RELException.SUCCESS_SCRIPT_ERROR, new Object[] { invokedUponString });
				} else {
					exitValue = RELException.FAILURE_SCRIPT_ERROR; // make a negative number a positive one
					RELLog.log(2, "The negative return code is not supported, resetting it to: " + exitValue, RELLog.ALL_LOGS);
					throw new RELException(RELException.FAILURE_SCRIPT_ERROR, new Object[] { invokedUponString });
				}
			} else if (exitValue != 0) {
				if (isSuccess) {
					exitValue += RELException.SUCCESS_SCRIPT_ERROR;
					throw new RELException(exitValue, new Object[] { invokedUponString });
				} else {
					exitValue += RELException.FAILURE_SCRIPT_ERROR;
					throw new RELException(exitValue, new Object[] { invokedUponString });
				}
			}
		} catch (RELException e) {
			throw e;
		} catch (Exception e) {
			RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
			if (isSuccess) {
				throw new RELException(RELException.SUCCESS_SCRIPT_ERROR, new Object[] { invokedUponString });
			} else {
				throw new RELException(RELException.FAILURE_SCRIPT_ERROR, new Object[] { invokedUponString });
			}
		}
	}

	/**
	 * Get the value for the given key from the loader properties file. If the supplied key could not be found, a
	 * string is returned instead with a message asking for the resources file to be updated accordingly.
	 * 
	 * @param key
	 *            The key whose value needs to be obtained.
	 * @return The value that corresponds to the supplied key in the properties file.
	 */
	public static String getResource(String key) {
		int errorCode = 0;
		int errorBase = 0; // the error code with the lower 3 digits stripped off
		int errorOffset = 0; // the lower 3 digits of the error code
		String errorMessage = null;
		try {
			if (sResBundle == null) { // Get only once.
				sResBundle = ResourceBundle.getBundle(REL_RESOURCES);
			}
			ResourceBundle resBundle = sResBundle;
			try {
				errorCode = Integer.parseInt(key);
				errorOffset = errorCode % RELException.MAJOR_CODE_RANGE;
				errorBase = (errorCode / RELException.MAJOR_CODE_RANGE) * RELException.MAJOR_CODE_RANGE;

				// 3 digit offsets, and any non-zero offset in the 5000 range, are custom error codes.
				if (errorOffset >= 100 || (errorBase == RELException.MAJOR_CODE_LOAD_UTIL && errorOffset > 0)) {
					if (sCustomErrorCodesResBundle == null) {
						// The custom bundle is read from its file once and kept. A failed read
						// turns into MissingResourceException, so the caller still gets a fallback
						// message instead of an exception.
						try (FileInputStream in = new FileInputStream(RELConfig.getCustomErrorCodesResource())) {
							sCustomErrorCodesResBundle = new PropertyResourceBundle(in);
						} catch (IOException e) {
							RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
							throw new MissingResourceException(e.getMessage(), RELConfig.getCustomErrorCodesResource(), key);
						}
					}
					resBundle = sCustomErrorCodesResBundle;
				}
			} catch (NumberFormatException nfe) {
				// non-numeric keys are looked up in the standard resources
			}

			errorMessage = resBundle.getString(key);
		} catch (MissingResourceException e) {
			errorMessage = "The following properties key could not be found: " + key;
			// This test is the negation of the custom code test above. It must stay in step with
			// it so the message names the file that actually lacked the key.
			if (errorOffset < 100 && (errorBase != RELException.MAJOR_CODE_LOAD_UTIL || errorOffset <= 0)) {
				errorMessage += RELConfig.LINE_SEPARATOR + "Examplesoft needs to update " + REL_RESOURCES
						+ ".properties with the appropriate " + "error message.";
			} else { // custom
				errorMessage += RELConfig.LINE_SEPARATOR + "Please update "
						+ RELConfig.getCustomErrorCodesResource() + " with the appropriate custom " + "error message.";
			}
		}
		return errorMessage;
	}

	/**
	 * Get the file sequence number that was in the header record.
	 * 
	 * @return The file sequence number that was in the header record.
	 */
	public static int getFileSequenceNumber() {
		return fileSequenceNumber;
	}

	/**
	 * Select the next values for startPoid and endPoid from Oracle and calculate the startPoid and endPoid values that
	 * need to be used, including the partitioning bits.
	 * 
	 * @param connection
	 *            A valid connection to an Oracle database.
	 * @param databaseType
	 *            The type of the database that is connected to. Only ORACLE is supported.
	 * @param endPoidId
	 *            The current end poid id from previous thread.
	 * @param pinTimestamp
	 *            The timestamp used for date based partitioning.
	 * @param partitionSetNumber
	 *            The delayed partition set number, used for delayed event classes.
	 * @param storableClass
	 *            The pin storable class name.
	 * @param maxIncrementByValue
	 *            The maximum increment value to select.
	 * @return poidRange The range of values for the poids.
	 * @exception RELException
	 *                If there is some database error or an invalid value is returned.
	 */
	public static PoidRange fetchPoidRange(Connection connection, String databaseType, long endPoidId, long pinTimestamp,
			int partitionSetNumber, String storableClass, int maxIncrementByValue) throws RELException {

		PoidRange poidRange = new PoidRange();
		try {
			long startPoid = -1;
			long endPoid = -1;
			int incrementBy = -1;
			RELLog.log(8, "Selecting a range of poids...", RELLog.CHILD_LOG);
			// The stored procedure is only called for the Oracle type, so other types fail before
			// any SQL is sent.
			if (!databaseType.equals(RELConfig.ORACLE_DATABASE)) {
				throw new RELException(RELException.UNSUPPORTED_DBTYPE, new Object[] { databaseType, RELConfig.ORACLE_DATABASE });
			}
			int partitionMode;
			try (CallableStatement callStmt = connection.prepareCall("{call " + PIN_SEQUENCE_PKG_NAME + "."
					+ GET_NEW_POID_RANGE_PROC_NAME + "(?,?,?,?,?,?)}")) {
				// set the current end poid id
				callStmt.setLong(1, endPoidId);
				// register the output parameters
				callStmt.registerOutParameter(2, Types.BIGINT);
				callStmt.registerOutParameter(3, Types.BIGINT);
				callStmt.registerOutParameter(4, Types.INTEGER);
				callStmt.registerOutParameter(5, Types.INTEGER);
				// set input storable class
				callStmt.setString(6, storableClass);
				callStmt.execute();
				startPoid = callStmt.getLong(2);
				endPoid = callStmt.getLong(3);
				incrementBy = callStmt.getInt(4);

				// the partition mode returned by the procedure
				partitionMode = callStmt.getInt(5);
			}
			RELLog.log(8, "Values returned from " + PIN_SEQUENCE_PKG_NAME + "package: ", RELLog.CHILD_LOG);
			RELLog.log(8, "startPoid = " + startPoid + "    endPoid = " + endPoid + "    incrementBy = "
					+ incrementBy + "    partitionMode = " + partitionMode, RELLog.CHILD_LOG);
			// The raw id must be positive and fit in the low 44 bits, because bits 44 and up are
			// ORed in below. Any bit in the top 20 would mix with the partition bits.
			if (startPoid <= 0 || (startPoid & 0xFFFFF00000000000L) != 0) {
				throw new RELException(RELException.POID_VAL_ERR, new Object[] { Long.toString(startPoid) });
			}
			if (endPoid < startPoid || (endPoid & 0xFFFFF00000000000L) != 0) {
				throw new RELException(RELException.POID_VAL_ERR, new Object[] { Long.toString(endPoid) });
			}
			// The accepted range is 1 to maxIncrementByValue inclusive. An endPoid equal to
			// startPoid passes the check above.
			if (incrementBy <= 0 || incrementBy > maxIncrementByValue) {
				throw new RELException(RELException.INVALID_PARAMETER_VALUE, new Object[] { "incrementBy",
						Integer.toString(incrementBy),
						" 0< incrementBy" + " < maxIncrementBy (" + maxIncrementByValue + ")" });
			}

			long partitionBits = 0;
			switch (partitionMode) {
			case -1:
				partitionBits = 0;
				break;
			case 0:
				partitionBits = 0x01;
				break;
			case 1:
				partitionBits = pinTimestamp / NUMBER_OF_SECS_PER_DAY;
				break;
			}
			// Partition bits start at bit 44. Mode -1 leaves them zero, mode 0 sets bit 44 only,
			// and mode 1 uses the day number. For example, pinTimestamp 864000 gives day 10, so 10
			// << 44 is ORed into both ends. Any other mode also leaves them zero.
			startPoid = startPoid | (partitionBits << PURGING_BITS_START);
			endPoid = endPoid | (partitionBits << PURGING_BITS_START);

			// Delayed event classes also carry the partition set number from bit 60. For example,
			// set 2 ORs in 2 << 60. A day number of 65536 or more would reach into these bits.
			if (storableClass.contains("/event/delayed/")) {
				startPoid = startPoid | (((long) partitionSetNumber) << DELAYED_PARTITION_BITS_START);
				endPoid = endPoid | (((long) partitionSetNumber) << DELAYED_PARTITION_BITS_START);
			}

			// Long.toBinaryString reads the bits as unsigned. A poid with bit 63 set, such as a
			// delayed partition set of 8 or more, therefore becomes a positive BigInteger of 2^63
			// or more, not a negative one.
			poidRange.startPoid = new BigInteger(Long.toBinaryString(startPoid), 2);
			poidRange.endPoid = new BigInteger(Long.toBinaryString(endPoid), 2);
			poidRange.incrementBy = incrementBy;

			RELLog.log(8, "Successfully selected a range of poids.", RELLog.CHILD_LOG);

		} catch (SQLException e) {
			RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.SQL_ERROR);
		}
		return poidRange;
	}

	/**
	 * Select the increment_by for the sequence that is used to get new POIDs.
	 * 
	 * @param connection
	 *            A valid connection to an Oracle database.
	 * @param maxIncrementByValue
	 *            The maximum increment value allowed.
	 * @return The increment_by value of the user_sequences sequence named POID_IDS2.
	 * @exception RELException
	 *                If there is some database error.
	 */
	public static int fetchIncrementBy(Connection connection, int maxIncrementByValue) throws RELException {

		int incrementBy = 0;
		PreparedStatement lockNextPoidStatement = null;
		PreparedStatement poidIds2Statement = null;
		try {
			RELLog.log(8, "Selecting increment_by...", RELLog.CHILD_LOG);
			String lockNextPoidStatementString = "SELECT poid_rev FROM data_t WHERE name = '"
					+ POID_IDS2_SEQUENCE_NAME + "' AND poid_type = '/data/sequence_lock' FOR UPDATE";
			String poidIds2StatementString = "SELECT increment_by "
					+ "FROM USER_SEQUENCES WHERE  sequence_name = '" + POID_IDS2_SEQUENCE_NAME + "'";

			// Turn autocommit off so that the FOR UPDATE lock is held until the commit below.
			connection.setAutoCommit(false);

			RELLog.log(8, lockNextPoidStatementString, RELLog.CHILD_LOG);
			lockNextPoidStatement = connection.prepareStatement(lockNextPoidStatementString);
			lockNextPoidStatement.executeQuery();

			RELLog.log(8, poidIds2StatementString, RELLog.CHILD_LOG);
			poidIds2Statement = connection.prepareStatement(poidIds2StatementString);
			ResultSet poidIds2ResultSet = poidIds2Statement.executeQuery();
			poidIds2ResultSet.next();
			incrementBy = poidIds2ResultSet.getInt(1);
			// The accepted range is 1 to maxIncrementByValue inclusive.
			if (incrementBy <= 0 || incrementBy > maxIncrementByValue) {
				throw new RELException(RELException.INVALID_PARAMETER_VALUE, new Object[] { "incrementBy",
						Integer.toString(incrementBy),
						" 0< incrementBy" + " < maxIncrementByValue (" + maxIncrementByValue + ")" });
			}
			RELLog.log(8, "Successfully selected increment_by = " + incrementBy, RELLog.CHILD_LOG);
		} catch (SQLException e) {
			RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.SQL_ERROR);
		} finally {
			try {
				// Close all the statements.
				if (lockNextPoidStatement != null) {
					// Commit the transaction to release the lock, then close the statement.
					connection.commit();
					lockNextPoidStatement.close();
				}
				if (poidIds2Statement != null) {
					poidIds2Statement.close();
				}
				// Reset the auto commit back to true.
				connection.setAutoCommit(true);
			} catch (SQLException e) {
				RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
				throw new RELException(RELException.SQL_ERROR);
			}
		}
		return incrementBy;
	}

	/**
	 * Select a new poid id from Oracle and step it back by one increment per thread.
	 * 
	 * @param connection
	 *            A valid connection to an Oracle database.
	 * @param databaseType
	 *            The type of the database that is connected to. Only ORACLE is supported.
	 * @param threadCount
	 *            The number of threads being used.
	 * @return The selected poid id minus the thread count.
	 * @exception RELException
	 *                If there is some database error.
	 */
	public static long fetchThreadIdPoid(Connection connection, String databaseType, int threadCount)
			throws RELException {

		long poid = NOT_FOUND;
		try {
			long startPoid = -1;
			int incrementBy = 1; // default value set to 1
			RELLog.log(8, "Selecting a poid...", RELLog.CHILD_LOG);
			if (!databaseType.equals(RELConfig.ORACLE_DATABASE)) {
				throw new RELException(RELException.UNSUPPORTED_DBTYPE, new Object[] { databaseType, RELConfig.ORACLE_DATABASE });
			}
			try (CallableStatement callStmt = connection.prepareCall("{call " + PIN_SEQUENCE_PKG_NAME + "."
					+ GET_NEW_POID_PROC_NAME + "(?,?)}")) {
				// register the output poid id and set the increment
				callStmt.registerOutParameter(1, Types.BIGINT);
				callStmt.setLong(2, incrementBy);
				callStmt.execute();
				startPoid = callStmt.getLong(1);
			}

			if ((startPoid & 0xFFFFF00000000000L) != 0) {
				// the poid id must fit in the lower 44 bits
				throw new RELException(RELException.POID_VAL_ERR, new Object[] { Long.toString(startPoid) });
			}
			// Step back one increment per thread.
			poid = startPoid - incrementBy * (threadCount);
			RELLog.log(8, "Successfully selected a poid.", RELLog.CHILD_LOG);

		} catch (SQLException e) {
			RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.SQL_ERROR);
		}
		return poid;
	}

	/**
	 * Fetch the name of the partition for the given day from the database.
	 * 
	 * @param connection
	 *            A valid connection to an Oracle database.
	 * @param pinTimestamp
	 *            The timestamp used to find the partition.
	 * @param config
	 *            This data structure is used for getting parameters from the configuration file.
	 * @param tableName
	 *            The first SQL table to be loaded for this input file.
	 * @return The name of the partition in the given table for the given day.
	 * @exception RELException
	 *                If there is a database error.
	 */
	public static String fetchPartition(Connection connection, long pinTimestamp, RELConfig config, String tableName)
			throws RELException {
		String partitionName = LAST_PARTITION;
		boolean lastPartitionPinFound = false;
		int partitionSetNumber = config.getPartitionSetNumber();
		tableName = tableName.toUpperCase();
		try {
			HashMap endPoidMap = new HashMap();
			// Shift the day number into the purging bits to get the poid for that day.
			long timestampToUse = pinTimestamp;
			// This builds the same value that fetchPoidRange ORs into a mode 1 poid, so the lookup
			// matches the loaded ids. For example, pinTimestamp 172800 is day 2, giving 2 << 44.
			timestampToUse = (timestampToUse / NUMBER_OF_SECS_PER_DAY);
			timestampToUse = timestampToUse << PURGING_BITS_START;
			if (config.getStorableClass().contains("/event/delayed/")) {
				timestampToUse = (timestampToUse | (((long) partitionSetNumber) << DELAYED_PARTITION_BITS_START));
			}
			RELLog.log(8, "Selecting today's partition name for table: " + tableName, RELLog.CHILD_LOG);
			PreparedStatement statement = connection
					.prepareStatement("select partition_name, high_value from user_tab_partitions where table_name = ?");
			statement.setString(1, tableName);
			ResultSet partitions = statement.executeQuery();
			while (partitions.next()) {
				String name = partitions.getString("partition_name");
				String highValue = partitions.getString("high_value");
				// PARTITION_LAST is kept out of the map. Any other partition whose high value is
				// not a decimal number makes the BigInteger constructor throw, which ends as
				// FETCH_PARTITION_ERR.
				if (!name.equals(LAST_PARTITION)) {
					// a high value that is not a number ends in a NumberFormatException
					endPoidMap.put(new BigInteger(highValue), name);
				}
				if (name.equals(REALTIME_LAST_PARTITION)) {
					lastPartitionPinFound = true;
				}
			}
			statement.close();
			// Delayed classes need PARTITION_LAST_PIN to exist. This is checked before any range
			// matching.
			if (config.getStorableClass().contains("/event/delayed/") && !lastPartitionPinFound) {
				// Throw an exception if the PARTITION_LAST_PIN partition is not found.
				throw new RELException(RELException.FETCH_PARTITION_ERR);
			}
			Object[] endPoids = endPoidMap.keySet().toArray();
			Arrays.sort(endPoids); // ensure that the list is in ascending order
			BigInteger timestampPoid = new BigInteger(Long.toBinaryString(timestampToUse), 2);
			BigInteger previousEndPoid = BigInteger.ZERO;
			BigInteger endPoid = BigInteger.ZERO;
			// Each partition covers the poids from the previous high value (inclusive) up to its
			// own high value (exclusive), and the first match wins. With high values 100 and 200,
			// a poid of 150 maps to the second partition. A poid at or above every high value
			// leaves the name as PARTITION_LAST.
			for (int i = 0; i < endPoids.length; i++) {
				endPoid = ((BigInteger) endPoids[i]);
				if (timestampPoid.compareTo(previousEndPoid) >= 0 && timestampPoid.compareTo(endPoid) < 0) {
					partitionName = ((String) endPoidMap.get(endPoids[i]));
					break;
				}
				previousEndPoid = endPoid;
			}
			// # Check to make sure that for delayed event the partition name
			// # has the delayed partition set number.
			// # Throw an exception if the partition name is PARTITION_LAST
			if (config.getStorableClass().contains("/event/delayed/")
					&& (partitionName.equals(LAST_PARTITION) && partitionSetNumber > endPoid.shiftRight(
							DELAYED_PARTITION_BITS_START).intValue())) {
				throw new RELException(RELException.FETCH_PARTITION_ERR);
			}
			RELLog.log(8, "Successfully selected the partition name: " + partitionName, RELLog.CHILD_LOG);
		} catch (SQLException e) {
			RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.SQL_ERROR);
		} catch (NumberFormatException e) {
			RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.FETCH_PARTITION_ERR);
		}
		return partitionName;
	}

	/**
	 * Get the database number from the poid of the first /account found in the input file.
	 * 
	 * @param inputFilePath
	 *            Path to the input file.
	 * @param config
	 *            This data structure is used for getting parameters from the configuration file.
	 * @return The database number, or NOT_FOUND if none could be found.
	 * @exception RELException
	 *                If something goes wrong when reading the input file or the number is invalid.
	 */
	public static long getDbNumberInCdrFile(String inputFilePath, RELConfig config) throws RELException {

		RELLog.log(8, "Finding the poid_db in the input file...", RELLog.CHILD_LOG);
		String nextLine = "";
		int accountFound = -1;
		long dbNumber = NOT_FOUND;
		try (BufferedReader cdrFile = new BufferedReader(new FileReader(inputFilePath), READ_WRITE_BUFFER_SIZE)) {
			while ((nextLine = cdrFile.readLine()) != null) {

				// First search for the beginning of the /account string.
				accountFound = nextLine.indexOf(STORABLE_CLASS_ACCOUNT);
				if (accountFound != -1) {
					// Then search backwards from that to the field delimiter before the poid.
					int tab = nextLine.lastIndexOf(config.getFieldDelimiter(), accountFound);
					int startNumber = tab + 1; // set it so that it starts the first char after the delimiter
					// Then search from here to the end of the database number and find the space separator.
					int space = nextLine.indexOf(' ', startNumber);
					// The space must sit right before "/account" and follow at least one
					// character. Otherwise this line is skipped and the search moves to the next
					// line. Only the first "/account" in each line is examined.
					if (space > startNumber && space == accountFound - 1) {
						String dbNumberString = nextLine.substring(startNumber, space);
						// A non-numeric db number ends the whole search with NUMBER_FORMAT_ERROR
						// rather than trying later lines.
						dbNumber = Long.parseLong(dbNumberString);
						RELLog.log(8, "The poid_db in the input file has been found.", RELLog.CHILD_LOG);
						return dbNumber;
					}
				}
			}
		} catch (FileNotFoundException e) {
			RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.FILE_NOT_FOUND_ERR, new Object[] { inputFilePath });
		} catch (IOException e) {
			RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.FILE_IO_ERR);
		} catch (NumberFormatException e) {
			RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.NUMBER_FORMAT_ERROR, new Object[] { "The poid_db in the input file." });
		}
		RELLog.log(8, "The poid_db in the input file could not be found.", RELLog.CHILD_LOG);
		return dbNumber;
	}

	/**
	 * A method used to create an Oracle database connection.
	 * 
	 * @param databaseUrl
	 *            URL of the connection.
	 * @param databaseUser
	 *            Database User.
	 * @param databasePassword
	 *            Database Password.
	 * @return The JDBC Oracle connection object.
	 * @exception RELException
	 *                If the connection could not be created.
	 */
	private static Connection createOCIConnection(String databaseUrl, String databaseUser, String databasePassword)
			throws RELException {
		Connection connection = null;
		try {
			// Every failure from the connection factory, checked or not, becomes
			// DATABASE_CONNECTION_ERROR with the cause only logged.
			connection = DatabaseConnection.createOracleConnection(databaseUrl, databaseUser, databasePassword);
			return connection;
		} catch (Exception e) {
			RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.DATABASE_CONNECTION_ERROR);
		}
	}

	/**
	 * Process the header record of the current input file.
	 * 
	 * @param headerRec
	 *            The line in the input file that has the header record fields.
	 * @param config
	 *            This data structure is used for getting parameters from the configuration file.
	 * @exception RELException
	 *                If there is an error while isolating header fields from the header record.
	 */
	private static void processHeaderRec(String headerRec, RELConfig config) throws RELException {

		// Verify the header record.
		if (!headerRec.startsWith(config.getHeaderRecordType())) {
			throw new RELException(RELException.MISSING_HEADER_RECORD, new Object[] { config.getHeaderRecordType() });
		}

		long creationTimestamp = 0;
		String creationProcess = "";
		String storableClass = "";

		String sender = "";
		String recipient = "";
		String objectCacheTypeStr = RELConfig.BATCH_OBJECT_CACHE_TYPE; // default value if not in the header record

		// With returnDelims true, delimiters come back as tokens, which lets two delimiters in a
		// row be seen as a blank field.
		StringTokenizer fieldExtractor = new StringTokenizer(headerRec, config.getFieldDelimiter(), true);
		int position = 0;
		String value = null;
		boolean previousTokenWasDelimiter = false;
		// Extract the header fields at their configured positions.
		while (fieldExtractor.hasMoreTokens()) {
			position++;
			value = fieldExtractor.nextToken();

			// The tokenizer does not report empty fields, so 2 consecutive delimiters mean that the field was left
			// blank.
			if (value.equals(config.getFieldDelimiter())) {
				position--; // don't count the delimiter as a position
				if (!previousTokenWasDelimiter) { // if previously we saw a fieldvalue and not a delimiter
					previousTokenWasDelimiter = true;
					continue;
				} else {
					value = ""; // clear the value
					position++;
					RELLog.log(8, new StringBuffer("processHeaderRec: Blank value found for field in"
							+ " position: " + position).toString(), RELLog.CHILD_LOG);
				}
			} else { // token was not a delimiter
				previousTokenWasDelimiter = false;
			}

			// Positions start at 1, so a position configured as 0 never matches. If two positions
			// are configured the same, only the first branch in this chain takes the value.
			if (position == config.getHeaderPositionFileSequence()) {
				// A blank or non-numeric value here or in the creation timestamp throws
				// NumberFormatException out of this method. The static field keeps its previous
				// value when the header has no sequence field.
				fileSequenceNumber = (Integer.parseInt(value));
				RELLog.log(8, "processHeaderRec: FILE_SEQUENCE: " + fileSequenceNumber, RELLog.CHILD_LOG);
			} else if (position == config.getHeaderPositionSender()) {
				sender = value;
				RELLog.log(8, "processHeaderRec: SENDER: " + sender, RELLog.CHILD_LOG);
			} else if (position == config.getHeaderPositionRecipient()) {
				recipient = value;
				RELLog.log(8, "processHeaderRec: RECIPIENT: " + recipient, RELLog.CHILD_LOG);
			} else if (position == config.getHeaderPositionCreationTimestamp()) {
				creationTimestamp = Long.parseLong(value);
				RELLog.log(8, "processHeaderRec: CREATION_TIMESTAMP: " + creationTimestamp, RELLog.CHILD_LOG);
			} else if (position == config.getHeaderPositionCreationProcess()) {
				creationProcess = value;
				RELLog.log(8, "processHeaderRec: CREATION_PROCESS: " + creationProcess, RELLog.CHILD_LOG);
			} else if (position == config.getHeaderPositionStorableClass()) {
				storableClass = value;
				RELLog.log(8, "processHeaderRec: STORABLE_CLASS: " + storableClass, RELLog.CHILD_LOG);
			} else if (position == config.getHeaderPositionObjectCacheType()) {
				objectCacheTypeStr = value;
				RELLog.log(8, "processHeaderRec:OBJECT_CACHE_TYPE: " + objectCacheTypeStr, RELLog.CHILD_LOG);
			} // Otherwise need to ignore the field.
		}
		// Sanity check for the creation timestamp.
		if ((creationTimestamp > HIGHEST_PIN_TIME_VALUE) || (creationTimestamp < 0)) {
			throw new RELException(RELException.INVALID_TIME_FORMAT, new Object[] { Long.toString(creationTimestamp) });
		}
		// The object cache type is stored before the creation process is validated. It stays set
		// even when validation throws below.
		config.setObjectCacheType(objectCacheTypeStr);
		// Default value for creationProcess is in the config.
		if ((creationProcess.length() == 0)) {
			creationProcess = config.getCreationProcess();
		}
		// Sender and Recipient might not be in the header record. If they are not, use value from config.
		if (sender.length() == 0) {
			sender = config.getSender();
		}
		if (recipient.length() == 0) {
			recipient = config.getRecipient();
		}
		// Check that the creationProcess that was found is supported.
		if (!config.isCreationProcessSupported(creationProcess)) {
			throw new RELException(RELException.INVALID_CREATION_PROCESS, new Object[] { creationProcess, config.getSupportedCreationProcesses() });
		}
		config.setSender(sender);
		config.setRecipient(recipient);
		config.setCreationProcess(creationProcess);
		// Set the storableClass if its position is configured.
		if (config.getHeaderPositionStorableClass() > 0) {
			config.setStorableClass(storableClass);
		}
	}

	/**
	 * Read the class id mappings for virtual columns from the interim directory.
	 * 
	 * @param config
	 *            This data structure is used for getting parameters from the configuration file.
	 * @exception RELException
	 *                If there is an error while reading the file.
	 */
	static void processClassIDValues(RELConfig config) throws RELException {
		HashMap mapping = null;
		BufferedReader br = null;
		try {
			mapping = new HashMap();
			File file = new File(config.getInterimDirectory(), CLASSID_VALUES_TXT);
			br = new BufferedReader(new FileReader(file));
			String line = br.readLine();
			int pos = 0;
			// The list starts at the first line holding "(" at or after the line naming classIds.
			// Parsing begins at that "(" and stops at the first line holding ")", which is not
			// parsed.
			while (line != null && !line.contains(CLASSID_STRING)) {
				line = br.readLine();
			}
			pos = (line == null) ? -1 : line.indexOf('(');
			while (line != null && pos == -1) {
				line = br.readLine();
				pos = (line == null) ? -1 : line.indexOf('(');
			}
			// A file without the list start fails as a read error. A list without ")" is read to
			// end of file and still stored.
			if (line == null) {
				throw new IOException(file + " has no " + CLASSID_STRING + " list.");
			}
			line = line.substring(pos);

			if (line.length() == 0) {
				line = br.readLine();
			}

			while (line != null && line.indexOf(')') == -1) {
				try {
					// Each entry has its first field with the first and last character dropped as
					// the key, and its second field as the integer. A malformed line is logged and
					// skipped, and a repeated key keeps the last value.
					String[] fields = line.split(",");
					String key = fields[0].substring(1, fields[0].length() - 1);
					mapping.put(key, Integer.valueOf(fields[1].trim()));
				} catch (Exception e) {
					RELLog.log(8, "Patten mismatch likely in mapping file, skipping " + line, RELLog.CHILD_LOG);
					RELLog.log(8, e.getMessage(), RELLog.CHILD_LOG);
				}
				line = br.readLine();
			}

			config.setVirtualColMappings(mapping);

		} catch (IOException e) {
			RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.SQL_ERROR);
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
				throw new RELException(RELException.SQL_ERROR);
			}
		}
	}

	/**
	 * This file is read from the interim directory by processClassIDValues.
	 */
	private static final String CLASSID_VALUES_TXT = "classid_values.txt";

	private static final String CLASSID_STRING = "classIds";
}
