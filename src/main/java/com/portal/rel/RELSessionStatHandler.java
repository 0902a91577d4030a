/*
 * Keeps track of one REL session's lifecycle in a /batch/rel object. It finds or creates that
 * object through PCM opcodes on a PortalContext, then changes its status and details with direct
 * SQL on batch_t and batch_rel_t. The handler caches the session's status, POID range, partition
 * number and object POID; searchBatchObj loads them, createBatchObj writes them into a new object,
 * and updateBatchObj and updateBatchObjStatus keep them in step with the database.
 * createPortalContext must run before the PCM-based methods, and a session object must exist, via
 * getBatchObj or createBatchObj, before the methods that use its id. Methods that take their own
 * Connection and object id can act on other sessions too, such as marking every running session
 * failed or waiting for overlapping sessions to finish loading.
 */
package com.portal.rel;

import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Poid;
import com.portal.pcm.PortalContext;
import com.portal.pcm.fields.FldAccountObj;
import com.portal.pcm.fields.FldArgs;
import com.portal.pcm.fields.FldCreationProcess;
import com.portal.pcm.fields.FldEndPoidId0;
import com.portal.pcm.fields.FldEndT;
import com.portal.pcm.fields.FldFlags;
import com.portal.pcm.fields.FldInputFileName;
import com.portal.pcm.fields.FldNumTotalRecords;
import com.portal.pcm.fields.FldPartitionNumber;
import com.portal.pcm.fields.FldPoid;
import com.portal.pcm.fields.FldProgramName;
import com.portal.pcm.fields.FldRecipient;
import com.portal.pcm.fields.FldRelInfo;
import com.portal.pcm.fields.FldResults;
import com.portal.pcm.fields.FldSender;
import com.portal.pcm.fields.FldSequenceNum;
import com.portal.pcm.fields.FldStartPoidId0;
import com.portal.pcm.fields.FldStartT;
import com.portal.pcm.fields.FldStatus;
import com.portal.pcm.fields.FldSyncId;
import com.portal.pcm.fields.FldTables;
import com.portal.pcm.fields.FldTemplate;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

public class RELSessionStatHandler {

        // ================================================
        // Public static constants that define the various session states in which a process can be found.
        // A session can be in any one of the required states or any one of the intermediate states defined between two
        // consecutive required states.
        // ================================================
        public static final int UPDATE_COMPLETE = 0;
        /**
         * The error states are single low bits (1, 2, 4, 8), all below REL_START, so any status
         * under 16 means finished or failed; the range tests in this class depend on that.
         */
        public static final int LOAD_ERROR = 1;
        public static final int UPDATE_ERROR = 2;
        public static final int INSERT_ERROR = 4;
        public static final int PREUPDATE_ERROR = 8;
        
        /**
         * Working states grow in phase order, so a test of the form 'status >= A && status < B'
         * selects a span of phases; the load states 16..96 (0x10..0x60) all sit in the 0xF0 digit.
         */
        public static final int REL_START = 16;
        public static final int PRE_PROCESS = 48;
        
        public static final int START_LOAD = 64;
        public static final int LOADING = 80;
        public static final int LOAD_COMPLETE = 96;
        
        /**
         * The insert states 0x100..0x300 share a hex digit with the preupdate states 0x400..0x600,
         * so both fall under PROCESS_PREUPDATING.
         */
        public static final int START_INSERT = 256;
        public static final int INSERTING = 512;
        public static final int INSERT_COMPLETE = 768;
        
        /**
         * PREUPDATE_COMPLETE (1536) is the status at which waitUntilAllProcessesFinishLoading
         * stops waiting on another session, and where updateSessionObjStatusToErrorState starts
         * mapping to UPDATE_ERROR.
         */
        public static final int START_PREUPDATE = 1024;
        public static final int PREUPDATING = 1280;
        public static final int PREUPDATE_COMPLETE = 1536;
        
        public static final int START_UPDATE = 4096;
        public static final int UPDATING = 8192;
        
        // Aggregations to make searching for a process in a given state easier.
        public static int PROCESS_LOADING = 240;
        
        /**
         * 3840 is 0xF00, which covers both the insert states (256..768) and the preupdate states
         * (1024..1536).
         */
        public static int PROCESS_PREUPDATING = 3840;
        
        /**
         * 61440 is 0xF000, which covers START_UPDATE (0x1000) and UPDATING (0x2000).
         */
        public static int PROCESS_UPDATING = 61440;
        
        /**
         * The OR gives 0xFFF0 = 65520, a mask that matches every working state from REL_START to
         * UPDATING and none of the error states or UPDATE_COMPLETE, since 1, 2, 4, 8 and 0 all AND
         * with it to 0.
         */
        public static int PROCESS_RUNNING = PROCESS_LOADING | PROCESS_UPDATING | PROCESS_PREUPDATING;
        
