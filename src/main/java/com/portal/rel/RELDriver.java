package com.portal.rel;

import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Poid;
import com.portal.pcm.fields.FldPoid;
import com.portal.pcm.fields.FldVirtualT;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.Vector;

/**
 * @brief This class controls the entire process for loading the CDR file
 * records into the database.
 * @see RELLog
  */
public class RELDriver {
	public static final int STDIN = 0;
	public static final int STDOUT = 1;
	public static final int STDERR = 2;
	private static final String PROPERTIES_FILE_NAME = "Infranet.properties";
	private static final String BALGRP_ITEM_MAP_TABLE = "rerel_balgrp_item_map_t";
	private static final String SESSION_ID0_FIELD_NAME = "session_obj_id0";
	private static final String OBJ_ID0_FIELD_NAME = "obj_id0";
	private static final String TABLE_LIST_SEPARATOR = ";";
	/**
	 * This holds the POID spacing for the current session. It is set from the fetched range on a
	 * full run and from the database on a retry.
	 */
	private int incrementBy;

	public RELConfig mRelConfig;



	private boolean mOverride = false;
	private RELStatusTableHandler mStatusTableHndlr;
	private RELSessionStatHandler mSessionStatHndlr;
	private RELEventExtractSyncHandler mEventExtractSyncHndlr;

	private Connection mConnection;
	private PropertyResourceBundle mRelProps;
	private long mSessionId;
	private RELUnprocessedEventsHandler mUnprocEventsHndlr;
	/**
	 * This holds the error code of the last failed thread set by waitAllThreadsDoneAndCheckError,
	 * and is used when building the phase's exception.
	 */
	private int threadErrorCode;

	/**
	 * @brief Constructs a RELDriver object
	 */
	public RELDriver() {
		threadErrorCode = 0;
		mRelConfig = new RELConfig();
		mEventExtractSyncHndlr = new RELEventExtractSyncHandler();
	}

	/**
	 * @brief Parses the command-line args and stores them in the configuration
	 *
	 * @param pArgs the command-line arguments
	 * @exception RELException
	 */
	public void parseCommandLineArgs(String[] pArgs) throws RELException {
		boolean valid = true;
		int argc = pArgs.length;

		if (pArgs.length < 1) {
			valid = false;
		}

		for( int i = 0; (i < pArgs.length) && (valid == true); i ++  ) {
			// -override is matched case-sensitively. The other flags are not.
			if (pArgs[i].equals("-override")) {
				mOverride = true;
			}
			else if (pArgs[i].equalsIgnoreCase("-timesten")) {
				// -timesten takes exactly one following value, and -class takes three: archive,
				// process and reject directories. A flag missing its values makes the whole
				// command line invalid.
				if (i + 1 >= argc) {
					valid = false;
					break;
				}
				i++;
				mRelConfig.setDataStoreName(pArgs[i]);
			}
			else if (pArgs[i].equalsIgnoreCase("-class")) {
				if (i + 3 >= argc) {
					valid = false;
					break;
				}
				i++;
				mRelConfig.archiveDir = pArgs[i];
				i++;
				mRelConfig.processDir = pArgs[i];
				i++;
				mRelConfig.rejectDir = pArgs[i];
			}
			else {
				// Any argument that is not a flag is taken as the input file. If several are
				// given, the last one wins.
				mRelConfig.setInputFilePath(pArgs[i]);
			}
		}

		if (mRelConfig.getCdrFileName() == null) {
			valid = false;
		}

		if (valid == false) {
			StringBuffer argsString = new StringBuffer();
			// The arguments are joined without separators in the error message.
			for (String arg : pArgs) {
				argsString.append(arg);
			}
			throw new RELException("An invalid command-line was provided.\n" +
					"Usage: pin_rel [-override] -timesten <dataStore> <input_file>\n Recieved arguments : " +
					argsString, RELException.CMD_LINE_ARG_ERR);
		}
	}


	/**
	 * @brief Reads the Infranet.properties file and stores the key/value
	 * pairs in the {@link RELConfig} object.
	 * @exception RELException
	 */
	public void readConfigFile() throws RELException {
		String key = "";
		String value = "";
		try {
			try (FileInputStream propsIn = new FileInputStream(PROPERTIES_FILE_NAME)) {
				mRelProps = new PropertyResourceBundle(propsIn);
			}

			// The services are initialised with the whole property set before any individual key
			// is read.
			ConnectionManagerServices.initialize(mRelProps);

			mRelConfig.setDatabaseType(readMandatoryKey("infranet.rel.dbtype", RELConfig.DEFAULT_DBTYPE));
			mRelConfig.setDatabaseName(readMandatoryKey("infranet.rel.dbname", null));
			mRelConfig.setDbHostName(readMandatoryKey("infranet.rel.dbhost", RELConfig.SQLSERVER_HOSTNAME));
			mRelConfig.setDbPortNumber(readMandatoryKey("infranet.rel.dbport", RELConfig.SQLSERVER_PORTNUMBER));
			mRelConfig.setUserId(readMandatoryKey("infranet.rel.userid", null));
			mRelConfig.setPassword(readMandatoryKey("infranet.rel.password", null));
			mRelConfig.setWalletEnabled(readOptionalKey("infranet.rel.oracle.wallet_enabled", RELConfig.DEFAULT_WALLET_ENABLED));
			mRelConfig.setSortLimit(Long.parseLong(readMandatoryKey("infranet.rel.sort.limit", Integer.toString(RELConfig.DEFAULT_SORTLIMIT))));
			mRelConfig.setMaxIncrementBy(Integer.parseInt(readMandatoryKey("infranet.rel.max_increment_by",
					Integer.toString(RELConfig.DEFAULT_MAX_INCREMENT_BY))));
			mRelConfig.setLogLevel(readMandatoryKey("infranet.log.level", RELConfig.DEFAULT_LOG_LEVEL));
			// key tracks the most recently assigned property name, and the number-format handler
			// reports it.
			key = "infranet.rel.polling_interval";
			mRelConfig.setPollingInterval(Long.parseLong(readMandatoryKey(key, RELConfig.DEFAULT_POLLING_INTERVAL)));
			key = "infranet.rel.polling_time_out";
			mRelConfig.setPollingTimeOut(Long.parseLong(readMandatoryKey(key, RELConfig.DEFAULT_POLLING_TIME_OUT)));
			// The partition set number is read only for Oracle. Other databases keep the config's
			// own value.
			if (mRelConfig.getDatabaseType().equals(RELConfig.ORACLE_DATABASE)) {
				key = "infranet.rel.partition_set_number";
				value = readOptionalKey(key, Integer.toString(RELConfig.MIN_PARTITION_SET_NUMBER));
				if (value != null) {
					mRelConfig.setPartitionSetNumber(Integer.parseInt(value.trim()));
				}
			}
			key = "infranet.rel.updater_threads";
			mRelConfig.setUpdateThreads(Integer.parseInt(readMandatoryKey(key, RELConfig.MIN_SPROC_THREADS)));
			key = "infranet.rel.validate_dbnumber";
			mRelConfig.setValidateDbNumber(readMandatoryKey(key, RELConfig.DEFAULT_VALIDATE_DBNUMBER_FLAG));
			key = "infranet.rel.validate_indexes";
			mRelConfig.setValidateIndexes(readMandatoryKey(key, RELConfig.DEFAULT_VALIDATE_INDEXES));
			key = "infranet.rel.custom_error_codes";
			mRelConfig.setCustomErrorCodesResource(readMandatoryKey(key, null));
			key = "infranet.rel.default.header.record_type";
			mRelConfig.setHeaderRecordType(readMandatoryKey(key, RELConfig.DEFAULT_HEADER_RECORD_TYPE));
			key = "infranet.rel.default.detail.record_type";
			mRelConfig.setDetailRecordType(readMandatoryKey(key, RELConfig.DEFAULT_DETAIL_RECORD_TYPE));
			key = "infranet.rel.default.trailer.record_type";
			mRelConfig.setTrailerRecordtype(readMandatoryKey(key, RELConfig.DEFAULT_TRAILER_RECORD_TYPE));
			key = "infranet.rel.default.field.delimiter";
			mRelConfig.setFieldDelimiter(readMandatoryKey(key, RELConfig.DEFAULT_FIELD_DELIMITER));
			key = "infranet.rel.trailer.position.record_count";
			mRelConfig.setTrailerRecordcountPosition(Integer.parseInt(readMandatoryKey(key, Integer.toString(RELConfig.DEFAULT_TRAILER_RECORD_COUNT_POSITION))));
			key = "infranet.rel.header.position.storable_class";
			mRelConfig.setHeaderPositionStorableClass(Integer.parseInt(readMandatoryKey(key, Integer.toString(RELConfig.DEFAULT_HEADER_POSITION_STORABLE_CLASS))));
			key = "infranet.rel.header.position.creation_process";
			mRelConfig.setHeaderPositionCreationProcess(Integer.parseInt(readMandatoryKey(key, Integer.toString(RELConfig.DEFAULT_HEADER_POSITION_CREATION_PROCESS))));
			key = "infranet.rel.header.position.file_sequence";
			mRelConfig.setHeaderPositionFileSequence(Integer.parseInt(readMandatoryKey(key, Integer.toString(RELConfig.DEFAULT_HEADER_POSITION_FILE_SEQUENCE))));
			key = "infranet.rel.header.position.sender";
			mRelConfig.setHeaderPositionSender(Integer.parseInt(readMandatoryKey(key, Integer.toString(RELConfig.DEFAULT_HEADER_POSITION_SENDER))));
			key = "infranet.rel.header.position.recipient";
			mRelConfig.setHeaderPositionRecipient(Integer.parseInt(readMandatoryKey(key, Integer.toString(RELConfig.DEFAULT_HEADER_POSITION_RECIPIENT))));
			key = "infranet.rel.header.position.creation_timestamp";
			mRelConfig.setHeaderPositionCreationTimestamp(Integer.parseInt(readMandatoryKey(key, Integer.toString(RELConfig.DEFAULT_HEADER_POSITION_CREATION_TIMESTAMP))));
			key = "infranet.rel.header.position.object_cache_type";
			mRelConfig.setHeaderPositionObjectCacheType(Integer.parseInt(readMandatoryKey(key, Integer.toString(RELConfig.DEFAULT_HEADER_POSITION_OBJECT_CACHE_TYPE))));
			key = "infranet.rel.default.creation_process";
			mRelConfig.setCreationProcess(readMandatoryKey(key, RELConfig.DEFAULT_CREATION_PROCESS));
			key = "infranet.rel.default.supported_creation_processes";
			mRelConfig.setSupportedCreationProcesses(readMandatoryKey(key, RELConfig.DEFAULT_SUPPORTED_CREATION_PROCESSES));
			key = "infranet.rel.default.storable_class";
			mRelConfig.setStorableClass(readMandatoryKey(key, RELConfig.DEFAULT_STORABLE_CLASS));
			key = "infranet.rel.default.interim_directory";
			mRelConfig.setInterimDirectory(readMandatoryKey(key, RELConfig.DEFAULT_INTERIM_DIRECTORY));
			key = "infranet.rel.default.updater_batch_size";
			mRelConfig.setUpdaterBatchSize(Integer.parseInt(readMandatoryKey(key, RELConfig.DEFAULT_SPROC_BATCH_SIZE)));
			key = "infranet.rel.default.failure_script";
			mRelConfig.setFailureScript(readMandatoryKey(key, RELConfig.DEFAULT_FAILURE_SCRIPT));
			key = "infranet.rel.default.failure_flags";
			mRelConfig.setFailureFlags(readMandatoryKey(key, RELConfig.DEFAULT_FAILURE_FLAGS));
			key = "infranet.rel.default.success_script";
			mRelConfig.setSuccessScript(readMandatoryKey(key, RELConfig.DEFAULT_SUCCESS_SCRIPT));
			key = "infranet.rel.default.success_flags";
			mRelConfig.setSuccessFlags(readMandatoryKey(key, RELConfig.DEFAULT_SUCCESS_FLAGS));
			key = "infranet.rel.use_end_time";
			mRelConfig.setUseEndTime(Integer.parseInt(readMandatoryKey(key, RELConfig.DEFAULT_USE_END_TIME)));
			
			// Single row events are disabled
			mRelConfig.setSingleRowEventEnabled(RELConfig.DEFAULT_SINGLE_ROW_EVENT_ENABLED);
			

		}
		catch (IOException ie) {
			RELLog.log(this, 2, ie.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.FILE_IO_ERR);
		}
		catch(NumberFormatException ne) {
			RELLog.log(this, 2, ne.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.NUMBER_FORMAT_ERROR, new Object[]{key});
		}
		return;
	}

