/*
 * Builds the SQL*Loader command line for one loader thread and rewrites the loader control files
 * it reads. prepareForLoading removes the unrecoverable keyword from mLoaderCmd, adds either a
 * wallet login ("/@database") or a userid argument, and then appends data, bad, discard, log and
 * control file paths for the thread's command index. The static setupSqlLdrControlFiles copies
 * each configured control file into an interim control file, dropping comment and unrecoverable
 * lines. It passes every other line through findAndUpdateTheLine, which uses updateConstant,
 * updatePartition and updateTableName to fill in session, user, time, POID, partition, program
 * name and table values. The command points sqlldr at the interim control file, so setup has to
 * have written that file before the command runs.
 */
package com.portal.rel;

import com.portal.pcm.Poid;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.util.Map;

/**
 * Loader thread that loads the data with SQL Loader
 */
public class RELSqlLoaderThread extends RELLoaderThread {
    /**
     * A field line ending in this character is followed by another field; updateConstant puts it
     * back after cutting the line.
     */
    private static final char CTL_FILE_LINE_DELIMITER = ',';

    /**
     * Matched without regard to case: removed from the loader command, dropped when it is a whole
     * control-file line, and written in uppercase as the first interim line when configured.
     */
    private static final String UNRECOVERABLE_KEYWORD = "unrecoverable";

    /**
     * Control-file lines starting with this are not copied to the interim file.
     */
    private static final String COMMENT_PREFIX = "--";

    /**
     * A line with this type marker becomes "<column>_ID INTEGER EXTERNAL" when virtual columns are
     * enabled, and "CHAR" when they are not.
     */
    private static final String VIRTUAL_TYPE = "virtual_char";

    /**
     * When a line has this marker and virtual columns are enabled, updateConstant replaces the
     * field value with its id from the virtual column map.
     */
    private static final String VIRTUAL_CONSTANT = "virtual_constant";

    /**
     * A sys_descr line is rewritten only if it also contains this word; otherwise it falls through
     * to the later checks.
     */
    private static final String CONSTANT_TYPE = "constant";

    private static final String VIRTUAL_TARGET_TYPE = "INTEGER EXTERNAL ";

    private static final String VIRTUAL_ORIGINAL_TYPE = "CHAR";

    private static final String VIRTUAL_COL_MODIFIER = "_ID";

    /**
     * The field names below are found by substring search on the lowercased line, and
     * findAndUpdateTheLine acts on the first one it matches, in its fixed order.
     */
    private static final String CREATED_T_FIELD_NAME = "created_t";

    private static final String MOD_T_FIELD_NAME = "mod_t";

    private static final String SESSION_OBJ_DB_FIELD_NAME = "session_obj_db";

    private static final String SESSION_OBJ_ID0_FIELD_NAME = "session_obj_id0";

    private static final String SESSION_OBJ_TYPE_FIELD_NAME = "session_obj_type";

    private static final String SESSION_OBJ_REV_FIELD_NAME = "session_obj_rev";

    private static final String USERID_DB_FIELD_NAME = "userid_db";

    private static final String USERID_ID0_FIELD_NAME = "userid_id0";

    private static final String USERID_TYPE_FIELD_NAME = "userid_type";

    private static final String USERID_REV_FIELD_NAME = "userid_rev";

    private static final String POID_DB_FIELD_NAME = "poid_db";

    private static final String POID_TYPE_FIELD_NAME = "poid_type";

    private static final String SYS_DESCR_FIELD_NAME = "sys_descr";
    
    private static final String PARTITION_STRING = "partition";
    
    private static final String PROGRAM_NAME_FIELD_NAME = "program_name";

    /**
     * A line equal to this, ignoring case, makes setup fail with CONFIG_MISMATCH unless direct
     * load is configured.
     */
    private static final String TRUNCATE = "TRUNCATE";
    
    private static final String INTO_TABLE_STRING = "into table";
    
    /**
     * Lines mentioning this column are dropped for event_t when the single-row-event setting is
     * "0".
     */
    private static final String COMPACT_SUB_EVENT_COL = "compact_sub_event";
    
