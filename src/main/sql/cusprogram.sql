-- Custom programs of the app, copied to the device as the cusprogram database on first run.
-- cuselement.temp1 is the period of an element in seconds and temp2 its colour (0b + three bits).
PRAGMA user_version = 1;
BEGIN;
CREATE TABLE cusprogram (cus_id INTEGER PRIMARY KEY AUTOINCREMENT, cus_name TEXT);
CREATE TABLE cuselement (ele_id INTEGER PRIMARY KEY AUTOINCREMENT, cus_id INTEGER, name TEXT, freq TEXT, ref_id TEXT, temp1 TEXT, temp2 TEXT);
-- Basic programs 1 to 8: the frequencies, colours (0b + red, green, blue bits) and periods (s) they upload.
CREATE TABLE basicprogram (bp_id INTEGER PRIMARY KEY, lib_id INTEGER, freq INTEGER, color TEXT, period INTEGER);
INSERT INTO basicprogram VALUES (1, 1, 396, '0b100', 8);
INSERT INTO basicprogram VALUES (2, 1, 417, '0b110', 8);
INSERT INTO basicprogram VALUES (3, 1, 528, '0b010', 8);
INSERT INTO basicprogram VALUES (4, 2, 285, '0b100', 10);
INSERT INTO basicprogram VALUES (5, 2, 528, '0b010', 10);
INSERT INTO basicprogram VALUES (6, 2, 40, '0b001', 10);
INSERT INTO basicprogram VALUES (7, 3, 10, '0b011', 12);
INSERT INTO basicprogram VALUES (8, 3, 6, '0b101', 12);
INSERT INTO basicprogram VALUES (9, 3, 8, '0b010', 12);
INSERT INTO basicprogram VALUES (10, 4, 432, '0b111', 10);
INSERT INTO basicprogram VALUES (11, 4, 639, '0b011', 10);
INSERT INTO basicprogram VALUES (12, 4, 6, '0b101', 10);
INSERT INTO basicprogram VALUES (13, 5, 528, '0b110', 8);
INSERT INTO basicprogram VALUES (14, 5, 20, '0b110', 8);
INSERT INTO basicprogram VALUES (15, 5, 417, '0b010', 8);
INSERT INTO basicprogram VALUES (16, 6, 741, '0b001', 10);
INSERT INTO basicprogram VALUES (17, 6, 852, '0b101', 10);
INSERT INTO basicprogram VALUES (18, 6, 136, '0b110', 10);
INSERT INTO basicprogram VALUES (19, 7, 256, '0b100', 6);
INSERT INTO basicprogram VALUES (20, 7, 288, '0b110', 6);
INSERT INTO basicprogram VALUES (21, 7, 320, '0b110', 6);
INSERT INTO basicprogram VALUES (22, 7, 341, '0b010', 6);
INSERT INTO basicprogram VALUES (23, 7, 384, '0b001', 6);
INSERT INTO basicprogram VALUES (24, 8, 384, '0b001', 8);
INSERT INTO basicprogram VALUES (25, 8, 341, '0b010', 8);
INSERT INTO basicprogram VALUES (26, 8, 320, '0b110', 8);
INSERT INTO basicprogram VALUES (27, 8, 288, '0b110', 8);
INSERT INTO basicprogram VALUES (28, 8, 256, '0b100', 8);
COMMIT;
