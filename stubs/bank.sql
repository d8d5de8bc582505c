-- Stand-in for Sybase ASE, server side: the host bank's tables and procedures that the library
-- reads and calls but does not create. start-db runs this in the application database (db.name).
-- Parameters are named p... so that they never hide a column; their order is the callers' order.
CREATE TABLE IF NOT EXISTS ParameterGlobal(ProgramName varchar(40) NOT NULL, ParameterName varchar(40) NOT NULL,
  Country int NOT NULL, ParameterValue varchar(255), PRIMARY KEY(ProgramName, ParameterName, Country));
CREATE TABLE IF NOT EXISTS ParameterSpecific(ProgramName varchar(40) NOT NULL, ParameterName varchar(40) NOT NULL,
  Country int NOT NULL, Zone int NOT NULL, Branch int NOT NULL, ParameterValue varchar(255),
  PRIMARY KEY(ProgramName, ParameterName, Country, Zone, Branch));
CREATE TABLE IF NOT EXISTS AccountHead(Country int NOT NULL, Zone int NOT NULL, Branch int NOT NULL, Subhead int NOT NULL,
  Currency int NOT NULL, Account int NOT NULL, LCBalance decimal(18,2) NOT NULL DEFAULT 0,
  FCBalance decimal(18,2) NOT NULL DEFAULT 0, DrawingLimit decimal(18,2) NOT NULL DEFAULT 0, Status int NOT NULL DEFAULT 0,
  PRIMARY KEY(Country, Zone, Branch, Subhead, Currency, Account));
CREATE TABLE IF NOT EXISTS AccountHead_1(Country int NOT NULL, Zone int NOT NULL, Branch int NOT NULL, Subhead int NOT NULL,
  Currency int NOT NULL, Account int NOT NULL, Description varchar(60), Status int NOT NULL DEFAULT 0,
  PRIMARY KEY(Country, Zone, Branch, Subhead, Currency, Account));
CREATE TABLE IF NOT EXISTS AccountId(AccountId int NOT NULL PRIMARY KEY, Country int NOT NULL, Zone int NOT NULL,
  Branch int NOT NULL, Subhead int NOT NULL, Currency int NOT NULL, Account int NOT NULL,
  UNIQUE(Country, Zone, Branch, Subhead, Currency, Account));
CREATE TABLE IF NOT EXISTS Branch(SystemEntity numeric(18,0) NOT NULL, Country int NOT NULL, Zone int NOT NULL,
  Branch int NOT NULL, PRIMARY KEY(Country, Zone, Branch));
CREATE TABLE IF NOT EXISTS IBAN(Country int NOT NULL, Zone int NOT NULL, Branch int NOT NULL, Subhead int NOT NULL,
  Currency int NOT NULL, Account int NOT NULL, IBAN varchar(34) NOT NULL,
  PRIMARY KEY(Country, Zone, Branch, Subhead, Currency, Account));
CREATE TABLE IF NOT EXISTS IBANSubheadCode(Country int NOT NULL, Subhead int NOT NULL, Currency int NOT NULL,
  Code char(2) NOT NULL, PRIMARY KEY(Country, Subhead, Currency));
CREATE TABLE IF NOT EXISTS BranchSortOrder(Country int NOT NULL, Zone int NOT NULL, Branch int NOT NULL,
  BranchSortOrder int NOT NULL, PRIMARY KEY(Country, Zone, Branch));
CREATE TABLE IF NOT EXISTS IndustrySTDAccountMap(Country int NOT NULL, Zone int NOT NULL, Branch int NOT NULL,
  Subhead int NOT NULL, Currency int NOT NULL, ISACode char(2) NOT NULL, PRIMARY KEY(Country, Zone, Branch, Subhead, Currency));
CREATE TABLE IF NOT EXISTS FinancialDocumentTypes(DocumentType int NOT NULL PRIMARY KEY, MimeType varchar(100) NOT NULL,
  FileExtension varchar(10) NOT NULL);
CREATE TABLE IF NOT EXISTS ValueDatedBalance(Country int NOT NULL, Zone int NOT NULL, Branch int NOT NULL, Subhead int NOT NULL,
  Currency int NOT NULL, Account int NOT NULL, ValueDate date NOT NULL, Balance decimal(18,2) NOT NULL,
  PRIMARY KEY(Country, Zone, Branch, Subhead, Currency, Account, ValueDate));