    public RELSqlLoaderThread(int ndx, String pCmd, RELConfig pRelConfig,
            String pName) {
        super(ndx, pCmd, pRelConfig, pName);
    }

    /**
     * Appends to mLoaderCmd rather than rebuilding it, so each call adds another set of login and
     * file arguments.
     */
    public void prepareForLoading() throws RELException {
        String lLogFilePath = null;
        String lBadFilePath = null;
        String lDiscardFilePath = null;
        String lDataFilePath = null;
        String lControlFilePath = null;

        lDataFilePath = mRelConfig.getProcessedCdrFilePath(mCmdIndex);
        // All three side files sit next to the data file, e.g. /d/x.dat gives /d/x.dat.bad,
        // /d/x.dat.discard and /d/x.dat.log.
        lBadFilePath = lDataFilePath + ".bad";
        lDiscardFilePath = lDataFilePath + ".discard";
        lLogFilePath = lDataFilePath + ".log";
        lControlFilePath = mRelConfig.getInterimControlFile(mCmdIndex);

        String dbPassword = "PASSWORD";
        
        // The search ignores case and only the first occurrence is cut, e.g. "sqlldr UNRECOVERABLE
        // direct=true" becomes "sqlldr  direct=true".
        int unrIndex = mLoaderCmd.toLowerCase()
                .indexOf(UNRECOVERABLE_KEYWORD);
        
        if (unrIndex != -1) {
            mLoaderCmd = mLoaderCmd.substring(0, unrIndex) + 
                         mLoaderCmd.substring(unrIndex + UNRECOVERABLE_KEYWORD.length());
        }

        // Wallet login is used only when the command contains "sqlldr" in lowercase; otherwise the
        // userid branch runs even with the wallet enabled.
        if (mRelConfig.getWalletEnabled() && mLoaderCmd.indexOf("sqlldr") != -1) {
            String loader = mLoaderCmd.trim();
            // The login is inserted right after the first "sqlldr", e.g. "sqlldr direct=true" with
            // database DB1 becomes "sqlldr /@DB1 direct=true".
            int loaderEnd = loader.indexOf("sqlldr") + "sqlldr".length();
            StringBuffer sb = new StringBuffer();
            sb.append(loader.substring(0, loaderEnd));
            sb.append(" /@");
            sb.append(mRelConfig.getDatabaseName().trim());

            String temp = loader.substring(loaderEnd);
            
            sb.append(temp);
            
            mLoaderCmd = sb.toString();

        } else {
            mLoaderCmd += " userid=" + mRelConfig.getUserId() + "/" + dbPassword;

            // An empty database name leaves out the "@" suffix.
            if (!mRelConfig.getDatabaseName().equals(""))
                mLoaderCmd += "@" + mRelConfig.getDatabaseName();
        }

        // The control path is the interim file that setupSqlLdrControlFiles writes, not the
        // configured original.
        mLoaderCmd += " data=" + lDataFilePath + " bad=" + lBadFilePath
                + " discard=" + lDiscardFilePath + " log=" + lLogFilePath
                + " control=" + lControlFilePath;
        RELLog.log(this, 8, mLoaderCmd, RELLog.CHILD_LOG);
    }

