package com.portal.rel;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Handles the interaction with the rel_sub_processes_t status table. The
 * following columns in the table are used by the iRel.
 * 
 * obj_id0 (number) The ID of the batch session.
 * 
 * rec_id (number) The ID of the thread.
 * 
 * start_poid_id0 (number) The Poid ID where this iRel-thread begins.
 * 
 * end_poid_id0 (number) The Poid ID where this iRel-thread ends.
 * 
 * num_processed (number) The number of records processed by this session so
 * far.
 * 
 * num_sub_bal_processed (number) The number of subscribed balances processed
 * by this session so far.
 * 
 * status (number)
 * 
 * creation_process (varchar) The name of the utility that set up this
 * rel_sub_processes_t row.
 * 
 * batch_size (number) The number of Poid ID's to process in each transaction.
 * 
 * name (varchar) The stored procedure name for this rel_sub_processes_t row.
 * 
 * parameters (varchar) The user-selected options.
 * 
 * status_msg (varchar)
 * 
 */
public class RELStatusTableHandler {

	/**
	 * Column names used to build the queries below.
	 */
	public static final String SESSION_OBJ_ID0_COL = "obj_id0";

	public static final String THREAD_ID_COL = "rec_id";

	public static final String START_POID_COL = "start_poid_id0";

	public static final String END_POID_COL = "end_poid_id0";

	public static final String STATUS_COL = "status";

	public static final String NUM_PROCESSED_COL = "num_processed";

	public static final String SB_NUM_PROCESSED_COL = "num_sub_bal_processed";

	public static final String CREATION_PROCESS_COL = "creation_process";

	public static final String TABLES_COL = "tables";

	public static final String SPROC_NAME_COL = "name";

	public static final String BATCH_SIZE_COL = "batch_size";

	public static final String FLAGS_COL = "parameters";

	public static final String FAILURE_MESSAGE_COL = "status_msg";

	public static final String TABLE_NAME = "rel_sub_processes_t";

	/**
	 * Row status codes. cleanUp deletes UPDATE_COMPLETE rows, and the error-state updates move
	 * UPDATING rows to UPDATE_ERROR.
	 */
	public static final int UPDATE_COMPLETE = 100;

	public static final int UPDATE_ERROR = 102;

	public static final int UPDATING = 104;

	public static final int TO_BE_UPDATED = 105;

	// Database connection
	private Connection mConn = null;

	// Prepared statement reused by the single-row queries and updates
	private PreparedStatement mPreparedStmt = null;

	/**
	 * Constructor. Accepts a connection to the database as a parameter.
	 */
	public RELStatusTableHandler(Connection conn) {
		// The connection is only borrowed here; statements are closed per call, the connection
		// never is.
		mConn = conn;
	}

