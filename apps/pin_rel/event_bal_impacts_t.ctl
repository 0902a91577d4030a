-- Control file of event_bal_impacts_t: one balance impact per bulk file line.
LOAD DATA
APPEND
INTO TABLE event_bal_impacts_t
FIELDS TERMINATED BY X'09'
TRAILING NULLCOLS
(
obj_id0 INTEGER EXTERNAL,
account_obj_db INTEGER EXTERNAL,
account_obj_id0 INTEGER EXTERNAL,
account_obj_type VIRTUAL_CHAR,
account_obj_rev FILLER,
start_t FILLER,
end_t FILLER,
resource_id INTEGER EXTERNAL,
amount DECIMAL EXTERNAL
)