    /*
     * Sets up SQL loader control files for all bulk loading commands
     * Based on the config file, filters unnecessary information from the original ctl
     * file of the SQL Loader
     * Replaces the values of the columns that are set by this program
     * with the session, user and time information
     * Writes the result to the interim ctl file
     */
    public static void setupSqlLdrControlFiles(String loaderCmds[],
            RELConfig relConfig, RELSessionStatHandler statusHandler,
            Connection db) throws RELException {
        // Declared outside the loop so the finally block can close whichever streams the current
        // iteration opened.
        BufferedReader fileIn = null;
        FileReader fileReader = null;
        FileWriter fileWriter = null;
        BufferedWriter fileOut = null;

        String controlFilePath = null;

        String tables = "";
        String baseTables = "";
        
        boolean directLoadValue = relConfig.getDirectLoadValue();

        // The process date is used for both the created_t and mod_t constants and to look up the
        // partition name.
        long createdTimeStampSeconds = statusHandler.getProcessDate();

        // Id 0 with the session's database number and the configured storable class; it supplies
        // the poid_db, poid_type and sys_descr values.
        Poid DEFAULT_DB_POID = new Poid(statusHandler.getDBNumber(), 0L,
                relConfig.getStorableClass());

        Poid sessionId = statusHandler.getBatchObjPoid();
        Poid userId = statusHandler.getUserPoid();

        // Index i selects the matching control, interim control and table entries in the config,
        // so those lists line up with loaderCmds.
        for (int i = 0; i < loaderCmds.length; i++) {
            controlFilePath = relConfig.getControlFile(i);
            String lInterimCtlPath = relConfig.getInterimControlFile(i);
            String mandatoryField = "";
            tables = relConfig.getTables(i);
            
            // For a temp table, the base table's control file ("<baseTables>.ctl", relative to the
            // working directory) is read, and updateTableName later points its "into table" clause
            // at the temp table.
            if (tables.toLowerCase().startsWith(RELConfig.DEFAULT_TEMP_TABLE)) {
            	baseTables = relConfig.getBaseTables(i);
            	
            	RELServices.createTempTable(db, tables, baseTables);
            	
            	controlFilePath = baseTables + ".ctl";
            }

            try {
                File controlFile = new File(controlFilePath);
                fileReader = new FileReader(controlFile);
                fileIn = new BufferedReader(fileReader);

                File interimControlFile = new File(lInterimCtlPath);
                fileWriter = new FileWriter(interimControlFile);
                fileOut = new BufferedWriter(fileWriter);

                // Written first because any standalone unrecoverable lines in the source file are
                // filtered out below, so the keyword appears once.
                if (relConfig.getUnrecoverableValue()) {
                	fileOut.write(UNRECOVERABLE_KEYWORD.toUpperCase());
                	fileOut.newLine();
                }
                
                String line = null;
                while ((line = fileIn.readLine()) != null) {
                    String newLine = line;
                    // Both tests look at the raw line, so a keyword or comment marker preceded by
                    // spaces is not filtered.
                    if (!line.equalsIgnoreCase(UNRECOVERABLE_KEYWORD) &&
                    	!line.toLowerCase().startsWith(COMMENT_PREFIX)) {
                    	
                    	// Throwing here leaves a partly written interim file; the finally block
                    	// still closes both streams.
                    	if (!directLoadValue && line.equalsIgnoreCase(TRUNCATE)) {
                    		throw new RELException(RELException.CONFIG_MISMATCH);
                    	}
                    	
                    	if (relConfig.getSingleRowEventEnabled().equals("0") &&
                    		relConfig.getTables(i).equalsIgnoreCase("event_t") &&
                    		line.toLowerCase().indexOf(COMPACT_SUB_EVENT_COL) != -1) {
                    		
                    		continue;
                    	}
                    	
	                    // The table name passed is the configured one, which for temp-table loads
	                    // is the temp table rather than the base table.
	                    newLine = findAndUpdateTheLine(line, relConfig,
	                            createdTimeStampSeconds, DEFAULT_DB_POID, sessionId, userId, db, relConfig.getTables(i),
	                            relConfig.getVirtualColMappings());
	
	                    fileOut.write(newLine);
	                    fileOut.newLine();
                    }                    
                }

                fileIn.close();
                fileReader.close();
                fileOut.close();
                fileWriter.close();

            } catch (FileNotFoundException fe) {
                RELLog.log(2, fe.getMessage(), RELLog.ALL_LOGS);
                throw new RELException(RELException.FILE_NOT_FOUND_ERR,
                        new Object[] { controlFilePath });
            } catch (IOException ie) {
                RELLog.log(2, ie.getMessage(), RELLog.ALL_LOGS);
                throw new RELException(RELException.FILE_IO_ERR);
            } finally {
                try {
                    if (fileIn != null) {
                        fileIn.close();
                    }
                    if (fileOut != null) {
                        fileOut.close();
                    }
                } catch (IOException ie) {
                    RELLog.log(2, ie.getMessage(), RELLog.ALL_LOGS);
                    throw new RELException(RELException.FILE_IO_ERR);
                }
            }
        }
    }

