-- Stand-in for Sybase ASE, server side: the system functions and the sysobjects view that each
-- database gets. start-db replaces {db} with the database name and runs this in that database.
CREATE OR REPLACE FUNCTION getdate() RETURNS DATETIME(3) RETURN NOW(3);
CREATE OR REPLACE FUNCTION getUTCDate() RETURNS DATETIME(3) RETURN UTC_TIMESTAMP(3);
CREATE OR REPLACE FUNCTION suser_name() RETURNS VARCHAR(128) RETURN SUBSTRING_INDEX(USER(), '@', 1);
CREATE OR REPLACE FUNCTION db_name() RETURNS VARCHAR(64) RETURN DATABASE();
CREATE OR REPLACE VIEW sysobjects(name, type) AS
  SELECT TABLE_NAME, IF(TABLE_TYPE = 'VIEW', 'V', 'U') FROM information_schema.TABLES WHERE TABLE_SCHEMA = '{db}'
  UNION ALL SELECT ROUTINE_NAME, 'P' FROM information_schema.ROUTINES WHERE ROUTINE_SCHEMA = '{db}' AND ROUTINE_TYPE = 'PROCEDURE'
  UNION ALL SELECT TRIGGER_NAME, 'TR' FROM information_schema.TRIGGERS WHERE TRIGGER_SCHEMA = '{db}';