        /**
         * Passed as the FLAGS value of the search flist built in getBatchObj.
         */
        private static final int SRCH_DISTINCT = 0x100;
        
        // ================================================
        // Private member variables. These variables are used to keep track of a REL session.
        // ================================================
        private int mStatus = RELSessionStatHandler.REL_START; // Indicates the state of the session so that it can be
                                                         // restarted if required.
        private int mPartitionNumber = 1; // The local partition set number for the source database.
        /**
         * Kept as BigInteger and turned into BigDecimal whenever it is written to an flist or SQL;
         * searchBatchObj or updateBatchObj sets it, and otherwise it is still zero when
         * createBatchObj runs.
         */
        private BigInteger mStartPoidId0 = BigInteger.ZERO; // The start of the range of POID ids covered by the
                                                      // session.
        private BigInteger mEndPoidId0 = BigInteger.ZERO; // The end of the range of POID ids covered by the session.

        /**
         * Null until createPortalContext or getDBNumber runs; getBatchObj, createBatchObj,
         * getUserPoid and closePortalContext use it without checking.
         */
        private PortalContext mPortalCtx; // A handle to the PCM connection.
        /**
         * Serves as both the start and end time of a new session object, and getProcessDate
         * returns it in epoch seconds.
         */
        private Date mProcessDate; // A timestamp before the session commences.
        /**
         * Null until getBatchObj finds a session or createBatchObj creates one; updateBatchObj,
         * updateBatchObjStatus and getProcessesInLoading read its id, and
         * updateSessionObjStatusToErrorState takes null to mean no session.
         */
        private Poid mBatchObjPoid; // A handle to a REL object that stores information about the session
        private RELConfig mRelConfig; // Access to the configuration used by REL
        /**
         * Used by updateBatchObj and updateBatchObjStatus; the methods that take a Connection
         * argument use that argument instead.
         */
        private Connection mConnection;

        /**
         * Opens no PCM connection; callers must call createPortalContext, or getDBNumber, before
         * using the PCM-based methods.
         */
        public RELSessionStatHandler(Date processDate, RELConfig relConfig, Connection connection) {
                mProcessDate = processDate;
                mRelConfig = relConfig;
                mConnection = connection;
        }
        
        // ================================================
        // Method to create a PortalContext
        // ================================================
        public void createPortalContext() throws RELException {
                try {
                        mPortalCtx = new PortalContext();
                        mPortalCtx.connect();
                } catch (EBufException e) {
                        RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
                        // The EBufException text is only logged, and callers get the generic
                        // connection error code.
                        throw new RELException(RELException.BAD_INFRANET_CONNECTION);
                }
        }

        // ================================================
        // Method to close the Portal Context
        // ================================================
        public void closePortalContext() throws RELException {
                try {
                        // Needs createPortalContext to have run first, because mPortalCtx starts
                        // as null.
                        mPortalCtx.close(true);
                } catch (EBufException e) {
                        RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
                        throw new RELException(RELException.BAD_INFRANET_CONNECTION);
                }
        }

        // ================================================
        // Method to return the PortalConnection handle
        // ================================================
        public PortalContext getPortalContext() {
                return mPortalCtx;
        }

        /**
         * Affects later createBatchObj calls and getProcessDate; a session object that already
         * exists keeps the times it was created with.
         */
        public void setDate(Date date) {
                mProcessDate = date;
        }

        // ================================================
        // Method to return the database number used by the default connection
        // ================================================
        public long getDBNumber() throws RELException {
                // Connects on first use, so this is the one PCM-based method that can be called
                // before createPortalContext.
                if (mPortalCtx == null) {
                        createPortalContext();
                }
                return mPortalCtx.getCurrentDB();
        }

        //=================================================
        // Method to check for the presence of a previous session for the given input file
        //=================================================
        public boolean getBatchObj(String inputFile) throws RELException {
                
                // Create a flist to search for the session object of the given input file.
                FList inFList = new FList();
                // The search POID is id 0 of type /search in the current database; the template's
                // F1/V1 and F2/V2 are filled from ARGS elements 1 and 2 added below, and this
                // needs an open PortalContext.
                Poid poidFrom = new Poid(mPortalCtx.getCurrentDB(), 0, "/search");
                inFList.set(FldPoid.getInst(), poidFrom);
                inFList.set(FldFlags.getInst(), SRCH_DISTINCT);
                inFList.set(FldTemplate.getInst(), "select X from /batch/rel where ( F1 = V1 and F2 = V2 ) ");
                
                FList relInfoFList = new FList();
                FList batchFList = new FList();
                
                // Set the input file name argument.
                relInfoFList.set(FldInputFileName.getInst(), inputFile);
                FList templateFList = new FList();
                templateFList.set(FldRelInfo.getInst(), relInfoFList);
                // Argument 1 matches the file name nested inside a REL_INFO substruct, the same
                // layout createBatchObj uses to store it.
                inFList.setElement(FldArgs.getInst(), 1, templateFList);
                
                // Constrain the search to session object of the /batch/rel type.
                batchFList.set(FldPoid.getInst(), new Poid(mPortalCtx.getCurrentDB(), -1, "/batch/rel"));
                inFList.setElement(FldArgs.getInst(), 2, batchFList);
                
                // Set the fields to be retrieved
                inFList.setElement(FldResults.getInst(), 3, null);
                
                // Returns true after loading the found session's range, partition, status and POID
                // into this handler; when nothing matches it returns false and the cached values
                // stay as they were.
                return searchBatchObj(inFList);
        }