CREATE TABLE IF NOT EXISTS LoginLog(LogId int NOT NULL AUTO_INCREMENT PRIMARY KEY, Client varchar(255),
  LoginName varchar(128), LoginTime datetime(3) NOT NULL);
CREATE TABLE IF NOT EXISTS WebSession(Id int NOT NULL AUTO_INCREMENT PRIMARY KEY, SessionId varchar(64) NOT NULL,
  IPAddress varchar(64), LoginName varchar(128), AccessSource varchar(255), Created datetime(3) NOT NULL, KEY(SessionId));
CREATE TABLE IF NOT EXISTS WebAccess(AccessNumber int NOT NULL AUTO_INCREMENT PRIMARY KEY, IPAddress varchar(64),
  AccessSource varchar(255), UserId numeric(18,0), SessionId varchar(64), AccessType int, Login varchar(128),
  AccessTime datetime(3) NOT NULL);
CREATE TABLE IF NOT EXISTS WebHit(Access int NOT NULL, Hit int NOT NULL, LogicId numeric(18,0), SessionId varchar(64),
  UserId numeric(18,0), AccountId numeric(18,0), AccessType int, WebOptionNumber int, HitTime datetime(3) NOT NULL,
  PRIMARY KEY(Access, Hit));
CREATE TABLE IF NOT EXISTS WebInvalidAttempt(Id int NOT NULL AUTO_INCREMENT PRIMARY KEY, LoginName varchar(128),
  SessionId varchar(64), WebLoginName varchar(128), AttemptTime datetime(3) NOT NULL);
CREATE TABLE IF NOT EXISTS WebAuthKey(LoginID int NOT NULL, Secret varchar(128) NOT NULL, PRIMARY KEY(LoginID, Secret));
CREATE TABLE IF NOT EXISTS ae_hplus.Webuser(Name varchar(128) NOT NULL PRIMARY KEY, LoginID int NOT NULL,
  Password varchar(2048), Status int NOT NULL DEFAULT 0);

DELIMITER //
CREATE OR REPLACE PROCEDURE hPLUSLogin(pClient varchar(255))
BEGIN
  INSERT INTO LoginLog(Client, LoginName, LoginTime) VALUES(pClient, SUBSTRING_INDEX(USER(), '@', 1), NOW(3));
  SELECT LAST_INSERT_ID() AS LogId;
END//
CREATE OR REPLACE PROCEDURE hPLUS6_RegisterSession(pSessionId varchar(64), pIPAddress varchar(64),
  pLoginName varchar(128), pAccessSource varchar(255))
  INSERT INTO WebSession(SessionId, IPAddress, LoginName, AccessSource, Created)
    VALUES(pSessionId, pIPAddress, pLoginName, pAccessSource, NOW(3))//
CREATE OR REPLACE PROCEDURE hPLUS6_RegisterAccess(pIPAddress varchar(64), pAccessSource varchar(255),
  pUserId numeric(18,0), pSessionId varchar(64), pAccessType int, pLogin varchar(128))
BEGIN
  INSERT INTO WebAccess(IPAddress, AccessSource, UserId, SessionId, AccessType, Login, AccessTime)
    VALUES(pIPAddress, pAccessSource, pUserId, pSessionId, pAccessType, pLogin, NOW(3));
  SELECT CAST(LAST_INSERT_ID() AS INT) AS AccessNumber;
END//
CREATE OR REPLACE PROCEDURE hPLUS6_RegisterHit(pAccess int, pHit int, pLogicId numeric(18,0), pSessionId varchar(64),
  pUserId numeric(18,0), pAccountId numeric(18,0), pAccessType int, pWebOptionNumber int)
  INSERT INTO WebHit(Access, Hit, LogicId, SessionId, UserId, AccountId, AccessType, WebOptionNumber, HitTime)
    VALUES(pAccess, pHit, pLogicId, pSessionId, pUserId, pAccountId, pAccessType, pWebOptionNumber, NOW(3))//
