/*
 * Runs the pin_rel_inserter_sp stored procedure on its own thread for one POID range. The
 * constructor stores a thread id, the start and end POID and the config. run opens a fresh
 * connection from the config's database settings, passes those values plus the temporary and
 * target table lists to the procedure, and stores the procedure's integer out value in the
 * inherited mErrorCode. Any exception sets mErrorCode to INSERT_SPROC_ERROR instead, so callers
 * read the outcome from that field after the thread ends.
 */
package com.portal.rel;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

public class RELDB2InserterThread extends RELThread {


    //-----------------------------------------------------------------
    // Const
    //-----------------------------------------------------------------
    private static final String DB2_STORED_PROCEDURE_NAME = "{call pin_rel_inserter_sp(?,?,?,?,?,?)}";

    //----------------------------------------------------------------
    // Class Variables.
    //----------------------------------------------------------------

    private RELConfig mRelConfig;

    /**
     * Sent as the first procedure argument and returned by getThreadId.
     */
    private long mThreadId;

    /**
     * The range bounds go to the procedure as DECIMAL parameters; BigInteger keeps values beyond
     * the long range intact until that conversion.
     */
    private BigInteger mStartPoidId0;

    private BigInteger mEndPoidId0;

    public RELDB2InserterThread(long  id,
                                BigInteger  startPoidId0,
                                BigInteger  endPoidId0,
                                RELConfig   relConfig,
                                String threadName) {
        super(threadName);

        mRelConfig = relConfig;
        mThreadId = id;
        mStartPoidId0 = startPoidId0;
        mEndPoidId0 = endPoidId0;
    }

    public BigInteger getStartPoidId0() {
        return mStartPoidId0;
    }

    public long getThreadId() {
        return mThreadId;
    }

    //----------------------------------------------------------------
    // public void run()
    //----------------------------------------------------------------
    public void run( )   {
        Connection     connection = null;

        RELLog.log(this, 8,
            "Starting the insert stored procedure for thread " + getName() + "...", RELLog.CHILD_LOG);

        try {

            // create a database connection to the REL database /TT or DB2
            connection = RELServices.createDBConnection(mRelConfig.getDatabaseType(),
                                                        mRelConfig.getUserId(), 
														mRelConfig.getPassword(), 
														mRelConfig.getDatabaseName(),
														mRelConfig.getDbHostName(),
														mRelConfig.getDbPortNumber());

            // Create the call statement and execute it.
            //DB2
            CallableStatement    callStmt = null;

				// DB2 SPs
				  
                 callStmt = connection.prepareCall(DB2_STORED_PROCEDURE_NAME);
                 callStmt.setLong(1, mThreadId);
                 // new BigDecimal(BigInteger) is exact with scale 0, so a start POID such as
                 // 123456789012345678901 reaches the procedure unchanged.
                 callStmt.setBigDecimal(2, new BigDecimal(mStartPoidId0));
                 callStmt.setBigDecimal(3, new BigDecimal(mEndPoidId0));
                
                String tmpTablesStr = mRelConfig.getTmpTablesStr();
                // DB2 does not allow NULL string, it always need to have some value 
                //  otherwise it throws error: parameter is null
                
                if (tmpTablesStr == null) 
				{
                	tmpTablesStr = "";
                }
                	                
                callStmt.setString(4, tmpTablesStr);
                
                String tablesStr = mRelConfig.getTablesStr();
                if (tablesStr == null) 
				{
                	// The target table list follows the same rule: null becomes the empty string,
                	// so parameter 5 always has a value.
                	tablesStr = "";
                }
                
                callStmt.setString(5, tablesStr );
                // Parameter 6 carries the procedure's return code and must be registered as an out
                // parameter before execute.
                callStmt.registerOutParameter(6, Types.INTEGER);
                callStmt.execute();

                // Copied into mErrorCode whether it is zero or not; run itself does not treat a
                // nonzero code as a failure.
                mErrorCode = callStmt.getInt(6);

            if (null != callStmt) {
                // close the call statement
                callStmt.close();
            }

            RELLog.log(this, 8,
                    "The insert stored procedure for thread " + getName() + 
                    " completed with return code: " + mErrorCode, RELLog.CHILD_LOG);

        } catch (Exception ex) {
            // Any failure, including one while connecting, is logged at level 2 to all logs and
            // replaces the code with INSERT_SPROC_ERROR.
            RELLog.log(this, 2 , ex.getMessage(), RELLog.ALL_LOGS);
            mErrorCode = RELException.INSERT_SPROC_ERROR;
        } finally {
            // Runs on both the success and the failure path, so each run releases the connection
            // it opened.
            if (connection != null)
                RELServices.closeConnection(connection);
        }
    }
}