	/**
	 * @brief This is the entry point to the loading sub-system. It performs all
	 * of the needed functions to load the CDR records into the database.
	 * @exception RELException
	 */
	public void processRatedEvents() throws RELException {

		BigInteger startPoid = null;
		BigInteger endPoid = null;
		int batchObjStatus = 0;
		String cdrFilePath = "";

		//
		// Initialize the log files
		//
		RELLog.initInputFileLog(mRelConfig.getInterimDirectory()
				+ mRelConfig.getInputFileName(), mRelConfig.getLogLevel());

		// Create a connection to the database
		mConnection = RELServices.createDBConnection(
						mRelConfig.getDatabaseType(), 
						mRelConfig.getUserId(), 
						mRelConfig.getPassword(), 
						mRelConfig.getDatabaseName(), 
						mRelConfig.getDbHostName(), 
						mRelConfig.getDbPortNumber());

		// Initialize the status table object
		mStatusTableHndlr = new RELStatusTableHandler(mConnection);

		Date sessionDate = new Date();
		mSessionStatHndlr = new RELSessionStatHandler(sessionDate, mRelConfig, mConnection);
		mSessionStatHndlr.createPortalContext();

		// set the pin_virtual_time to batch process dateTime.	
		FList pInFList = null;
		FList rFList = null;
		Date cmDate = null;
		try {
			pInFList = new FList();
			// The CM's virtual time becomes the session date. If that call fails, the run stops
			// before any database work.
			pInFList.set(FldPoid.getInst(), new Poid(1L, -1L, "/account"));
			rFList = mSessionStatHndlr.getPortalContext().opcode(38, 0, pInFList);
			cmDate = (Date) rFList.getField(FldVirtualT.getInst());
			RELLog.log(this, 8, "Date read from CM is:"+ cmDate.toString(), RELLog.ALL_LOGS);


			mSessionStatHndlr.setDate(cmDate);
			RELLog.log(this, 8,"Setting date for pin_virtual_time...", RELLog.ALL_LOGS);
		} catch(EBufException ebufe) {
			RELLog.log(this, 2, ebufe.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.FAILED_TO_GET_PIN_VIRTUAL_TIME);
		}
		// Get the PCM database number
		long dbNumber = mSessionStatHndlr.getDBNumber();

		RELLog.log(this, 8, "PCM database number is: " + dbNumber, RELLog.CHILD_LOG);

		// Verify that the database reached over JDBC has the same
		// database number as the PCM database.
		try {
			PreparedStatement jdbcStatement = mConnection.prepareStatement("SELECT " +
					"poid_db FROM account_t WHERE poid_id0 = 1 AND poid_db =" + dbNumber);

			ResultSet jdbcResultSet = jdbcStatement.executeQuery();

			while (jdbcResultSet.next()) {

				long databaseNumber = jdbcResultSet.getLong(1);

				RELLog.log(this, 8, "JDBC database number is: " + databaseNumber, RELLog.CHILD_LOG);

				if (dbNumber != databaseNumber) {
					// The connection is closed here because the finally block that normally closes
					// it does not cover this code.
					RELServices.closeConnection(mConnection);
					throw new RELException(RELException.DATABASE_MISMATCH);
				}
			}

			if (jdbcStatement != null) {
				jdbcStatement.close();
			}
		}
		catch (SQLException se) {
			RELLog.log(this, 2, se.getMessage(), RELLog.ALL_LOGS);
			RELServices.closeConnection(mConnection);
			throw new RELException(RELException.SQL_ERROR);
		}

		// The lock is taken only after the checks above. Until the try block below, errors close
		// the connection themselves because the finally block is not yet active.
		mEventExtractSyncHndlr.lock(mConnection);

		try {

			// Check to see if we have already processed this file so that we
			// don't do it more than once.  If the override command line
			// argument was used, then a new row will be forced in the
			// /batch object.
			mSessionId = createSessionInfoObj();

			// Initialize the /unprocessed events objects
			mUnprocEventsHndlr = new RELUnprocessedEventsHandler(mSessionStatHndlr.getPortalContext(), 
					mSessionStatHndlr.getBatchObjPoid(), mConnection);

			// Cleanup all of the sessions that are stale.
			mStatusTableHndlr.cleanUp();

			startPoid = mSessionStatHndlr.getStartPoidId0();
			endPoid = mSessionStatHndlr.getEndPoidId0();

			// Check the status of where the driver previously stopped.
			// A status of 2 means that the previous run failed in the
			// update stored procedure phase, so only that phase is rerun.
			batchObjStatus = mSessionStatHndlr.getBatchObjStatus();

			// Any status other than UPDATE_ERROR, including a retried earlier failure, reruns
			// every phase from the transform step.
			if (batchObjStatus != RELSessionStatHandler.UPDATE_ERROR) {
				// Full run: transform, load, preupdate and update the input file.

				// Parse the CDR file and transform it to the column format needed
				// by the load utility
				cdrFilePath = RELServices.transformFile(
						mRelConfig.getInputFilePath(),
						dbNumber, mRelConfig,mRelProps);
				mRelConfig.setCdrFilePath(cdrFilePath);

				int cdrCount = RELServices.getCDRCount(cdrFilePath,mRelConfig);
				if (cdrCount <= 0) {

					// cdr file doesn't have records
					if (mRelConfig.getCreationProcess().equals(RELConfig.PIN_REL_TRANSFORM_CDR)) {
						RELLog.log(this, 8,  "The input file does not contain any valid balance records so it does not need to be loaded.", RELLog.ALL_LOGS);
					} else {
						RELLog.log(this, 8,  "The input file does not contain any records so it does not need to be loaded.", RELLog.ALL_LOGS);
					}
					// Update the state and exit.
					mSessionStatHndlr.updateBatchObjStatus(RELSessionStatHandler.UPDATE_COMPLETE);
					// Returning here still runs the finally block, which releases the extract
					// lock, closes the connection and closes the portal context.
					return;
				}

				RELLog.log(8, "The number of records found: " + cdrCount, RELLog.CHILD_LOG);

				// Validate that the POID_DB in the file actually belongs to this
				// database.
				if (mRelConfig.getValidateDbNumber()) {
					long poolId = RELServices.getDbNumberInCdrFile(cdrFilePath,mRelConfig);
					if (poolId == -1) {
						throw new RELException(RELException.MISSING_POID_DB_IN_FILE);
					} else if (poolId != dbNumber) {
						throw new RELException(RELException.INVALID_POID_DB_IN_FILE,
								new Object[] {Long.toString(poolId), Long.toString(dbNumber)});
					}
					RELLog.log(8, "The poid_db in the input file has been validated.", RELLog.CHILD_LOG);
				}

				// Read the storable-class-specific parameters
				readStorableClassSpecificParameters();

				if (mRelConfig.getCreationProcess().equals(RELConfig.PIN_REL_TRANSFORM_CDR)) {
					File olFile = new File(cdrFilePath);
					File intFile = new File(mRelConfig.getInterimDirectory() + olFile.getName());

					if (!olFile.equals(intFile)) {
						//move the transformed out file to storable class specific interim directory
						Process p;
						// A leftover target from an earlier run of the same file is removed so the
						// move does not fail or keep stale data.
						if (intFile.exists()) { //delete it for rerun of same file.
							intFile.delete();
						}
				        String osName = System.getProperty("os.name");
						// A null os.name is treated as non-Windows, so mv is used.
						if (osName == null || osName.trim().toLowerCase().indexOf("windows") == -1) {
							String []moveCmd = {"mv",  olFile.getAbsolutePath(), intFile.getAbsolutePath()};
					        p = Runtime.getRuntime().exec(moveCmd);
				        } else {
							String []copyCmd = {"cmd", "/c", "copy",  olFile.getAbsolutePath(), intFile.getAbsolutePath()};
							String []delCmd = {"cmd", "/c", "del", olFile.getAbsolutePath()};
					        // The source file is deleted only once the copy has succeeded
					        p = Runtime.getRuntime().exec(copyCmd);
					        if (p.waitFor() == 0) {
								p = Runtime.getRuntime().exec(delCmd);
					        }
				        }
						// rc comes from whichever process ran last. On Windows this is the del
						// after a successful copy, or the failed copy itself.
						p.waitFor();
						int rc = p.exitValue();
						if (rc != 0) {
							RELLog.log(2, 
									"move transformed out file to storable class specific interim directory failed with error code: " + rc,
									RELLog.ALL_LOGS);
							throw new RELException(RELException.FILE_IO_ERR);
						}
						// From here on the transformed file is read from the interim directory.
						cdrFilePath = intFile.getPath();
					}
				}

				// Fetch a range of poids from the /sequence/id object
				// and retrieve a value to use as incrementby for this session
				PoidRange poidRange = RELServices.fetchPoidRange(
						mConnection,
						mRelConfig.getDatabaseType(),
						cdrCount,
						mSessionStatHndlr.getProcessDate(),
						mRelConfig.getPartitionSetNumber(),
						mRelConfig.getStorableClass(),
						mRelConfig.getMaxIncrementBy());

				startPoid = poidRange.startPoid;
				endPoid = poidRange.endPoid;
				incrementBy = poidRange.incrementBy;

				RELLog.log(this, 32,
						"The starting poid is: " + startPoid 
						+ RELConfig.LINE_SEPARATOR 
						+ "\tThe ending poid is: " + endPoid 
						+ RELConfig.LINE_SEPARATOR 
						+ "\tThe increment by value is: " + incrementBy,
						RELLog.CHILD_LOG);

				// Update the /batch object with all of the statistics obtained
				// so far.
				mSessionStatHndlr.updateBatchObj(cdrCount, startPoid, endPoid,
						RELServices.getFileSequenceNumber(), mRelConfig.getCreationProcess(),
						mRelConfig.getSender(), mRelConfig.getRecipient(), mRelConfig.getTablesStr());

				// Set the state of the process to reflect that the pre-staging
				// process has completed
				mSessionStatHndlr.updateBatchObjStatus(RELSessionStatHandler.PRE_PROCESS);
				
				//check whether virtual columns is enabled or not and set the flag
				checkVirtualColumn();

				// Preprocess the CDR file with the fetched poid range
				RELServices.preprocessCDRFile(cdrFilePath, startPoid, endPoid, incrementBy,
						mRelConfig,mSessionStatHndlr);

				// For non-ORACLE databases and for ORACLE direct loading,
				// wait for all of the processes with the same
				// storable class to finish loading.  Otherwise
				// do not wait for this.
				String dbType = mRelConfig.getDatabaseType();
				// Other loaders are waited for only on non-Oracle databases or on Oracle direct
				// loads. With -override this wait is always skipped.
				if (dbType.equals(RELConfig.ORACLE_DATABASE) == false || 
						(dbType.equals(RELConfig.ORACLE_DATABASE) && 
								mRelConfig.getDirectLoadValue() == true)) {
					if (mOverride != true) {
						if (mSessionStatHndlr.waitUntilAllProcessesFinishLoading(
								mConnection, mRelConfig.getPollingInterval(),
								mRelConfig.getPollingTimeOut()) == false) {
							throw new RELException(RELException.POLLING_TIME_OUT_ERR);
						}
					}
				}

				// Verify the consistency of the indexes
				if ( mRelConfig.getValidateIndexes() ){
					databaseConsistencyCheck();
				} else {
					RELLog.log(this, 8,"Skipping the database consistency check.", RELLog.CHILD_LOG);
				}

				// Create the thread specific rows in tmp_unprocessed_events_t
				// for event storable classes.
				if ((mRelConfig.getStorableClass()).startsWith("/event")){
					setupTmpTableForTaxation(startPoid, incrementBy,
							mRelConfig.getUpdateThreads(cdrCount),cdrCount);
				}
				
				// Process the class_id values
				RELServices.processClassIDValues(mRelConfig);

				// Spawn the load threads and wait for them to finish
				spawnLoaderThreads(startPoid, endPoid);

				// Spawn off the preupdate SProc threads and wait for them to
				// finish.
				spawnPreUpdateProcedureThreads(mSessionId, startPoid, incrementBy,
						mRelConfig.getUpdateThreads(cdrCount),cdrCount);

				// Mark the preupdate phase as completed
				mSessionStatHndlr.updateBatchObjStatus(RELSessionStatHandler.PREUPDATE_COMPLETE);

				// Prefix the updater flags with the object cache type
				String updaterflags = mRelConfig.getUpdaterFlags();
				String objCacheType = mRelConfig.getObjectCacheType();
				// This mutates the shared config. It runs once per full run, so the cache type
				// prefix is not applied twice.
				mRelConfig.setUpdaterFlags(objCacheType + updaterflags);

				// The updater status rows are created only after the preupdate phase has
				// succeeded, because a preupdate failure throws first.
				Vector<String> threadIds =
						setupStatusTable(startPoid, incrementBy, mRelConfig.getUpdateThreads(cdrCount),cdrCount);

				// Spawn off the update SProc threads and wait for them to
				// finish.
				spawnUpdaterStoredProcedureThreads(mSessionId, threadIds, startPoid, incrementBy);

			} else if (batchObjStatus == RELSessionStatHandler.UPDATE_ERROR) { // Process failed in updater stored procedure phase
				// Get the incrementBy value associated with this run
				incrementBy = RELServices.fetchIncrementBy(mConnection, mRelConfig.getMaxIncrementBy());

				// Get all of the thread ids from rel_sub_processes_t for this session
				Vector<String> threads = mStatusTableHndlr.getColValuesForSession(mSessionId, "rec_id");

				// Rerun the update stored procedure threads
				spawnUpdaterStoredProcedureThreads(mSessionId, threads, startPoid, incrementBy);


				// Reset the session status to 0
				mSessionStatHndlr.updateSessionStatus(mConnection, mSessionId, RELSessionStatHandler.UPDATE_COMPLETE);
			}
			RELServices.processSuccessFailureScript(true, mRelConfig);
			batchObjStatus = mSessionStatHndlr.getBatchObjStatus();
			String dbType = mRelConfig.getDatabaseType();
			if (batchObjStatus == RELSessionStatHandler.UPDATE_COMPLETE && dbType.equals(RELConfig.ORACLE_DATABASE) == true) {
				// Temp tables are dropped on success only for Oracle, and only when the final
				// status is UPDATE_COMPLETE.
				String[] tempTblNames = mRelConfig.getTempTableName();
				for (int x = 0; x < tempTblNames.length; x++) {
					RELLog.log(this, 8, "Deleting the temparory tables", RELLog.CHILD_LOG);
					RELServices.dropTempTable(mConnection, tempTblNames[x]);
				}
			}
		}
		catch (RELException pe) {
			// Update the state to be in an error state so that we can
			// pick up from where this run ended.
			if ( mSessionStatHndlr != null ) {
				mSessionStatHndlr.updateSessionObjStatusToErrorState();

				// Delete any rows in /unprocessed_event for this session.
				if ((mUnprocEventsHndlr != null
						&& mSessionStatHndlr.getBatchObjStatus() != RELSessionStatHandler.UPDATE_ERROR)) {
					mUnprocEventsHndlr.deleteRows(SESSION_ID0_FIELD_NAME, mSessionId);
				}
				
				// Remove the temp tables unless only the update phase is to be retried.
				batchObjStatus = mSessionStatHndlr.getBatchObjStatus();					
				// Temp tables are kept on UPDATE_ERROR for the same reason: the retry reruns only
				// the updater against them.
				if (batchObjStatus != RELSessionStatHandler.UPDATE_ERROR) {
					String[] tempTblNames = mRelConfig.getTempTableName();
					for (int x = 0; x < tempTblNames.length; x++) {
						RELLog.log(this, 8, "Deleting the temparory tables", RELLog.CHILD_LOG);
						RELServices.dropTempTable(mConnection, tempTblNames[x]);
					}
				}
			}
			throw pe;
		}
		catch (IOException ie) {
			RELLog.log(2, ie.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.FILE_IO_ERR);
		}
		catch (InterruptedException je) {
			RELLog.log(2, je.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.INTERRUPTED_ERROR);
		}
		finally {
			// This is always released, even on an early return, because the lock was taken just
			// before the try block.
			mEventExtractSyncHndlr.unlock(mConnection);
			// Close the connection since we are about to exit.
			if (mConnection != null) {
				RELServices.closeConnection(mConnection);
			}
			if (mSessionStatHndlr != null) {
				mSessionStatHndlr.closePortalContext();
			}
		}

		return;
	}

