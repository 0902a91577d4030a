/*
 * Prepares DB2 command-line load jobs. setupDB2CommandFiles runs first over all commands: for each
 * one it finds the command file named after the file switch, rewrites its CONNECT TO, LOAD CLIENT
 * FROM and DISCONNECT lines from RELConfig into a .sav copy, and moves that copy back over the
 * original with an OS shell command. prepareForLoading then wraps a single command for the host
 * OS, either prefixing the Windows db2cmd interpreter or writing the command into a .sh script
 * that sh runs. Both methods treat the host as Windows when "windows" appears anywhere in the
 * lowercased os.name property.
 */
package com.portal.rel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

public class RELDB2LoaderThread extends RELLoaderThread {

    //-----------------------------------------------------------------
    // Const
    //-----------------------------------------------------------------
    private static final String CONNECT_TO_STRING = "CONNECT TO ";
    private static final String USER_STRING = " USER ";
    private static final String USING_STRING = " USING ";
    /**
     * CONNECT_TO_STRING, LOAD_FROM_STRING and DISCONNECT_STRING also serve as the prefixes matched
     * against each trimmed, uppercased command-file line, so their trailing spaces are part of the
     * match.
     */
    private static final String LOAD_FROM_STRING = "LOAD CLIENT FROM ";
    private static final String OF_DEL_STRING = " OF DEL";
    private static final String DISCONNECT_STRING = "DISCONNECT ";
    private static final String STATEMENT_TERMINATOR = ";";
    /**
     * getCommandFileName takes a token as the file switch when it starts with this and contains
     * COMMAND_LINE_OPTION_INPUT_FILE anywhere, so combined switches such as -tvf also match.
     */
    private static final String COMMAND_LINE_SWITCH = "-";
    private static final String COMMAND_LINE_OPTION_INPUT_FILE = "f";
    private static final String DB2_MS_INTERPRETER = "db2cmd -c -w ";
    private static final String DB2_UX_INTERPRETER = "sh ";
    private static final String SHELL_SCRIPT_EXTENSION = ".sh";
    private static final String SHELL_COMMAND_LINE = "#!/bin/sh";
    //----------------------------------------------------------------------------
    // public RELDB2LoaderThread ()
    //----------------------------------------------------------------------------
    public RELDB2LoaderThread (int         cmdIdx, 
							  String      loaderCmd,
                              RELConfig   relConfig, 
							  String threadName) 
    { 
        	super(cmdIdx, loaderCmd, relConfig, threadName);
    }

