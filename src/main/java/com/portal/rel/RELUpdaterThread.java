package com.portal.rel;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Runs the update stored procedure on its own connection and leaves the outcome in mErrorCode,
 * where 0 means success.
 */
public class RELUpdaterThread extends RELThread{
	
	protected RELConfig mRelConfig;
	
	protected long mSessionId;
	
	protected String mSprocName;
	
	protected long mThreadId;
	
	protected int mIncrementBy;
	
	public RELUpdaterThread(long sessionId, long threadId, String sprocName, 
			RELConfig relConfig, String threadName, int incrementBy){
		
		super(threadName);
		this.mRelConfig = relConfig;
		this.mSessionId = sessionId;
		this.mThreadId = threadId;
		this.mSprocName = sprocName;
		this.mIncrementBy = incrementBy;
	}
	
	public long getThreadId() {
		return this.mThreadId;
	}
	
	protected void logRun(){
		
		RELLog.log(this, 
				8, 
				"Starting the update stored procedure for thread "
				+ getName() + "...", RELLog.CHILD_LOG);
	}
	
	/**
	 * After logging, negative procedure codes become UPDATE_SPROC_ERROR. Zero and positive codes
	 * are kept.
	 */
	protected void logDBComplete(){
		RELLog.log(this, 
				8, 
				"The update stored procedure for thread " + 
				getName() + " completed with return code: "
				+ this.mErrorCode, RELLog.CHILD_LOG);

		// make sure the error code is not negative. 
		// negative numbers are not supported
		if(this.mErrorCode < 0){

			RELLog.log(this, 2, "The negative return code is not " +
					"supported, resetting it to: " + RELException.UPDATE_SPROC_ERROR, RELLog.ALL_LOGS);
			this.mErrorCode = RELException.UPDATE_SPROC_ERROR;
		}
	
	}
	
	protected void logRELException(RELException e){
		
		RELLog.log(this, 
				2, 
				e.getMessage(), RELLog.ALL_LOGS);
		this.mErrorCode = e.getErrorCode();
		
	}
	
	protected void logSQLException(SQLException e){
		
		RELLog.log(this, 
				2, 
				e.getMessage(), RELLog.ALL_LOGS);
		int sqlExceptionCode = -1;
		String msg = e.getMessage();
		// if it's oracle error message it starts with ORA-
		if (this.mRelConfig.getDatabaseType().equals(RELConfig.ORACLE_DATABASE) 
				&& msg.startsWith("ORA-")){
			
			// Takes the five digits after the "ORA-" prefix, e.g. "ORA-01234: ..." gives 1234.
			sqlExceptionCode = Integer.parseInt(msg.substring(4, 9));
			
		}else {
			
			sqlExceptionCode = e.getErrorCode();
		}
		
		
		// Codes from the offset to offset plus MAX_MINOR_CODE keep their minor part, e.g. offset +
		// 3 gives UPDATE_SPROC_ERROR + 3. Any other code becomes plain UPDATE_SPROC_ERROR.
		if(sqlExceptionCode >= RELException.SPROC_ERROR_OFFSET_ORACLE && sqlExceptionCode <= RELException.SPROC_ERROR_OFFSET_ORACLE + RELException.MAX_MINOR_CODE){
			
			sqlExceptionCode -= RELException.SPROC_ERROR_OFFSET_ORACLE;
			this.mErrorCode = RELException.UPDATE_SPROC_ERROR + sqlExceptionCode;
			return;
		}
		else{
	
			this.mErrorCode = RELException.UPDATE_SPROC_ERROR;
			return;
		}
	}
	
	
	
	public void run() {

		logRun();
		Connection cn = null;

		try{

			// Each thread opens its own connection, so threads never share one. The finally block
			// closes it.
			cn = RELServices.createDBConnection(
					this.mRelConfig.getDatabaseType(), 
					this.mRelConfig.getUserId(), 
					this.mRelConfig.getPassword(),
					this.mRelConfig.getDatabaseName(),
					this.mRelConfig.getDbHostName(),
					this.mRelConfig.getDbPortNumber());
			CallableStatement cstmt = null;
		
			// in order to call the 'updater' stored procedure
			// 7 parameters are required:
			
			// 1. session id
			// 2. thread id
			// 3. updater batch size
			// 4. updater increment by
			// 5. use_end_time value
			// 6. single row event value
			// 7. output code parameter
			String call = "{call " + this.mSprocName + "(?,?,?,?,?,?,?)}";
			// prepare the SPROC call of 7 parameters:
			cstmt = 	cn.prepareCall(call);			
			// set input parameters:
			cstmt.setLong(1, this.mSessionId);
			cstmt.setLong(2, this.mThreadId);
			// Parameters are positional and must follow the procedure's order listed above.
			cstmt.setInt(3, mRelConfig.getUpdaterBatchSize());
			cstmt.setInt(4, mIncrementBy);
			cstmt.setInt(5, mRelConfig.getUseEndTime());
			// set single row work event
			cstmt.setInt(6, Integer.parseInt(this.mRelConfig.getSingleRowEventEnabled()));
			// register output parameter:
			cstmt.registerOutParameter(7, Types.INTEGER);
			// call sproc		
			cstmt.execute();
			// check if there was a business error:
			this.mErrorCode = cstmt.getInt(7);
			// close query
			cstmt.close();
			logDBComplete();
			
		}
		catch(RELException e){
			
			logRELException(e);
		}
		catch(SQLException e){
			
			logSQLException(e);
		}
		finally {

			if(cn != null)
				// close DB connection:
              RELServices.closeConnection(cn);
		}
	
	}
}