	/**
	 * Check to see if we have already processed this file so that we don't do it more than
	 * once. If the override command line argument was used, then a new row
	 * will be forced in the /batch object.
	 * @throws RELException
	 */
	private long createSessionInfoObj() throws RELException {
		String fileName;
		int status;
		RELLockHandler lockHandler = new RELLockHandler(); // since this may be the first run for the sync object

		// -override forces every other active session and sub-process row into an error state.
		// Without that, this run would wait for them or skip tables they are still loading.
		if (mOverride == true) {
			// Update all of the current sessions that aren't in a
			// terminated error state to be in an error state so that
			// we can start this process.  We only do this when
			// -override was used to force a rerun.  Otherwise, we
			// would skip running any tables that are waiting to be
			// loaded by another process.
			mSessionStatHndlr.updateAllRunningProcessesToErrorState(mConnection);

			// Update all the rel_sub_processes_t rows to error
			mStatusTableHndlr.updateAllRunningThreadsToErrorState();
		}

		// Check to see if the synchronization object has been initialized.
		if (!lockHandler.isLocked()) {
			lockHandler.createSynchronizationLock(mConnection);
		}

		fileName = mRelConfig.getInputFilePath();

		// We use the getBatchObj method to check the flag by using the filename
		// This is to ensure that if the driver is aborted, then restarted, it
		// can pick up right where it left off.
		if (mSessionStatHndlr.getBatchObj(fileName)) {
			status = mSessionStatHndlr.getBatchObjStatus();

			if (status == RELSessionStatHandler.UPDATE_COMPLETE) {
				throw new RELException(RELException.FILE_ALREADY_PROCESSED, new Object[] {fileName});
			}
			else if ((status & RELSessionStatHandler.PROCESS_RUNNING) != 0) {

				// Set the session status to null so that when this object
				// is deleted, the closePortalContext isn't erroneously
				// called.
				mSessionStatHndlr = null;
				throw new RELException(RELException.PROCESS_IS_RUNNING, new Object[] {fileName});
			}
			else if (status == RELSessionStatHandler.UPDATE_ERROR ){
				// only the update phase is retried, release the sync object
				lockHandler.releaseSynchronizationLock(mConnection);
				return mSessionStatHndlr.getBatchObjPoid().getId();
			}

			// Process the failure-scripts
			RELServices.processSuccessFailureScript(false, mRelConfig);
			// Update the status to reflect that we are retrying
			// starting from where we left off.  We also assume that
			// the /batch object already exist since we have run
			// through this procedure before.  Therefore, it is ok to
			// update all of the data after this point because if the
			// driver fails, the /batch object will still be there.
			mSessionStatHndlr.updateBatchObjStatus(RELSessionStatHandler.REL_START);
		}
		else {
			// Create a new /batch object
			mSessionStatHndlr.createBatchObj(fileName);
		}

		// Release the lock
		lockHandler.releaseSynchronizationLock(mConnection);
		return mSessionStatHndlr.getBatchObjPoid().getId();
	}

