/* The framework tables of the stored objects, for Install.executeSQL. A block that fails
   because its table exists already is passed over, so the script can be run again. */
CREATE TABLE ClassInfo (
  ClassName varchar(200) NOT NULL PRIMARY KEY,
  ModuleName varchar(40) NOT NULL,
  TableName varchar(40) NOT NULL,
  Family int NOT NULL,
  SaveAllowed bit DEFAULT 1 NOT NULL
)
***
CREATE TABLE ModuleInfo (
  PackageName varchar(200) NOT NULL PRIMARY KEY,
  ModuleName varchar(40) NOT NULL,
  JarName varchar(80) NOT NULL
)
***
CREATE TABLE ObjectReferenceType (
  y_type int NOT NULL PRIMARY KEY,
  y_objectname varchar(40) NOT NULL
)
***
CREATE TABLE ObjectReference (
  y_or numeric(18,0) NOT NULL PRIMARY KEY,
  y_ts numeric(18,0) NOT NULL
)
***
CREATE TABLE ObjectLink (
  FromId numeric(18,0) NOT NULL,
  ToId numeric(18,0) NOT NULL,
  Type int NOT NULL,
  PRIMARY KEY(FromId, ToId, Type)
)
***
CREATE TABLE IdCounter (
  LastId numeric(18,0) NOT NULL
)
***
IF NOT EXISTS(SELECT * FROM IdCounter) INSERT INTO IdCounter(LastId) VALUES(0)
***
CREATE TABLE core.TranLog (
  Id numeric(18,0) NOT NULL PRIMARY KEY,
  SystemUser numeric(18,0) NOT NULL,
  TranTime datetime NOT NULL,
  Status int NOT NULL
)
***
GRANT SELECT, INSERT, UPDATE ON ClassInfo TO {sogroup}
***
GRANT SELECT, INSERT ON ModuleInfo TO {sogroup}
***
GRANT SELECT, INSERT, UPDATE, DELETE ON ObjectReference TO {sogroup}
***
GRANT SELECT, INSERT, DELETE ON ObjectLink TO {sogroup}
***
GRANT SELECT, UPDATE ON IdCounter TO {sogroup}
***
