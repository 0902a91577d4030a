package com.portal.rel;

import com.portal.pcm.DatabaseConnection;

/**
 * RELLoaderThread runs as a thread to run the database loader utility commands
 * using the system provided services.
 * 
 */
public class RELLoaderThread extends RELThread
{
	protected int mCmdIndex;
	protected String mLoaderCmd;
	protected RELConfig mRelConfig;

	/**
	 * Creates RELLoaderThread.
	 * 
	 * @param cmdIndex
	 *          An index of the database loader utility command registered in the
	 *          REL configuration file.
	 * @param loaderCmd
	 *          A shell command for the database loader utility.
	 * @param relConfig
	 *          A reference to the REL configuration file parser.
	 * @param name
	 *          A name of the thread.
	 */
	public RELLoaderThread(int cmdIndex, String loaderCmd, RELConfig relConfig,
			               String name)
	{
		super(name);
		mCmdIndex = cmdIndex;
		mLoaderCmd = loaderCmd;
		mRelConfig = relConfig;
	}

	/**
	 * Method that does nothing here.
	 * 
	 * @throws RELException
	 */
	public void prepareForLoading() throws RELException
	{
	}

	/**
	 * Overrides the run() from the Thread class to execute the database loader
	 * utility commands.
	 */
	public void run()
	{
		String inputFilename;
		String fullPathFilename = mRelConfig.getProcessedCdrFilePath(mCmdIndex);
		// Only '/' is treated as a separator. "/data/cdr/a.out" yields "a.out", and a path without
		// '/' is used whole. The name only labels the gobbler output.
		int index = fullPathFilename.lastIndexOf("/");

		if (index != -1)
		{
			inputFilename = fullPathFilename.substring(index + 1);
		}
		else
		{
			inputFilename = fullPathFilename;
		}

		try
		{
			// Hook for subclasses. An exception thrown here skips the load and yields
			// LOAD_UTIL_ERROR.
			prepareForLoading();
			RELLog.log(this, 8,
					        "Starting the database load utility for thread " + this.getName() + "...",
					        RELLog.CHILD_LOG);
			Process pr = DatabaseConnection.exec_sql_cmd(mLoaderCmd, mRelConfig.getPassword());
			RELStreamGobbler errorGobbler = new RELStreamGobbler(pr.getErrorStream(), RELDriver.STDERR, inputFilename);
			RELStreamGobbler outputGobbler = new RELStreamGobbler(pr.getInputStream(), RELDriver.STDOUT, inputFilename);
			// Both streams are drained before waitFor, so a child writing more than the pipe
			// buffer holds does not block.
			errorGobbler.start();
			outputGobbler.start();
			pr.waitFor();
			mErrorCode = pr.exitValue();

			// The gobblers are joined only on a zero exit. If both report a code, the output
			// gobbler's code wins.
			if (mErrorCode == 0) // On a zero exit value, take any error code
													 // reported by the stream gobblers.
			{
				errorGobbler.join();
				outputGobbler.join();
				int gobbler_code = errorGobbler.getErrorCode();
				if (gobbler_code != 0)
					mErrorCode = gobbler_code;
				gobbler_code = outputGobbler.getErrorCode();
				if (gobbler_code != 0)
					mErrorCode = gobbler_code;
			}
			RELLog.log(this, 8,
					        "The database load utility for thread " + this.getName() + " completed with return code: " + mErrorCode,
					        RELLog.CHILD_LOG);
			// A negative exit value becomes LOAD_UTIL_ERROR (5000), keeping the result inside the
			// loader's range.
			if (mErrorCode < 0)
			{
				RELLog.log(this, 2,
						        "The negative return code is not supported, resetting it to: " + RELException.LOAD_UTIL_ERROR,
						        RELLog.ALL_LOGS);
				mErrorCode = RELException.LOAD_UTIL_ERROR;
			}
		}
		catch (Exception e)
		{
			RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
			mErrorCode = RELException.LOAD_UTIL_ERROR;
		}
	}
}