        // ================================================
        // Method to return the handle to the session object
        // ================================================
        public Poid getBatchObjPoid() {
                return mBatchObjPoid;
        }

        // ================================================
        // Method to return the status of the session.
        // ================================================
        public int getBatchObjStatus() {
                return mStatus;
        }
        
        // ================================================
        // Accessor methods
        // ================================================
        public long getProcessDate() {
                // Whole seconds since the epoch, cut by integer division; for example, 1500123 ms
                // gives 1500.
                return mProcessDate.getTime() / 1000;
        }

        public Poid getUserPoid() {
                // Needs an open PortalContext.
                return mPortalCtx.getUserID();
        }

        public BigInteger getStartPoidId0() {
                return mStartPoidId0;
        }
        
        public BigInteger getEndPoidId0() {
                return mEndPoidId0;
        }

        // ================================================
        // Method to create a session object for a new REL session
        // ================================================
        public void createBatchObj(String inputFile) throws RELException {
                // Before building the flist, mPartitionNumber is overwritten from the
                // configuration, so a new session records the configured partition set rather than
                // the default of 1.
                try {
                        // Fill up the default fields in the session object
                        mPartitionNumber = mRelConfig.getPartitionSetNumber();
                        FList batchFList = new FList();
                        FList relInfoFList = new FList();
                        // Set the POID ranges covered by this process.
                        if (inputFile != null) {
                                // An object created without a file name can't be matched by
                                // getBatchObj, which searches on this field.
                                relInfoFList.set(FldInputFileName.getInst(), inputFile);
                        }
                        // The record count and sequence number start at 0; updateBatchObj later
                        // writes the real values through SQL.
                        relInfoFList.set(FldNumTotalRecords.getInst(), 0);
                        // The range is whatever the handler holds now, which is zero for a fresh
                        // handler, because updateBatchObj can only run once the object exists.
                        relInfoFList.set(FldStartPoidId0.getInst(), new BigDecimal(mStartPoidId0));
                        relInfoFList.set(FldEndPoidId0.getInst(), new BigDecimal(mEndPoidId0));
                        relInfoFList.set(FldSequenceNum.getInst(), 0);
                        relInfoFList.set(FldCreationProcess.getInst(), mRelConfig.getCreationProcess());
                        relInfoFList.set(FldSender.getInst(), mRelConfig.getSender());
                        relInfoFList.set(FldRecipient.getInst(), mRelConfig.getRecipient());
                        relInfoFList.set(FldPartitionNumber.getInst(), mPartitionNumber);
                        relInfoFList.set(FldTables.getInst(), mRelConfig.getTablesStr());
                        relInfoFList.set(FldSyncId.getInst(), new BigDecimal(0));
                        
                        batchFList.set(FldRelInfo.getInst(), relInfoFList);
                        
                        // Set the default POID for the session object
                        Poid batchPoid = new Poid(mPortalCtx.getCurrentDB(), -1, "/batch/rel");
                        // The POID assigned to the object comes back in the create call's output
                        // flist and is read at the end of this method.
                        batchFList.set(FldPoid.getInst(), batchPoid);
                        
                        // Look up the account of the current user and set that as the account for the session object.
                        Poid ownerPoid = mPortalCtx.getUserID();
                        FList createFList = new FList();
                        createFList.set(FldPoid.getInst(), ownerPoid);
                        createFList.set(FldAccountObj.getInst(), ownerPoid);
                        // A failure in this lookup, or in the create call below, is logged and
                        // rethrown as OPCODE_OR_FLIST_ERROR, and mBatchObjPoid is left unset.
                        FList outFList = mPortalCtx.opcode(4, 0, createFList);
                        
                        Poid accountPoid = (Poid) outFList.getField(FldAccountObj.getInst());
                        batchFList.set(FldAccountObj.getInst(), accountPoid);
                        
                        // Set the startup time and the program name in the session object.
                        batchFList.set(FldProgramName.getInst(), Rel.PROGRAM_NAME);
                        batchFList.set(FldStartT.getInst(), mProcessDate);
                        // Start and end time are both the process date; updateSessionStatus
                        // changes end_t only when the status becomes UPDATE_COMPLETE.
                        batchFList.set(FldEndT.getInst(), mProcessDate);
                        
                        // Set the status of the session to 'session start'
                        batchFList.set(FldStatus.getInst(), mStatus);
                        RELLog.log(this, 8, "CreateBatchObj input flist: " + batchFList, RELLog.CHILD_LOG);
                        // The object is created with mStatus, which is REL_START unless an earlier
                        // searchBatchObj loaded another value.
                        FList createdFList = mPortalCtx.opcode(1, 0, batchFList);
                        RELLog.log(this, 8, "CreateBatchObj output flist: " + createdFList, RELLog.CHILD_LOG);
                        // From here on the SQL-based updates can reach this object through its
                        // numeric id.
                        mBatchObjPoid = (Poid) createdFList.get(FldPoid.getInst());
                } catch (EBufException e) {
                        RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
                        throw new RELException(RELException.OPCODE_OR_FLIST_ERROR);
                }
        }

