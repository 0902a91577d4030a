package com.portal.rel;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class RELUpdaterThread_TimesTen extends RELUpdaterThread {

	public RELUpdaterThread_TimesTen(long sessionId, long threadId, String sprocName, 
			RELConfig relConfig, String threadName, int incrementBy){
		
		super(sessionId, threadId, sprocName, 
				relConfig, threadName, incrementBy);	
	}
	
	public void run() {

		logRun();
		Connection cn = null;
		CallableStatement cstmt = null;
		
		// get a RELDbmsOutput
		RELDbmsOutput dbmsOutput = new RELDbmsOutput();
	
		try {

			// create TimesTen connection with autocommit FALSE 
			cn =ConnectionManagerServices.createTimesTenConnection(RELConfig.getDataStoreName());
			
			cn.setAutoCommit(false);
		
			// if the log level is -1 then enable DbmsOutput
			if (this.mRelConfig.getLogLevel() == -1) {

				dbmsOutput.setConnection(cn);
				dbmsOutput.enable();
			}
			// there are 6 parameters in the sproc:
			// mSess, mThr, mBatch, mIncr, mEnd, mOutp
			String call = "begin " + this.mSprocName + 
			"(:mSess,:mThr,:mBatch,:mIncr,:mEnd,:mOutp); end;";
			
			cstmt = cn.prepareCall(call);
			
			cstmt.clearParameters();
			
			// set input parameters:
			cstmt.setLong(1, this.mSessionId);
			cstmt.setLong(2, this.mThreadId);
			cstmt.setInt(3, this.mRelConfig.getUpdaterBatchSize());
			cstmt.setInt(4, mIncrementBy);
			cstmt.setInt(5, this.mRelConfig.getUseEndTime());
			// register output parameter:
			cstmt.registerOutParameter(6, java.sql.Types.INTEGER);
			// call the sproc
			cstmt.execute();
			// get the output parameter:
			this.mErrorCode = cstmt.getInt(6);			
			logDBComplete();
			
		} catch (SQLException e) {
			
			logSQLException(e);
		}
		finally {

			if(cn != null) {
				
				try { // disable and log the server output
					
					if(this.mRelConfig.getLogLevel() == -1){
						
						dbmsOutput.relLog();
						dbmsOutput.close();
					}
				}
				catch(SQLException ex){

					logSQLException(ex);
				}
				
			}
			
			if(cstmt != null){
				
				try {
					
					cstmt.close();
					
				} catch (SQLException e) {
					
					RELLog.logErrorAll
					(this, "run() could not close connection" + e);
					logSQLException(e);
				}				
			}
			
			if(cn != null){
				
				try {
					
					cn.close();
					
				} catch (SQLException e) {
					
					RELLog.logErrorAll
					(this, "run() could not close connection" + e);
					logSQLException(e);
				}				
			}
		}
	}
}