	/**
	 * @brief Spawn off the loader threads and wait for them to finish.
	 * @throws RELException
	 */
	private void spawnLoaderThreads(BigInteger startPoid, BigInteger endPoid) throws RELException {

		// Update the state on the /batch object
		mSessionStatHndlr.updateBatchObjStatus(RELSessionStatHandler.START_LOAD);

		RELLog.log(this, 8, "Starting the database load...", RELLog.CHILD_LOG);

		// Store each load util execution command in a String array
		String[] loadUtils = mRelConfig.getLoadUtils();

		int numThreads = loadUtils.length;

		RELLoaderThread[] loadThreads = new RELLoaderThread[numThreads];

		String dbType = mRelConfig.getDatabaseType();

		if (dbType.equals(RELConfig.ORACLE_DATABASE) == true) {

			// Control files are written before any loader thread starts. There is one loader
			// thread per configured load utility.
			RELSqlLoaderThread.setupSqlLdrControlFiles(loadUtils, 
					mRelConfig, mSessionStatHndlr, mConnection);
			// For each load thread, create the thread object and call start
			for (int x = 0; x < numThreads; x++) {
				loadThreads[x] = new RELSqlLoaderThread(x, loadUtils[x],
						mRelConfig, "Sqlldr Thread " + (x + 1));
				loadThreads[x].start();
			}

			mSessionStatHndlr.updateBatchObjStatus(RELSessionStatHandler.LOADING);

			// Wait for all of the threads to complete and check to see
			// if there was an error during the load.
			if (waitAllThreadsDoneAndCheckError(loadThreads) == false) {
				mSessionStatHndlr.updateBatchObjStatus(RELSessionStatHandler.LOAD_COMPLETE);
				RELLog.log(this, 8, "The database load utility completed successfully.", RELLog.CHILD_LOG);
			} else {
				// Delete any records that were loaded for this session
				// block.
				RELLog.log(this, 8, "Deleting loaded records from the database...", RELLog.ALL_LOGS);
				// On failure, rows in every configured table between startPoid and endPoid are
				// removed, so a retry can reload the same POID block.
				RELServices.deleteRowsInTables(mConnection,
						mRelConfig.getTablesStr(), startPoid, endPoid,
						mRelConfig.getDatabaseType());
				RELLog.log(this, 8, "Loaded records were deleted from the database.", RELLog.ALL_LOGS);
				// Set the flag on the /batch object so that the process will
				// be retried
				mSessionStatHndlr.updateBatchObjStatus(RELSessionStatHandler.LOAD_ERROR);
				mUnprocEventsHndlr.deleteRows(SESSION_ID0_FIELD_NAME, mSessionId);
				// The thread's own code is added to LOAD_UTIL_ERROR, so a thread that returned 3
				// raises LOAD_UTIL_ERROR + 3.
				throw new RELException(RELException.LOAD_UTIL_ERROR + threadErrorCode, 
						new Object[] {mRelConfig.getInputFileName()});
			} 
		}
		else  {
			// Only Oracle can be loaded. Any other database type fails here.
			throw new RELException(RELException.UNSUPPORTED_DBTYPE, new Object[] {dbType, RELConfig.ORACLE_DATABASE});
		}
	}

