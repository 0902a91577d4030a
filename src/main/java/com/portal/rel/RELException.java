package com.portal.rel;

import java.text.MessageFormat;

/**
 * RELException class is derived from the Exception class, and provides an
 * exception handling for the IREL Driver.
 * 
 */
public class RELException extends Exception
{
	/**
	 * Serialization identifier; changing it makes instances serialized under the old value
	 * unreadable.
	 */
	private static final long serialVersionUID = 8367107601146839758L;
	/**
	 * Every constructor overwrites this, so the zero default is never what getErrorCode returns.
	 */
	private int mErrorCode = 0;

	/*************************************************
	 * Error code constants.
	 ************************************************/
	/*
	 * Any error code is composed of major code and minor code. The major code
	 * specifically identifies which component of the IREL has failed. The major
	 * code is represented by the thousands position of the error code, and the
	 * minor code is represented by the hundreds, tens and ones position. Each
	 * IREL component reserves its own range [component error code, component
	 * error code + 999] for the minor code. For Example, the DatabaseLoaderUtil
	 * reserves [5000,5999] range. For the message resources, the REL driver
	 * reserves values in the range [1001,1999], and the component in which the
	 * error occured reserves values in the range [component error code, component
	 * error code + 999]. (e.g. [5000,5999] for DatabaseLoaderUtil)
	 */
	public static final int MAJOR_CODE_RANGE            = 1000;  // difference between error codes of two IREL components.
	/**
	 * Also bounds the stored procedure error window: SPROC_ERROR_OFFSET_ORACLE through
	 * SPROC_ERROR_OFFSET_ORACLE + 999 (20000 to 20999) is mapped onto a component's own 1000-wide
	 * range.
	 */
	public static final int MAX_MINOR_CODE              =  999;  // max value of the minor code.
	public static final int MAJOR_CODE_DRIVER           = 1000;  // mask for the REL Driver.
	public static final int MAJOR_CODE_FAILURE_SCRIPT   = 2000;  // mask for the Failure Script.
	public static final int MAJOR_CODE_TRANSFORM_SCRIPT = 3000;  // mask for the Transform Script.
	public static final int MAJOR_CODE_PREPROCESS_SCRIPT= 4000;  // mask for the Preprocess Script.
	public static final int MAJOR_CODE_LOAD_UTIL        = 5000;  // mask for the Database Loader Utility.
	public static final int MAJOR_CODE_INSERT_SPROC     = 6000;  // mask for the Insert Stored Procedures.
	public static final int MAJOR_CODE_PREUPDATE_SPROC  = 7000;  // mask for the Pre-Update Stored Procedures (pin_rel_pre_updater_sp).
	public static final int MAJOR_CODE_UPDATE_SPROC     = 8000;  // mask for the Update Stored Procedures.
	public static final int MAJOR_CODE_SUCCESS_SCRIPT   = 9000;  // mask for the Success Script.
	/**
	 * getComponentName uses code / 1000 as an index into components, so 10000 selects the last
	 * entry. A new major code needs its name appended to components at the matching position.
	 */
	public static final int MAJOR_CODE_DB_CHECK         = 10000; // mask for the Database Consistency Check.

	// String array to hold component names
	private static String[] components = {"" , "REL Driver", "Failure Script",
		                                     "Transform Script", "Preprocess Script",
				                             "Database Load Utility", "Insert Stored Procedure",
											 "Preupdate Stored Procedure", "Update Stored Procedure",
                                             "Success Script", "Database Consistency Check"};

	// Error codes returned by the Driver
	// Following are the major error codes that the driver returns based on in which component
	// the IREL has failed.
	public static final int SUCCESS                            = 0;
	/**
	 * Each component-level code is its major code with a minor code of 0, so it maps to the same
	 * components entry as its specific errors.
	 */
	public static final int FAILURE_SCRIPT_ERROR               = MAJOR_CODE_FAILURE_SCRIPT;
	public static final int TRANSFORM_SCRIPT_ERROR             = MAJOR_CODE_TRANSFORM_SCRIPT;
	public static final int PREPROCESS_SCRIPT_ERROR            = MAJOR_CODE_PREPROCESS_SCRIPT;
	public static final int LOAD_UTIL_ERROR                    = MAJOR_CODE_LOAD_UTIL;
	public static final int INSERT_SPROC_ERROR                 = MAJOR_CODE_INSERT_SPROC;
	public static final int PREUPDATE_SPROC_ERROR              = MAJOR_CODE_PREUPDATE_SPROC;
	public static final int UPDATE_SPROC_ERROR                 = MAJOR_CODE_UPDATE_SPROC;
	public static final int SUCCESS_SCRIPT_ERROR               = MAJOR_CODE_SUCCESS_SCRIPT;
	public static final int DB_CHECK_ERROR                     = MAJOR_CODE_DB_CHECK;

