/*
 * Builds bcp bulk-load commands for one loader slot and stages the control files they read.
 * prepareForLoading extends the base command in mLoaderCmd with the target table, the processed
 * CDR file, the interim control file and connection switches, each looked up in RELConfig by the
 * slot's index. setupBcpFormatFiles runs over all slots beforehand and creates each interim
 * control file as a byte copy of the configured control file.
 */
package com.portal.rel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class RELBcpLoaderThread extends RELLoaderThread {

    //----------------------------------------------------------------------------
    // public RELBcpLoaderThread ()
    //----------------------------------------------------------------------------
    public RELBcpLoaderThread (int         cmdIdx, String      loaderCmd,
                              RELConfig   relConfig, String threadName) {
        super(cmdIdx, loaderCmd, relConfig, threadName);
    }

    /**
     * Appends to the existing mLoaderCmd, so it must already hold the bcp program. For database D
     * and table T the added tail reads " D.dbo.T in <processed CDR path> -f <interim control
     * file>", followed by the -U, -P, -S and -q switches.
     */
    public void prepareForLoading () throws RELException {
        String      procCdrPathname = mRelConfig.getProcessedCdrFilePath(mCmdIndex);
        String      ctlFileName = mRelConfig.getInterimControlFile(mCmdIndex);
        String      tableName = mRelConfig.getTables(mCmdIndex);

        // append procCdrPathname & ctlFileName to bcp po load command
        mLoaderCmd += " " + mRelConfig.getDatabaseName() + ".dbo." + tableName + " in " 
                    + procCdrPathname + " -f " + ctlFileName 
					+ " -U " +  mRelConfig.getUserId() 
					+ " -P " + "PASSWORD"
		            + " -S " + mRelConfig.getDbHostName()
		            + " -q ";

        // Records the finished command line at level 8 in the child log only.
        RELLog.log(this, 8, mLoaderCmd, RELLog.CHILD_LOG);
    }

    //----------------------------------------------------------------------------
    // Static methods
    //----------------------------------------------------------------------------

    //----------------------------------------------------------------------------
    // public static void setupBcpFormatFiles ()
    //----------------------------------------------------------------------------
    public static void setupBcpFormatFiles (String[]     cmdArray,
                                            RELConfig         relConfig,
                                            RELSessionStatHandler sessionStatInfo,
                                            java.sql.Connection          dbConnection)
        throws RELException {
        int           i;
        String        fromFileName;
        String        toFileName;
    
        // The loop index is used only as the config index: entry i of cmdArray pairs with
        // getControlFile(i) and getInterimControlFile(i), and the command strings themselves are
        // not read.
        for (i = 0; i < cmdArray.length; i++) { 
            // get the ctl file name from the command line
            fromFileName = relConfig.getControlFile(i);
            toFileName = relConfig.getInterimControlFile(i);
    
            // make a copy of the ctl file for the interim copy
            try {
                File            fromFile;
                File            toFile;
        
                fromFile = new File(fromFileName);
                toFile = new File(toFileName);
        
                // try-with-resources closes both channels even when transferTo fails; opening the
                // output stream creates or truncates the interim file.
                try (FileChannel fromFileChannel = new FileInputStream(fromFile).getChannel();
                        FileChannel toFileChannel = new FileOutputStream(toFile).getChannel()) {
                    fromFileChannel.transferTo(0, fromFileChannel.size(), toFileChannel);
                }
            }
            catch (FileNotFoundException fnfEx) {
                // Logged to all logs and rethrown as FILE_NOT_FOUND_ERR carrying the source name,
                // which ends the loop, so later control files are not copied.
                RELLog.log(2, fnfEx.getMessage(), RELLog.ALL_LOGS);
                throw new RELException(RELException.FILE_NOT_FOUND_ERR,
                                       new Object[] { fromFileName });
            }
            catch (IOException ioEx) {
                // Any other I/O failure becomes FILE_IO_ERR, without a file name.
                RELLog.log(2, ioEx.getMessage(), RELLog.ALL_LOGS);
                throw new RELException(RELException.FILE_IO_ERR);
            }
        }
    }
}
