/*
 * Coordinates this loader with an event extract process through the single row of
 * rel_event_extract_sync_t whose session_id is -999. That row records which kind of application
 * holds it (batch_type) and how many holders there are (count). lock refuses with
 * SYNC_TABLE_LOCKED while event extract holds the row, otherwise marks it for this application and
 * raises the count by one. unlock acts only after a successful lock on the same instance: it
 * lowers the count and clears the type once the count reaches zero. Each method runs in its own
 * transaction and restores auto-commit afterwards.
 */
package com.portal.rel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RELEventExtractSyncHandler {

    private static final String TABLE_NAME = "rel_event_extract_sync_t";
    private static final String APP_TYPE_COL = "batch_type";
    private static final String SESSION_ID_COL = "session_id";
    private static final String APP_COUNT_COL = "count";
    private final static int IREL_APP = 1;
    private final static int EVENT_EXTRACT_APP = 3;

    /**
     * Writes -999 over session_id on the row that already holds -999, so the data stays the same
     * but the row is updated inside the open transaction before it is read.
     */
    String  lockRowString = "UPDATE " 
		    + TABLE_NAME + " " 
		    + "SET " + SESSION_ID_COL + " = " + LOCK_ROW_VALUE  + " " 
		    + "WHERE " + SESSION_ID_COL + " = ?";
    String  updateRowString = "UPDATE " 
		    + TABLE_NAME + " " 
		    + "SET " + APP_TYPE_COL + "= ?, " 
		    + APP_COUNT_COL +  "= ?" + " "
		    + "WHERE " + SESSION_ID_COL + " = ?";
    String  selectString = "SELECT " + APP_TYPE_COL + "," + APP_COUNT_COL + " "
		    + "FROM " + TABLE_NAME + " "
		    + "WHERE " + SESSION_ID_COL + " = ?";

    /**
     * The statements above use this as a compile-time constant, so the later declaration still
     * puts -999 into their text.
     */
    private static final int LOCK_ROW_VALUE  = -999;

    /**
     * Set only by a completed lock and cleared by a completed unlock; unlock does nothing while it
     * is false.
     */
    private boolean isLocked = false;

    public RELEventExtractSyncHandler()
    {
        isLocked = false;
    }

    public void lock(Connection dbConnection) throws RELException {
        PreparedStatement   lockRow = null;
	    PreparedStatement   updateRow = null;
	    PreparedStatement   readRow = null;

        try {
            // Auto-commit is off so that the touch, read and update below are committed together
            // in the finally block.
            dbConnection.setAutoCommit(false);  

            lockRow = dbConnection.prepareStatement(lockRowString);
	        
	        lockRow.setInt(1, LOCK_ROW_VALUE);
	        lockRow.executeUpdate();

            readRow = dbConnection.prepareStatement(selectString);

	        readRow.setInt(1, LOCK_ROW_VALUE);
	        
            ResultSet result = readRow.executeQuery();
	        // The result of next() is not checked; if the row is missing, getInt throws an
	        // SQLException, which is reported as SQL_ERROR.
	        result.next();

	        int colValue = result.getInt(1);
            int app_count = result.getInt(2);
	        // Worked example: a row holding (3, 1) throws SYNC_TABLE_LOCKED with nothing written;
	        // (1, 2) becomes (1, 3); (0, 0) becomes (1, 1).
	        if(colValue == EVENT_EXTRACT_APP) 
		        throw new RELException(RELException.SYNC_TABLE_LOCKED);
            //increase the app count by 1
            app_count = app_count + 1;

            //Force event extract to wait, if it starts any time later. We may overwrite it
            int new_app_type = IREL_APP; 

		    updateRow = dbConnection.prepareStatement(updateRowString);
            updateRow.setInt(1, new_app_type);
            updateRow.setInt(2, app_count);
            updateRow.setInt(3, LOCK_ROW_VALUE);
	        updateRow.executeUpdate();

            isLocked = true;
        } catch (SQLException ex) {
            RELLog.log(this, 2, 
                       ex.getMessage(), RELLog.ALL_LOGS);
            throw new RELException(RELException.SQL_ERROR);
        } finally {
            try {
                if (null != lockRow) {
                    // Commits whenever the first statement was prepared, which includes the
                    // SYNC_TABLE_LOCKED path, and the connection then returns to auto-commit.
                    dbConnection.commit();

                    lockRow.close();
                }
                if (null != updateRow) {
                    updateRow.close();
                }
                dbConnection.setAutoCommit(true);
                if (null != readRow)
                    readRow.close();
            } catch (SQLException ex) {
                RELLog.log(this, 2, 
                    ex.getMessage(), RELLog.ALL_LOGS);
                throw new RELException(RELException.SQL_ERROR);
            }
        }		
    }


    public void unlock(Connection dbConnection) throws RELException
    {
        PreparedStatement   readRow = null;
	    PreparedStatement   updateRow = null;
        if(!isLocked) 
            return;
        try {
            dbConnection.setAutoCommit(false);  

                readRow = dbConnection.prepareStatement(selectString);

	            readRow.setInt(1, LOCK_ROW_VALUE);
	            
                ResultSet result = readRow.executeQuery();
	            result.next();

	            int app_id = result.getInt(1);
                int app_count = result.getInt(2);

                // Worked example: (1, 2) becomes (1, 1); (1, 1) becomes (0, 0); a count that is
                // already 0 stays 0 and its type is reset to 0.
                if(app_count > 0 ) //it should be greater than 0
                   app_count -= 1;
                if(app_count == 0) 
                    app_id = 0;

		        updateRow = dbConnection.prepareStatement(updateRowString);

                updateRow.setInt(1, app_id);
                updateRow.setInt(2, app_count);
                updateRow.setInt(3, LOCK_ROW_VALUE);
	            updateRow.executeUpdate();
                // The commit sits inside the try, so after an SQL failure the changes stay
                // uncommitted and isLocked stays true.
                dbConnection.commit();
                isLocked = false;
        } catch (SQLException ex) {
            RELLog.log(this, 2, 
                ex.getMessage(), RELLog.ALL_LOGS);
            throw new RELException(RELException.SQL_ERROR);
        } finally {
            try {
                if (null != updateRow) {
                    updateRow.close();
                }
                dbConnection.setAutoCommit(true);

                if (null != readRow) {
                    readRow.close();
                }
            } catch (SQLException ex) {
                RELLog.log(this, 2, 
                    ex.getMessage(), RELLog.ALL_LOGS);
                throw new RELException(RELException.SQL_ERROR);
            }
        }
    }
}