    public void prepareForLoading () throws RELException 
	{
        // append ctlFileName to DB2 load command
        String OS = System.getProperty("os.name");
		String command;

        // A null os.name falls through to the Unix branch.
        if ( (OS != null) && ((OS.trim().toLowerCase()).indexOf("windows") != -1) )
		{
			command = DB2_MS_INTERPRETER + mLoaderCmd;
			mLoaderCmd = command;			
			
		} 
		else 
		{	
				
			try 
			{
				// In unix platform, invoke the DB2 command  line as follows
				// createFile at <LOCATION>
				// write the command line in that file
				// sh commandfile
					
				String fileName = getCommandFileName(mLoaderCmd) + SHELL_SCRIPT_EXTENSION;				
				// The script sits next to the command file: for a command ending "-f
				// /tmp/load.clp" it is /tmp/load.clp.sh. The command must contain a file switch,
				// or getCommandFileName throws FAILED_TO_FIND_CONTROL_FILE_NAME.
				File file = new File(fileName);
				// If the script already exists, createNewFile just returns false and the writer
				// below overwrites it.
				file.createNewFile();				
				try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
					bw.write(SHELL_COMMAND_LINE);
					bw.newLine();
					bw.write(mLoaderCmd);
				}
				// From here on the command runs the script, e.g. "sh /tmp/load.clp.sh", which
				// holds the original command on its second line.
				mLoaderCmd = DB2_UX_INTERPRETER + fileName;				
			} 
			catch(IOException ioEx) 
			{
		    	// The script could not be written; this is logged and rethrown as FILE_IO_ERR, and
		    	// mLoaderCmd keeps its earlier value.
		    	RELLog.log(this, 2, ioEx.getMessage(), RELLog.ALL_LOGS);
            	throw new RELException(RELException.FILE_IO_ERR);
			}
        }
	}
    
    //----------------------------------------------------------------------------
    // Static methods
    //----------------------------------------------------------------------------

    //----------------------------------------------------------------------------
    // public static void setupDB2CommandFiles ()
    //----------------------------------------------------------------------------
    public static void setupDB2CommandFiles ( String[] cmdArray,
					    RELConfig  relConfig )
        throws RELException 
		{
		int i=0;
		int exitValue;
		
    	// Each command string is parsed for its own file name, so every entry must contain the
    	// file switch; otherwise FAILED_TO_FIND_CONTROL_FILE_NAME propagates and stops the loop.
    	for (i = 0; i < cmdArray.length; i++) 
		{ 
	    	// get the ctl file name from the command line
	    	String fileName = getCommandFileName(cmdArray[i]);
	    	try 
			{
				String newLine;
				
				File controlFile = new File(fileName);
        		// save a copy of the ctl file for the interim copy
				String outputFileName = fileName + ".sav";
				File outputFile = new File(outputFileName);
				// Each line passes through findAndUpdateTheLine with the command's index, and all
				// other lines are copied unchanged; both streams are closed before the original
				// file is deleted.
				try (BufferedReader bufReader = new BufferedReader(new FileReader ( controlFile  ));
						BufferedWriter bufWriter = new BufferedWriter(new FileWriter ( outputFile  )))
				{
					while (( newLine = bufReader.readLine() ) != null) 
					{
						newLine = findAndUpdateTheLine ( newLine, i, relConfig );
						bufWriter.write(newLine);
						bufWriter.newLine();
					}
				}
				
				// The original is removed before the copy is moved back, so between these steps
				// only the .sav file holds the content.
				controlFile.delete();

				String OS = System.getProperty("os.name");
				Process p;
				
                if ( (OS != null) && ((OS.trim().toLowerCase()).indexOf("windows") != -1) )
				{
                                        String[] copyFile = {"cmd", "/c", "copy", outputFile.getAbsolutePath(),
																	 controlFile.getAbsolutePath()};
                                        String[] deleteFile = {"cmd", "/c", "del", outputFile.getAbsolutePath()};

                    	// On Windows a copy followed by a delete takes the place of a move; if the
                    	// copy exits nonzero, p still refers to the copy process and the .sav file
                    	// is kept.
                    	p = Runtime.getRuntime().exec(copyFile);
                    	// the source is deleted only once the copy has succeeded
                    	if (p.waitFor() == 0) {
					 		p = Runtime.getRuntime().exec(deleteFile);
                    	}
				}
				else
				{
					String[] moveCmd = {"mv", outputFile.getAbsolutePath(), 
									controlFile.getAbsolutePath()};
					p = Runtime.getRuntime().exec(moveCmd);
                }
					    // Waits on whichever process p last refers to: mv on Unix, del on Windows
					    // after a good copy, or the failed copy. A nonzero exit is only logged and
					    // the loop continues.
					    p.waitFor();
				        exitValue = p.exitValue();
                    if ( exitValue != 0 ) {
                        RELLog.log(2, 
								   "move control file failed with return code: " + exitValue,
                                   RELLog.ALL_LOGS);  
                    } 
	    	}
			catch(IOException ioEx) 
			{
		    	RELLog.log(2, ioEx.getMessage(), RELLog.ALL_LOGS);
            	throw new RELException(RELException.FILE_IO_ERR);
			}
			catch(InterruptedException interruptedEx) 
			{
		    	RELLog.log(2, interruptedEx.getMessage(), RELLog.ALL_LOGS);
            	// An interrupted wait becomes INTERRUPTED_ERROR and ends the loop.
            	throw new RELException(RELException.INTERRUPTED_ERROR);
			}
    	}
	}

    private static String getCommandFileName(String cmd) throws RELException {

		String commandFileName = null;
		
		// Tokens are split on spaces, and each matching switch overwrites the name, so the last
		// one wins. For example, "db2 -tvf job.clp" yields job.clp, while a switch as the final
		// token sets nothing.
		StringTokenizer st = new StringTokenizer(cmd, " ");
		while (st.hasMoreElements()) {
			String str = (String)st.nextElement();
			if (str.startsWith(COMMAND_LINE_SWITCH)) {	
				if (str.indexOf(COMMAND_LINE_OPTION_INPUT_FILE) != -1) 
				{
					if (st.hasMoreElements())
					{
						commandFileName = (String)st.nextElement();
					}
				}
			}
		}

		if ( commandFileName == null ) {
			throw new RELException(RELException.FAILED_TO_FIND_CONTROL_FILE_NAME);
		}
		return commandFileName;
	}

	private static String findAndUpdateTheLine (String line, int fileIndex, RELConfig relConfig ) {
		// Matching ignores case and leading spaces, but the replacement always uses the uppercase
		// keyword and drops everything after it. For example, "  load client from old.del of del"
		// becomes "LOAD CLIENT FROM <processed CDR path for fileIndex> OF DEL".
		String      ucLine=line.toUpperCase().trim();
		String      updatedLine = line;
		
		if ( ucLine.startsWith(CONNECT_TO_STRING) ) {
			// The rebuilt CONNECT line carries the database name, user id and password taken from
			// the config.
			updatedLine = CONNECT_TO_STRING + relConfig.getDatabaseName() +
						   USER_STRING + relConfig.getUserId() + 
						   USING_STRING + relConfig.getPassword() +
						   STATEMENT_TERMINATOR;
		}
		else if ( ucLine.startsWith(LOAD_FROM_STRING) ) {
			updatedLine = LOAD_FROM_STRING + relConfig.getProcessedCdrFilePath(fileIndex) + OF_DEL_STRING;
		}
		else if ( ucLine.startsWith(DISCONNECT_STRING) ) {
			updatedLine= DISCONNECT_STRING + relConfig.getDatabaseName() + STATEMENT_TERMINATOR;
		}

		return updatedLine;
	}

}