	/**
	 * Spawn off threads to execute the preupdate stored procedure and wait
	 * for them to finish.  The phase is skipped if no preupdate stored
	 * procedure is configured.
	 * @param objId0
	 * @param startPoid
	 * @param incrementBy
	 * @param threads
	 * @param cdrCount
	 * @throws RELException
	 */
	private void spawnPreUpdateProcedureThreads(long objId0,
			BigInteger startPoid, int incrementBy, int threads,int cdrCount)
					throws RELException {



		// Update the state
		mSessionStatHndlr.updateBatchObjStatus(RELSessionStatHandler.START_PREUPDATE);

		// Spawn off the preupdater stored procedure thread
		String sprocName = mRelConfig.getPreupdaterSproc();
		// Batch sizes are counted in POID units. For example, a batch size of 500 with incrementBy
		// 4 gives 2000.
		int batchSize = mRelConfig.getPreupdaterBatchSize() * incrementBy;
		String updaterFlags = mRelConfig.getPreupdaterFlags();

		// Check if we are skipping the preupdater sproc
		if (sprocName.equals("")) {
			RELLog.log(this, 8, "Skipping the preupdate stored procedure.", RELLog.CHILD_LOG);
			// Update the state
			mSessionStatHndlr.updateBatchObjStatus(RELSessionStatHandler.PREUPDATE_COMPLETE);
		} else {
			RELLog.log(this, 8, "Starting the preupdate stored procedure...", RELLog.CHILD_LOG);
			BigInteger startPoidId0 = startPoid;
			BigInteger endPoidId0 = startPoid;

			// Preupdate thread ids always start at 1 for the session.
			Vector<InitThreadInfo> infoVector = setupInitThreadInfo(startPoid,
					incrementBy, 1, threads, cdrCount);
			int numOfThreadsToRun = infoVector.size();
			try
			{
				RELPreUpdaterThread[] preupdaterThreads = new RELPreUpdaterThread[numOfThreadsToRun];
				for (int x = 0; x < numOfThreadsToRun; x++) {
					InitThreadInfo pinCsrInitThreadInfo = infoVector.get(x);

					long threadId = pinCsrInitThreadInfo.mmThreadId;
					startPoidId0 = pinCsrInitThreadInfo.mmStartPoid;
					endPoidId0 = pinCsrInitThreadInfo.mmEndPoid;
					// Create a new status row in the table so that we can
					// track this thread

					mStatusTableHndlr.addRow(mSessionId, threadId,
							startPoidId0, endPoidId0,
							sprocName, batchSize,
							updaterFlags,mRelConfig,RELStatusTableHandler.TO_BE_UPDATED);

					// Create a new thread object
					preupdaterThreads[x] = new RELPreUpdaterThread(objId0,
							threadId, mRelConfig
							.getPreupdaterSproc(),mRelConfig, 
							"PreUpdater SP Thread " + (x + 1));
				}
				for (int x = 0; x < numOfThreadsToRun; x++) {
					// Start the thread
					preupdaterThreads[x].start();
				}

				mSessionStatHndlr.updateBatchObjStatus(RELSessionStatHandler.PREUPDATING);

				boolean errorOccurred = waitAllThreadsDoneAndCheckError(preupdaterThreads);

				// Delete this row so that we can easily see if other threads
				// are still running
				mStatusTableHndlr.deleteRow(OBJ_ID0_FIELD_NAME, objId0);

				if (!errorOccurred) {
					mSessionStatHndlr.updateBatchObjStatus(RELSessionStatHandler.PREUPDATE_COMPLETE);
					RELLog.log(this, 8, "The preupdate stored procedure completed successfully.", RELLog.CHILD_LOG);
				} else {
					// This exception is caught by the catch block below, which cleans up and then
					// rethrows it.
					throw new RELException(threadErrorCode);
				}
			} catch (RELException re) {
				// Delete any records that were loaded for this session
				// block and set the state and error code
				RELLog.log(this, 8, "Deleting loaded records from the database...", RELLog.ALL_LOGS);
				// endPoidId0 holds the end of the last range assigned, which after the loop is the
				// end of the whole block.
				RELServices.deleteRowsInTables(mConnection,
						mRelConfig.getTablesStr(), startPoid, endPoidId0,
						mRelConfig.getDatabaseType());
				// Note the error code should be set by the thread.
				mSessionStatHndlr.updateBatchObjStatus(RELSessionStatHandler.PREUPDATE_ERROR);

				// In case of failure delete the unprocessed events for this session.
				mUnprocEventsHndlr.deleteRows(SESSION_ID0_FIELD_NAME , mSessionId);

				RELLog.log(this, 8, "Loaded records were deleted from the database.", RELLog.ALL_LOGS);
				throw re;
			}
		}
	}

	/**
	 * Add additional rows to rel_sub_processes_t that are separate THREADS for the stored
	 * procedure.  During this phase, we insert new thread rows into the table
	 * that does not have the entire balance group id range in it.  This split
	 * into smaller ranges allows multiple threads to execute the stored
	 * procedure in parallel.
	 * @param startPoid An integer value representing the first poid in the
	 * session block.
	 * @param incrementBy An integer value representing the incrementby value
	 * for this session.
	 * @param updateSprocThreads An integer value indicating how many threads
	 * should be spawned to run the update stored procedure.
	 * @param cdrCount The number of records in the CDR file.
	 * @return Vector containing rec_id for all of the new rel_sub_processes_t
	 * rows.
	 * @throws RELException
	 */
	private Vector<String> setupStatusTable(BigInteger startPoid,
			int incrementBy, int updateSprocThreads,int cdrCount) throws RELException {

		
		long threadcounter;
		BigInteger startPoidId0 = startPoid;
		BigInteger endPoidId0;
		String sprocName;
		String updaterFlags;
		int sprocBatchSize;
		Vector<String> threadIds = new Vector<String>();

		// Check if we are skipping the updater sproc
		sprocName = mRelConfig.getUpdaterSproc();
		sprocBatchSize = mRelConfig.getUpdaterBatchSize() * incrementBy;
		updaterFlags = mRelConfig.getUpdaterFlags();
		if (sprocName.equals("")) {
			RELLog.log(8, "Skipping the update stored procedure.", RELLog.CHILD_LOG);
			// An empty list tells spawnUpdaterStoredProcedureThreads to skip the phase and mark
			// the update complete.
			return threadIds;
		}

		// Create the sub-threads for this top-level thread
		RELLog.log(this, 8, "Setting up the rel_sub_processes_t table for this session...", RELLog.CHILD_LOG);
		// New rec_ids continue past the session's current maximum so they never collide with
		// existing sub-process rows.
		threadcounter = mStatusTableHndlr.getMaxColValue(mSessionId,
				"rec_id") + 1;

		Vector<InitThreadInfo> infoVector =
				setupInitThreadInfo(startPoid, incrementBy, threadcounter, 
						updateSprocThreads,cdrCount);
		int numOfThreadsToRun = infoVector.size();

		// Spawn off the update stored procedure threads
		for (int x = 0; x < numOfThreadsToRun; x++) {
			InitThreadInfo pinCsrInitThreadInfo = infoVector.get(x);

			long subThreadId = pinCsrInitThreadInfo.mmThreadId;
			startPoidId0 = pinCsrInitThreadInfo.mmStartPoid;
			endPoidId0 = pinCsrInitThreadInfo.mmEndPoid;
			threadIds.add(String.valueOf(subThreadId));

			// Create a new status row in the table so that we can track this
			// sub-thread.
			mStatusTableHndlr.addRow(mSessionId, subThreadId,
					startPoidId0, endPoidId0,
					sprocName, sprocBatchSize,
					updaterFlags,mRelConfig,RELStatusTableHandler.TO_BE_UPDATED);
		}

		RELLog.log(this, 8, "The setup of rel_sub_processes_t table completed successfully.", RELLog.CHILD_LOG);
		return threadIds;
	}


