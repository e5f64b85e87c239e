-- Custom programs of the app, copied to the device as the cusprogram database on first run.
-- cuselement.temp1 is the period of an element in seconds and temp2 its colour (0b + three bits).
PRAGMA user_version = 1;
BEGIN;
CREATE TABLE cusprogram (cus_id INTEGER PRIMARY KEY AUTOINCREMENT, cus_name TEXT);
CREATE TABLE cuselement (ele_id INTEGER PRIMARY KEY AUTOINCREMENT, cus_id INTEGER, name TEXT, freq TEXT, ref_id TEXT, temp1 TEXT, temp2 TEXT);
.read basicprogram.sql
COMMIT;