        // ================================================
        // Method to update details in the existing session object.
        // ================================================
        public void updateBatchObj(int totalRecords, BigInteger startPoidId0, BigInteger endPoidId0, int sequenceNum,
                        String creationProc, String senderName, String recipientName, String tableList)
                        throws RELException {
                try {
                        // Needs mBatchObjPoid set by getBatchObj or createBatchObj; only its id is
                        // used, and it matches batch_t.poid_id0 and batch_rel_t.obj_id0.
                        long batchObjId0 = mBatchObjPoid.getId();
                        
                        // Update the mod_t value in the batch_t table.
                        PreparedStatement pStmt = mConnection
                                        .prepareStatement("update batch_t set mod_t = ? where poid_id0 = ? ");
                        // mod_t is stored in epoch seconds, the same unit getProcessDate returns.
                        pStmt.setLong(1, System.currentTimeMillis() / 1000);
                        pStmt.setLong(2, batchObjId0);
                        // The two updates are separate statements with no transaction handling
                        // here, so whether the first one stays after the second fails depends on
                        // the connection's commit mode.
                        pStmt.executeUpdate();
                        pStmt.close();
                        
                        // Update the other details in the batch_rel_t table.
                        pStmt = mConnection
                                        .prepareStatement("update batch_rel_t set num_total_records = ? , start_poid_id0 = ? , end_poid_id0 = ? , sequence_num = ? , creation_process = ? , sender_name = ? , recipient_name = ? , tables = ? where obj_id0 = ? ");
                        pStmt.setInt(1, totalRecords);
                        // The BigInteger ids go through BigDecimal because PreparedStatement has
                        // no BigInteger setter.
                        pStmt.setBigDecimal(2, new BigDecimal(startPoidId0));
                        pStmt.setBigDecimal(3, new BigDecimal(endPoidId0));
                        pStmt.setInt(4, sequenceNum);
                        pStmt.setString(5, creationProc);
                        pStmt.setString(6, senderName);
                        pStmt.setString(7, recipientName);
                        pStmt.setString(8, tableList);
                        pStmt.setLong(9, batchObjId0);
                        pStmt.executeUpdate();
                        pStmt.close();
                        
                        // The cached range changes only after both statements succeed, so after an
                        // SQLException it still holds the earlier values.
                        mStartPoidId0 = startPoidId0;
                        mEndPoidId0 = endPoidId0;
                } catch (SQLException e) {
                        RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
                        throw new RELException(RELException.SQL_ERROR);
                }
        }

        // ================================================
        // Method to update the status of the existing session object.
        // ================================================
        public void updateBatchObjStatus(int status) throws RELException {
                // The database is written first; if that throws, mStatus is not moved to the new
                // value.
                updateSessionStatus(mConnection, mBatchObjPoid.getId(), status);
                mStatus = status;
        }
        