    /**
     * Finds and updates the line with correct values of on behalf of fields
     */
    private static String findAndUpdateTheLine(String line,
            RELConfig relConfig, long createdTimeStampSeconds,
            Poid DEFAULT_DB_POID, Poid sessionId, Poid userId, Connection db, String tables,
            Map<String, Integer>virtualColMappings) throws RELException {
        // Checks the markers in a fixed order and returns at the first match; a line with none of
        // them is returned unchanged.
        String lineChanged = line;
        String newLine = line;
        int useCaseIndex = -1;

        // Positions found in this lowercased copy are used to cut the original line, which works
        // while lowercasing keeps the length, as it does for ASCII text.
        lineChanged = line.toLowerCase();

        int virtualColIsEnabled = 0;
        int vIndex = lineChanged.indexOf(VIRTUAL_TYPE);
        int vLength = 0;

        // vLength is the position just past the marker.
        if (vIndex != -1) {
            vLength = vIndex + VIRTUAL_TYPE.length();
        }

        virtualColIsEnabled = relConfig.getVirtualColIsEnabled();

        // E.g. "  amount VIRTUAL_CHAR terminated by ','" with virtual columns enabled becomes
        // "amount_ID INTEGER EXTERNAL  terminated by ','".
        if (vIndex != -1 && virtualColIsEnabled != 0) {
            String colName = line.substring(0, vIndex);
            newLine = line.substring(vLength, lineChanged.length());
            return colName.trim() + VIRTUAL_COL_MODIFIER + " "
                    + VIRTUAL_TARGET_TYPE + newLine;
        } else if (vIndex != -1 && virtualColIsEnabled == 0) {
            // With virtual columns off the same line becomes "  amount  CHAR terminated by ','".
            newLine = line.substring(0, vIndex) + " " + VIRTUAL_ORIGINAL_TYPE
                    + line.substring(vLength, lineChanged.length());
            return newLine;
        }

        // fetch start index
        useCaseIndex = lineChanged.indexOf(CREATED_T_FIELD_NAME);
        if (useCaseIndex != -1) {
            newLine = updateConstant(line, lineChanged, CREATED_T_FIELD_NAME,
                    createdTimeStampSeconds, virtualColIsEnabled, virtualColMappings);
            return newLine;
        }

        // fetch mod start index
        useCaseIndex = lineChanged.indexOf(MOD_T_FIELD_NAME);
        if (useCaseIndex != -1) {
            newLine = updateConstant(line, lineChanged, MOD_T_FIELD_NAME,
                    createdTimeStampSeconds, virtualColIsEnabled, virtualColMappings);
            return newLine;
        }

        // fetch POID_DB_FIELD_NAME start index
        useCaseIndex = lineChanged.indexOf(POID_DB_FIELD_NAME);
        if (useCaseIndex != -1) {
            newLine = updateConstant(line, lineChanged, POID_DB_FIELD_NAME,
                    DEFAULT_DB_POID.getDb(), virtualColIsEnabled, virtualColMappings);
            return newLine;
        }

        // fetch POID_TYPE_FIELD_NAME start index
        useCaseIndex = lineChanged.indexOf(POID_TYPE_FIELD_NAME);
        if (useCaseIndex != -1) {
            newLine = updateConstant(line, lineChanged, POID_TYPE_FIELD_NAME,
                    DEFAULT_DB_POID.getType(), virtualColIsEnabled, virtualColMappings);
            return newLine;
        }

        // fetch SYS_DESCR_FIELD_NAME start index
        useCaseIndex = lineChanged.indexOf(SYS_DESCR_FIELD_NAME);
        // Uses the same storable class type as poid_type.
        if (useCaseIndex != -1 && lineChanged.indexOf(CONSTANT_TYPE) != -1) {
            newLine = updateConstant(line, lineChanged, SYS_DESCR_FIELD_NAME,
                    DEFAULT_DB_POID.getType(), virtualColIsEnabled, virtualColMappings);
            return newLine;
        }

        // session section
        // fetch SESSION_OBJ_DB_FIELD_NAME start index
        useCaseIndex = lineChanged.indexOf(SESSION_OBJ_DB_FIELD_NAME);
        if (useCaseIndex != -1) {
            newLine = updateConstant(line, lineChanged,
                    SESSION_OBJ_DB_FIELD_NAME, sessionId.getDb(),
                    virtualColIsEnabled, virtualColMappings);
            return newLine;
        }

        // fetch SESSION_OBJ_ID0_FIELD_NAME start index
        useCaseIndex = lineChanged.indexOf(SESSION_OBJ_ID0_FIELD_NAME);
        if (useCaseIndex != -1) {
            newLine = updateConstant(line, lineChanged,
                    SESSION_OBJ_ID0_FIELD_NAME, sessionId.getId(),
                    virtualColIsEnabled, virtualColMappings);
            return newLine;
        }

        // fetch SESSION_OBJ_TYPE_FIELD_NAME start index
        useCaseIndex = lineChanged.indexOf(SESSION_OBJ_TYPE_FIELD_NAME);
        if (useCaseIndex != -1) {
            newLine = updateConstant(line, lineChanged,
                    SESSION_OBJ_TYPE_FIELD_NAME, sessionId.getType(),
                    virtualColIsEnabled, virtualColMappings);
            return newLine;
        }
        // fetch SESSION_OBJ_REV_FIELD_NAME start index
        useCaseIndex = lineChanged.indexOf(SESSION_OBJ_REV_FIELD_NAME);
        if (useCaseIndex != -1) {
            newLine = updateConstant(line, lineChanged,
                    SESSION_OBJ_REV_FIELD_NAME, sessionId.getRev(),
                    virtualColIsEnabled, virtualColMappings);
            return newLine;
        }
        // user Id section
        // fetch USERID_DB_FIELD_NAME start index
        useCaseIndex = lineChanged.indexOf(USERID_DB_FIELD_NAME);
        if (useCaseIndex != -1) {
            newLine = updateConstant(line, lineChanged, USERID_DB_FIELD_NAME,
                    userId.getDb(), virtualColIsEnabled, virtualColMappings);
            return newLine;
        }

        // fetch USERID_ID0_FIELD_NAME start index
        useCaseIndex = lineChanged.indexOf(USERID_ID0_FIELD_NAME);
        if (useCaseIndex != -1) {
            newLine = updateConstant(line, lineChanged, USERID_ID0_FIELD_NAME,
                    userId.getId(), virtualColIsEnabled, virtualColMappings);
            return newLine;
        }

        // fetch USERID_TYPE_FIELD_NAME start index
        useCaseIndex = lineChanged.indexOf(USERID_TYPE_FIELD_NAME);
        if (useCaseIndex != -1) {
            newLine = updateConstant(line, lineChanged, USERID_TYPE_FIELD_NAME,
                    userId.getType(), virtualColIsEnabled, virtualColMappings);
            return newLine;
        }
        // fetch USERID_REV_FIELD_NAME start index
        useCaseIndex = lineChanged.indexOf(USERID_REV_FIELD_NAME);
        if (useCaseIndex != -1) {
            newLine = updateConstant(line, lineChanged, USERID_REV_FIELD_NAME,
                    userId.getRev(), virtualColIsEnabled, virtualColMappings);
            return newLine;
        }
        
        // Any line containing "partition" gets a partition name fetched from the database for the
        // process date and table.
        useCaseIndex = lineChanged.indexOf(PARTITION_STRING);
        if (useCaseIndex != -1) {
        	String partitionStr = RELServices.fetchPartition(db, createdTimeStampSeconds, relConfig, tables);
        	newLine = updatePartition(line, lineChanged, partitionStr);
        	return newLine;
        }
        
        useCaseIndex = lineChanged.indexOf(PROGRAM_NAME_FIELD_NAME);
        if (useCaseIndex != -1) {
        	newLine = updateConstant(line, lineChanged, PROGRAM_NAME_FIELD_NAME, Rel.PROGRAM_NAME,
        			virtualColIsEnabled, virtualColMappings);
        	return newLine;
        }
        
        // Replaces the table in the "into table" clause with the configured table, uppercased.
        useCaseIndex = lineChanged.indexOf(INTO_TABLE_STRING);
        if (useCaseIndex != -1) {
        	newLine = updateTableName(line, lineChanged, tables);
        	return newLine;
        }
        
        return newLine;
    }

