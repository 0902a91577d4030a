-- Control file of event_t for the /event/delayed/session/gprs bulk files
-- (poid id, account poid as db, id0, type, rev, start_t, end_t, resource id,
-- amount). pin_rel rewrites the constants, the table and the partition.
LOAD DATA
APPEND
INTO TABLE event_t
PARTITION (partition_last)
FIELDS TERMINATED BY X'09'
TRAILING NULLCOLS
(
poid_id0 INTEGER EXTERNAL,
account_obj_db INTEGER EXTERNAL,
account_obj_id0 INTEGER EXTERNAL,
account_obj_type VIRTUAL_CHAR,
account_obj_rev INTEGER EXTERNAL,
start_t INTEGER EXTERNAL,
end_t INTEGER EXTERNAL,
resource_id FILLER,
amount FILLER,
created_t CONSTANT '0',
mod_t CONSTANT '0',
poid_db CONSTANT '0',
poid_type VIRTUAL_CONSTANT '/event',
poid_rev CONSTANT '0',
sys_descr CONSTANT '-',
session_obj_db CONSTANT '0',
session_obj_id0 CONSTANT '0',
session_obj_type CONSTANT '/batch/rel',
session_obj_rev CONSTANT '0',
userid_db CONSTANT '0',
userid_id0 CONSTANT '0',
userid_type CONSTANT '/service',
userid_rev CONSTANT '0',
program_name CONSTANT '-'
)
