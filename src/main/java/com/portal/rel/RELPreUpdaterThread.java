/*
 * Makes one call to a pre-update stored procedure on a connection it opens itself, and leaves the
 * result in the inherited mErrorCode. The constructor fixes the session id, thread id and
 * procedure name. run() picks a five- or four-argument call by procedure name and reads the status
 * from the last OUT parameter. Negative statuses and SQL errors are mapped to pre-update codes
 * based at 7000.
 */
package com.portal.rel;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * RELPreUpdaterThread runs as a thread to run the preupdater 
 * stored procedure call using the system provided services.
 * 
 */

public class RELPreUpdaterThread extends RELThread
{
	// Data variables
	private RELConfig   mRelConfig     =  null;
	private long        mSessionId     =     0;
	private String      mSprocName     =  null;
	/**
	 * Passed as the second procedure argument and exposed through getThreadId.
	 */
	private long        mThreadId      =     0;

	/**
	 * Creates RELPreUpdaterThread.
	 * @param sessionId   - Current session id obtained from the sync table.
	 * @param name        - Name for this thread.
	 */
	public RELPreUpdaterThread (long        sessionId,
			                    long        threadId,
								String      sprocName,
			                    RELConfig   relConfig,
			                    String      name)
	{
		super(name);
		this.mRelConfig    = relConfig;
		this.mSessionId    = sessionId;
		this.mThreadId     = threadId;
		this.mSprocName    = sprocName;
	}
	
	public long getThreadId()
	{
		return mThreadId;
	}
	
	/**
	 * run
	 * Provides a thread of execution
	 * Make preupdater store proc call and return exit status
	 */
	public void run()
	{
		RELLog.log(this,  8,
				   "Starting the preupdate stored procedure for thread " + this.getName() + "...",
				   RELLog.CHILD_LOG);
		
		Connection con = null;
		
		try
		{
			con = RELServices.createDBConnection(
				this.mRelConfig.getDatabaseType(), 
				this.mRelConfig.getUserId(),
				this.mRelConfig.getPassword(),
				this.mRelConfig.getDatabaseName(),
                this.mRelConfig.getDbHostName(),
				this.mRelConfig.getDbPortNumber());

			CallableStatement stmt = null;
			// The default procedure and the pin_rel_tt variant take an extra use-end-time
			// argument, so they get five parameters with the status fifth. Any other name gets
			// four parameters with the status fourth.
			if (mSprocName.compareToIgnoreCase(RELConfig.DEFAULT_PREUPDATER_SPROC) == 0
					||
					mSprocName.compareToIgnoreCase("pin_rel_tt.pin_rel_tt_pre_updater_sp") == 0)
			{
				stmt = con.prepareCall("{call " + mSprocName + "(?,?,?,?,?)}");
				stmt.setLong(1, this.mSessionId);
				stmt.setLong(2, this.mThreadId);
				stmt.setInt(3,  this.mRelConfig.getPreupdaterBatchSize());
				stmt.setInt(4,  this.mRelConfig.getUseEndTime());
				stmt.registerOutParameter(5, Types.INTEGER);						

				stmt.execute();
				mErrorCode = stmt.getInt(5);
			}
			else		
			{
				stmt = con.prepareCall("{call " + mSprocName + "(?,?,?,?)}");
				stmt.setLong(1, this.mSessionId);
				stmt.setLong(2, this.mThreadId);
				stmt.setInt(3,  this.mRelConfig.getPreupdaterBatchSize());
				stmt.registerOutParameter(4, Types.INTEGER);						

				stmt.execute();
				mErrorCode = stmt.getInt(4);
			}
			

			stmt.close();
			RELLog.log(this, 8,
					   "The preupdate stored procedure for thread " + this.getName() + " completed with return code: " + mErrorCode,
					   RELLog.CHILD_LOG);
			// A negative status becomes the generic pre-update code 7000; zero and positive
			// statuses are kept as returned.
			if (mErrorCode < 0)
			{
				RELLog.log(this, 2,
						   "The negative return code is not supported, resetting it to: " + RELException.PREUPDATE_SPROC_ERROR,
						   RELLog.ALL_LOGS);
				mErrorCode = RELException.PREUPDATE_SPROC_ERROR;
			}
		}
		catch (RELException rele)
		{
			RELLog.log(this, 2, rele.getMessage(), RELLog.ALL_LOGS);
			// A RELException keeps its own error code rather than a pre-update one.
			mErrorCode = rele.getErrorCode();
		}
		catch(SQLException sqex)
		{
			RELLog.log(this, 2, sqex.getMessage(), RELLog.ALL_LOGS);
			int sql_err_code = 0;
			
			// For Oracle messages starting with ORA-, the five characters after the prefix are
			// parsed, so "ORA-20012: ..." gives 20012. Otherwise the driver's vendor code is used.
			if(this.mRelConfig.getDatabaseType().equals(RELConfig.ORACLE_DATABASE) && 
			   sqex.getMessage().startsWith("ORA-"))
			{
				sql_err_code = Integer.parseInt(sqex.getMessage().substring(4,9));
			}
			else
			{
				sql_err_code = sqex.getErrorCode();
			}

			// Codes 20000 to 20999 are raised by the procedure. Subtracting the offset gives the
			// minor code, so 20012 becomes 12 and mErrorCode becomes 7012. Any other code maps to
			// 7000.
			if ((sql_err_code >= RELException.SPROC_ERROR_OFFSET_ORACLE) && 
			    (sql_err_code <= (RELException.SPROC_ERROR_OFFSET_ORACLE + 
							      RELException.MAX_MINOR_CODE)))
			{
				// Return the adjusted SPROC error code
				sql_err_code -= RELException.SPROC_ERROR_OFFSET_ORACLE;
				mErrorCode = RELException.PREUPDATE_SPROC_ERROR + sql_err_code;
			}
			else
			{
				// Set the error code to generic sproc error code
				mErrorCode = RELException.PREUPDATE_SPROC_ERROR;				
			}
		}
		finally
		{
			// Once the connection is opened, it is closed on every path, whether the call
			// succeeded or failed.
			if(con != null)
				RELServices.closeConnection(con);
		}
	}
}