        // ================================================
        // Method to update the status of the existing session object to an error state based on the current status of 
        // the session.
        // ================================================
        public void updateSessionObjStatusToErrorState() throws RELException {
                        // Without a session object there is nothing to update.
                        if (mBatchObjPoid == null) {
                                return;
                        }
                        
                        // Depending on the current state of the session, the session object is updated to an error state.
                        int status = getBatchObjStatus();
                        // Statuses 16..95 (REL_START, PRE_PROCESS, START_LOAD, LOADING) become
                        // LOAD_ERROR. This mapping differs from updateProcessToErrorState, which
                        // turns LOAD_COMPLETE into PREUPDATE_ERROR, and only on Oracle, and throws
                        // for the insert states.
                        if (status >= RELSessionStatHandler.REL_START && status < RELSessionStatHandler.LOAD_COMPLETE) {
                                RELLog.log(this, 8, new StringBuffer("Updating the batch status from: ").append(
                                                status).append(" to: ").append(RELSessionStatHandler.LOAD_ERROR).append(" (LOAD_ERROR)").toString(),
                                                RELLog.CHILD_LOG);
                                updateBatchObjStatus(RELSessionStatHandler.LOAD_ERROR);
                        } else if (status >= RELSessionStatHandler.LOAD_COMPLETE
                                        && status < RELSessionStatHandler.INSERT_COMPLETE) {
                                // Statuses 96..767 (LOAD_COMPLETE, START_INSERT, INSERTING) become
                                // INSERT_ERROR; for example, LOAD_COMPLETE 96 fails the first
                                // test's '< 96' and lands here.
                                RELLog.log(this, 8, new StringBuffer("Updating the batch status from: ").append(
                                                status).append(" to: ").append(RELSessionStatHandler.INSERT_ERROR).append(" (INSERT_ERROR)").toString(),
                                                RELLog.CHILD_LOG);
                                updateBatchObjStatus(RELSessionStatHandler.INSERT_ERROR);
                        } else if (status >= RELSessionStatHandler.INSERT_COMPLETE
                                        && status < RELSessionStatHandler.PREUPDATE_COMPLETE) {
                                // Statuses 768..1535 (INSERT_COMPLETE, START_PREUPDATE,
                                // PREUPDATING) become PREUPDATE_ERROR.
                                RELLog.log(this, 8, new StringBuffer("Updating the batch status from: ").append(
                                                status).append(" to: ").append(RELSessionStatHandler.PREUPDATE_ERROR).append(" (PREUPDATE_ERROR)").toString(),
                                                RELLog.CHILD_LOG);
                                updateBatchObjStatus(RELSessionStatHandler.PREUPDATE_ERROR);
                        } else if (status >= RELSessionStatHandler.PREUPDATE_COMPLETE
                                        && status <= RELSessionStatHandler.UPDATING) {
                                // Statuses 1536..8192 (PREUPDATE_COMPLETE, START_UPDATE, UPDATING)
                                // become UPDATE_ERROR; statuses below 16, meaning finished or
                                // already failed, match no branch and are left as they are.
                                RELLog.log(this, 8, new StringBuffer("Updating the batch status from: ").append(
                                                status).append(" to: ").append(RELSessionStatHandler.UPDATE_ERROR).append(" (UPDATE_ERROR)").toString(),
                                                RELLog.CHILD_LOG);
                                updateBatchObjStatus(RELSessionStatHandler.UPDATE_ERROR);
                        }                       
        }

        // ================================================
        // Method to update the status of all running REL sessions to 
        // the error state matching their current state.
        // ================================================
        public void updateAllRunningProcessesToErrorState(Connection connection) throws RELException {
                RELLog.log(this, 8, "Updating sessions to their respective error states...", RELLog.CHILD_LOG);
                try {
                        // Selects every session whose status lies in REL_START..UPDATING (16..8192
                        // inclusive), joined to its batch_rel_t row for the range and table list;
                        // the handler's own session is not excluded.
                        String query = "select batch_t.poid_id0, batch_t.status, batch_rel_t.start_poid_id0, batch_rel_t.end_poid_id0, batch_rel_t.tables "
                                        + "from batch_t, batch_rel_t "
                                        + "where batch_t.poid_id0 = batch_rel_t.obj_id0 "
                                        + "and batch_t.status >= " + REL_START 
                                        + " and batch_t.status <= " + UPDATING;
                        PreparedStatement pStmt = connection.prepareStatement(query);
                        ResultSet rs = pStmt.executeQuery();
                        while (rs.next()) {
                                long objID0 = rs.getLong(1);
                                int status = rs.getInt(2);
                                // unscaledValue turns the numeric column into a BigInteger, and it
                                // equals the stored id when the value has scale 0.
                                BigInteger startPoidId0 = rs.getBigDecimal(3).unscaledValue();
                                BigInteger endPoidId0 = rs.getBigDecimal(4).unscaledValue();
                                String tableName = rs.getString(5);
                                RELLog.log(this, 8, "Found a running process: " + objID0 + 
                                                " with status: " + status, RELLog.CHILD_LOG);
                                // A RELException from this call, for example for an insert-phase
                                // status, ends the scan and leaves the remaining rows unchanged.
                                updateProcessToErrorState(connection, objID0, status, startPoidId0, endPoidId0, tableName);
                        }       
                        pStmt.close();
                        RELLog.log(this, 8, "Completed updating the sessions.", RELLog.CHILD_LOG);
                } catch (SQLException e) {
                        RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
                        throw new RELException(RELException.SQL_ERROR);
                }
        }

