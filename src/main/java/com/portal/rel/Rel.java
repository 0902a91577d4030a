package com.portal.rel;

import java.io.File;

/**
 * Entry point: parse arguments, read config, process rated events, then map the error code to a
 * component status from 0 to 20.
 */
public class Rel {

	public static final String PROGRAM_NAME = "IREL";
	
	/**
	 * main object that provides access to all of the relager
	 * external methods e.g. runing relager, init etc.
	 */
	public RELDriver rel = new RELDriver();
	
	/**
	 * call the internal relager methods to process the rated events
	 * @return RELAGER error/return code
	 */
	public int relInit(String[] argv){
		// status code for printing return error
		int statusCode = 0;
		// log level for error logging
		int logLevel = 32;
		
		// register the shutdown hook in case the relager is killed
		RELShutdownHook rsh = new RELShutdownHook();
		// Registered before any work. It is unregistered only after the status is computed on the
		// normal path.
		rsh.register();
		
		try{
			
			// get the input and process arguments and flags:
			this.rel.parseCommandLineArgs(argv);
			// read the configuration file:
			this.rel.readConfigFile();
			// process rated events:
			this.rel.processRatedEvents();
			RELLog.log(logLevel, "called-ProcessRT events", RELLog.ALL_LOGS);
			// the file has been processed, so move it to the archive directory:
			moveFile(this.rel.mRelConfig.processDir, this.rel.mRelConfig.getInputFilePath(), 
					this.rel.mRelConfig.archiveDir);
		}
		catch(RELException e){
			
			statusCode = e.getErrorCode();
			// From here on, status messages are logged at error level.
			logLevel = 2;
			RELLog.log(logLevel, "Error encountered in the " 
			+ RELException.getComponentName(statusCode) + ": " + 
			statusCode + RELConfig.LINE_SEPARATOR 
			+ e.getMessage(), RELLog.ALL_LOGS);
			System.err.println("Error encountered in the " 
			+ RELException.getComponentName(statusCode) + ": " + 
			statusCode + RELConfig.LINE_SEPARATOR
			+ e.getMessage());
		}
		
		// keep only the component number (e.g. 8005 -> 8)
		statusCode = statusCode / RELException.MAJOR_CODE_RANGE;
		
		if(statusCode < 0 || statusCode > 20){
			
			// out of range status codes are reported as the general error one
			statusCode = 1;
		}
		
		String status;
		if(statusCode == 0){
			
			// Only success uses the resource text keyed "0". Every other status gets a generic
			// message.
			status = RELServices.getResource(Integer.toString(statusCode));
		}else{
			
			status = "Exiting with return code: " + statusCode;
		}
		rsh.unregister();
		
		RELLog.log(logLevel, status, RELLog.ALL_LOGS);
		if(statusCode != 0){

			// A failed run moves the input file to the reject directory. A failed move is only
			// logged, and relInit still returns the status instead of exiting.
			boolean isSuccessful = moveFile(this.rel.mRelConfig.processDir, 
					rel.mRelConfig.getInputFilePath(), 
					rel.mRelConfig.rejectDir);
				
			RELLog.log(logLevel, 
						"File not processed, error file moved to the reject directory = " 
						+ isSuccessful, RELLog.ALL_LOGS);
		}	
		return statusCode;
	}
	
	/**
	 * @param argv the arguments of the relager
	 */
	public static void main(String[] argv) {

		// status code for printing return error
		int statusCode = 0;
		// log level for error logging
		int logLevel = 32;
		
		// register the shutdown hook in case the relager is killed
		RELShutdownHook rsh = new RELShutdownHook();
		rsh.register();
		
		try{
			
			// Unlike relInit, this path never moves the input file to archive or reject.
			RELDriver rel = new RELDriver();
			// get the input and process arguments and flags:
			rel.parseCommandLineArgs(argv);
			// read the configuration file:
			rel.readConfigFile();
			// process rated events:
			rel.processRatedEvents();
			RELLog.log(logLevel, "called-ProcessRT events", RELLog.ALL_LOGS);
		}
		catch(RELException e){
			
			statusCode = e.getErrorCode();
			logLevel = 2;
			RELLog.log(logLevel, "Error encountered in the " 
			+ RELException.getComponentName(statusCode) + ": " + 
			statusCode + RELConfig.LINE_SEPARATOR 
			+ e.getMessage(), RELLog.ALL_LOGS);
			System.err.println("Error encountered in the " 
			+ RELException.getComponentName(statusCode) + ": " + 
			statusCode + RELConfig.LINE_SEPARATOR
			+ e.getMessage());
		}
		
		// keep only the component number (e.g. 8005 -> 8)
		statusCode = statusCode / RELException.MAJOR_CODE_RANGE;
		
		if(statusCode < 0 || statusCode > 20){
			
			// out of range status codes are reported as the general error one
			statusCode = 1;
		}
		
		String status;
		if(statusCode == 0){
			
			status = RELServices.getResource(Integer.toString(statusCode));
		}else{
			
			status = "Exiting with return code: " + statusCode;
		}
		rsh.unregister();
		
		RELLog.log(logLevel, status, RELLog.ALL_LOGS);
		System.out.println(status);
		
		// The process exit code is the component status from 0 to 20.
		System.exit(statusCode);
	}
	
	/**
	 * moves the file from one directory to another
	 * @param filePath the path to the file that will be moved
	 * @param newDirectoryPath new directory for the file
	 * @return true if successful, false otherwise
	 */
	public static boolean moveFile(String path, String filePath, 
			String newDirectoryPath){
		
		// Keeps the file name in newDirectoryPath. renameTo depends on the platform and signals
		// failure only through its false result.
		File file = new File(filePath);// the file to be moved
		File dir = new File(newDirectoryPath); // destination dir
		// try to move the file:
		return file.renameTo(new File(dir, file.getName()));
	}

}