	/**
	 * Spawn off multiple threads to execute the stored procedure.
	 * @param objId0
	 * @param threadIds
	 * @param startPoid
	 * @param incrementBy
	 * @throws RELException
	 */
	private void spawnUpdaterStoredProcedureThreads(long objId0,
			Vector<String> threadIds, BigInteger startPoid, int incrementBy)
					throws RELException {

		// Update the state
		mSessionStatHndlr.updateBatchObjStatus(RELSessionStatHandler.START_UPDATE);

		RELLog.log(this, 8, "Starting the update stored procedure...", RELLog.CHILD_LOG);
		// Check if we are skipping the updater sproc and return if so
		if (threadIds.size() == 0) {
			mSessionStatHndlr.updateBatchObjStatus(RELSessionStatHandler.UPDATE_COMPLETE);
			return;
		}

		RELUpdaterThread[] updaterThreads;
		long threadId;
		int numOfThreads = threadIds.size();
		// The creation process is read from the first thread's row only and is applied to the
		// whole session.
		String creationProcess = mStatusTableHndlr.getRowColValue(objId0,
				Long.parseLong(threadIds.get(0)), "creation_process");

		// Append this additional phase to the state value
		mSessionStatHndlr.updateBatchObjStatus(RELSessionStatHandler.UPDATING);

		// Create a new thread array
		RELLog.log(this, 8, "Starting " + numOfThreads + " stored procedure threads.", RELLog.CHILD_LOG);

		updaterThreads = new RELUpdaterThread[numOfThreads];

		for (int i = 0; i < numOfThreads; i++) {
			threadId = Long.parseLong(threadIds.get(i));

			updaterThreads[i] = RELUpdaterThreadFactory.make(
									objId0, threadId, 
									mStatusTableHndlr.getRowColValue(objId0, threadId, "name"), 
									mRelConfig, "Update SP Thread " + (i + 1), incrementBy);
			updaterThreads[i].start();
		}

		// Update the state
		if (waitAllThreadsDoneAndCheckError(updaterThreads) == true) {
			// UPDATE_ERROR is what lets the next run retry only this phase.
			mSessionStatHndlr.updateBatchObjStatus(RELSessionStatHandler.UPDATE_ERROR);
			throw new RELException(threadErrorCode);
		}

		// If we are doing a re-rating, delete any records from BALGRP_ITEM_MAP_TABLE
		if (creationProcess.equals(RELConfig.RERATING_PIPELINE)) {
			// With re-rating, map rows for this session are removed only after every updater
			// thread has succeeded. Start and end are both objId0, so only this session's rows
			// match.
			RELServices.deleteRows(mConnection, BALGRP_ITEM_MAP_TABLE,
					SESSION_ID0_FIELD_NAME, BigInteger.valueOf(objId0),
					BigInteger.valueOf(objId0), mRelConfig.getDatabaseType());
		}

		// Set the process exit code indicating successful completion
		// 0x0000: successfully completed
		mSessionStatHndlr.updateBatchObjStatus(RELSessionStatHandler.UPDATE_COMPLETE);

		RELLog.log(this, 8, "The update stored procedure completed successfully.", RELLog.CHILD_LOG);
		return;
	}

	/**
	 * @brief Wait for all of the threads in the array to die by making an explicit
	 * call to the {@link java.lang.Thread#join()} in each thread. Note the loop in this
	 * method continues to wait for other threads to join even if there are ones that
	 * have errors.  This is essential so that we don't prematurely complete the
	 * phase.
	 * @param pThreads
	 * @return boolean value to indicate if any of the threads had failures.
	 */
	private boolean waitAllThreadsDoneAndCheckError(RELThread[] pThreads) {
		boolean errorOccurred = false;
		int threadReturnValue;
		// threadErrorCode is reset on every call. Callers must read it right after this method
		// returns and before waiting on another phase.
		threadErrorCode = 0;
		int numOfThreads = pThreads.length;

		// Wait for each thread to finish and capture the error code
		for (int x = 0; x < numOfThreads; x++) {
			try {
				pThreads[x].join();
			} catch (InterruptedException je) {
				errorOccurred = true;
				threadErrorCode = RELException.INTERRUPTED_ERROR;
			}
		}

		// Only the first non-zero code in array order is kept in threadErrorCode. It overwrites an
		// INTERRUPTED_ERROR set during the joins.
		for (int x = 0; x < numOfThreads; x++) {
			threadReturnValue = pThreads[x].getErrorCode();

			if (threadReturnValue != 0) {
				errorOccurred = true;

				if (threadReturnValue < 0) {
					threadReturnValue = -threadReturnValue;
					RELLog.log(this, 4,"The return code was a negative value which is not supported."
							+ "  Resetting it to be positive: " + threadReturnValue);
				}
				threadErrorCode = threadReturnValue;
				break;
			}
		}

		return errorOccurred;
	}

	/**
	 * Perform consistency checks on the indexes of the configured tables.
	 */
	private void databaseConsistencyCheck() throws RELException {

		try {
			RELLog.log(this, 8, "Validating the database indexes...", RELLog.CHILD_LOG);
			String sql;
			String tblStr; 

			tblStr = mRelConfig.getTablesStr();
			sql = "call pin_rel.pin_rel_db_consistency_chk(?, ?)";

			try (CallableStatement cstmt = mConnection.prepareCall(sql)) {
				cstmt.setString(1, tblStr);
				cstmt.setString(2, TABLE_LIST_SEPARATOR);
				cstmt.execute();
			}

			RELLog.log(this, 8, "The database indexes were validated.", RELLog.CHILD_LOG);
		}
		catch (SQLException se) {
			RELLog.log(this, 2, se.getMessage(), RELLog.ALL_LOGS);

			int errorCode = 0;

			if (se.getMessage().startsWith("ORA-")) {
				String errorString = se.getMessage();
				// This keeps only the five digits after the "ORA-" prefix. For example,
				// "ORA-20123: ..." yields 20123.
				errorString = errorString.substring(4, 9);
				errorCode = Integer.parseInt(errorString);
			}
			else {
				errorCode = se.getErrorCode();
			}

			// A code inside the stored-procedure window is turned into a minor code, so offset + 7
			// becomes DB_CHECK_ERROR + 7. Any other code is reported as the plain DB_CHECK_ERROR.
			if (errorCode >= RELException.SPROC_ERROR_OFFSET_ORACLE && errorCode <= RELException.SPROC_ERROR_OFFSET_ORACLE + RELException.MAX_MINOR_CODE) {
				errorCode = errorCode - RELException.SPROC_ERROR_OFFSET_ORACLE;
				throw new RELException(RELException.DB_CHECK_ERROR + errorCode);
			}
			else {
				throw new RELException(RELException.DB_CHECK_ERROR);
			}
		}
		return;
	}