        // ================================================
        // Method to determine if the current process can start PREUPDATE. This function waits until all processes 
        // whose POID ranges overlap with that of the re-start process reach a state such that the re-start process
        // can safely start PREUPDATING. 
        // ================================================
        public boolean waitUntilAllProcessesFinishLoading(Connection connection, long retryInterval, long timeOut)
                        throws RELException {
                boolean timedOut = false;
                boolean processesWaiting = true;
                long current = 0;
                // endAt is computed once, so timeOut is one total budget shared by every process
                // waited on, not a limit per process.
                long endAt = System.currentTimeMillis() + timeOut;
                // The list is taken once, before any waiting, so sessions that start loading later
                // are not considered; it needs mBatchObjPoid set, because getProcessesInLoading
                // compares ids with it.
                Vector pList = getProcessesInLoading(connection);
                
                try {
                        // One prepared statement is reused for every poll of every process.
                        PreparedStatement pStmt = connection.prepareStatement("select status from batch_t where poid_id0 = ? ");
                        
                        // Search through the list of processes in the LOADING state and ensure that their POID
                        // range does not overlap with that of the re-start process.
                        for (int i = 0; i < pList.size(); i++) {
                                // A process with a start id equal to this session's is not waited
                                // on, because the test is strictly lower; once timedOut is set,
                                // every remaining process is skipped.
                                ProcessInfo pi = (ProcessInfo) pList.get(i);
                                // If the process belongs to the same partition set and has a lower start POID value then 
                                // it may be a possible threat; else ignore it.
                                if (mPartitionNumber == pi.mmPartitionNumber && !timedOut
                                                && pi.mmStartPoidId0.compareTo(mStartPoidId0) < 0) {
                                        processesWaiting = true;
                                        // Loop until the process either stops the loading phase, crashes or times out
                                        while (processesWaiting && !timedOut) {
                                                pStmt.setLong(1, pi.mmObjId0);
                                                ResultSet rs = pStmt.executeQuery();
                                                // The result of next() is not checked; if the
                                                // session's row has gone, getLong throws and the
                                                // method reports SQL_ERROR.
                                                rs.next();
                                                current = rs.getLong(1);
                                                // The wait ends when status is below 16 (complete or
                                                // an error state) or at least PREUPDATE_COMPLETE
                                                // 1536; for example, 1280 (PREUPDATING) keeps
                                                // waiting, while 8 (PREUPDATE_ERROR) or 4096 ends
                                                // the wait.
                                                if (current < REL_START || current >= PREUPDATE_COMPLETE) {
                                                        RELLog.log(this, 8, new StringBuffer(
                                                                        "Process passed the loading state; new status: "
                                                                                        + current).toString(), RELLog.CHILD_LOG);
                                                        processesWaiting = false;
                                                } else {
                                                        RELLog.log(this, 8, new StringBuffer(
                                                                        "Process still in loading state; status: " + current)
                                                                        .toString(), RELLog.CHILD_LOG);
                                                        // Once the deadline has passed, timedOut is set but
                                                        // the sleep below still runs once before the loop
                                                        // ends. For example, with timeOut 10000 and
                                                        // retryInterval 3000, polls happen at about 0, 3, 6,
                                                        // 9 and 12 s, then it sleeps until about 15 s.
                                                        if (System.currentTimeMillis() > endAt) {
                                                                RELLog.log(this, 4,
                                                                                "Timed out waiting for this process to get past the loading state.",
                                                                                RELLog.CHILD_LOG);
                                                                timedOut = true;
                                                        }
                                                        RELLog.log(this, 8, new StringBuffer(
                                                                        "Current time: " + System.currentTimeMillis()
                                                                                        + " is less than 'time out' time: " + endAt
                                                                                        + "; Sleeping for: " + retryInterval
                                                                                        + " milliseconds...").toString(), RELLog.CHILD_LOG);
                                                        Thread.sleep(retryInterval);
                                                }
                                        }
                                }
                        }
                        pStmt.close();
                        // true means every relevant process left the loading window before the
                        // deadline, which includes the case where none needed waiting for.
                        if (timedOut) {
                                return false;
                        } else {
                                return true;
                        }
                } catch (SQLException e) {
                        RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
                        throw new RELException(RELException.SQL_ERROR);
                } catch (InterruptedException e) {
                        RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
                        throw new RELException(RELException.INTERRUPTED_ERROR);
                }
        }

        // ================================================
        // Method to determine if the given REL session had an update error.
        // ================================================
        public boolean sessionHasUpdateError(Connection connection, long objID0) throws RELException {
                // Stays 0 (UPDATE_COMPLETE) when no row matches, so a missing session reports no
                // update error.
                int status = 0;
                try {
                        PreparedStatement pStmt = connection.prepareStatement("select status from batch_t where poid_id0 = ? ");
                        pStmt.setLong(1, objID0);
                        ResultSet rs = pStmt.executeQuery();
                        if (rs.next()) {
                                status = rs.getInt(1);
                        }
                        pStmt.close();
                } catch (SQLException e) {
                        RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
                        throw new RELException(RELException.SQL_ERROR);
                }

                // Only the exact value UPDATE_ERROR (2) counts; other error states such as
                // LOAD_ERROR return false.
                if (status == UPDATE_ERROR) {
                        return true;
                }
                return false;
        }