	// Following are the error codes specific to the REL Driver. These also specify the message that
	// would be displayed for that specific error.
	public static final int FAILED_TO_GET_PIN_VIRTUAL_TIME     = 1001;
	public static final int UNSUPPORTED_DBTYPE                 = 1002;
	public static final int INVALID_PARTITION_SET_NUMBER       = 1003;
	public static final int MISSING_TABLE_NAME                 = 1004;
	public static final int DUPLICATE_TABLE_NAME               = 1005;
	public static final int MISSING_LOAD_UTIL                  = 1006;
	public static final int MISSING_CONTROL_FILE               = 1007;
	public static final int FAILED_TO_FIND_CONTROL_FILE_NAME    = 1008;
	public static final int SYNC_TABLE_LOCKED                  = 1009;
	public static final int SQL_ERROR                          = 1010;
	public static final int DATABASE_CONNECTION_ERROR          = 1011;
	public static final int BAD_INFRANET_CONNECTION            = 1012;
	public static final int OPCODE_OR_FLIST_ERROR              = 1013;
	public static final int INTERRUPTED_ERROR                  = 1014;
	public static final int FILE_NOT_FOUND_ERR                 = 1015;
	public static final int FILE_IO_ERR                        = 1016;
	public static final int POID_VAL_ERR                       = 1017;
	public static final int FETCH_PARTITION_ERR                = 1018;
	public static final int MISSING_POID_DB_IN_FILE            = 1019;
	public static final int INVALID_POID_DB_IN_FILE            = 1020;
	public static final int MISSING_HEADER_RECORD              = 1021;
	public static final int MISSING_STORABLE_CLASS             = 1022;
	public static final int INVALID_TIME_FORMAT                = 1023;
	public static final int INVALID_CREATION_PROCESS           = 1024;
	public static final int DB2_IMPORT_FAILED                  = 1025;
	public static final int CMD_LINE_ARG_ERR                   = 1026;
	public static final int DATABASE_MISMATCH                  = 1027;
	public static final int POLLING_TIME_OUT_ERR               = 1028;
	public static final int FILE_ALREADY_PROCESSED             = 1029;
	public static final int PROCESS_IS_RUNNING                 = 1030;
	public static final int MISSING_RESOURCE_KEY               = 1031;
	public static final int MISSING_RESOURCE_VALUE             = 1032;
	public static final int TABLE_MISMATCH                     = 1033;
	public static final int CONFIG_FILE_FORMAT_ERROR           = 1034;
	public static final int INVALID_UPDATE_THREADS             = 1035;
	public static final int NUMBER_FORMAT_ERROR                = 1036;
	public static final int INVALID_PARAMETER_VALUE            = 1037;
	public static final int CONFIG_MISMATCH                    = 1038;
	
	/*************************************************
	 * Constants used by stored procs
	 ************************************************/
    public static final int SPROC_ERROR_OFFSET_ORACLE          = 20000;

	/**
	 * The Error constructor specifies the error string rather than
	 * the error code.
	 * 
	 * @param errorStr
	 * @param errorCode
	 */
	public RELException(String errorStr, int errorCode)
	{
		// The code is stored as given and is not checked against the component ranges.
		super(errorStr);
		mErrorCode = errorCode;
	}

	/**
	 * The Error constructor takes an integer error code, which can atleast be an
	 * IREL error code. It then retrives the error message string from the REL
	 * resource file using that error code.
	 * 
	 * @param errorCode
	 */
	public RELException(int errorCode)
	{
		// The resource key is the decimal form of the code, so 1010 looks up "1010".
		super(RELServices.getResource(Integer.toString(errorCode)));
		mErrorCode = errorCode;
	}

	/**
	 * make use of message args.
	 * 
	 */
	public RELException(int errorCode, Object[] messageArgs)
	{
		// The resource text is used as a MessageFormat pattern: {0}, {1} and so on take
		// messageArgs in order, and single quotes in the text act as quote characters rather than
		// literals.
		super(MessageFormat.format(RELServices.getResource(Integer.toString(errorCode)), messageArgs));
					
		mErrorCode = errorCode;
	}
	
	/**
	 * Method to return current REL error Code.
	 * 
	 * @return int Error code of the REL Driver.
	 */
	public int getErrorCode()
	{
		return mErrorCode;
	}

	/**
	 * getComponentName
	 * 
	 * @param errorCode 
	 * @return the component name that fails.
	 * 
	 * Returns the component name corresponding to an error code
	 */
	public static String getComponentName(int errorCode) 
	{
		String componentName;
		try
		{
			// Codes below 1000, including SUCCESS and negative values, are rejected here, so the
			// empty first entry of components is never returned.
			if(MAJOR_CODE_RANGE > errorCode)
			    throw new Exception("Invalid input");
			// Integer division drops the minor code. For example, 5123 / 1000 = 5 gives "Database
			// Load Utility". A code of 11000 or more indexes past the array, and the catch turns
			// that into "Undefined Component".
			int index = errorCode/MAJOR_CODE_RANGE;
			componentName = components[index];
		}
		catch(Exception e)
		{
			componentName = "Undefined Component";
		}
		
		return componentName;
	}
}