	/**
	 * @brief Reads the storable-class-specific parameters for the current
	 * storable class being loaded/updated.
	 * @exception RELException
	 */
	private void readStorableClassSpecificParameters() throws RELException {

		// Replace '/' with '_' and remove the leading '/' character
		String storableClassName = mRelConfig.getStorableClass().substring(1).replace('/', '_');

		int numberOfTables = 0;

		RELLog.log(this, 8, "Selecting properties for storable-class: " + storableClassName, RELLog.CHILD_LOG);

		String propertyPrefix = "infranet.rel.storable_class."
				+ storableClassName + ".";
		try {
			// Read the number of tables
			String numTables = readMandatoryKey(propertyPrefix + "number_of_tables", null);
			numberOfTables = Integer.parseInt(numTables);

			String fieldNamePrefix = "infranet.rel.storable_class."
					+ storableClassName + ".table.";

			String dbtype = mRelConfig.getDatabaseType();

			// Read the information for each table for the given storable-class
			for (int x = 0; x < numberOfTables; x++) {
				String tableName = readMandatoryKey(fieldNamePrefix
						+ (x + 1) + ".name", null);
				String tmpTableName = tableName;
				if(tableName.toLowerCase().startsWith( RELConfig.DEFAULT_TEMP_TABLE ) && dbtype.equals(RELConfig.ORACLE_DATABASE) ){
					// Append the table name with the process id...
					if(tableName.toLowerCase().startsWith("tmp_prof") || 
							tableName.toLowerCase().startsWith("tmp_susp")){
							// Oracle working tables get the /batch POID id appended so that
							// concurrent sessions use distinct tables. The prefix is cut to 8
							// characters, so "tmp_profile_x" becomes "tmp_prof" followed by the
							// id.
							String storedTblNme = tableName.substring(0,8); // Remove the extra chars so it fit to length
							tmpTableName = storedTblNme + mSessionStatHndlr.getBatchObjPoid().getId();
					}else{
						// Other temp table names keep at most 19 characters before the id is
						// appended.
						String storedTblNme = tableName.substring(0, Math.min(19, tableName.length()));
						tmpTableName = storedTblNme + mSessionStatHndlr.getBatchObjPoid().getId();
					}
				}

				// Add the tablename to the current list of tables.
				mRelConfig.addTable(tmpTableName);
				mRelConfig.addBaseTable(tableName) ;

				String loadUtil = readOptionalKey(fieldNamePrefix + (x + 1)
						+ ".load_util", RELConfig.DEFAULT_LOAD_UTIL);
				String ctrlField = readOptionalKey(fieldNamePrefix + (x + 1)
						+ ".control_file", null);

				mRelConfig.addLoadUtil(loadUtil);
				mRelConfig.addControlFile(ctrlField);
			}

			// Exactly number_of_tables table entries are allowed. A name key for table n+1 fails
			// the run with TABLE_MISMATCH.
			String extraTableName = null;
			try {
				extraTableName = mRelProps.getString(fieldNamePrefix
						+ (numberOfTables + 1) + ".name").trim();
			} catch (MissingResourceException me) {
				; // this key is allowed to be missing.
			}

			// Ensure there aren't any extra tables
			if (extraTableName != null) {
				throw new RELException(RELException.TABLE_MISMATCH,
						new Object[] { propertyPrefix });
			}

			// Read the interim-file-directory for the storable class fields
			mRelConfig.setInterimDirectory(readOptionalKey(propertyPrefix
					+ "interim_directory",
					RELConfig.DEFAULT_INTERIM_DIRECTORY));

			// Read the rest of the storable-class-specific fields
			mRelConfig.setPreprocessScript(readOptionalKey(propertyPrefix
					+ "preprocess_script",
					RELConfig.DEFAULT_PREPROCESS_SCRIPT));

			mRelConfig.setPreprocessFlags(
					readOptionalKey(propertyPrefix
							+ "preprocess_flags",
							RELConfig.DEFAULT_PREPROCESS_FLAGS));

			mRelConfig.setPreupdaterSproc(readOptionalKey(propertyPrefix
					+ "preupdater_sproc",
					RELConfig.DEFAULT_PREUPDATER_SPROC));

			mRelConfig.setPreupdaterBatchSize(Integer.parseInt(
					readOptionalKey(propertyPrefix
							+ "preupdater_batch_size",
							RELConfig.DEFAULT_SPROC_BATCH_SIZE)));

			mRelConfig.setPreupdaterFlags(
					readOptionalKey(propertyPrefix
							+ "preupdater_flags",
							RELConfig.DEFAULT_PRE_UPDATER_SPROC_FLAGS));

			mRelConfig.setUpdaterSproc(readOptionalKey(propertyPrefix
					+ "updater_sproc",
					RELConfig.DEFAULT_UPDATER_SPROC));

			mRelConfig.setUpdaterBatchSize(Integer.parseInt(readOptionalKey(
					propertyPrefix + "updater_batch_size",
					RELConfig.DEFAULT_SPROC_BATCH_SIZE)));

			mRelConfig.setUpdaterFlags(readOptionalKey(propertyPrefix + "updater_flags", RELConfig.DEFAULT_UPDATER_SPROC_FLAGS));

			mRelConfig.setFailureScript(readOptionalKey(propertyPrefix
					+ "failure_script",
					RELConfig.DEFAULT_FAILURE_SCRIPT));

			mRelConfig.setFailureFlags(readOptionalKey(propertyPrefix
					+ "failure_flags",
					RELConfig.DEFAULT_FAILURE_FLAGS));

			mRelConfig.setSuccessScript(readOptionalKey(propertyPrefix
					+ "success_script",
					RELConfig.DEFAULT_SUCCESS_SCRIPT));

			mRelConfig.setSuccessFlags(readOptionalKey(propertyPrefix
					+ "success_flags",
					RELConfig.DEFAULT_SUCCESS_FLAGS));


		} catch (NumberFormatException ne) {
			throw new RELException(RELException.CONFIG_FILE_FORMAT_ERROR,
					new Object[] { propertyPrefix });
		}

		RELLog.log(this, 8, mRelConfig.toString(), RELLog.CHILD_LOG);
		return;
	}

	/**
	 * Reads a property key from the properties file and returns it. If the key
	 * doesn't exist and there is no default value, a {@link RELException} is
	 * thrown by the method.
	 * @param pFieldName A String value representing the property key.
	 * @param pDefaultValue A String value representing the default value for the
	 * property key. This value is returned if the property key was missing in the
	 * properties file.
	 * @return A String value containing the property value for the given key.
	 * @exception RELException
	 */
	private String readMandatoryKey(String pFieldName, String pDefaultValue) throws RELException {
		String retVal;

		try {
			retVal =  mRelProps.getString(pFieldName).trim();
		}
		catch (MissingResourceException me) {
			if (pDefaultValue != null) {
				// For this case, the key is missing but it is okay as we default this to
				// the corresponding default value. Throw a warning message in the log.
				RELLog.log(this, 8, pFieldName + " is defaulted to: " + pDefaultValue, RELLog.ALL_LOGS);
				return pDefaultValue;
			}
			else {
				// The key is absent and it is a mandatory field.
				throw new RELException("The " + pFieldName + " key is missing from the properties file.", RELException.MISSING_RESOURCE_KEY);
			}
		} 
		// A placeholder value is rejected even when a default exists. Only a key that is wholly
		// absent falls back to pDefaultValue.
		if ( retVal.equals(RELConfig.DEFAULT_KEY_VALUE) ){
			throw new RELException("The " + pFieldName + " value is missing from the properties file.", RELException.MISSING_RESOURCE_VALUE);
		}
		// Passwords are not written to the log
		RELLog.log(this, 8, pFieldName + " is set to: "
				+ (pFieldName.endsWith(".password") ? "****" : retVal), RELLog.ALL_LOGS);
		return retVal;
	}

	/**
	 * Reads a property key from the properties file and returns it. If the key
	 * doesn't exist, then the value of the corresponding
	 * infranet.rel.default key is read instead.
	 * @param pFieldName A String value representing the property key.
	 * @param pDefaultValue A String value representing the default value for the
	 * property key. This value is returned if the property key was missing in the
	 * properties file.
	 * @return A String value containing the property value for the given key.
	 * @exception RELException 
	 */
	private String readOptionalKey(String pFieldName, String pDefaultValue) 
	throws RELException {
		String retVal;

		try {
			retVal = mRelProps.getString(pFieldName).trim();
		}
		catch (MissingResourceException me) {
			// The key is missing but it is okay.
			// Default the key to the value read in for the
			// corresponding non-storable-class value.
			retVal = RELConfig.DEFAULT_KEY_VALUE;
		}

		// A value that is present but equal to DEFAULT_KEY_VALUE is treated the same as a missing
		// key.
		if (retVal.equals(RELConfig.DEFAULT_KEY_VALUE)) {
			// The fallback key is built from the last dotted segment. For example,
			// "infranet.rel.storable_class.event.updater_sproc" falls back to
			// "infranet.rel.default.updater_sproc", then to pDefaultValue. If pDefaultValue is
			// null, readMandatoryKey throws.
			String suffixString = pFieldName.substring(pFieldName.lastIndexOf(".") + 1);
			// Only default if it is not a control file field
			if (!suffixString.equals("control_file")) {
				retVal = readMandatoryKey("infranet.rel.default." + suffixString, pDefaultValue);
			}
		}
		return retVal;
	}

