-- Stand-in for the billing system's Oracle database (billing core): the
-- objects that pin_rel reads and writes, in MariaDB's Oracle mode, and base
-- data. Loaded fresh by stubs/db/start; the REL's own objects follow from
-- apps/pin_rel/pin_rel.sql.
DROP DATABASE IF EXISTS pin;
CREATE DATABASE pin;
CREATE USER IF NOT EXISTS pin@'127.0.0.1' IDENTIFIED BY 'pin';
CREATE USER IF NOT EXISTS pin@localhost IDENTIFIED BY 'pin';
GRANT ALL ON pin.* TO pin@'127.0.0.1';
GRANT ALL ON pin.* TO pin@localhost;
USE pin;
SET sql_mode = ORACLE;

CREATE TABLE account_t (poid_db INT NOT NULL, poid_id0 BIGINT PRIMARY KEY, poid_type VARCHAR2(255),
  poid_rev INT DEFAULT 0, account_no VARCHAR2(60));
CREATE TABLE service_t (poid_db INT NOT NULL, poid_id0 BIGINT PRIMARY KEY, poid_type VARCHAR2(255),
  poid_rev INT DEFAULT 0, account_obj_db INT, account_obj_id0 BIGINT, login VARCHAR2(255));
CREATE TABLE bal_grp_t (poid_db INT NOT NULL, poid_id0 BIGINT PRIMARY KEY, poid_type VARCHAR2(255),
  poid_rev INT DEFAULT 0, account_obj_db INT, account_obj_id0 BIGINT, INDEX (account_obj_id0));
CREATE TABLE bal_grp_sub_bals_t (obj_id0 BIGINT, rec_id INT, current_bal NUMBER(20,6) DEFAULT 0,
  PRIMARY KEY (obj_id0, rec_id));
CREATE TABLE batch_t (poid_db INT NOT NULL, poid_id0 BIGINT PRIMARY KEY, poid_type VARCHAR2(255),
  poid_rev INT DEFAULT 0, created_t BIGINT, mod_t BIGINT, account_obj_db INT, account_obj_id0 BIGINT,
  account_obj_type VARCHAR2(255), program_name VARCHAR2(255), start_t BIGINT, end_t BIGINT, status INT);
CREATE TABLE data_t (poid_db INT NOT NULL, poid_id0 BIGINT PRIMARY KEY, poid_type VARCHAR2(255),
  poid_rev INT DEFAULT 0, name VARCHAR2(255));
CREATE TABLE rerel_balgrp_item_map_t (session_obj_id0 BIGINT, bal_grp_obj_id0 BIGINT, item_obj_id0 BIGINT);

-- Events: range-partitioned on poid_id0; delayed events (partition set bits
-- from 2^60) go to PARTITION_LAST.
CREATE TABLE event_t (poid_db INT, poid_id0 BIGINT PRIMARY KEY, poid_type VARCHAR2(255), poid_type_id INT,
  poid_rev INT DEFAULT 0, created_t BIGINT, mod_t BIGINT, start_t BIGINT, end_t BIGINT,
  account_obj_db INT, account_obj_id0 BIGINT, account_obj_type VARCHAR2(255), account_obj_type_id INT,
  account_obj_rev INT, session_obj_db INT, session_obj_id0 BIGINT, session_obj_type VARCHAR2(255),
  session_obj_rev INT, userid_db INT, userid_id0 BIGINT, userid_type VARCHAR2(255), userid_rev INT,
  sys_descr VARCHAR2(255), program_name VARCHAR2(255), INDEX (account_obj_id0))
  PARTITION BY RANGE (poid_id0) (
    PARTITION PARTITION_LAST_PIN VALUES LESS THAN (1152921504606846976),
    PARTITION PARTITION_LAST VALUES LESS THAN (MAXVALUE));
CREATE TABLE event_bal_impacts_t (obj_id0 BIGINT, rec_id INT DEFAULT 0, account_obj_db INT,
  account_obj_id0 BIGINT, account_obj_type VARCHAR2(255), account_obj_type_id INT, resource_id INT,
  amount NUMBER(20,6), PRIMARY KEY (obj_id0, rec_id));

CREATE SEQUENCE poid_ids2 START WITH 1000 INCREMENT BY 2 NOCACHE;
CREATE VIEW user_sequences AS SELECT 'POID_IDS2' sequence_name, `increment` increment_by FROM poid_ids2;
CREATE VIEW user_tab_partitions AS SELECT UPPER(table_name) table_name, UPPER(partition_name) partition_name,
  partition_description high_value FROM information_schema.partitions
  WHERE table_schema = DATABASE() AND partition_name IS NOT NULL;

