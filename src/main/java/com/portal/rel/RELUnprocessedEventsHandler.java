/*
 * Records ranges of event poids as /tmp_unprocessed_events objects and later deletes rows of the
 * matching table over a JDBC connection that the caller owns and that is never closed here.
 * createTmpObj reads the current user's account through opcode 4, then creates the object through
 * opcode 1, tagging it with the batch poid as its session. cleanUp and deleteRows run plain DELETE
 * statements on that table. Opcode failures become OPCODE_OR_FLIST_ERROR and SQL failures become
 * SQL_ERROR, after the original message is logged to all logs.
 */
package com.portal.rel;

import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Poid;
import com.portal.pcm.PortalContext;
import com.portal.pcm.fields.FldAccountObj;
import com.portal.pcm.fields.FldElementId;
import com.portal.pcm.fields.FldEndPoidId0;
import com.portal.pcm.fields.FldPoid;
import com.portal.pcm.fields.FldSessionObj;
import com.portal.pcm.fields.FldStartPoidId0;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class RELUnprocessedEventsHandler {

	public static final String TABLE_NAME = "tmp_unprocessed_events_t";

	public static final String SESSION_OBJ_ID0_COL = "session_obj_id0";

	private static final String START_POID_COL = "start_poid_id0";

	private static final String END_POID_COL = "end_poid_id0";
	
	private PortalContext mPortalCtx;

	private Poid mBatchObjPoid;

	private Connection mConnection;


	public RELUnprocessedEventsHandler(PortalContext ctx, Poid batchObjPoid, Connection cn){

		this.mPortalCtx = ctx;
		this.mBatchObjPoid = batchObjPoid;
		this.mConnection = cn;		
	}


	/**
	 * Each call creates one object holding the range startPoid..endPoid for processId; the start
	 * and end values are converted to BigDecimal with scale 0, so their exact values are kept.
	 */
	public void createTmpObj(long processId, BigInteger startPoid, BigInteger endPoid) throws RELException {

		try{

			FList iFlist = new FList();

			// create the input flist for the create object call:
			Poid tmpPoid = new Poid(this.mPortalCtx.getCurrentDB(), -1, "/tmp_unprocessed_events");
			iFlist.set(FldPoid.getInst(), tmpPoid);
			iFlist.set(FldElementId.getInst(), (int)processId);
			iFlist.set(FldStartPoidId0.getInst(), new BigDecimal(startPoid));
			iFlist.set(FldEndPoidId0.getInst(), new BigDecimal(endPoid));

			// we need the account poid
			Poid userPoid = this.mPortalCtx.getUserID();
			// The read asks for FldAccountObj of the user poid, so the reply carries the account
			// to stamp on the new object.
			FList iFlistTmp = new FList();
			iFlistTmp.set(FldPoid.getInst(), userPoid);
			iFlistTmp.set(FldAccountObj.getInst(), userPoid);
			// opcode 4: read fields
			FList oFlistTmp = this.mPortalCtx.opcode(4, 0, iFlistTmp);
			Poid accountPoid = (Poid)oFlistTmp.getField(FldAccountObj.getInst());

			iFlist.set(FldAccountObj.getInst(), accountPoid);
			iFlist.set(FldSessionObj.getInst(), this.mBatchObjPoid);

			RELLog.log(this, 8, 
					"CreateTmpObj input flist: " + iFlist, RELLog.CHILD_LOG);
			// opcode 1: create object
			FList oFlist = this.mPortalCtx.opcode(1, 0, iFlist);
			RELLog.log(this, 8, 
					"CreateTmpObj output flist: " + oFlist, RELLog.CHILD_LOG);
		}
		catch (EBufException e){

			RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
			// Only the error code travels with the thrown exception; the EBufException text
			// survives only in the log above.
			throw new RELException(RELException.OPCODE_OR_FLIST_ERROR);
		}

	}

	public void cleanUp() throws RELException {

		// Removes empty ranges, for example a row with start 500 and end 400.
		String query = "DELETE FROM " + TABLE_NAME + " WHERE " +
		START_POID_COL + " > " + END_POID_COL;
		RELLog.log(this, 8, query, RELLog.CHILD_LOG);
		try (PreparedStatement pstmt = this.mConnection.prepareStatement(query)) {
			pstmt.executeUpdate();
		}
		catch (SQLException e) {

			RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.SQL_ERROR);
		}  
	}


	public void deleteRows(String colName, long value) throws RELException {

		// For example, session_obj_id0 and 12345 give DELETE FROM tmp_unprocessed_events_t WHERE
		// session_obj_id0 = 12345.
		String query = "DELETE FROM " + TABLE_NAME + " WHERE " +
		colName + " = " + value;
		RELLog.log(this, 8, query, RELLog.CHILD_LOG);
		try (Statement stmt = this.mConnection.createStatement()) {
			stmt.executeUpdate(query);
		}
		catch (SQLException e) {

			RELLog.log(this, 2, e.getMessage(), RELLog.ALL_LOGS);
			throw new RELException(RELException.SQL_ERROR);
		}  
	}
	
}