	/**
	 * Returns the value of any column in the rel_sub_processes_t status table.
	 * 
	 * @param obj_id0_val
	 *            The batch session ID.
	 * @param threadIdVal
	 *            The thread number.
	 * @param colName
	 *            The column to return the value of.
	 */
	public String getRowColValue(long obj_id0_val, long threadIdVal,
			String colName) throws RELException {
		// build a query that gets the value of the column
		String query = "SELECT " + colName + " FROM " + TABLE_NAME + " WHERE "
				+ THREAD_ID_COL + " = ?" + " AND " + SESSION_OBJ_ID0_COL
				+ " = ?";

		// Create a prepared statement
		try {
			// prepare the statement
			mPreparedStmt = mConn.prepareStatement(query);

			// set the values
			mPreparedStmt.setLong(1, threadIdVal);
			// Bind order follows the WHERE clause: thread id first, then session id, the reverse
			// of the argument order.
			mPreparedStmt.setLong(2, obj_id0_val);

			// execute query
			ResultSet rs = mPreparedStmt.executeQuery();
			String retVal = null;
			// When several rows match, the last one read wins; null when none match.
			while (rs.next()) {
				retVal = rs.getString(colName);
			}

			mPreparedStmt.close();

			return retVal;

		} catch (SQLException e) {
			RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.SQL_ERROR);
		}
	}

	/**
	 * Returns the number of rows in the rel_sub_processes_t table.
	 */
	public int getNumRows() throws RELException {

		// build the query
		String query = "Select Count (*) from " + TABLE_NAME;

		int rowCount = 0;

		try {
			// prepare the statement
			mPreparedStmt = mConn.prepareStatement(query);

			// execute
			ResultSet rs = mPreparedStmt.executeQuery();

			// COUNT(*) always yields exactly one row, so the result of next() is not checked.
			rs.next();
			int retVal = rs.getInt(1);
			mPreparedStmt.close();

			return retVal;
		} catch (SQLException e) {
			RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.SQL_ERROR);
		}
	}

	/**
	 * Updates the value of a column for an existing row in the
	 * rel_sub_processes_t status table.
	 * 
	 * @param obj_id0_val
	 *            The batch session ID.
	 * @param threadIdVal
	 *            The thread ID.
	 * @param colName
	 *            The column in the row to update.
	 * @param colValue
	 *            The new value of the column.
	 */
	public void updateRowColValue(long obj_id0_val, long threadIdVal, String colName,
			long colValue) throws RELException {
		// build a query that updates the value of a column
		String query = "UPDATE " + TABLE_NAME + " SET " + colName + " = ?"
				+ " WHERE " + THREAD_ID_COL + " = ?" + " AND " + SESSION_OBJ_ID0_COL
				+ " = ?";

		// Create a prepared statement
		try {
			// prepare the statement
			mPreparedStmt = mConn.prepareStatement(query);

			// set the values
			mPreparedStmt.setLong(1, colValue);
			// Placeholders are value, thread id, session id in that order. A row that does not
			// exist is not created; executeUpdate then returns 0, which is ignored.
			mPreparedStmt.setLong(2, threadIdVal);
			mPreparedStmt.setLong(3, obj_id0_val);

			// execute query
			mPreparedStmt.executeUpdate();
			mPreparedStmt.close();
		} catch (SQLException e) {
			RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.SQL_ERROR);
		}
	}

	/**
	 * Updates the value of a column for an existing row in the
	 * rel_sub_processes_t status table.
	 * 
	 * @param obj_id0_val
	 *            The batch session ID.
	 * @param threadIdVal
	 *            The thread ID.
	 * @param colName
	 *            The column in the row to update.
	 * @param colValue
	 *            The new value of the column.
	 */
	public void updateRowColValue(long obj_id0_val, long threadIdVal, String colName,
			int colValue) throws RELException {
		// build a query that updates the value of a column
		String query = "UPDATE " + TABLE_NAME + " SET " + colName + " = ?"
				+ " WHERE " + THREAD_ID_COL + " = ?" + " AND " + SESSION_OBJ_ID0_COL
				+ " = ?";

		// Create a prepared statement
		try {
			// prepare the statement
			mPreparedStmt = mConn.prepareStatement(query);

			// set the values
			mPreparedStmt.setInt(1, colValue);
			// Same as the long overload except the value is bound with setInt.
			mPreparedStmt.setLong(2, threadIdVal);
			mPreparedStmt.setLong(3, obj_id0_val);

			// execute query
			mPreparedStmt.executeUpdate();
			mPreparedStmt.close();
		} catch (SQLException e) {
			RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.SQL_ERROR);
		}
	}

	/**
	 * Adds a row to the rel_sub_processes_t table.
	 */
	public void addRow(long objId0Val, long threadIdVal, BigInteger startPoid,
			BigInteger endPoid, String tables, int batchSize, String flags,
			RELConfig relConfig, int status) throws RELException {

		// build the query
		String query = "INSERT INTO rel_sub_processes_t"
				+ "(obj_id0,rec_id,start_poid_id0,end_poid_id0,num_processed,"
				+ "num_sub_bal_processed,status,creation_process,tables,name,batch_size,parameters)"
				+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";

		RELLog.log(this, 8, query, RELLog.CHILD_LOG);
		try (PreparedStatement ps = mConn.prepareStatement(query)) {
			ps.setLong(1, objId0Val);
			ps.setLong(2, threadIdVal);
			// PreparedStatement has no BigInteger setter, so poid bounds pass as BigDecimal and
			// keep values beyond the long range.
			ps.setBigDecimal(3, new BigDecimal(startPoid));
			ps.setBigDecimal(4, new BigDecimal(endPoid));
			// number of Poids actually processed
			ps.setInt(5, 0);
			// number of sub bals actually processed
			ps.setInt(6, 0);
			// Callers choose the starting status; the processed counters always start at 0.
			ps.setInt(7, status);
			ps.setString(8, relConfig.getCreationProcess());
			// The tables column gets relConfig's table string while the name column gets the
			// tables argument; keep these bindings in step with the column list.
			ps.setString(9, relConfig.getTablesStr());
			ps.setString(10, tables);
			ps.setInt(11, batchSize);
			ps.setString(12, flags);

			ps.executeUpdate();
		} catch (SQLException e) {
			RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.SQL_ERROR);
		}

		return;

	}

	/**
	 * Deletes an existing row in the rel_sub_processes_t status table.
	 * 
	 * @param obj_id0_val
	 *            The batch session ID.
	 * @param threadIdVal
	 *            The thread ID.
	 */
	public void deleteRow(long obj_id0_val, long threadIdVal)
			throws RELException {
		// build the query
		String query = "DELETE FROM " + TABLE_NAME + " WHERE "
				+ SESSION_OBJ_ID0_COL + " = " + obj_id0_val + " AND "
				+ THREAD_ID_COL + " = " + threadIdVal;

		// create a statement
		try (Statement state = mConn.createStatement()) {
			// Both values are longs, so only digits are concatenated into the statement.
			state.executeUpdate(query);
		} catch (SQLException e) {
			RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.SQL_ERROR);
		}

		return;
	}

	/**
	 * Deletes the rows of the rel_sub_processes_t status table whose column
	 * has the given value.
	 * 
	 * @param columnName
	 *            The column to match.
	 * @param columnValue
	 *            The value of the column.
	 */
	public void deleteRow(String columnName, long columnValue)
			throws RELException {
		// build the query
		String query = "DELETE FROM " + TABLE_NAME + " WHERE " + columnName
				+ " = " + columnValue;

		// create a statement
		try (Statement state = mConn.createStatement()) {
			// Removes every matching row across all sessions.
			state.executeUpdate(query);
		} catch (SQLException e) {
			RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.SQL_ERROR);
		}
	}

	/**
	 * Returns one string per session row in result order, or an empty vector when the session has
	 * no rows.
	 */
	public Vector<String> getColValuesForSession(long obj_id0_val, String colName)
			throws RELException {
		// build the query
		String query = "SELECT " + colName + " FROM " + TABLE_NAME + " WHERE "
				+ SESSION_OBJ_ID0_COL + " = " + obj_id0_val;

		try (Statement state = mConn.createStatement()) {
			Vector<String> retVal = new Vector<String>();

			ResultSet result = state.executeQuery(query);

			while (result.next()) {
				retVal.addElement(result.getString(1));
			}

			return retVal;
		} catch (SQLException e) {
			RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.SQL_ERROR);
		}
	}

	/**
	 * Distinct values across all sessions.
	 */
	public Vector<String> getDistinctColValuesForAllRows(String colName)
			throws RELException {
		// build the query
		String query = "SELECT DISTINCT " + colName + " FROM " + TABLE_NAME;

		try (Statement state = mConn.createStatement()) {
			Vector<String> retVal = new Vector<String>();

			ResultSet result = state.executeQuery(query);

			while (result.next()) {
				retVal.addElement(result.getString(1));
			}

			return retVal;
		} catch (SQLException e) {
			RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.SQL_ERROR);
		}
	}

	public void cleanUp() throws RELException {
		// Deletes completed rows of every session, not only the current one.
		this.deleteRow(STATUS_COL, UPDATE_COMPLETE);
	}

	public long getMaxColValue(long obj_id0_val, String colName)
			throws RELException {
		// build a query that gets the maximum value of the column for the session
		String query = "SELECT max(" + colName + ")" + " FROM " + TABLE_NAME
				+ " WHERE " + SESSION_OBJ_ID0_COL + " = " + obj_id0_val;
		// Create a statement
		try (Statement stmt = mConn.createStatement()) {
			long toReturn = 0;
			// execute query
			ResultSet rs = stmt.executeQuery(query);

			// max over no rows is SQL NULL and getLong returns 0 for NULL, so 0 covers both no
			// rows and no values.
			if (rs.next()) {
				toReturn = rs.getLong(1);
			}

			return toReturn;
		} catch (SQLException e) {
			RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.SQL_ERROR);
		}
	}

	/**
	 * Affects UPDATING rows of every session.
	 */
	public void updateAllRunningThreadsToErrorState() throws RELException {
		String query = "UPDATE " + TABLE_NAME + " SET " + STATUS_COL + " = "
				+ UPDATE_ERROR + " WHERE " + STATUS_COL + " = " + UPDATING;

		RELLog.log(this, 8, query, RELLog.CHILD_LOG);
		try (PreparedStatement ps = mConn.prepareStatement(query)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.SQL_ERROR);
		}
	}

	/**
	 * Limited to the given session's UPDATING rows.
	 */
	public void updateAllRunningThreadsToErrorState(long objId0) throws RELException {
		String query = "UPDATE " + TABLE_NAME + " SET " + STATUS_COL + " = "
				+ UPDATE_ERROR + " WHERE " + STATUS_COL + " = " + UPDATING + " AND " + SESSION_OBJ_ID0_COL + " = " + objId0;

		RELLog.log(this, 8, query, RELLog.CHILD_LOG);
		try (PreparedStatement ps = mConn.prepareStatement(query)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.SQL_ERROR);
		}
	}
}