-- The settings row of pin_virtual_columns: 1 turns virtual columns on.
CREATE TABLE virtual_columns_settings_t (vc_enabled INT);
INSERT INTO virtual_columns_settings_t VALUES (0);

DELIMITER /
CREATE PACKAGE pin_sequence AS
  PROCEDURE get_new_poid_id_range(p_count BIGINT, p_start OUT BIGINT, p_end OUT BIGINT,
    p_increment_by OUT INT, p_partition_mode OUT INT, p_storable_class VARCHAR2);
END;
/
CREATE PACKAGE BODY pin_sequence AS
  -- Reserves p_count ids of poid_ids2; partition mode 1 (by day) for events.
  PROCEDURE get_new_poid_id_range(p_count BIGINT, p_start OUT BIGINT, p_end OUT BIGINT,
    p_increment_by OUT INT, p_partition_mode OUT INT, p_storable_class VARCHAR2) AS
    v_lock INT;
  BEGIN
    SELECT increment_by INTO p_increment_by FROM user_sequences;
    v_lock := GET_LOCK('POID_IDS2', 60);
    p_start := poid_ids2.nextval;
    p_end := p_start + (p_count - 1) * p_increment_by;
    IF p_count > 1 THEN
      EXECUTE IMMEDIATE 'DO SETVAL(poid_ids2, ' || p_end || ')';
    END IF;
    v_lock := RELEASE_LOCK('POID_IDS2');
    IF p_storable_class LIKE '/event%' THEN
      p_partition_mode := 1;
    ELSE
      p_partition_mode := -1;
    END IF;
  END;
END;
/
CREATE PACKAGE pin_virtual_columns AS
  FUNCTION is_vc_enabled(p_class VARCHAR2) RETURN INT;
END;
/
CREATE PACKAGE BODY pin_virtual_columns AS
  FUNCTION is_vc_enabled(p_class VARCHAR2) RETURN INT AS
    v_enabled INT;
  BEGIN
    SELECT MAX(vc_enabled) INTO v_enabled FROM virtual_columns_settings_t;
    RETURN NVL(v_enabled, 0);
  END;
END;
/
-- DBMS_OUTPUT: the session's lines, kept while enabled.
CREATE PACKAGE dbms_output AS
  PROCEDURE enable(p_buffer_size INT);
  PROCEDURE disable;
  PROCEDURE put_line(p_line VARCHAR2);
  PROCEDURE get_buffer(p_max_bytes INT, p_done OUT INT, p_buffer OUT VARCHAR2);
END;
/
CREATE PACKAGE BODY dbms_output AS
  v_enabled INT := 0;
  v_lines VARCHAR2(32000);
  PROCEDURE enable(p_buffer_size INT) AS BEGIN v_enabled := 1; END;
  PROCEDURE disable AS BEGIN v_enabled := 0; v_lines := NULL; END;
  PROCEDURE put_line(p_line VARCHAR2) AS
  BEGIN
    IF v_enabled = 1 THEN
      v_lines := v_lines || p_line || CHR(10);
    END IF;
  END;
  PROCEDURE get_buffer(p_max_bytes INT, p_done OUT INT, p_buffer OUT VARCHAR2) AS
  BEGIN
    p_buffer := v_lines;
    v_lines := NULL;
    p_done := 1;
  END;
END;
/
DELIMITER ;

-- Base data: the root account and the admin service of infranet.connection,
-- and three customer accounts, each with a balance group.
INSERT INTO account_t VALUES (1, 1, '/account', 0, 'ROOT');
INSERT INTO service_t VALUES (1, 2, '/service/admin_client', 0, 1, 1, 'root.0.0.0.1');
INSERT INTO data_t VALUES (1, 1, '/data/sequence_lock', 0, 'POID_IDS2');
INSERT INTO account_t VALUES (1, 10001, '/account', 0, 'ACC-10001');
INSERT INTO account_t VALUES (1, 10002, '/account', 0, 'ACC-10002');
INSERT INTO account_t VALUES (1, 10003, '/account', 0, 'ACC-10003');
INSERT INTO bal_grp_t VALUES (1, 20001, '/balance_group', 0, 1, 10001);
INSERT INTO bal_grp_t VALUES (1, 20002, '/balance_group', 0, 1, 10002);
INSERT INTO bal_grp_t VALUES (1, 20003, '/balance_group', 0, 1, 10003);
COMMIT;
