/*
 * Holds the settings for one load run: database connection, input and CDR file paths, the target
 * tables with their load utilities and control files, stored-procedure names and batch sizes,
 * thread counts, the helper scripts and the header/trailer record layout. Setters either validate
 * and throw RELException, clamp the value to a bound, or fall back to a default on null or empty
 * input. Getters then derive working values from what was stored, such as interim file names,
 * control file names, direct-load flags and thread counts. Tables, base tables, load utilities and
 * control files are paired by their insertion index, so callers must add them in matching order.
 * The log level, custom error resource and data store settings are static, so they are shared by
 * every instance.
 */
package com.portal.rel;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class RELConfig {
	
	public final static String SEMICOLON_DELIMITER     = ";";
	public final static String PERIOD_STRING     = ".";
	/**
	 * Read once when the class loads, and placed between the entries that toString builds.
	 */
	public final static String LINE_SEPARATOR          = System.getProperty("line.separator");
	public final static String DEFAULT_DBTYPE     	   = "ORACLE";
	public final static String ORACLE_DATABASE     	   = "ORACLE";
	public final static String SQLSERVER_HOSTNAME      = "localhost";
	public final static String SQLSERVER_PORTNUMBER    = "1433";
	public String  rejectDir = " ";
	public String  processDir = " ";
	public String  archiveDir = " ";
	/**
	 * Starts as ORACLE_DATABASE, so addLoadUtil parses its keywords and toString prints the load
	 * flags even if setDatabaseType is never called.
	 */
	private String mDatabaseType    = ORACLE_DATABASE;
	private String mDbHostName  	= SQLSERVER_HOSTNAME;
	private String mDbPortNumber     = SQLSERVER_PORTNUMBER;
	public final static String DEFAULT_WALLET_ENABLED   = "false";
	/**
	 * Equals the internal level that setLogLevel stores for input "1" and for unknown input.
	 */
	public final static String DEFAULT_LOG_LEVEL		= String.valueOf(2);
    private String mDatabaseName;
    private String mUserId;
    private String mPassword;
    private boolean mWalletEnabled;
    private String mInputFileLocation;
    private String mInputFileName;
    private String mCdrFileLocation;
    private String mCdrFileName;
    private String mStorableClass       	= "/event";
    /**
     * Index i of this list is matched with index i of mLoadUtils, mControlFiles and mBaseTables by
     * getControlFile and toString, so the four lists must be filled in the same order.
     */
    private Vector<String> mTables;
    private Vector<String> mTmpTables;
    // Load utilities may consist of other arguments besides
    // the utility name, but for now just treat as one string.
    private Vector<String> mLoadUtils;
    private Vector<String> mControlFiles;
    private Vector<String> mBaseTables;
    public final static int MIN_PARTITION_SET_NUMBER = 1;
    public final static int MAX_PARTITION_SET_NUMBER = 7;
    /**
     * setPartitionSetNumber keeps this value between 1 and 7.
     */
    private int mPartitionSetNumber = MIN_PARTITION_SET_NUMBER;
    public final static String DEFAULT_KEY_VALUE = "-";
    public final static String EMPTY_STRING = "";
    public final static String RATING_PIPELINE = "RATING_PIPELINE";
    public final static String RERATING_PIPELINE = "RERATING_PIPELINE";
    public final static String PIN_REL_TRANSFORM_CDR = "PIN_REL_TRANSFORM_CDR";
    /**
     * The default is RATING_PIPELINE, but mImpactType stays 0 until setCreationProcess is called.
     */
    private String mCreationProcess 		= RATING_PIPELINE;
    public final static String MIN_POLLING_INTERVAL  	= "1000";
    public final static String DEFAULT_POLLING_INTERVAL  = MIN_POLLING_INTERVAL;
    public final static String DEFAULT_POLLING_TIME_OUT  = "600000";
    /**
     * The parsed defaults give an interval of 1000 ms and a time out of 600000 ms.
     */
    private long mPollingInterval     	= Integer.parseInt(DEFAULT_POLLING_INTERVAL);
    private long mPollingTimeOut     	= Integer.parseInt(DEFAULT_POLLING_TIME_OUT);
    public final static String DEFAULT_INTERIM_DIRECTORY  = "./";
    private String mInterimDirectory    = DEFAULT_INTERIM_DIRECTORY;
    public final static String DEFAULT_PREPROCESS_SCRIPT  = "pin_rel_preprocess_cdr.pl";
    public final static String DEFAULT_PREPROCESS_FLAGS   = "0";
    private String mPreprocessScript    = DEFAULT_PREPROCESS_SCRIPT;
    private String mPreprocessFlags     = DEFAULT_PREPROCESS_FLAGS;
    public final static String DEFAULT_LOAD_UTIL          = "sqlldr direct=true unrecoverable";
    public final static String DEFAULT_LOAD_UTIL_COMMAND  = "sqlldr";
    /**
     * getTempTableName compares this prefix case-sensitively, so "tmp_x" matches and "TMP_X" does
     * not.
     */
    public final static String DEFAULT_TEMP_TABLE		  = "tmp_";
    private final static String DEFAULT_CONTROL_FILE_EXTENSION = ".ctl";
    /**
     * The constant is static and is therefore initialized before this instance field, even though
     * it is declared further down, so the flag starts as true.
     */
    private boolean mValidateDbNumber = Boolean.valueOf(DEFAULT_VALIDATE_DBNUMBER_FLAG);
    /**
     * Static, so a setLogLevel call on any instance changes the level that every instance reports.
     */
    private static int mLogLevel;
    private static String mCustomErrorCodesResource;
    private String mHeaderRecordType;
    private String mDetailRecordType;
    private String mTrailerRecordtype;
    private String mFieldDelimiter;
    private int mHeaderPositionStorableClass;
    private int mHeaderPositionCreationProcess;
    private int mHeaderPositionFileSequence;
    private int mHeaderPositionSender;
    private int mHeaderPositionRecipient;
    private int mHeaderPositionCreationTimestamp;
    private int mHeaderPositionObjectCacheType;
    private int mTrailerPositionRecordCount;
    private int mUseEndTime;
    /**
     * setCreationProcess picks 288 for RERATING_PIPELINE and 258 for any other process.
     */
    private static final int RATED_EVENT_IMPACT_TYPE = 258;
    private static final int RERATED_EVENT_IMPACT_TYPE = 288;
    private int mImpactType;
    

    public final static String DEFAULT_PREUPDATER_SPROC  = "pin_rel.pin_rel_pre_updater_sp";
    public static String DEFAULT_UPDATER_SPROC  = "pin_rel.pin_rel_updater_sp";
    public final static String MIN_SPROC_BATCH_SIZE  = "0";
    public final static String DEFAULT_SPROC_BATCH_SIZE  = "5";
    public final static String DEFAULT_UPDATER_SPROC_FLAGS   = "1";
    public final static String DEFAULT_PRE_UPDATER_SPROC_FLAGS   = "0";

    private String mPreupdaterSproc     = DEFAULT_PREUPDATER_SPROC;
    private int mPreupdaterBatchSize    = Integer.parseInt(DEFAULT_SPROC_BATCH_SIZE);
    private String mPreupdaterFlags     = DEFAULT_PRE_UPDATER_SPROC_FLAGS;
    private String mUpdaterSproc        = DEFAULT_UPDATER_SPROC;
    private int mUpdaterBatchSize       = Integer.parseInt(DEFAULT_SPROC_BATCH_SIZE);
    private String mUpdaterFlags        = DEFAULT_UPDATER_SPROC_FLAGS;

    /**
     * A thread count of 0 means getUpdateThreads(long) chooses the count from the record count.
     */
    public final static int AUTO_SELECT_SPROC_THREADS = 0;
    public final static String MIN_SPROC_THREADS = "1";
    public final static String MAX_SPROC_THREADS = "8";
    /**
     * Both thread counts start at 1. setInsertThreads keeps the value unchanged when it is given
     * an out-of-range number.
     */
    private int mUpdateThreads = Integer.parseInt(MIN_SPROC_THREADS);
    private int mInsertThreads = Integer.parseInt(MIN_SPROC_THREADS);

    public final static String DEFAULT_FAILURE_SCRIPT   = "pin_rel_handle_interim_files.pl";
    public final static String DEFAULT_FAILURE_FLAGS    = "1";
    public final static String DEFAULT_SUCCESS_SCRIPT   = "pin_rel_handle_interim_files.pl";
    public final static String DEFAULT_SUCCESS_FLAGS    = "2";
    private String mFailureScript       = DEFAULT_FAILURE_SCRIPT;
    private String mFailureFlags        = DEFAULT_FAILURE_FLAGS;
    private String mSuccessScript       = DEFAULT_SUCCESS_SCRIPT;
    private String mSuccessFlags        = DEFAULT_SUCCESS_FLAGS;
    
    public final static String DEFAULT_PIN_REL_SENDER = "";
    public final static String DEFAULT_PIN_REL_RECIPIENT = "";
    private String mSender       = DEFAULT_PIN_REL_SENDER;
    private String mRecipient       = DEFAULT_PIN_REL_RECIPIENT;
    private String mObjectCacheType;
    
    public final static String DEFAULT_VALIDATE_DBNUMBER_FLAG = Boolean.TRUE.toString();
    
    public final static String DEFAULT_HEADER_RECORD_TYPE = "010";
    public final static String DEFAULT_DETAIL_RECORD_TYPE = "020";
    public final static String DEFAULT_TRAILER_RECORD_TYPE = "090";
    public final static String DEFAULT_FIELD_DELIMITER = "\t";
    public final static int DEFAULT_HEADER_POSITION_STORABLE_CLASS = 20;
    public final static int DEFAULT_HEADER_POSITION_CREATION_PROCESS = 18;
    public final static int DEFAULT_HEADER_POSITION_FILE_SEQUENCE = 5;
    public final static int DEFAULT_HEADER_POSITION_SENDER = 3;
    public final static int DEFAULT_HEADER_POSITION_RECIPIENT = 4;
    public final static int DEFAULT_HEADER_POSITION_CREATION_TIMESTAMP = 7;
    public final static int DEFAULT_HEADER_POSITION_OBJECT_CACHE_TYPE = 23;
    // Default trailer position of the record count
    public final static int DEFAULT_TRAILER_RECORD_COUNT_POSITION = 7;
    public final static String DEFAULT_OBJECT_CACHE_TYPE = "0";
    public final static String DEFAULT_USE_END_TIME = "1";
    public final static String BATCH_OBJECT_CACHE_TYPE = "2";

    private String mSupportedCreationProcesses;
    public final static String DEFAULT_CREATION_PROCESS = RATING_PIPELINE;
    /**
     * Comma-separated with spaces. isCreationProcessSupported trims each token, but it only
     * consults mSupportedCreationProcesses, which stays null until setSupportedCreationProcesses
     * is called.
     */
    public final static String DEFAULT_SUPPORTED_CREATION_PROCESSES = RATING_PIPELINE + ", " + RERATING_PIPELINE + ", " + PIN_REL_TRANSFORM_CDR;
    public final static String DEFAULT_STORABLE_CLASS = "/event/delayed/session/gprs";
    private boolean mValidateIndexes;
    public final static String DEFAULT_VALIDATE_INDEXES = "true";

    /**
     * Only addLoadUtil sets these flags, and only when the database type is ORACLE_DATABASE.
     */
    private boolean mIsDirectLoad = false;
    private boolean mIsUnrecoverable = false;
    private final static String UNRECOVERABLE_KEYWORD = "unrecoverable";
    private final static String DIRECT_KEYWORD = "direct";
    private final static String SEPARATOR = "=";
    /**
     * Remains null until setSortLimit is called. DEFAULT_SORTLIMIT is not applied here.
     */
    private Long mSortLimit;
    /**
     * Static and set only by setDataStoreName. Nothing in this class sets it back to false.
     */
    private static boolean mTimesTenEnabled = false;
    public static int DEFAULT_SORTLIMIT = 500000; 
    private int mMaxIncrementBy;
    public final static int DEFAULT_MAX_INCREMENT_BY = 20; 
    public final static String DEFAULT_SINGLE_ROW_EVENT_ENABLED = "0";
    public final static String DEFAULT_TT_SINGLE_ROW_EVENT_ENABLED = "0";
    private String mSingleRowEventEnabled = DEFAULT_SINGLE_ROW_EVENT_ENABLED;
    private int mVirtualColIsEnabled;
    private Map<String, Integer> mVirtualColMappings;
    private static String mDataStoreLogicalName = null;
    
    /**
     * Constructor.
     */
    public RELConfig()
    {
        // The lists are created here, so the add methods and getters never meet a null list.
        mTables      = new Vector<String>();
        mTmpTables   = new Vector<String>();
        mLoadUtils   = new Vector<String>();
        mControlFiles  = new Vector<String>();
        mBaseTables  = new Vector<String>();
    }
    /**
     * Set configuration SORT_LIMIT value
     * 
     * @param aLimit sort limit
     */    
    public void setSortLimit(Long aLimit)
    {
        // Stored as given, and null is accepted.
        mSortLimit = aLimit;
    }
    /**
     * Get configuration SORT_LIMIT value
     * 
     * @return Long
     */    
    public Long getSortLimit()
    {
        return mSortLimit;
    }
    /**
     * Set configuration MAX_INCREMENT_BY value
     * 
     * @param maxIncrementBy max increment by
     */   
    public void setMaxIncrementBy(int maxIncrementBy)
    {
        mMaxIncrementBy = maxIncrementBy;
    }
    /**
     * Get configuration MAX_INCREMENT_BY value
     * 
     * @return int
     */ 
    public int getMaxIncrementBy()
    {
        return mMaxIncrementBy;
    }

    public void setDatabaseName(String databaseName) 
    {
        mDatabaseName = databaseName;
    }

    public String getDatabaseName() 
    {
        return mDatabaseName;
    }
    public void setDbHostName(String hostname) 
    {
    	mDbHostName  = hostname;
    }

    public String getDbHostName() 
    {
        return mDbHostName;
    }
    public void setDbPortNumber(String portNumber) 
    {
    	mDbPortNumber  = portNumber;
    }
    
    public String getDbPortNumber() 
    {
        return mDbPortNumber;
    }

    public void setUserId(String userId) 
    {
        mUserId = userId;
    }

    public String getUserId() 
    {
        return mUserId;
    }

    /**
     * The password is held as a plain String, and toString leaves it out.
     */
    public void setPassword(String password) 
    {
        mPassword = password;
    }

    public String getPassword() 
    {
        return mPassword;
    }
    
    /**
     * Set configuration file sender position
     * 
     * @param int value
     */  
    public void setHeaderPositionSender(int aValue)
    {
    	mHeaderPositionSender = aValue;
    }
    
    /**
     * Get configuration file sender position
     * 
     * @return int
     */  
    public int getHeaderPositionSender() 
    {
        return mHeaderPositionSender;
    }
    
    /**
     * Set configuration file recipient position
     * 
     * @param int value
     */  
    public void setHeaderPositionRecipient(int aValue)
    {
    	mHeaderPositionRecipient = aValue;
    }
    
    /**
     * Get configuration file recipient position
     * 
     * @return int
     */  
    public int getHeaderPositionRecipient() 
    {
        return mHeaderPositionRecipient;
    }
    
    /**
     * Set configuration file sender
     * 
     * @param aSender sender
     */  
    public void setSender(String aSender)
    {
    	mSender = aSender;
    }
    
    /**
     * Set configuration file object cache type
     * 
     * @param aObjectCacheType object cache type
     * @throws RELException 
     */  
    public void setObjectCacheType(String aObjectCacheType) throws RELException
    {
    	// Empty input selects BATCH_OBJECT_CACHE_TYPE ("2"), not DEFAULT_OBJECT_CACHE_TYPE ("0").
    	// A null argument throws NullPointerException from length().
    	if (aObjectCacheType.length() == 0)
        {
    		mObjectCacheType = BATCH_OBJECT_CACHE_TYPE;
        }
        else if (aObjectCacheType.compareTo(BATCH_OBJECT_CACHE_TYPE) != 0 && aObjectCacheType.compareTo(DEFAULT_OBJECT_CACHE_TYPE) != 0)
        {
        	// Only "0" and "2" are accepted, so "1" ends up here and the previous value is kept.
        	throw new RELException(RELException.INVALID_PARAMETER_VALUE);
        }
        else 
        {
        	mObjectCacheType = aObjectCacheType;
        }
    }
    
    /**
     * Get configuration file object cache type
     * 
     * @return String
     */  
    public String getObjectCacheType() 
    {
        return mObjectCacheType;
    }

    /**
     * Get configuration file sender
     * 
     * @return String
     */  
    public String getSender() 
    {
        return mSender;
    }
    
    /**
     * Set configuration file recipient
     * 
     * @param aRecipient recipient
     */  
    public void setRecipient(String aRecipient)
    {
    	mRecipient = aRecipient;
    }
    
    /**
     * Get configuration file recipient
     * 
     * @return String
     */  
    public String getRecipient() 
    {
        return mRecipient;
    }
    
    /**
     * Accepts 0 (auto) or 1 to 8. A value above 8 is also stored, after a warning is logged.
     */
    public void setUpdateThreads(int numThreads) throws RELException
    {
        if ( (numThreads == AUTO_SELECT_SPROC_THREADS)  ||
             (numThreads >= Integer.parseInt(MIN_SPROC_THREADS) && 
             numThreads <= Integer.parseInt(MAX_SPROC_THREADS)) )
        {
            mUpdateThreads = numThreads;
        }
        else if ( numThreads <= Integer.parseInt(MAX_SPROC_THREADS) ) 
        {
            // Only numbers below 1 other than 0 reach this branch, because larger out-of-range
            // values go to the else branch. For example, -1 throws with "-1", the bounds "1" and
            // "8", and the auto value "0".
            throw new RELException(RELException.INVALID_UPDATE_THREADS,
            new Object[] { Integer.toString(numThreads),
                                MIN_SPROC_THREADS,
                                MAX_SPROC_THREADS,
                                Integer.toString(AUTO_SELECT_SPROC_THREADS) 
                        });  
        }
        else 
        {
        // A value above 8, such as 12, logs this warning at level 4 to RELLog.ALL_LOGS and is then
        // stored anyway.
        String Warningmsg = "The infranet.rel.updater_threads properties value is high.\n"+
        "It may block the request from normal Infranet process or other session for too long.";
                RELLog.log(this,4,Warningmsg,RELLog.ALL_LOGS);
                mUpdateThreads = numThreads;
        }
    }

    public int getUpdateThreads()
    {
        return mUpdateThreads;
    }

    /**
     * When the count was set explicitly, numRecords is ignored. In auto mode the thread count
     * grows with the batch.
     */
    public int getUpdateThreads(long numRecords)
    {
        if ( mUpdateThreads == AUTO_SELECT_SPROC_THREADS )
        {
            // Fewer than 1000 records gives 2 threads. For example, 999 gives 2 and 1000 gives 4.
            if ( numRecords < 1000 )
            {
                return 2;
            }
            else if ( numRecords >= 1000 && numRecords < 200000 )
            {
                // 1000 to 199999 records gives 4 threads. For example, 50000 gives 4.
                return 4;
            }
            else
            {
                // 200000 records or more gives 8, the same as MAX_SPROC_THREADS.
                return 8;
            }
        }

        return mUpdateThreads;
    }

    public void setInsertThreads(int numThreads) 
    {
        // Only 1 to 8 is stored. 0, negative values and values above 8 are silently ignored, so
        // the previous count stays (initially 1).
        if ( (numThreads >= Integer.parseInt(MIN_SPROC_THREADS) &&
             numThreads <= Integer.parseInt(MAX_SPROC_THREADS)) )
        {
            mInsertThreads = numThreads;
        }
    }

    public int getInsertThreads()
    {
        return mInsertThreads;
    }

    public void setInputFilePath(String inputFilePath)
    {
        // A relative path is resolved against the working directory by getAbsoluteFile below.
        File filePath = new File(inputFilePath);

        mInputFileName = filePath.getName();
        // For "data/in.cdr" run from "/x", the name is "in.cdr" and the location is "/x/data",
        // which the next step turns into "/x/data/".
        mInputFileLocation = filePath.getAbsoluteFile().getParent();

        // need to append a file separator (either "/" or "\")
        mInputFileLocation = mInputFileLocation + File.separator;
        // The CDR file defaults to the input file.
        mCdrFileName = mInputFileName;
        // Because this overwrites the CDR fields, setCdrFilePath must be called after this method
        // for a separate CDR file to take effect.
        mCdrFileLocation = mInputFileLocation;
    }

    public String getInputFileName()
    {
        return mInputFileName;
    }

    public String getInputFileLocation()
    {
        return mInputFileLocation;
    }

    public String getInputFilePath()
    {
        // Plain concatenation works because setInputFilePath always ends the location with
        // File.separator. Before that setter runs, both fields are null and the result is
        // "nullnull".
        return mInputFileLocation + mInputFileName;
    }

    /**
     * Sets the CDR file path
     * @param cdrFilePath
     */
    public void setCdrFilePath(String cdrFilePath)
    {
        File filePath      = new File(cdrFilePath);
        mCdrFileName       = filePath.getName();
        // Uses the same resolution as setInputFilePath but leaves the input file fields untouched.
        mCdrFileLocation   = filePath.getAbsoluteFile().getParent();
        mCdrFileLocation = mCdrFileLocation + File.separator;
    }

    public String getCdrFileName()
    {
        return mCdrFileName;
    }
    
    public String getCdrFileLocation()
    {
        return mCdrFileLocation;
    }

    public String getCdrFilePath()
    {
        return mCdrFileLocation + mCdrFileName;
    }

    public String getProcessedCdrFilePath(int index)
    {
        // For the interim directory "./", the CDR file "in.cdr" and table 0 "EVENT_T", the result
        // is "./in.cdr.EVENT_T.blk". An index without a table throws from Vector.get.
        return (mInterimDirectory + mCdrFileName + "." + 
                mTables.get(index) + ".blk");
    }

    public void setStorableClass(String storableClass) throws RELException
    {
        // On an empty value the previous class, initially "/event", is kept. A null value throws
        // NullPointerException from length().
        if ( storableClass.length() == 0 )
        {
            throw new RELException(RELException.MISSING_STORABLE_CLASS);
        }
        mStorableClass = storableClass;
    }

    public String getStorableClass() 
    {
        return mStorableClass;
    }

    /**
     * Sets the polling interval (in milliseconds).
     * @param pi
     */
    public void setPollingInterval(long pi) 
    {
        // The interval is clamped to a floor of 1000 ms, so 500 becomes 1000 and 2000 stays 2000.
        if (pi < Long.parseLong(MIN_POLLING_INTERVAL)) 
        {
            mPollingInterval = Long.parseLong(MIN_POLLING_INTERVAL);
        } 
        else 
        {
            mPollingInterval = pi;
        }
    }
    
    /**
     * Gets the polling interval (in milliseconds).
     * @return polling interval
     */
    public long getPollingInterval() 
    {
        return mPollingInterval;
    }

    /**
     * Sets the polling time out. If the time out is smaller than zero 
     * the default value will be set.
     * @param pi - The polling time out.
     */
    public void setPollingTimeOut(long pi) 
    {
        // Only negative values are replaced by the default of 600000 ms. Zero is stored as given.
        if (pi < 0) 
        {
            mPollingTimeOut = Long.parseLong(DEFAULT_POLLING_TIME_OUT);
        } 
        else 
        {
            mPollingTimeOut = pi;
        }
    }
    
    /**
     * Gets the polling time out (in milliseconds).
     * @return polling time out
     */
    public long getPollingTimeOut() 
    {
        return mPollingTimeOut;
    }
    
    public void setDatabaseType(String aType) throws RELException
    {
    	// The value is uppercased before the comparison, so "oracle" is accepted. Because the
    	// field is assigned before the check, a rejected name such as "DB2" remains in
    	// mDatabaseType after the exception.
    	mDatabaseType = aType.toUpperCase();
    	if ( !mDatabaseType.equals(ORACLE_DATABASE) )
    	{
    		throw new RELException(RELException.UNSUPPORTED_DBTYPE  , 
                                       new Object[] {
                                           aType,
                                           ORACLE_DATABASE });
    	}
    }
    
    
    
    public String getDatabaseType()
    {
    	return mDatabaseType;
    }

    /**
     * Sets the partition set number.
     * @param aPn - The partition set number.
     * @exception throws RELException 
     */
    public void setPartitionSetNumber(int aPn) throws RELException
    {
        // Valid partition set numbers are 1 to 7. Any other number throws with the value and both
        // bounds, and the previous number is kept.
        if (aPn >= MIN_PARTITION_SET_NUMBER && aPn <= MAX_PARTITION_SET_NUMBER)
        {
            mPartitionSetNumber = aPn;
        }
        else 
        {
             throw new RELException(RELException.INVALID_PARTITION_SET_NUMBER,
                                    new Object[] {
                                        Integer.toString(aPn),
                                        Integer.toString(MIN_PARTITION_SET_NUMBER),
                                        Integer.toString(MAX_PARTITION_SET_NUMBER)
                                        });
        }

    }
    
    /**
     * Gets the partition set number.
     * @return The partition set number.
     */
    public int getPartitionSetNumber() 
    {
        return mPartitionSetNumber;
    }
    
    public void setValidateDbNumber(String aValue){
    	// Boolean.valueOf gives true only for "true" in any letter case. Null or any other text
    	// gives false.
    	mValidateDbNumber = Boolean.valueOf(aValue);
    }
    
    /**
     * Gets the validate dbnumber flag.
     * @return validate dbnumber flag.
     */
    public boolean getValidateDbNumber() 
    {
        return mValidateDbNumber;
    }

    public void addTable(String aTableName) throws RELException
    {
        // The error message carries the current storable class, so setStorableClass should run
        // first for the message to name the right class.
        if ( aTableName == null || aTableName.equals("") )
        {
            throw new RELException(RELException.MISSING_TABLE_NAME,  
                                      new Object[] { mStorableClass });
        }
        
        // The duplicate check is a linear, case-insensitive scan, so adding "EVENT_T" after
        // "event_t" throws DUPLICATE_TABLE_NAME.
        for (Enumeration e = mTables.elements() ; e.hasMoreElements() ;) 
        {
            if (((String) e.nextElement()).equalsIgnoreCase(aTableName))
            {
                throw new RELException(RELException.DUPLICATE_TABLE_NAME,
                                          new Object[] { aTableName });
            }
        }
        // The position at which the table is appended becomes its index for the load utility,
        // control file and base table with the same index.
        mTables.add(aTableName);
    }

    public void addBaseTable(String aBaseTableName) throws RELException
    {
        if ( aBaseTableName == null || aBaseTableName.equals("") )
        {
            throw new RELException(RELException.MISSING_TABLE_NAME,  
                                      new Object[] { mStorableClass });
        }
        
        // Same rules as addTable, checked only against base tables, so a name may appear in both
        // lists.
        for (Enumeration e = mBaseTables.elements() ; e.hasMoreElements() ;) 
        {
            if (((String) e.nextElement()).equalsIgnoreCase(aBaseTableName))
            {
                throw new RELException(RELException.DUPLICATE_TABLE_NAME,
                                          new Object[] { aBaseTableName });
            }
        }
        mBaseTables.add(aBaseTableName);
    }

    public String getBaseTables(int index)
    {
        // An index with no base table makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
        return mBaseTables.elementAt(index);
    }

    public String[] getTempTableName()
    {
        // Rebuilds the list from the joined string and splits it again on ";". getTablesStr never
        // returns null, so the array returned below is never null.
        String tableStr = getTablesStr();
        String[] tempTables = null;
        ArrayList list = null;
        int NumTables, i = 0;

        if (tableStr != null)
        {
            // With no tables the joined string is "", which splits into [""]. That entry lacks the
            // prefix, so the result is an empty array.
            String[] tables = tableStr.split(SEMICOLON_DELIMITER);

        if (tables == null )
            {
                NumTables = 0;
            }
            else
            {
                NumTables = tables.length;
            }

            list = new ArrayList();
            for(i=0; i<NumTables; i++)
            {
                // For tables "EVENT_T" and "tmp_event_t", only the second matches and the result
                // is ["TMP_EVENT_T"].
                if ((tables[i]).startsWith(DEFAULT_TEMP_TABLE))
                {
                    // Only the array produced by split is changed, so mTables keeps its original
                    // case.
                    tables[i] = tables[i].toUpperCase();
                    list.add(tables[i]);
                }
            }
            tempTables = (String [])list.toArray((new String[list.size()]));
        }
        return tempTables;
    }

    /**
     * Gets the list of tables.
     * @return The list of tables.
     */
    public Enumeration<String> getTables() 
    {
        // The enumeration walks the live list, so tables added later can show up in an enumeration
        // that is still in use.
        return mTables.elements();
    }
    
    public String getTables(int index)
    {
        return mTables.elementAt(index);
    }

    public String getTablesStr() 
    {
        // Tables "A" and "B" give "A;B", and no tables give "".
        StringBuffer joinedTables = new StringBuffer();
        for (int i = 0; i < mTables.size(); i++)
        {
            if (i > 0)
            {
                joinedTables.append(";");
            }
            joinedTables.append(mTables.get(i));
        }
        return joinedTables.toString();
    }

    public void addTmpTable(String tmpTableName)
    {
        // Not validated and not checked for duplicates. This list is independent of mTables and
        // its paired lists.
        mTmpTables.add(tmpTableName);
    }

    public Enumeration<String> getTmpTables()
    {
        return mTmpTables.elements();
    }

    public String getTmpTablesStr()
    {    
        // Joins with ";" in the same way as getTablesStr.
        StringBuffer joinedTables = new StringBuffer();
        
        for (int i = 0; i < mTmpTables.size(); i++)
        {
            if (i > 0)
            {
                joinedTables.append(";");
            }
            joinedTables.append(mTmpTables.get(i));
        }
        return joinedTables.toString();
    }

    /**
     * Sets the creation process.
     * @param cp - The creation process.
     */
    public void setCreationProcess(String cp) 
    {
        mCreationProcess = cp;
        // The match is exact and case-sensitive, so "rerating_pipeline" gets the rated impact type
        // 258.
        if ( mCreationProcess.equals(RERATING_PIPELINE) )
        {
            mImpactType = RERATED_EVENT_IMPACT_TYPE;
        }
        else
        {
            mImpactType = RATED_EVENT_IMPACT_TYPE;
        }
    }
    
    /**
     * Gets the creation process.
     * @return cp - The creation process.
     */
    public String getCreationProcess() 
    {
        return mCreationProcess;
    }
    /**
     * Gets the impact type.
     * @return Returns the impact type.
     */
    public int getImpactType( ) 
    {
        return mImpactType;
    }

    public void setPreprocessScript(String aScript)
    {
        mPreprocessScript = aScript;
    }

    public String getPreprocessScript() 
    {
        return mPreprocessScript;
    }

    public void setPreprocessFlags(String aFlags)
    {
        // Null or empty falls back to "0". The other flag setters below follow the same pattern
        // with their own defaults.
        if ( aFlags == null || aFlags.equals("") )
        {
            mPreprocessFlags = DEFAULT_PREPROCESS_FLAGS;
        }
        else 
        {
            mPreprocessFlags = aFlags;
        }
    }

    public String getPreprocessFlags() 
    {
        return mPreprocessFlags;
    }

    public void setPreupdaterSproc(String aSproc)
    {
        mPreupdaterSproc = aSproc;
    }

    public String getPreupdaterSproc() 
    {
        return mPreupdaterSproc;
    }

    public void setPreupdaterBatchSize(int aSize)
    {
        // A negative size is raised to 0. For example, -5 becomes 0 and 10 stays 10.
        if (aSize < Integer.parseInt(MIN_SPROC_BATCH_SIZE)) 
        {
            mPreupdaterBatchSize = Integer.parseInt(MIN_SPROC_BATCH_SIZE);
        } 
        else 
        {
            mPreupdaterBatchSize = aSize;
        }
    }
    
    /**
     * Gets the preupdater batch size.
     * @return preupdater batch size
     */
    public int getPreupdaterBatchSize() 
    {
        return mPreupdaterBatchSize;
    }
    
    public void setPreupdaterFlags(String aFlags)
    {
        if ( aFlags == null || aFlags.equals("") )
        {
            // The default pre-updater flag is "0".
            mPreupdaterFlags = DEFAULT_PRE_UPDATER_SPROC_FLAGS;
        }
        else 
        {
            mPreupdaterFlags = aFlags;
        }
    }

    public String getPreupdaterFlags() 
    {
        return mPreupdaterFlags;
    }

    public void setUpdaterSproc(String aSproc)
    {
        mUpdaterSproc = aSproc;
    }

    public String getUpdaterSproc() 
    {
        return mUpdaterSproc;
    }

    public void setUpdaterBatchSize(int aSize)
    {
        // Clamped the same way as the pre-updater batch size: a negative size becomes 0.
        if (aSize < Integer.parseInt(MIN_SPROC_BATCH_SIZE)) 
        {
            mUpdaterBatchSize = Integer.parseInt(MIN_SPROC_BATCH_SIZE);
        }
        else 
        {
            mUpdaterBatchSize = aSize;
        }
    }

    public int getUpdaterBatchSize() 
    {
        return mUpdaterBatchSize;
    }


    public void setUpdaterFlags(String aFlags)
    {
        if ( aFlags == null || aFlags.equals("") )
        {
            // The default updater flag is "1".
            mUpdaterFlags = DEFAULT_UPDATER_SPROC_FLAGS;
        }
        else 
        {
            mUpdaterFlags = aFlags;
        }
    }

    public String getUpdaterFlags() 
    {
        return mUpdaterFlags;
    }

    public void setFailureScript(String aScript)
    {
        mFailureScript = aScript;
    }

    public String getFailureScript() 
    {
        return mFailureScript;
    }

    public void setFailureFlags(String aFlags)
    {
        if ( aFlags == null || aFlags.equals("") )
        {
            // The default failure flag is "1". The success flag defaults to "2" and is passed to
            // the same default script.
            mFailureFlags = DEFAULT_FAILURE_FLAGS;
        }
        else 
        {
            mFailureFlags = aFlags;
        }
    }

    public String getFailureFlags() 
    {
        return mFailureFlags;
    }

    public void setSuccessScript(String aScript)
    {
        mSuccessScript = aScript;
    }

    public String getSuccessScript() 
    {
        return mSuccessScript;
    }

    public void setSuccessFlags(String aFlags)
    {
        if ( aFlags == null || aFlags.equals("") )
        {
            // Null or empty restores "2".
            mSuccessFlags = DEFAULT_SUCCESS_FLAGS;
        }
        else 
        {
            mSuccessFlags = aFlags;
        }
    }

    public String getSuccessFlags() 
    {
        return mSuccessFlags;
    }
    public void setInterimDirectory(String aDirectory)
    {
        if ( aDirectory == null || aDirectory.equals("") )
        {
            // Null or empty gives "./", which already ends in "/" and is kept as it is.
            mInterimDirectory = DEFAULT_INTERIM_DIRECTORY;
        }
        else 
        {
            mInterimDirectory = aDirectory;
        }
        
        // Append a '/' at the end of the directory 
        // if it isn't already there.
        
        if (!mInterimDirectory.endsWith("/"))
        {
            // Always a forward slash, never File.separator. For example, "/tmp/rel" becomes
            // "/tmp/rel/". getProcessedCdrFilePath and getInterimControlFile rely on this trailing
            // slash.
            mInterimDirectory += "/";
        }
    }

    public String getInterimDirectory() 
    {
        return mInterimDirectory;
    }

    public void addLoadUtil(String aLoadUtil) throws RELException
    {
        // The error message carries the current storable class, as in addTable.
        if ( aLoadUtil == null || aLoadUtil.equals("") )
        {
            throw new RELException(RELException.MISSING_LOAD_UTIL,  
                                      new Object[] { mStorableClass });
        }

        // Keyword parsing happens only for ORACLE_DATABASE. Any other type stores the string
        // without touching the load flags.
        if (mDatabaseType.equals(ORACLE_DATABASE))
        {
            String utilityName = null;
            int equalIndex = -1;
            // The string is split on whitespace and each token is lowercased, so "DIRECT=TRUE" and
            // "direct=true" behave the same.
            StringTokenizer tokenizer = new StringTokenizer(aLoadUtil);
            while (tokenizer.hasMoreElements())
            {
                utilityName = ((String)tokenizer.nextElement()).toLowerCase();
                // A token beginning with "direct" sets the flag only when the text after "=" is
                // "true". "direct" alone or "direct=false" leaves the flag as it was and never
                // clears it.
                if (utilityName.startsWith(DIRECT_KEYWORD))
                {
                    equalIndex = utilityName.indexOf(SEPARATOR);
                    if (equalIndex != -1 && utilityName.substring(equalIndex + 1).equalsIgnoreCase("true"))
                    {
                        mIsDirectLoad = true;
                    }
                }
                else if (utilityName.equals(UNRECOVERABLE_KEYWORD))
                {
                    // Only the exact token "unrecoverable" counts here.
                    mIsUnrecoverable = true;              
                }
            }
            
            // The flags persist across calls, and unrecoverable is kept only alongside direct.
            // "sqlldr unrecoverable" as the first utility leaves both false, while "sqlldr
            // direct=true unrecoverable" sets both to true.
            if (mIsDirectLoad == false)
            {
                mIsUnrecoverable = false;
            }
        }
        
        // The original string is stored unchanged, whatever the keyword parsing found.
        mLoadUtils.add(aLoadUtil);
    }
    
    public String[] getLoadUtils()
    {
        // Returns a copy, so changes to the array do not reach mLoadUtils.
        int size = mLoadUtils.size();
        String[] loadUtils = new String[size];
        for ( int i=0; i < size; i++ )
        {
            loadUtils[i] = mLoadUtils.get(i);
        }
        return loadUtils;
    }

    public void addControlFile(String aControlFile) throws RELException
    {
        if ( aControlFile == null || aControlFile.equals("") )
        {
            throw new RELException(RELException.MISSING_CONTROL_FILE,  
                                      new Object[] { mStorableClass });
        }
        // Not checked for duplicates. The entry "-" requests a name derived from the base table.
        mControlFiles.add(aControlFile);
    }

    public String getControlFile(int index)
    {
        String controlFile = mControlFiles.get(index);
        // For the entry "-" with base table "EVENT_T" at the same index, the result is
        // "EVENT_T.ctl". A base table must exist at that index, or get throws.
        if (controlFile.equals(DEFAULT_KEY_VALUE))
        {
            String baseTable = mBaseTables.get(index);
            controlFile = baseTable + DEFAULT_CONTROL_FILE_EXTENSION;
        }
        return controlFile;
    }
    
    /**
     * Maps the log level input by the user to the internal log level.
     * Unknown or unparsable values fall back to the default.
     * @param level  String log level input by user
     */
    public void setLogLevel(String level) {
    	try {
    		// User level 1 maps to 2, 2 maps to 6 and 3 maps to -1. Any other number maps to 2.
    		// The result goes into the static field shared by all instances.
    		switch(Integer.parseInt(level)) {
    			case 1:
    				mLogLevel = 2;
    				break;
    			case 2: 
    				mLogLevel = 6;
    				break;
    			case 3: 
    				mLogLevel = -1;
    				break;
    			default:
    				mLogLevel = 2;
    				break;
    		}
    	}
    	catch(NumberFormatException nfe) {
    		// Integer.parseInt throws NumberFormatException for null as well as for non-numeric
    		// text, so both fall back to 2.
    		mLogLevel = 2;
    	}
    }
    
    /**
     * Gets the log level.
     * @return int log level
     */
    public int getLogLevel()
    {
    	return mLogLevel;
    }
    
    public String getInterimControlFile(int index)
    {
        String controlFile = getControlFile(index);
        // Only the file name after the last "/" is kept. A path that uses "\" is left whole.
        int separator = controlFile.lastIndexOf("/");
        if (separator != -1)
        {
            controlFile = controlFile.substring(separator + 1);
        }
        // For the control file "ctl/ev.ctl", the interim directory "./" and the CDR file "in.cdr",
        // the result is "./in.cdr.ev.ctl".
        return mInterimDirectory + mCdrFileName + "." + controlFile;
    }

    public void setCustomErrorCodesResource(String aFileName)
    {
        // This is an instance method but it writes a static field, so the value is shared by every
        // instance and is read through the static getter.
        mCustomErrorCodesResource = aFileName;
    }

    public static String getCustomErrorCodesResource()
    {
        return mCustomErrorCodesResource;
    }
    
    public String toString()
    {
        int i;
        // The user id and password are not part of this dump.
        String result = LINE_SEPARATOR + "Current RELConfig values: " + LINE_SEPARATOR +
                        "database name: " + mDatabaseName + LINE_SEPARATOR +
                        "input file location: " + mInputFileLocation + LINE_SEPARATOR +
                        "input file name: " + mInputFileName + LINE_SEPARATOR +
                        "cdr file location: " + mCdrFileLocation + LINE_SEPARATOR +
                        "cdr file name: " + mCdrFileName + LINE_SEPARATOR +
                        "polling interval: " + mPollingInterval + LINE_SEPARATOR +
                        "polling time out: " + mPollingTimeOut + LINE_SEPARATOR +
                        "partition set number: " + mPartitionSetNumber + LINE_SEPARATOR +
                        "custom error codes: " + mCustomErrorCodesResource + LINE_SEPARATOR +
                        "updater threads: " + mUpdateThreads + LINE_SEPARATOR +
                        "validate dbnumber: " + mValidateDbNumber + LINE_SEPARATOR +
                        "storable class: " + mStorableClass + LINE_SEPARATOR +
                        "creation process: " + mCreationProcess + LINE_SEPARATOR +
                        "interim directory: " + mInterimDirectory + LINE_SEPARATOR +
                        "preprocess script: " + mPreprocessScript + LINE_SEPARATOR +
                        "preprocess flags: " + mPreprocessFlags;

        // Reads the load utility and control file at each table index, so having fewer of either
        // than tables makes toString throw.
        for (i=0; i < mTables.size(); i++)
        {
            result += LINE_SEPARATOR +
                      "table." + (i+1) + ".name: " + mTables.get(i) + LINE_SEPARATOR +
                      "table." + (i+1) + ".load_util: " + mLoadUtils.get(i) + LINE_SEPARATOR +
                      "table." + (i+1) + ".control_file: " + getControlFile(i);
        }


        result += LINE_SEPARATOR +
                  "preupdater sproc: " + mPreupdaterSproc + LINE_SEPARATOR +
                  "preupdater batch size: " + mPreupdaterBatchSize + LINE_SEPARATOR +
                  "preupdater flags: " + mPreupdaterFlags + LINE_SEPARATOR +
                  "updater sproc: " + mUpdaterSproc + LINE_SEPARATOR +
                  "updater batch size: " + mUpdaterBatchSize + LINE_SEPARATOR +
                  "updater flags: " + mUpdaterFlags + LINE_SEPARATOR +
                  "failure script: " + mFailureScript + LINE_SEPARATOR +
                  "failure flags: " + mFailureFlags + LINE_SEPARATOR +
                  "success script: " + mSuccessScript + LINE_SEPARATOR +
                  "success flags: " + mSuccessFlags + LINE_SEPARATOR;
        
        // The load flags are printed only for ORACLE_DATABASE, which is also the only type that
        // sets them.
        if (mDatabaseType.equals(ORACLE_DATABASE))
        {
            result += LINE_SEPARATOR +
                        "direct load: " + mIsDirectLoad + LINE_SEPARATOR +
                        "unrecoverable: " + mIsUnrecoverable + LINE_SEPARATOR;
        }
            
        return result;
    }
    
    public void setHeaderRecordType(String value){
    	// The record types, delimiter and header positions below are stored as given. This class
    	// never applies their DEFAULT_ constants, so they stay null or 0 until they are set.
    	mHeaderRecordType = value;
    }
    
    public String getHeaderRecordType(){
    	return mHeaderRecordType;
    }

    public void setDetailRecordType(String value){
    	mDetailRecordType = value;
    }

    public String getDetailRecordType(){
    	return mDetailRecordType;
    }
   public void setTrailerRecordtype(String value)
    {
    	mTrailerRecordtype = value;
    }

    public String getTrailerRecordtype(){
    	return mTrailerRecordtype;
    }

    public void setFieldDelimiter(String value){
    	mFieldDelimiter = value;
    }

    public String getFieldDelimiter(){
    	return mFieldDelimiter;
    }

    public void setHeaderPositionStorableClass(int value){
    	mHeaderPositionStorableClass = value;
    }

    public int getHeaderPositionStorableClass(){
    	return mHeaderPositionStorableClass;
    }

    public void setHeaderPositionCreationProcess(int value){
    	mHeaderPositionCreationProcess = value;
    }

    public int getHeaderPositionCreationProcess(){
    	return mHeaderPositionCreationProcess;
    }

    public void setHeaderPositionFileSequence(int value){
    	mHeaderPositionFileSequence = value;
    }
     
    public int getHeaderPositionFileSequence(){
    	return mHeaderPositionFileSequence;
    }

    /**
     * Set configuration file creationTimestamp position
     * 
     * @param int value
     */  
    public void setHeaderPositionCreationTimestamp(int aValue)
    {
    	mHeaderPositionCreationTimestamp = aValue;
    }
    
    /**
     * Get configuration file creationTimestamp position
     * 
     * @return int
     */  
    public int getHeaderPositionCreationTimestamp() 
    {
        return mHeaderPositionCreationTimestamp;
    }
    
    /**
     * Set configuration file objectCacheType position
     * 
     * @param int value
     */  
    public void setHeaderPositionObjectCacheType(int aValue)
    {
    	mHeaderPositionObjectCacheType = aValue;
    }
    
    /**
     * Get configuration file OcType position
     * 
     * @return int
     */  
    public int getHeaderPositionObjectCacheType() 
    {
        return mHeaderPositionObjectCacheType;
    }
    
    /**
     * Sets the list of supported creation processes.
     * @param aCp - The list of supported creation processes.
     */
    public void setSupportedCreationProcesses(String aCp) 
    {
        // Stored as raw text and parsed again by isCreationProcessSupported on each call.
        mSupportedCreationProcesses = aCp;
    }
    
    /**
     * Gets the list of supported creation processes.
     * @return aCp - The list of supported creation processes.
     */
    public String getSupportedCreationProcesses() 
    {
        return mSupportedCreationProcesses;
    }
    
  /**
     * Gets the trailer recordcount position.
     * @return The position.
     */
    public int getTrailerRecordcountPosition() 
    {
        return mTrailerPositionRecordCount;
    }
    
    
       /**
     * Sets the trailer recordcount position.
     * @param aValue - The position.
     */
    public void setTrailerRecordcountPosition(int aValue) 
    {
        mTrailerPositionRecordCount =  aValue; 
    }
    
    /**
     * Checks if a creation process is supported.
     * @param aCp - The creation process to check.
     * @return True if the given creation process is supported, false otherwise.
     */
    public boolean isCreationProcessSupported(String aCp)
    {
        // Returns true when no list has been set or when the process is null or empty.
        if (mSupportedCreationProcesses == null || aCp == null || aCp.length() == 0)
        {
            return true;
        }
        
        boolean isSupported = false;
        
        // Tokens are split on commas, trimmed and compared ignoring case. With the list
        // "RATING_PIPELINE, RERATING_PIPELINE", "rerating_pipeline" is supported and
        // "PIN_REL_TRANSFORM_CDR" is not.
        StringTokenizer token = new StringTokenizer(mSupportedCreationProcesses, ",");
        while (token.hasMoreTokens())
        {
            if (token.nextToken().trim().compareToIgnoreCase(aCp) == 0)
            {
                isSupported = true;
                break;
            }
        }
        
        return isSupported;
    }

    /**
     * Sets the validate indexes value.
     * @param aValidateIndexes - The validate indexes property
     */
    public void setValidateIndexes(boolean aValidateIndexes)
    {
        mValidateIndexes = aValidateIndexes;
    }

    /**
     * Sets the validate indexes value.
     * @param aValidateIndexes - The validate indexes property
     */
    public void setValidateIndexes(String aValidateIndexes) 
    {
        // Gives true only for "true" in any letter case. Null or other text gives false.
        mValidateIndexes= Boolean.valueOf(aValidateIndexes); 
    }

    /**
     * Gets the validate indexes value.
     * @return boolean - The validate indexes property
     */
    public boolean getValidateIndexes() 
    {
        return mValidateIndexes;
    }

    /**
     * Gets the is direct load flag
     * @return boolean - The is direct load flag
     */
    public boolean getDirectLoadValue() 
    {
        return mIsDirectLoad;
    }

    /**
     * Gets the is unrecoverable flag
     * @return boolean - The unrecoverable flag
     */
    public boolean getUnrecoverableValue() 
    {
        return mIsUnrecoverable;
    }
    /**
     * Sets the wallet enabled value.
     * @param aWalletEnabled - The wallet enabled property
     */
    public void setWalletEnabled(String aWalletEnabled) 
    {
        // Boolean.valueOf gives true only for "true" in any letter case.
        mWalletEnabled = Boolean.valueOf(aWalletEnabled);
    }
    
    /**
     * Gets the wallet enabled value.
     * @return boolean - The wallet enabled property
     */
    public boolean getWalletEnabled() 
    {
        return mWalletEnabled;
    }
    /**
     * Sets the TimesTen data store logical name and enables TimesTen.
     * @param aTtsName - Logical Name
     */
    public boolean setDataStoreName(String aTtsName) 
    {
    	// Both writes go to static fields, so the name and the enabled flag apply to every
    	// instance. The method returns true whatever name it is given, including null.
    	boolean isTtsValid = true;
    	mDataStoreLogicalName = aTtsName;
		mTimesTenEnabled = true;
		return isTtsValid;
    }

    /**
     * Gets the DataStore Name.
     * @return String - DataStore Name.
     */
    public static String getDataStoreName() 
    {
        return mDataStoreLogicalName;
    }

    /**
     * Gets the timesten enabled value.
     * @return boolean - The timesten enabled property
     */
    public static boolean isTimesTen() 
    {
        return mTimesTenEnabled;
    }
    
    
    /**
     * Sets the use end time value.
     */
    public void setUseEndTime(int aUseEndTime)
    {
    	mUseEndTime = aUseEndTime;
    }

    public int getUseEndTime()
    {
        return mUseEndTime;
    }

    /**
     * Sets the single row event_enabled value.
     * @param aSingleRowEvent - The single row event_enabled property
     */
    public void setSingleRowEventEnabled(String aSingleRowEvent) 
    {
        if ( aSingleRowEvent != null && !aSingleRowEvent.equals("") )
        {
            // Null or empty restores "0".
            mSingleRowEventEnabled = aSingleRowEvent;
        }
        else
        {
        	mSingleRowEventEnabled = DEFAULT_SINGLE_ROW_EVENT_ENABLED;
        }
    }

    public String getSingleRowEventEnabled() 
    {
    	return mSingleRowEventEnabled;
    }
    
    public void setVirtualColIsEnabled(int virtualColEnabled) 
    {
    	this.mVirtualColIsEnabled = virtualColEnabled;
    }

    public int getVirtualColIsEnabled() 
    {
    	return mVirtualColIsEnabled;
    }
    
    public void setVirtualColMappings(Map<String, Integer> virtualColMappings) 
    {
    	// The map is kept by reference, so later changes the caller makes to it are visible
    	// through getVirtualColMappings.
    	this.mVirtualColMappings = virtualColMappings;
    }

    public Map<String, Integer> getVirtualColMappings() 
    {
    	return mVirtualColMappings;
    }
}