    /**
     * This function updates the control file entry lines whose column types
     * needs to be updated as time stamp in SECONDS from epoch time. Like
     * Created_t and mod_t fields
     */
    private static String updateConstant(String line, String lineChanged,
            String fieldName, long fieldValue, int virtualColIsEnabled, 
            Map<String, Integer>virtualColMappings) throws RELException {
    	// Converts the number to its decimal string and uses the String overload.
    	return updateConstant(line, lineChanged,
                fieldName, String.valueOf(fieldValue), virtualColIsEnabled, virtualColMappings);         
    }

    /**
     * This function updates the control file entry lines whose column types
     * needs to be updated as CONSTANT fields
     */
    private static String updateConstant(String line, String lineChanged,
            String fieldName, String fieldValue, int virtualColIsEnabled, 
            Map<String, Integer>virtualColMappings) throws RELException {
        String newLine = null;
        String comma = null;

        // Uses the first occurrence, keeps the original text up to the end of the field name, and
        // drops the rest, e.g. "  created_t integer external," with value 42 becomes "  created_t
        // CONSTANT '42',".
        int useCaseIndex = lineChanged.indexOf(fieldName);
        int vLength = useCaseIndex + fieldName.length();

        String trimmedLine = lineChanged.trim();
        
        // Safe only because every caller passes a line that contains the field name, so the
        // trimmed line is never empty.
        char lastChar = trimmedLine.charAt(trimmedLine.length() - 1);

        // The map key is the field value string, e.g. the storable class type, and the result is
        // "<field>_ID CONSTANT '<id>'".
        if (trimmedLine.indexOf(VIRTUAL_CONSTANT) != -1) {           
        	if (virtualColIsEnabled != 0) {
        		try {
        			
        			RELLog.log(8, "getting from map for " + fieldValue, RELLog.ALL_LOGS);
        	        Integer virtualColId = virtualColMappings.get(fieldValue);
        	        RELLog.log(8, "got " + virtualColId, RELLog.ALL_LOGS);
        	        newLine = line.substring(0, vLength) + VIRTUAL_COL_MODIFIER + " CONSTANT '" + 
                              virtualColMappings.get(fieldValue).toString() + "'";
        		} catch (Exception e) {
        			RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
        			throw new RELException(RELException.FILE_IO_ERR);
        		}        		
        	} else {
        		newLine = line.substring(0, vLength) + " CONSTANT '" + fieldValue
                + "'";
        	}        	
        } else {
        	newLine = line.substring(0, vLength) + " CONSTANT '" + fieldValue
            + "'";
        }
        
        // Restores the trailing comma that the cut removed, so the field list stays well formed.
        if (lastChar == CTL_FILE_LINE_DELIMITER) {
            comma = String.valueOf(lastChar);
            newLine += comma;
        }

        return newLine;
    }
    
    /**
     * Keeps the text through "partition" and appends the name in parentheses, e.g. "into table t
     * partition (p1)" with P2 becomes "into table t partition (P2)".
     */
    private static String updatePartition(String line, String lineChanged,
    			String fieldValue) {
    	String newLine = null;

    	int useCaseIndex = lineChanged.indexOf(PARTITION_STRING);
    	int vLength = useCaseIndex + PARTITION_STRING.length();

    	newLine = line.substring(0, vLength) + " (" + fieldValue + ")";

    	return newLine;
    }
    
    /**
     * Keeps the text through "into table" and drops the rest, e.g. "INTO TABLE event_t append"
     * with tmp_t becomes "INTO TABLE TMP_T".
     */
    private static String updateTableName(String line, String lineChanged, String tableName) {
    	String newLine = null;

    	int useCaseIndex = lineChanged.indexOf(INTO_TABLE_STRING);
    	int vLength = useCaseIndex + INTO_TABLE_STRING.length();

    	newLine = line.substring(0, vLength) + " " + tableName.toUpperCase();

    	return newLine;
    }
}