	/**
	 * Make rows in the tmp_unprocessed_events_t table so that multiple threads
	 * can work on the unprocessed events.  This is the initial init phase
	 * before the preupdater and updater sproc kick off.
	 * @param p_startPoid An integer value representing the first poid in the
	 * session block.
	 * @param p_incrementBy An integer value representing the incrementby value
	 * for this session.
	 * @param p_updateSprocThreads The number of update threads.
	 * @param cdrRecordCount The number of records in the CDR file.
	 * @throws RELException
	 */
	private void setupTmpTableForTaxation(BigInteger p_startPoid,
			int p_incrementBy, int p_updateSprocThreads,int cdrRecordCount) throws RELException {
		// Check if we are skipping the updater sproc
		String sprocName = mRelConfig.getUpdaterSproc();
		BigInteger startPoidId0 = p_startPoid;
		BigInteger endPoidId0;
		long threadcounter;

		// This only logs the message. The tmp table rows are still created.
		if (sprocName.equals("")) {
			RELLog.log(8, "Skipping the update stored procedure.", RELLog.CHILD_LOG);
		}

		RELLog.log(this, 8,"Setting up the tmp_unprocessed_events_t table for this session...", RELLog.CHILD_LOG);
		// First delete any existing rows for this session
		mUnprocEventsHndlr.deleteRows(SESSION_ID0_FIELD_NAME, mSessionId);
		// Thread ids follow the session's highest rec_id, matching the numbering setupStatusTable
		// uses for the updater rows.
		threadcounter = mStatusTableHndlr.getMaxColValue(mSessionId, "rec_id") + 1;

		Vector<InitThreadInfo> infoVector =
				setupInitThreadInfo(p_startPoid, p_incrementBy, threadcounter, p_updateSprocThreads,cdrRecordCount);
		int numOfThreadsToRun = infoVector.size();

		// Create one row per thread
		for (int x = 0; x < numOfThreadsToRun; x++) {
			InitThreadInfo pinCsrInitThreadInfo = infoVector.get(x);

			long subThreadId = pinCsrInitThreadInfo.mmThreadId;
			startPoidId0 = pinCsrInitThreadInfo.mmStartPoid;
			endPoidId0 = pinCsrInitThreadInfo.mmEndPoid;

			mUnprocEventsHndlr.createTmpObj(subThreadId,startPoidId0, endPoidId0);
		}

		RELLog.log(this, 8, "The setup of tmp_unprocessed_events_t table completed successfully.", RELLog.CHILD_LOG);
		return;
	}
	/** Helper method to create thread info for
	 * multiple threads for both taxation and
	 * threaded updater thread. Each thread will
	 * get a start poid and end poid to work on
	 */
	private Vector<InitThreadInfo> setupInitThreadInfo(BigInteger p_startPoid,
			int p_incrementBy, long p_threadcounter, int p_updateSprocThreads,int cdrRecordCount) throws RELException {
		int numOfThreadsToRun;
		long levelOfThreads;
		BigInteger startPoidId0 = p_startPoid;
		BigInteger endPoidId0;

		Vector<InitThreadInfo> retInfoVector = new Vector<InitThreadInfo>();
		long subThreadId = p_threadcounter;

		// Protect against splitting up the work more than the current
		// number of records is being processed.
		if (cdrRecordCount < p_updateSprocThreads) {
			// Capping the thread count at the record count keeps levelOfThreads at least 1, so no
			// thread gets an empty or inverted range.
			p_updateSprocThreads = cdrRecordCount;
		}

		numOfThreadsToRun = p_updateSprocThreads;

		// Number of records handled by each thread
		levelOfThreads = cdrRecordCount / numOfThreadsToRun;
		subThreadId = p_threadcounter;

		// Create the thread info
		RELLog.log(this, 8, "Setting up initial thread info...", RELLog.CHILD_LOG);
		for (int i = 0; i < numOfThreadsToRun; i++) {

			// The last thread takes the rest of the range
			if (i < (numOfThreadsToRun - 1)) {
				// Worked example: startPoid 1000, incrementBy 4, 10 records, 3 threads gives 3
				// records per thread. Thread 1 covers 1000..1008 and thread 2 covers 1012..1020.
				// Both ends are inclusive and POIDs step by incrementBy.
				endPoidId0 = startPoidId0.add(BigInteger.
						valueOf(levelOfThreads * p_incrementBy))
						.subtract(BigInteger.valueOf(p_incrementBy));
			} else {
				// The last thread always ends at the final POID of the whole block, so it absorbs
				// the remainder of the integer division. In the example above it covers
				// 1024..1036, which is 4 records instead of 3.
				endPoidId0 = p_startPoid.add(BigInteger.
						valueOf(cdrRecordCount * p_incrementBy))
						.subtract(BigInteger.valueOf(p_incrementBy));
			}

			InitThreadInfo fnpInitThreadInfo = new InitThreadInfo();

			fnpInitThreadInfo.mmThreadId = subThreadId;
			fnpInitThreadInfo.mmStartPoid = startPoidId0;
			fnpInitThreadInfo.mmEndPoid = endPoidId0;
			retInfoVector.add(fnpInitThreadInfo);
			RELLog.log(this, 8, "Init thread info - " + fnpInitThreadInfo, RELLog.CHILD_LOG);

			// Update the start for the next thread to work on
			startPoidId0 = endPoidId0.add(BigInteger.valueOf(p_incrementBy));
			subThreadId = subThreadId +1;
		}

		RELLog.log(this, 8, "The setup of init thread info completed successfully.", RELLog.CHILD_LOG);
		return retInfoVector;
	}

	/**
	 * This method performs all of the abnormal error handling
	 * if a RuntimeException was encountered in the main and
	 * it closes the DB connection.
	 * @throws RELException
	 */
	public void handleAbnormalTermination() throws RELException {

		// Set the session state and any of the rel_sub_processes for
		// this session id to error
		if (mSessionStatHndlr != null && mStatusTableHndlr != null) {
			BigInteger startPoidId0 = mSessionStatHndlr.getStartPoidId0();
			BigInteger endPoidId0 = mSessionStatHndlr.getEndPoidId0();
			long sessionObjId0 = mSessionStatHndlr.getBatchObjPoid().getId();

			int processingState = mSessionStatHndlr.getBatchObjStatus();
			mSessionStatHndlr.updateProcessToErrorState(mConnection,
					sessionObjId0, processingState, startPoidId0,
					endPoidId0, mRelConfig.getTablesStr());

			// Update the state for any running threads so that we know what
			// was being done when this process aborted.
			mStatusTableHndlr.updateAllRunningThreadsToErrorState(sessionObjId0);
		}

		if (mEventExtractSyncHndlr != null) {
			mEventExtractSyncHndlr.unlock(mConnection);
		}

		if (mConnection != null) {
			RELServices.closeConnection(mConnection);
		}
	}
	
	/**
	 * Sets the virtual column flag in RELConfig according to the value returned by the 
	 * SQL function is_vc_enabled of package pin_virtual_columns.
	 */
	
	private void checkVirtualColumn()throws RELException{
		
		PreparedStatement jdbcStatement = null;
		ResultSet jdbcResultSet = null;
		int vcIsEnabled = 0;
		RELLog.log(this, 8, "Checking if virtual column is enabled or not", RELLog.ALL_LOGS);
		try {
			jdbcStatement = mConnection.prepareStatement("select pin_virtual_columns.IS_VC_ENABLED('/event') from dual");
			jdbcResultSet = jdbcStatement.executeQuery();
			// If the query returns no row, the flag is left at 0.
			if(jdbcResultSet.next()){
				vcIsEnabled = jdbcResultSet.getInt(1);
				RELLog.log(this, 8, "virtual column value from DB is : " + vcIsEnabled, RELLog.ALL_LOGS);										
			}
			jdbcStatement.close();
			mRelConfig.setVirtualColIsEnabled(vcIsEnabled);
			RELLog.log(this, 4, "virtual column setting is : " + mRelConfig.getVirtualColIsEnabled(), RELLog.ALL_LOGS);
		}catch (SQLException se) {
			RELLog.log(this, 2, "Exception getting virtual column setting from DB ", RELLog.ALL_LOGS);			
			RELLog.log(this, 2, se.getMessage(), RELLog.ALL_LOGS);
			RELServices.closeConnection(mConnection);
			throw new RELException(RELException.SQL_ERROR);
		}

		
	}
	
	
	/**
	 * Both POID ends are inclusive and are spaced by the session's incrementBy.
	 */
	class InitThreadInfo {
		public long mmThreadId;
		public BigInteger mmStartPoid;
		public BigInteger mmEndPoid;

		public String toString() {
			return "thread id: " + mmThreadId + ", start poid: "
			+ mmStartPoid + ", end poid: " + mmEndPoid;
		}
	}
}
