-- The REL's own database objects (MariaDB's Oracle mode): its session and
-- thread tables and the packages pin_rel and pin_rel_tt. Errors are raised as
-- 20000 + n; the REL reports them as its component's code + n
-- (7000 pre-update, 8000 update, 10000 consistency check).
SET sql_mode = ORACLE;

CREATE TABLE batch_rel_t (obj_id0 BIGINT PRIMARY KEY, input_file_name VARCHAR2(1024), num_total_records INT,
  start_poid_id0 NUMBER(38), end_poid_id0 NUMBER(38), sequence_num INT, creation_process VARCHAR2(255),
  sender_name VARCHAR2(255), recipient_name VARCHAR2(255), partition_number INT, tables VARCHAR2(2000),
  sync_id NUMBER(38), INDEX (input_file_name));
CREATE TABLE rel_sub_processes_t (obj_id0 BIGINT, rec_id BIGINT, start_poid_id0 BIGINT, end_poid_id0 BIGINT,
  num_processed INT, num_sub_bal_processed INT, status INT, creation_process VARCHAR2(255),
  tables VARCHAR2(2000), name VARCHAR2(255), batch_size INT, parameters VARCHAR2(255),
  status_msg VARCHAR2(2000), PRIMARY KEY (obj_id0, rec_id));
CREATE TABLE rel_event_extract_sync_t (session_id BIGINT, batch_type INT, count INT);
INSERT INTO rel_event_extract_sync_t VALUES (-999, 0, 0);
CREATE TABLE tmp_unprocessed_events_t (poid_db INT, poid_id0 BIGINT PRIMARY KEY, poid_type VARCHAR2(255),
  account_obj_db INT, account_obj_id0 BIGINT, session_obj_db INT, session_obj_id0 BIGINT, element_id INT,
  start_poid_id0 BIGINT, end_poid_id0 BIGINT, INDEX (session_obj_id0));
COMMIT;

DELIMITER /
CREATE PACKAGE pin_rel AS
  PROCEDURE pin_rel_db_consistency_chk(p_tables VARCHAR2, p_separator VARCHAR2);
  PROCEDURE pin_rel_pre_updater_sp(p_session BIGINT, p_thread BIGINT, p_batch_size INT,
    p_use_end_time INT, p_rc OUT INT);
  PROCEDURE pin_rel_updater_sp(p_session BIGINT, p_thread BIGINT, p_batch_size INT, p_increment_by INT,
    p_use_end_time INT, p_single_row INT, p_rc OUT INT);