        // ================================================
        // Method to update the session object to the specified state.
        // ================================================
        public void updateSessionStatus(Connection connection, long objID0, int status) throws RELException {
                try {
                        // Completion stamps end_t, and every other status stamps mod_t instead,
                        // both in epoch seconds; if no row has this id, nothing is updated and no
                        // error is raised.
                        if (status == UPDATE_COMPLETE) {
                                PreparedStatement pStmt = connection
                                                .prepareStatement("update batch_t set status = ?, end_t = ? where poid_id0 = ? ");
                                pStmt.setInt(1, status);
                                pStmt.setLong(2, System.currentTimeMillis() / 1000);
                                pStmt.setLong(3, objID0);
                                pStmt.executeUpdate();
                                pStmt.close();
                        } else {
                                PreparedStatement pStmt = connection
                                                .prepareStatement("update batch_t set status = ?, mod_t = ? where poid_id0 = ? ");
                                pStmt.setInt(1, status);
                                pStmt.setLong(2, System.currentTimeMillis() / 1000);
                                pStmt.setLong(3, objID0);
                                pStmt.executeUpdate();
                                pStmt.close();
                        }
                } catch (SQLException e) {
                        RELLog.log(2, e.getMessage(), RELLog.ALL_LOGS);
                        throw new RELException(RELException.SQL_ERROR);
                }
        }

        // ================================================
        // Method to create a list of REL processes that are in the LOADING state.
        // ================================================
        private Vector<ProcessInfo> getProcessesInLoading(Connection connection) throws RELException {
                RELLog.log(this, 8, "Selecting processes in loading state...", RELLog.CHILD_LOG);
                try {
                        // This vector will contain all the detected REL processes
                        Vector pList = new Vector();
                        // Select all REL processes whose status indicates them to be in the loading phase. Ignore 
                        // the process itself.
                        String query = "select batch_t.poid_id0, batch_t.status,batch_rel_t.start_poid_id0,"
                                        + "batch_rel_t.partition_number from batch_t, batch_rel_t "
                                        + "where batch_t.poid_id0 = batch_rel_t.obj_id0 "
                                        + "and batch_t.status >= " + REL_START 
                                        + " and batch_t.status < " + PREUPDATE_COMPLETE + " "
                                        + "and batch_rel_t.start_poid_id0 != " + 0;
                        // The window 16..1535 covers the load, insert and preupdate states, not
                        // only LOADING; rows with start_poid_id0 0 are skipped, such as a session
                        // from createBatchObj that updateBatchObj has not yet given a range.
                        PreparedStatement pStmt = connection.prepareStatement(query);
                        ResultSet rs = pStmt.executeQuery();
                        while (rs.next()) {
                                ProcessInfo pi = new ProcessInfo();
                                pi.mmObjId0 = rs.getLong(1);
                                // Leaves out this handler's own session, which is why
                                // mBatchObjPoid must already be set.
                                if (pi.mmObjId0 != mBatchObjPoid.getId()) {
                                        // mmStatus is kept only for the log line;
                                        // waitUntilAllProcessesFinishLoading reads the live status
                                        // again from batch_t.
                                        pi.mmStatus = rs.getLong(2);
                                        pi.mmStartPoidId0 = rs.getBigDecimal(3).unscaledValue();
                                        pi.mmPartitionNumber = rs.getLong(4);
                                        pList.add(pi);
                                        RELLog.log(this, 8, new StringBuffer("Process found in loading state - " 
                                                        + pi).toString(), RELLog.CHILD_LOG);
                                }
                        }
                        pStmt.close();
                        
                        return pList;
                } catch (SQLException e) {
                        RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
                        throw new RELException(RELException.SQL_ERROR);
                }
        }

        // ================================================
        // Method to load an existing REL session into the REL memory.
        // ================================================
        private boolean searchBatchObj(FList inFList) throws RELException {
                RELLog.log(this, 8, "searchBatchObj input flist: " + inFList, RELLog.CHILD_LOG);
                try {
                        // Opcode 7 runs the search; an output with no RESULTS field is taken to
                        // mean that no session matched.
                        FList outFList = mPortalCtx.opcode(7, 0, inFList);
                        RELLog.log(this, 8, "searchBatchObj output flist: " + outFList, RELLog.CHILD_LOG);
                        
                        if (!outFList.hasField(FldResults.getInst())) {
                                return false;
                        }
                        
                        // Store the session details in the session handler.
                        FList result = outFList.getElement(FldResults.getInst(), 0);
                        // Only the RESULTS element with id 0 is read; the casts expect the
                        // REL_INFO range as BigDecimal and the partition and status as Integer,
                        // and throw ClassCastException otherwise.
                        FList relFList = (FList) result.get(FldRelInfo.getInst());
                        mStartPoidId0 = ((BigDecimal) relFList.get(FldStartPoidId0.getInst())).unscaledValue();
                        mEndPoidId0 = ((BigDecimal) relFList.get(FldEndPoidId0.getInst())).unscaledValue();
                        mPartitionNumber = ((Integer) relFList.get(FldPartitionNumber.getInst())).intValue();
                        mStatus = ((Integer) result.get(FldStatus.getInst())).intValue();
                        // The fields are assigned one at a time, so an exception partway through
                        // leaves the earlier ones replaced and mBatchObjPoid unchanged.
                        mBatchObjPoid = (Poid) result.get(FldPoid.getInst());
                } catch (EBufException e) {
                        RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
                        throw new RELException(RELException.OPCODE_OR_FLIST_ERROR);
                }

                return true;
        }

