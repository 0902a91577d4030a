package com.portal.pcm;

import com.portal.pcm.fields.FldAccountObj;
import com.portal.pcm.fields.FldArgs;
import com.portal.pcm.fields.FldCreationProcess;
import com.portal.pcm.fields.FldElementId;
import com.portal.pcm.fields.FldEndPoidId0;
import com.portal.pcm.fields.FldEndT;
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
import com.portal.pcm.fields.FldSessionObj;
import com.portal.pcm.fields.FldStartPoidId0;
import com.portal.pcm.fields.FldStartT;
import com.portal.pcm.fields.FldStatus;
import com.portal.pcm.fields.FldSyncId;
import com.portal.pcm.fields.FldTables;
import com.portal.pcm.fields.FldVirtualT;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the PCM API's connection to the CM, the billing server, which
 * is not to be had. connect() reads infranet.connection
 * (pcp://login.0.0.0.db:password@host:port/service_type id) for the database
 * number and the user's service, and keeps the objects in the REL's database
 * (infranet.rel.dbname, userid, password). Served opcodes: 1 create
 * (/batch/rel, /tmp_unprocessed_events), 4 read the account of a service,
 * 7 search /batch/rel by input file name, 38 the virtual time (this clock).
 */
public class PortalContext {

	private static final Pattern CONNECTION = Pattern.compile("pcp://[^.]*\\.0\\.0\\.0\\.(\\d+):[^@]*@\\S*?(/[\\w/]+)\\s+(\\d+)");

	private Connection mConn;
	private long mDb;
	private Poid mUser;

	static Properties readProperties() throws IOException {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream("Infranet.properties")) {
			props.load(in);
		}
		return props;
	}

	public void connect() throws EBufException {
		try {
			Properties props = readProperties();
			Matcher m = CONNECTION.matcher(props.getProperty("infranet.connection", "").trim());
			if (!m.matches()) {
				throw new IOException("infranet.connection is not pcp://login.0.0.0.db:password@host:port/type id");
			}
			mDb = Long.parseLong(m.group(1));
			mUser = new Poid(mDb, Long.parseLong(m.group(3)), m.group(2));
			mConn = DatabaseConnection.createOracleConnection(props.getProperty("infranet.rel.dbname", ""),
					props.getProperty("infranet.rel.userid", "").trim(),
					props.getProperty("infranet.rel.password", "").trim());
			readAccount(mUser);
		} catch (IOException | SQLException e) {
			throw new EBufException("connect: " + e.getMessage(), e);
		}
	}

	public void close(boolean closeConnection) throws EBufException {
		try {
			mConn.close();
		} catch (SQLException e) {
			throw new EBufException("close: " + e.getMessage(), e);
		}
	}

	public long getCurrentDB() {
		return mDb;
	}

	public Poid getUserID() {
		return mUser;
	}

	public FList opcode(int opcode, int flags, FList in) throws EBufException {
		try {
			FList out = new FList();
			Poid poid = (Poid) in.get(FldPoid.getInst());
			switch (opcode) {
			case 1:
				poid = create(poid, in);
				break;
			case 4:
				out.set(FldAccountObj.getInst(), readAccount(poid));
				break;
			case 7:
				FList args = (FList) in.getElement(FldArgs.getInst(), 1).get(FldRelInfo.getInst());
				search((String) args.get(FldInputFileName.getInst()), out);
				break;
			case 38:
				out.set(FldVirtualT.getInst(), new Date());
				break;
			default:
				throw new SQLException("opcode " + opcode + " is not served by the CM stand-in");
			}
			out.set(FldPoid.getInst(), poid);
			return out;
		} catch (SQLException e) {
			throw new EBufException("opcode " + opcode + ": " + e.getMessage(), e);
		}
	}

	private Poid readAccount(Poid service) throws SQLException {
		PreparedStatement ps = mConn.prepareStatement(
				"select account_obj_db, account_obj_id0 from service_t where poid_id0 = ? and poid_type = ?");
		ps.setLong(1, service.getId());
		ps.setString(2, service.getType());
		try (ResultSet rs = ps.executeQuery()) {
			if (!rs.next()) {
				throw new SQLException("no object " + service);
			}
			return new Poid(rs.getLong(1), rs.getLong(2), "/account");
		} finally {
			ps.close();
		}
	}

	private Poid create(Poid poid, FList in) throws SQLException {
		CallableStatement call = mConn.prepareCall("{call pin_sequence.get_new_poid_id_range(1,?,?,?,?,?)}");
		call.registerOutParameter(1, Types.BIGINT);
		call.registerOutParameter(2, Types.BIGINT);
		call.registerOutParameter(3, Types.INTEGER);
		call.registerOutParameter(4, Types.INTEGER);
		call.setString(5, poid.getType());
		call.execute();
		Poid created = new Poid(poid.getDb(), call.getLong(1), poid.getType());
		call.close();
		Poid account = (Poid) in.get(FldAccountObj.getInst());
		if (poid.getType().equals("/batch/rel")) {
			FList rel = (FList) in.get(FldRelInfo.getInst());
			long now = System.currentTimeMillis() / 1000;
			insert("insert into batch_t (poid_db, poid_id0, poid_type, poid_rev, created_t, mod_t, account_obj_db,"
					+ " account_obj_id0, account_obj_type, program_name, start_t, end_t, status)"
					+ " values (?,?,?,0,?,?,?,?,?,?,?,?,?)", created.getDb(), created.getId(), created.getType(), now,
					now, account.getDb(), account.getId(), account.getType(), in.get(FldProgramName.getInst()),
					((Date) in.get(FldStartT.getInst())).getTime() / 1000,
					((Date) in.get(FldEndT.getInst())).getTime() / 1000, in.get(FldStatus.getInst()));
			insert("insert into batch_rel_t (obj_id0, input_file_name, num_total_records, start_poid_id0,"
					+ " end_poid_id0, sequence_num, creation_process, sender_name, recipient_name, partition_number,"
					+ " tables, sync_id) values (?,?,?,?,?,?,?,?,?,?,?,?)", created.getId(),
					rel.get(FldInputFileName.getInst()), rel.get(FldNumTotalRecords.getInst()),
					rel.get(FldStartPoidId0.getInst()), rel.get(FldEndPoidId0.getInst()),
					rel.get(FldSequenceNum.getInst()), rel.get(FldCreationProcess.getInst()),
					rel.get(FldSender.getInst()), rel.get(FldRecipient.getInst()),
					rel.get(FldPartitionNumber.getInst()), rel.get(FldTables.getInst()), rel.get(FldSyncId.getInst()));
		} else if (poid.getType().equals("/tmp_unprocessed_events")) {
			Poid session = (Poid) in.get(FldSessionObj.getInst());
			insert("insert into tmp_unprocessed_events_t (poid_db, poid_id0, poid_type, account_obj_db,"
					+ " account_obj_id0, session_obj_db, session_obj_id0, element_id, start_poid_id0, end_poid_id0)"
					+ " values (?,?,?,?,?,?,?,?,?,?)", created.getDb(), created.getId(), created.getType(),
					account.getDb(), account.getId(), session.getDb(), session.getId(),
					in.get(FldElementId.getInst()), in.get(FldStartPoidId0.getInst()),
					in.get(FldEndPoidId0.getInst()));
		} else {
			throw new SQLException("the CM stand-in does not create " + poid.getType());
		}
		return created;
	}

	private void insert(String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = mConn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	private void search(String inputFileName, FList out) throws SQLException {
		PreparedStatement ps = mConn.prepareStatement("select b.poid_db, b.poid_id0, b.status, r.start_poid_id0,"
				+ " r.end_poid_id0, r.partition_number from batch_t b, batch_rel_t r where b.poid_id0 = r.obj_id0"
				+ " and b.poid_type = '/batch/rel' and r.input_file_name = ? order by b.poid_id0 desc");
		ps.setString(1, inputFileName);
		try (ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				FList result = new FList();
				FList rel = new FList();
				result.set(FldPoid.getInst(), new Poid(rs.getLong(1), rs.getLong(2), "/batch/rel"));
				result.set(FldStatus.getInst(), rs.getInt(3));
				rel.set(FldStartPoidId0.getInst(), rs.getBigDecimal(4));
				rel.set(FldEndPoidId0.getInst(), rs.getBigDecimal(5));
				rel.set(FldPartitionNumber.getInst(), rs.getInt(6));
				result.set(FldRelInfo.getInst(), rel);
				out.setElement(FldResults.getInst(), 0, result);
			}
		} finally {
			ps.close();
		}
	}
}
