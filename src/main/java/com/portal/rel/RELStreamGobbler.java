package com.portal.rel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Class used for redirecting the error/output messages from the processes to
 * the logger of this application. When using Runtime.exec to run the loading
 * utilities a new process is created for loading the data. Inorder to read the
 * messages from there new process a new Thread is created. Thus the
 * StreamGobbler class extends Thread
 * 
 * 
 */
class RELStreamGobbler extends Thread {

	/* stream of the process that is read */
	InputStream is;

	/* type of the stream: 2 for the error stream, 1 for the console output */
	int type;

	/**
	 * Set to 1 once any line on either stream holds both "error" and "sqlstate" in any case; it is
	 * never reset.
	 */
	protected int mErrorCode;
	
	private String mName;
	
	private static final String STDOUT_ERR = "error";
	private static final String MSSQL_ERR = "sqlstate";

	RELStreamGobbler(InputStream is, int type, String name) {
		this.is = is;
		this.type = type;
		mErrorCode = 0;
		mName = name;
	}

	/*
	 * run method to download the output of the process into the logger
	 */
	public void run() {
		try {
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);

			String line = null;
			
			while ((line = br.readLine()) != null) {
				// Empty lines are not logged; stderr goes at level 2 to all logs, stdout at level
				// 8 to the child log.
				if (type == RELDriver.STDERR) {
					if (!line.equals("")) {
						RELLog.log(this, 2, mName + " : " + line, RELLog.ALL_LOGS);
					}
				} else if (type == RELDriver.STDOUT) {
					if (!line.equals("")) {
						RELLog.log(this, 8, mName + " : " + line, RELLog.CHILD_LOG);
					}
				}
				
				if ((line.toLowerCase().indexOf(STDOUT_ERR) != -1) && 
					(line.toLowerCase().indexOf(MSSQL_ERR) != -1)) { 
					mErrorCode = 1;
				}
			}
			
			br.close();
			
		} catch (Exception ioe) {
			RELLog.log(this, 2, ioe.getMessage(), RELLog.ALL_LOGS);
		}
	}

	/**
	 * Final only after run has returned.
	 */
	public int getErrorCode() {
		return mErrorCode;
	}
}