        // ================================================
        // Method to update the status of a process stored in the database to one based on its current state.
        // ================================================
        public void updateProcessToErrorState(Connection connection, long objID0, int status, BigInteger startPoidId0,
                        BigInteger endPoidId0, String tableName) throws RELException {
                
                // Get the DBType used.
                String DBType = mRelConfig.getDatabaseType();
                // Cleanup runs only on Oracle and for statuses 64..1280 (START_LOAD through
                // PREUPDATING), so sessions at REL_START or PRE_PROCESS, and those at
                // PREUPDATE_COMPLETE or later, keep their rows.
                if ((DBType.equals(RELConfig.ORACLE_DATABASE)) && (status >= START_LOAD) && (status <= PREUPDATING)) {
                        // Remove the rows loaded by the interrupted session along with its bookkeeping rows.
                        RELLog.log(this, 8, "Deleting loaded records from the database...", RELLog.ALL_LOGS);
                        // tableName is the session's tables string from batch_rel_t, and rows in
                        // its POID range are removed from those tables.
                        RELServices.deleteRowsInTables(connection, tableName, startPoidId0, endPoidId0, mRelConfig.getDatabaseType());
                        RELLog.log(this, 8, "Loaded records were deleted from the database.", RELLog.ALL_LOGS);

                        // Passing objID0 as both ends of the range limits the delete to this
                        // session's rows.
                        RELServices.deleteRows(connection, "rel_sub_processes_t", "obj_id0", BigInteger.valueOf(objID0),
                                        BigInteger.valueOf(objID0), mRelConfig.getDatabaseType());

                        System.out.println("**CHECK before deleteing rown from tmp_unprocessed_events_t");
                        RELServices.deleteRows(connection, "tmp_unprocessed_events_t", "session_obj_id0", BigInteger
                                        .valueOf(objID0), BigInteger.valueOf(objID0), mRelConfig.getDatabaseType());
                }

                // Change the status of the given session to an appropriate error state.
                switch (status) {
                // REL_START through LOADING become LOAD_ERROR on every database type.
                case REL_START:
                case PRE_PROCESS:
                case START_LOAD:
                case LOADING:
                        updateSessionStatus(connection, objID0, LOAD_ERROR);
                        break;
                case LOAD_COMPLETE:
                        // LOAD_COMPLETE becomes PREUPDATE_ERROR only on Oracle; on any other type
                        // the status is left unchanged.
                        if (DBType.equals(RELConfig.ORACLE_DATABASE)) {
                                updateSessionStatus(connection, objID0, PREUPDATE_ERROR);
                        }
                        break;
                // The insert states throw UNSUPPORTED_DBTYPE whatever the database type, after the
                // Oracle cleanup above has already deleted their rows, and batch_t is left
                // unchanged.
                case START_INSERT:
                case INSERTING:
                case INSERT_COMPLETE:
                        RELLog.log(this, 8, "DBType is not supported.", RELLog.ALL_LOGS);
                        throw new RELException(RELException.UNSUPPORTED_DBTYPE, new Object[] { DBType, RELConfig.ORACLE_DATABASE });
                case START_PREUPDATE:
                case PREUPDATING:
                        updateSessionStatus(connection, objID0, PREUPDATE_ERROR);
                        break;
                case PREUPDATE_COMPLETE:
                case START_UPDATE:
                case UPDATING:
                        updateSessionStatus(connection, objID0, UPDATE_ERROR);
                        break;
                // Any other value, such as an error state or UPDATE_COMPLETE, is only logged.
                default:
                        RELLog.log(this, 2, "An invalid status was found:" + status, RELLog.ALL_LOGS);
                }
        }

        // ================================================
        // Internal class to maintain information about processes that are in the LOADING state.
        // ================================================
        class ProcessInfo {
                /**
                 * Filled only by getProcessesInLoading; as a non-static inner class, each instance
                 * holds a reference to the handler that made it.
                 */
                public long mmObjId0;
                public long mmStatus;
                public BigInteger mmStartPoidId0;
                /**
                 * A long, which is compared with the int mPartitionNumber by widening.
                 */
                public long mmPartitionNumber;
                
                /**
                 * Formats the fields for the log lines that getProcessesInLoading writes.
                 */
                public String toString() {
                        return "obj_id0: " + mmObjId0 + ", status: " + mmStatus + ", start poid id: " + mmStartPoidId0
                                        + ", partition_number: " + mmPartitionNumber;
                }
        }
}