CREATE OR REPLACE PROCEDURE hPLUS6_GetAuthKeys(pLoginID int)
  SELECT Secret FROM WebAuthKey WHERE LoginID = pLoginID ORDER BY Secret//
CREATE OR REPLACE PROCEDURE hPLUS6_LogInvalidAttempt(pLoginName varchar(128), pSessionId varchar(64), pWebLoginName varchar(128))
  INSERT INTO WebInvalidAttempt(LoginName, SessionId, WebLoginName, AttemptTime)
    VALUES(pLoginName, pSessionId, pWebLoginName, NOW(3))//
CREATE OR REPLACE PROCEDURE GetDrawingPower(pAccount int, pSubhead int, pCurrency int, pBranch int, pZone int,
  pCountry int, OUT pDrawingPower decimal(18,2))
  SET pDrawingPower = (SELECT FCBalance + DrawingLimit FROM AccountHead WHERE Country = pCountry AND Zone = pZone
    AND Branch = pBranch AND Subhead = pSubhead AND Currency = pCurrency AND Account = pAccount)//
CREATE OR REPLACE PROCEDURE hInterest_GetBalanceValDated(pAccount int, pSubhead int, pCurrency int, pBranch int,
  pZone int, pCountry int, pDateFrom date, pDateTo date, pBalanceCurrency int, pCreditOrDebit int, pOutputChoice int)
  SELECT Balance, ValueDate FROM ValueDatedBalance WHERE Country = pCountry AND Zone = pZone AND Branch = pBranch
    AND Subhead = pSubhead AND Currency = pCurrency AND Account = pAccount AND ValueDate BETWEEN pDateFrom AND pDateTo
    ORDER BY ValueDate//
CREATE OR REPLACE PROCEDURE hPLUS6_OpenAccount(pTranId numeric(18,0), pClientAccount int, pClientSubhead int,
  pClientCurrency int, pClientBranch int, pClientZone int, pClientCountry int, pSubhead int, pCurrency int,
  OUT pAccount int, OUT pAccountId int)
BEGIN
  DECLARE d varchar(60);
  IF NOT EXISTS(SELECT 1 FROM AccountHead WHERE Country = pClientCountry AND Zone = pClientZone AND Branch = pClientBranch
      AND Subhead = pClientSubhead AND Currency = pClientCurrency AND Account = pClientAccount) THEN
    SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'hPLUS6_OpenAccount: client account not found';
  END IF;
  SET d = (SELECT Description FROM AccountHead_1 WHERE Country = pClientCountry AND Zone = pClientZone
    AND Branch = pClientBranch AND Subhead = pClientSubhead AND Currency = pClientCurrency AND Account = pClientAccount);
  SET pAccount = (SELECT IFNULL(MAX(Account), 0) + 1 FROM AccountHead WHERE Country = pClientCountry
    AND Zone = pClientZone AND Branch = pClientBranch AND Subhead = pSubhead AND Currency = pCurrency);
  INSERT INTO AccountHead(Country, Zone, Branch, Subhead, Currency, Account)
    VALUES(pClientCountry, pClientZone, pClientBranch, pSubhead, pCurrency, pAccount);
  INSERT INTO AccountHead_1(Country, Zone, Branch, Subhead, Currency, Account, Description)
    VALUES(pClientCountry, pClientZone, pClientBranch, pSubhead, pCurrency, pAccount, d);
  SET pAccountId = (SELECT IFNULL(MAX(AccountId), 0) + 1 FROM AccountId);
  INSERT INTO AccountId(AccountId, Country, Zone, Branch, Subhead, Currency, Account)
    VALUES(pAccountId, pClientCountry, pClientZone, pClientBranch, pSubhead, pCurrency, pAccount);
END//
CREATE OR REPLACE PROCEDURE ManageIBAN(pCountry int, pZone int, pBranch int, pSubhead int, pCurrency int, pAccount int,
  pIBAN varchar(34), pMode int)
  REPLACE INTO IBAN(Country, Zone, Branch, Subhead, Currency, Account, IBAN)
    VALUES(pCountry, pZone, pBranch, pSubhead, pCurrency, pAccount, pIBAN)//
DELIMITER ;