END;
/
CREATE PACKAGE BODY pin_rel AS

  -- Each table of the list must exist and have its indexes.
  PROCEDURE pin_rel_db_consistency_chk(p_tables VARCHAR2, p_separator VARCHAR2) AS
    v_rest VARCHAR2(4000) := p_tables;
    v_table VARCHAR2(255);
    v_pos INT;
    v_count INT;
    v_msg VARCHAR2(512);
  BEGIN
    WHILE LENGTH(v_rest) > 0 LOOP
      v_pos := INSTR(v_rest, p_separator);
      IF v_pos = 0 THEN
        v_table := v_rest;
        v_rest := NULL;
      ELSE
        v_table := SUBSTR(v_rest, 1, v_pos - 1);
        v_rest := SUBSTR(v_rest, v_pos + LENGTH(p_separator));
      END IF;
      SELECT COUNT(*) INTO v_count FROM information_schema.tables
        WHERE table_schema = DATABASE() AND table_name = LOWER(v_table);
      IF v_count = 0 THEN
        v_msg := 'The table ' || v_table || ' does not exist.';
        SIGNAL SQLSTATE '45000' SET MYSQL_ERRNO = 20001, MESSAGE_TEXT = v_msg;
      END IF;
      SELECT COUNT(*) INTO v_count FROM information_schema.statistics
        WHERE table_schema = DATABASE() AND table_name = LOWER(v_table);
      IF v_count = 0 THEN
        v_msg := 'The table ' || v_table || ' has no index.';
        SIGNAL SQLSTATE '45000' SET MYSQL_ERRNO = 20002, MESSAGE_TEXT = v_msg;
      END IF;
    END LOOP;
  END;

  -- Marks the thread's row failed (102) with the message, and raises 20000 + n.
  PROCEDURE fail(p_session BIGINT, p_thread BIGINT, p_code INT, p_msg VARCHAR2) AS
  BEGIN
    ROLLBACK;
    UPDATE rel_sub_processes_t SET status = 102, status_msg = p_msg
      WHERE obj_id0 = p_session AND rec_id = p_thread;
    COMMIT;
    SIGNAL SQLSTATE '45000' SET MYSQL_ERRNO = p_code, MESSAGE_TEXT = p_msg;
  END;

  -- The thread's range, or 20002 when rel_sub_processes_t has none.
  PROCEDURE get_range(p_session BIGINT, p_thread BIGINT, p_start OUT BIGINT, p_end OUT BIGINT,
    p_status OUT INT, p_done OUT INT, p_sub_bals OUT INT) AS
    v_msg VARCHAR2(512);
  BEGIN
    SELECT start_poid_id0, end_poid_id0, status, NVL(num_processed, 0), NVL(num_sub_bal_processed, 0)
      INTO p_start, p_end, p_status, p_done, p_sub_bals
      FROM rel_sub_processes_t WHERE obj_id0 = p_session AND rec_id = p_thread;
  EXCEPTION WHEN NO_DATA_FOUND THEN
    v_msg := 'No range in rel_sub_processes_t for session ' || p_session || ' thread ' || p_thread;
    SIGNAL SQLSTATE '45000' SET MYSQL_ERRNO = 20002, MESSAGE_TEXT = v_msg;
  END;

  -- Every event of the range must belong to an existing account (20001).
  PROCEDURE pin_rel_pre_updater_sp(p_session BIGINT, p_thread BIGINT, p_batch_size INT,
    p_use_end_time INT, p_rc OUT INT) AS
    v_start BIGINT;
    v_end BIGINT;
    v_status INT;
    v_done INT;
    v_sub_bals INT;
    v_count INT;
  BEGIN
    p_rc := 0;
    get_range(p_session, p_thread, v_start, v_end, v_status, v_done, v_sub_bals);
    UPDATE rel_sub_processes_t SET status = 104 WHERE obj_id0 = p_session AND rec_id = p_thread;
    COMMIT;
    v_done := 0;
    START TRANSACTION;
    FOR e IN (SELECT poid_id0, account_obj_id0 FROM event_t
              WHERE poid_id0 BETWEEN v_start AND v_end ORDER BY poid_id0) LOOP
      SELECT COUNT(*) INTO v_count FROM account_t WHERE poid_id0 = e.account_obj_id0;
      IF v_count = 0 THEN
        fail(p_session, p_thread, 20001, 'The account ' || e.account_obj_id0 || ' of the event '
          || e.poid_id0 || ' does not exist.');
      END IF;
      v_done := v_done + 1;
      IF MOD(v_done, p_batch_size) = 0 THEN
        UPDATE rel_sub_processes_t SET num_processed = v_done WHERE obj_id0 = p_session AND rec_id = p_thread;
        COMMIT;
        START TRANSACTION;
      END IF;
    END LOOP;
    UPDATE rel_sub_processes_t SET status = 100, num_processed = v_done
      WHERE obj_id0 = p_session AND rec_id = p_thread;
    COMMIT;
  END;

  -- Adds each balance impact of the range's events to the sub-balance of the
  -- account's balance group, committing every p_batch_size events; a rerun
  -- resumes after the last committed batch, and a done range (100) is skipped.
  PROCEDURE pin_rel_updater_sp(p_session BIGINT, p_thread BIGINT, p_batch_size INT, p_increment_by INT,
    p_use_end_time INT, p_single_row INT, p_rc OUT INT) AS
    v_start BIGINT;
    v_end BIGINT;
    v_status INT;
    v_done INT;
    v_sub_bals INT;
    v_seen INT := 0;
    v_bal_grp BIGINT;
  BEGIN
    p_rc := 0;
    get_range(p_session, p_thread, v_start, v_end, v_status, v_done, v_sub_bals);
    IF v_status = 100 THEN
      RETURN;
    END IF;
    UPDATE rel_sub_processes_t SET status = 104, status_msg = NULL WHERE obj_id0 = p_session AND rec_id = p_thread;
    COMMIT;
    START TRANSACTION;
    FOR e IN (SELECT poid_id0, account_obj_id0 FROM event_t
              WHERE poid_id0 BETWEEN v_start AND v_end ORDER BY poid_id0) LOOP
      v_seen := v_seen + 1;
      IF v_seen > v_done THEN
        SELECT MAX(poid_id0) INTO v_bal_grp FROM bal_grp_t WHERE account_obj_id0 = e.account_obj_id0;
        IF v_bal_grp IS NULL THEN
          fail(p_session, p_thread, 20001, 'The account ' || e.account_obj_id0 || ' of the event '
            || e.poid_id0 || ' has no balance group.');
        END IF;
        FOR i IN (SELECT resource_id, amount FROM event_bal_impacts_t WHERE obj_id0 = e.poid_id0) LOOP
          INSERT INTO bal_grp_sub_bals_t (obj_id0, rec_id, current_bal) VALUES (v_bal_grp, i.resource_id, i.amount)
            ON DUPLICATE KEY UPDATE current_bal = current_bal + i.amount;
          v_sub_bals := v_sub_bals + 1;
        END LOOP;
        v_done := v_done + 1;
        IF MOD(v_done, p_batch_size) = 0 THEN
          UPDATE rel_sub_processes_t SET num_processed = v_done, num_sub_bal_processed = v_sub_bals
            WHERE obj_id0 = p_session AND rec_id = p_thread;
          COMMIT;
          START TRANSACTION;
        END IF;
      END IF;
    END LOOP;
    UPDATE rel_sub_processes_t SET status = 100, num_processed = v_done, num_sub_bal_processed = v_sub_bals
      WHERE obj_id0 = p_session AND rec_id = p_thread;
    COMMIT;
  END;
END;
/
CREATE PACKAGE pin_rel_tt AS
  PROCEDURE pin_rel_tt_updater_sp(p_session BIGINT, p_thread BIGINT, p_batch_size INT, p_increment_by INT,
    p_use_end_time INT, p_rc OUT INT);
END;
/
CREATE PACKAGE BODY pin_rel_tt AS
  -- The update of pin_rel.pin_rel_updater_sp, run on the data store, with a
  -- DBMS_OUTPUT line per range.
  PROCEDURE pin_rel_tt_updater_sp(p_session BIGINT, p_thread BIGINT, p_batch_size INT, p_increment_by INT,
    p_use_end_time INT, p_rc OUT INT) AS
  BEGIN
    dbms_output.put_line('pin_rel_tt_updater_sp: session ' || p_session || ' thread ' || p_thread || ' started');
    pin_rel.pin_rel_updater_sp(p_session, p_thread, p_batch_size, p_increment_by, p_use_end_time, 0, p_rc);
    dbms_output.put_line('pin_rel_tt_updater_sp: session ' || p_session || ' thread ' || p_thread
      || ' done, return code ' || p_rc);
  END;
END;
/
DELIMITER ;
