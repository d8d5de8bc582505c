/*
 * Authenticates system users, binds each to a system entity and a transaction handler, and hands
 * out transactions; it also records web sessions, accesses and hits through stored procedures and
 * checks web logins, authenticator codes and old signed web passwords. The first manager built for
 * the database's own login becomes the static master. Later managers reuse its session string and
 * take their availability check and manager id from it. A manager needs a verified password before
 * validate or createTransaction succeed, and setEntity clears the created flag so the next
 * validate fetches a manager id again. Web login maps a web name to a numeric login, registers a
 * session, then checks the password or falls back to the old signature, moving the password onto
 * an existing or newly created system user through master transactions.
 */
package com.calrovio.core;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

/**
* A <code>TransactionManager</code> creates transactions on behalf of a system user
* and handles the registration of web logins, sessions and hits.
*/

public final class TransactionManager
{
  /**
   * Set by the constructor for the first manager whose login equals Database.user(), ignoring
   * case, and cleared by create when that manager's password fails; other managers delegate their
   * checks, session and working date to it.
   */
  private static TransactionManager master;
  private SystemUser user; 
  private SystemEntity entity; 
  private java.util.Currency currency;
  /**
   * error starts true, so a manager whose user is not found stays unusable; verified changes only
   * in verify; created records whether tmId has been obtained.
   */
  private boolean error = true, verified = false, created = false;
  private Id tmId;
  private Date workingDate;
  /**
   * Time of the last working-date read; getWorkingDate reads again once this is 60000 ms old.
   */
  private long workingDateReadAt = DateUtility.now().getTime();
  private TransactionHandler handler = null;
  private String session;
  private Account account;
  private String userSession;
  /**
   * accessNumber stays -1 until loggedIn stores the number returned by the access procedure, and
   * registerHit refuses hits while it is negative; hit numbers the hits of that access.
   */
  private int accessNumber = -1, hit = 0;

  private TransactionManager(String userLogin)
  {
    // The login is quote-escaped; if no user matches, the constructor returns with error still
    // true and no handler or entity.
    user = StoredObject.get(SystemUser.class,"Login='" + escape(userLogin) + "'");
    if(user == null) return;
    error = false;
    // A non-master manager shares the master's session string instead of generating its own.
    session = master == null ? createSession() : master.session;
    try
    {
      Database.get().createTransactionHandler(this,session);
    }
    catch(Exception spe) { error = true; }
    // The master is assigned before setEntity, because setEntity picks a linked entity only for
    // the master.
    if(master == null && userLogin.equalsIgnoreCase(Database.user()))
      master = this;
    setEntity(null);
  }

  /**
  * Creates a TransactionManager for the given login without checking a password.
  * Returns null if the login is that of the master user.
  */

  public static TransactionManager create(String userLogin) throws Invalid_Password
  {
    return create(userLogin,null);
  }

  /**
  * Creates a TransactionManager for the given login. For the master user's login,
  * the master itself is returned once the password checks out; null is returned
  * if no password is given or the master is not available.
  @param password If not null, the password is verified.
  @throws Invalid_Password if the password is wrong.
  */
  
  public static synchronized TransactionManager create(String userLogin,String password)
    throws Invalid_Password
  {
    // The match is an exact, case-sensitive comparison with the master's login.
    if(master != null && master.user.getLogin().equals(userLogin))
    {
      if(password == null) return null;
      try
      {
        // error(true) checks that the master is usable without requesting a manager id; any
        // failure returns null instead of throwing.
        master.error(true);
      }
      catch(Exception spe) { return null; }
      if(!master.user.verify(password))
        throw new Invalid_Password();
      return master;
    }
    TransactionManager tm = new TransactionManager(userLogin);
    if(password != null)
      if(!tm.verify(password))
      {
        // Clearing the master here means a failed password never leaves an unverified manager
        // installed as master.
        if(tm == master) master = null;
        throw new Invalid_Password();
      }
    return tm;
  }
  
  protected static TransactionManager getMaster() { return master; }
  
  protected void setTransactionHandler(TransactionHandler th) { this.handler = th; }
  
  protected static String createSession()
  {
    // 30 random characters out of A-Z and 0-9
    SecureRandom r = new SecureRandom();
    StringBuilder sb = new StringBuilder();
    
    // Each draw has 36 equally likely values: 0 to 25 map to A to Z and 26 to 35 map to 0 to 9, so
    // a draw of 30 appends '4'; the loop stops at exactly 30 characters.
    while(sb.length() < 30)
    {
      int i = r.nextInt(36);
      if(i < 26) sb.append((char)('A' + i));
      else sb.append((char)('0' + (i-26)));
    }
    return sb.toString();
  }

  /** Re-reads the user, verifies the password again and re-validates this
  * transaction manager.
  */
         
  public void reinit(String password)
    throws Exception
  {
    // Runs first so that an unusable manager throws before anything is re-read.
    error(true);
    // Re-reads the user by id so that a changed status or password is seen.
    user = StoredObject.get(SystemUser.class,user.getId());
    // A wrong password does not throw here; it sets verified to false, and validate then throws.
    verify(password);
    // The current entity is passed in so the same link is searched again; created is reset, so
    // validate obtains a new id.
    setEntity(entity); // make sure the system entity is set from the new user.
    validate();
  }
  
  /** Checks that this transaction manager may create transactions, obtaining
  * a manager id if it does not have one yet.
  */
  
  public void validate() throws Exception
  {
    error(false);
  }
  
  // throws if this manager may not be used; unless "always" is set, also makes sure a manager id exists
  private void error(boolean always) throws Exception
  {
    // For a non-master manager the master's check runs first, and any exception propagates; the
    // master's tmId is then copied, so all managers share one id.
    if(master != null && this != master)
    {
      master.error(always);
      tmId = master.tmId;
      created = tmId != null;
    }
    // Throws when the manager failed setup, the password was never verified, or bit 1 of the user
    // status is set.
    if(error || !verified || (user.getStatus() & 1) == 1)
      throw new Transaction_Error(null,"Service Not Available");
    // Callers that only need the availability check pass true and never trigger an id request.
    if(always) return;
    if(!created)
    {
      // The id is requested lazily, on the first validate after creation or after setEntity.
      tmId = handler.createManagerId();
      created = true;
    }
    if(!created) throw new Transaction_Error(null,"Unable to create Transaction Manager");
  }

  /**
  * Creates a transaction manager from the "so.user" and "so.password" properties.
  * The user property is removed, the password property only when it is valid.
  */
  public static TransactionManager create(Properties prop) throws Invalid_Password
  {
    TransactionManager tm = new TransactionManager(
      prop.getProperty("so.user"));
    
    // The user property is removed whether or not the password is valid; an unknown login makes
    // verify return false, so Invalid_Password is thrown.
    prop.remove("so.user");
    if(tm.verify(prop.getProperty("so.password")))
    {
      prop.remove("so.password");
      return tm;
    }
    throw new Invalid_Password();
  }

  /** Gets the id given to this transaction manager by the transaction handler.
  */
   
  protected Id getId() { return tmId; }

  /**
  * Creates a new transaction. An option number of 0 uses the default option.
  */
  public Transaction createTransaction(int optionNumber) 
    throws Exception
  {
    // Throws unless the manager is verified and usable, and makes sure a manager id exists.
    validate();
    if(master == null)
      throw new Transaction_Error(null,"No System User");
    // The current handler is taken before createTransactionHandler is called again for this
    // session, so the transaction keeps the handler it was built with.
    TransactionHandler th = handler;
    Database.get().createTransactionHandler(this,session);
    // An option number of 0 becomes 9999901; any other value, negative included, passes through
    // unchanged.
    return new Transaction(this,th,optionNumber == 0 ? 9999901 : optionNumber);
  }

  /**
  * Creates a new transaction with the default option.
  */
  public Transaction createTransaction()
    throws Exception
  {
    return createTransaction(0);
  }

  /**
  * Verifies the password, and returns true if it is valid and false
  * otherwise. The result is remembered.
  */
  public boolean verify(String password)
  {
    // For an unknown user, verified keeps its previous value.
    if(user == null) return false;
    return verified = user.verify(password);
  }

  /**
  * Gets the user associated with this transaction manager.
  */
  public SystemUser getUser() { return user; }
  
  /**
  * Sets the current system entity from the entities linked to the user.
  * @param by The entity to use. If null, the first linked entity is used
  *   (master only). If none is found, the default system entity is used.
  */
  public void setEntity(SystemEntity by)
  {
    entity = null;
    // A non-master manager given null ends with no entity, and its error and created flags are
    // left as they were.
    if(by == null && this != master) return;
    ObjectIterator<SystemEntity> ses = user.listLinks(SystemEntity.class);
    // With null the first linked entity wins; otherwise only a link equal to the given entity is
    // taken.
    for(SystemEntity se : ses)
      if(by == null || se.equals(by))
    {
      entity = se;
      break;
    }
    // The iterator is closed explicitly once the search ends.
    ses.close();
    if(entity == null)
    {
      entity = StoredObject.get(SystemEntity.class); 
    }
    // && binds tighter than ||, so the manager is unusable when there is no handler, or when a
    // specific entity was asked for and not even a default was found.
    error = handler == null || entity == null && by != null; // no handler: no transactions
    created = false; // <- make sure that an tm id is setup
  }

  /**
  * Gets the entity of this transaction manager.
  */
  public SystemEntity getEntity() { return entity; }
  
  /**
  * If true then the password has been verified.
  */
  public boolean isVerified() { return verified; }
  
  public boolean isStaff()
  {
    // True whenever an entity is set, which covers the master and any manager given an entity or
    // an account.
    if(entity != null)
      return true;
    return false;
  }
  
  /**
  * Retrieves the currency of the entity. If it is not set already,
  * it is fetched from the entity.
  */
  public java.util.Currency getCurrency()
  {
    // Cached after the first lookup; it stays null while no entity is set.
    if(currency == null && entity != null)
      currency = Money.getCurrency(entity.getCurrency());
    return currency;
  }

  /**
  * Gets the working date, read from the transaction handler at most
  * once a minute.
  */
  public Date getWorkingDate()
  {
    if(master == null) return null;
    // Delegating to the master keeps a single cache for all managers.
    if(this != master) return master.getWorkingDate();
    // A value read at time t is returned up to t+59,999 ms; at t+60,000 it is read again from the
    // handler.
    if(workingDate != null && DateUtility.now().getTime() - workingDateReadAt < 60000)
      return workingDate;
    workingDateReadAt = DateUtility.now().getTime();
    workingDate = handler.getWorkingDate(user);
    return workingDate;
  }

  /** Authorizes the transaction with the given id.
  */
  
  public void authorize(Id transactionId) throws Exception
  {
    handler.authorize(transactionId);
  }

  /** Sets the account, taking the entity and the currency from it.
  */

  public void setAccount(Account account)
  {
    this.account = account;
    // Entity and currency are replaced directly, without setEntity, so the error and created flags
    // are unchanged.
    entity = account.getSystemEntity();
    currency = account.getSystemCurrency().get();
  }
  
  public Account getAccount() { return account; }
  
  /**
   * Runs a statement, returning the open query for the caller to close, or logging the failure,
   * closing the query and returning null.
   */
  private static RawSQL sql(String sql)
  {
    RawSQL q = new RawSQL(sql);
    try
    {
      q.execute();
      return q;
    }
    catch(Throwable spe)
    {
      ApplicationServer.log(spe);
      q.close();
      return null;
    }
  }
  
  /**
   * Runs a statement whose result is not needed, closes it and reports only whether it ran.
   */
  private static boolean log(String sql)
  {
    RawSQL q = sql(sql);
    if(q != null)
    {
      q.close();
      return true;
    }
    return false;
  }

  // doubles single quotes so that the value can be placed inside an SQL string literal
  private static String escape(String value)
  {
    // For example O'Brien becomes O''Brien; null stays null.
    return value == null ? null : value.replace("'", "''");
  }
  
  boolean loggedIn(Device device, String session, int accessType)
  {
    RawSQL q = sql("EXEC hPLUS6_RegisterAccess @IPAddress='" + device.getIPAddress() + 
      "',@AccessSource='" + escape(device.getUserAgent()) + "',@UserId=" + user.getId() +
      ",@SessionId='" + escape(session) + "',@AccessType=" + accessType +
      ",@Login='" + escape(user.getLogin()) + "'");
    if(q == null) return false;
    try
    {
      // The session is stored even when no row comes back, so later hits use it.
      userSession = session;
      // With no result row, accessNumber keeps its previous value.
      if(q.eoq()) return false;
      accessNumber = q.getResult().getInt(1);
      return true;
    }
    catch(SQLException se) { return false; }
    finally
    { 
      q.close();
    }
  }
  
  boolean registerHit(Logic logic, int accessType, int webOptionNumber)
  {
    // Hits are refused until loggedIn has set an access number.
    if(accessNumber < 0 | logic == null)
      return false;
    if(Id.isNull(logic.getId()))
      return true; // unsaved logic is not registered
    // The counter goes up before the call, so hits are numbered 1, 2, 3 and a failed log still
    // uses up a number.
    hit += 1;
    // Negative option numbers are sent as 0, and a missing account as id 0.
    if(webOptionNumber < 0) webOptionNumber = 0;
    
    return log("EXEC hPLUS6_RegisterHit @Access=" + accessNumber +
      ",@Hit=" + hit + ",@LogicId=" + logic.getId() + 
      ",@SessionId='" + escape(userSession) + "',@UserId=" + user.getId() + 
      ",@AccountId=" + (account == null ? 0 : account.getId()) + 
      ",@AccessType=" + accessType + ",@WebOptionNumber=" + webOptionNumber);
  }

  /**
  * Thrown when a password is not valid.
  */
  public static class Invalid_Password extends Exception { }

  /**
  * Thrown when a web login is inactive.
  */
  public static class Inactive_Login extends Exception { }
  
  /** Registers a new session for a login that is not logged in yet. Returns the
  * session id, or null if the registration failed.
  */
  
  public static String register(Device device, String loginName)
  {
    // The session id holds only letters and digits, so it is inserted without escaping.
    String s = createSession();
    if(log("EXEC hPLUS6_RegisterSession @SessionId='" + s + "',@IPAddress='" + device.getIPAddress() +
      "',@LoginName='" + escape(loginName) + "',@AccessSource='" + escape(device.getUserAgent()) + "'"))
      return s;
    else
      return null;
  }

  /** Verifies an authenticator code against the keys of the user, at the current
  * time of the database.
  * @param loginName the web login name, either a Webuser name or the login Id.
  * @param authenticatorCode a 6 digit authenticator code (TOTP); a negative code is accepted.
  * @return true for success.
  */

  public static boolean verifyAuthenticator(String loginName, int authenticatorCode)
  {
    // Long.MIN_VALUE tells the lower overload to take the time from the database.
    return verifyAuthenticator(loginName, authenticatorCode, Long.MIN_VALUE);
  }

  static boolean verifyAuthenticator(String loginName, int authenticatorCode, long time)
  {
    if(authenticatorCode < 0) return true;
    
    // A non-numeric name is mapped to its numeric login id; if mapping fails, the trace is printed
    // and the name is used unchanged.
    if(!StringUtility.isDigit(loginName))
    {
      try
      {
        loginName = mapWebUser(loginName);
      }
      catch(Throwable spe) { spe.printStackTrace(); }
    }

    return verifyAuthenticator(SystemUser.getForLogin(loginName),authenticatorCode,time);
  }

  static boolean verifyAuthenticator(SystemUser webUser, int authenticatorCode, long time)
  {
    if(authenticatorCode < 0) return true;
    // Only users with numeric logins are looked up for keys.
    if(webUser == null || !StringUtility.isDigit(webUser.getLogin()))
      return false;  // must be a digital user
    RawSQL sql= new RawSQL();
    try
    {
      if(time == Long.MIN_VALUE)
      {
        if(!sql.execute("SELECT getUTCDate()"))
          return false;
        // The database's UTC time is read and turned into epoch milliseconds.
        time = sql.getResult().getTimestamp(1,Calendar.getInstance(TimeZone.getTimeZone("UTC"))).getTime();
      }
      // The login is all digits, so it is inserted unquoted.
      if(!sql.execute("EXEC hPLUS6_GetAuthKeys @LoginID=" + webUser.getLogin()))
        return false;
      // the code of the previous minute is accepted as well
      while(!sql.eoq())
      {
        String secret = sql.getResult().getString(1);
        // Each stored secret is tried at the given time and at 60000 ms earlier; the first match
        // returns true.
        if(TOTP.generate(secret,time,6,1) == authenticatorCode || 
            TOTP.generate(secret,time - 60000,6,1) == authenticatorCode)
          return true;
        sql.skip();
      }
    }
    catch(SQLException se)
    {
    }
    finally
    {
      sql.close();
    }
    return false;
  }

  /**
  * Logs into the server with the specified password, without an
  * authenticator code.
  */
  
  public static boolean login(ApplicationServer server, String webLoginName, String password, int accessType)
    throws Inactive_Login, Invalid_Password
  {
    return login(server,webLoginName,password,accessType,-1);
  }  

  /**
  * Logs into the server with the specified password. The web login name is
  * mapped to the login name first. Web users that still have an old password
  * are migrated to a system user when the password is valid.
  */
  public static boolean login(ApplicationServer server, String webLoginName, String password, int accessType, int authCode)
    throws Inactive_Login, Invalid_Password
  {
    // Becomes the numeric LoginID when a Webuser row has this name; otherwise it is unchanged.
    String loginName = mapWebUser(webLoginName);
    // The session is registered before any password check, so failed attempts get one too; without
    // a master nothing that follows could run.
    String s = register(server.getDevice(),loginName);
    if(s == null || master == null) return false;
    
    // Non-numeric logins go straight to the server's three-argument login.
    if(!StringUtility.isDigit(loginName))
      return server.login(loginName,password,s);
    
    SystemUser u = SystemUser.getForLogin(loginName);
    if(u != null && u.verify(password))
    {
      // A valid password that equals this fixed string is treated as an inactive login.
      if(password.equals("welcome123$"))
        throw new Inactive_Login();
      return server.login(loginName,password,s,webLoginName,accessType,authCode);
    }
    
    // check against the old web password
    try
    {
      // The old password is checked under the web name, not the mapped numeric login.
      if(!verifyOld(webLoginName,password))
      {
        logInvalidAttempt(loginName,s,webLoginName);
        return false;
      }
    }
    catch(Inactive_Login i) 
    { 
      // Inactive_Login is passed on; any other failure returns false without logging an invalid
      // attempt.
      throw i;
    }
    catch(Exception e)
    {
      return false;
    }
    
    if(u != null)
    {
      if(!migratePassword(u,password))
        return false;
      return server.login(loginName,password,s,webLoginName,accessType,authCode);
    }

    // no system user yet, so create one along with its person
    Transaction t = null;
    try
    {
      // Person and system user are saved in one master transaction, then the user is read back by
      // id before its password is set.
      t = master.createTransaction(110);
      Person p = new Person(loginName);
      p.save(t);
      u = new SystemUser(loginName,p.getId());
      u.save(t);
      t.commit();
      u = StoredObject.get(SystemUser.class,u.getId());
      if(u == null)
        return false;
      if(!migratePassword(u,password))
        return false;
    }
    catch(Exception se)
    {
      if(t != null) t.rollback();
      ApplicationServer.log(se);
      return false;
    }
    // This overload passes neither the web login name nor the access type.
    return server.login(loginName,password,s,authCode); 
  }
  
  private static boolean migratePassword(SystemUser u, String password)
  {
    // Each password change uses its own master transaction and is rolled back and logged on
    // failure.
    Transaction t = null;
    try
    {
      t = master.createTransaction(110);
      u.setTransaction(t);
      u.changePassword(null,password,6);
      t.commit();
      return true;
    }
    catch(Exception se)
    {
      if(t != null) t.rollback();
      ApplicationServer.log(se);
      return false;
    }
  }

  private static String mapWebUser(String webLoginName)
  {
    String loginName;
    RawSQL q = new RawSQL("SELECT LoginID FROM ae_hplus..Webuser WHERE Name='" + escape(webLoginName) + "'");
    try
    {
      if(!q.execute() || q.eoq()) 
        return webLoginName;
      // A LoginID of 1234 yields the string "1234".
      loginName = q.getResult().getInt(1) + "";
    }
    catch(SQLException se) 
    { 
      return webLoginName;
    }
    finally
    {
      q.close();
    }
    return loginName;
  }
  
  static boolean logInvalidAttempt(String loginName, String session, String webLoginName)
  {
    // A missing web name is sent as an unquoted SQL NULL; otherwise it is quoted and escaped.
    if(webLoginName == null) webLoginName = "null";
    else webLoginName = "'" + escape(webLoginName) + "'";
    return log("EXEC hPLUS6_LogInvalidAttempt @LoginName='" + escape(loginName) + 
      "',@SessionId='" + escape(session) + "',@WebLoginName=" + webLoginName);
  }
  
  public int getAccessNumber() { return accessNumber; }

  public int getHit() { return hit; }

  // Checks a password against the DSA signature stored for an old web user.
  private static boolean verifyOld(String loginName, String password)
    throws Exception
  {
    RawSQL q = new RawSQL("SELECT Password,Status FROM ae_hplus..Webuser WHERE Name='" + escape(loginName) + "'");
    
    String signature = null;
    try
    {
      if(!q.execute()) return false;
      if(q.eoq()) return false;
      // The first column holds the signature as hex text.
      signature = q.getResult().getString(1).trim();
      if(q.getResult().getInt(2) != 0)
      {
        // Thrown out of the try: the SQLException handler does not catch it, and finally still
        // closes the query.
        throw new Inactive_Login();
      }
    }
    catch(SQLException se)
    {
      // go on with whatever signature was read
    }
    finally
    {
      q.close();
    }

    if(webPublicKey == null)
    {
      // The key is decoded once and cached; the raw bytes are dropped afterwards.
      X509EncodedKeySpec keySpec = new X509EncodedKeySpec(webPublicKeyRaw);
      KeyFactory keyFactory = KeyFactory.getInstance("DSA","SUN");
      webPublicKey = keyFactory.generatePublic(keySpec);
      webPublicKeyRaw = null; // no longer needed once the key is decoded
    }
    Signature dsa = Signature.getInstance("SHA1withDSA","SUN");
    dsa.initVerify(webPublicKey);
    // The signed text is the trimmed, lower-cased login, a plus sign and the trimmed password, so
    // " Anna " with "pw" gives "anna+pw".
    dsa.update(loginName.trim().toLowerCase().getBytes());
    dsa.update("+".getBytes());
    dsa.update(password.trim().getBytes());
    return dsa.verify(hexToBytes(signature));
  }
  
  private static byte [] hexToBytes(String str)
  {
    // Two hex digits per byte, filled from the end: "0A1F" gives b[1]=31 and then b[0]=10; with
    // odd length such as "ABC", only "BC" is used.
    byte [] b = new byte[str.length() >> 1];
    // the bytes are taken from the end of the string
    for(int i = b.length, j, v;i > 0;)
    {
      i -= 1;
      j = str.length();
      String s;
      if(j > 2)
      {
        s = str.substring(j - 2);
        str = str.substring(0,j - 2);
      }
      else s = str;
      try
      {
        v = Integer.parseInt(s,16);
      }
      catch(Exception e)
      {
        // Any non-hex pair makes the whole result null.
        return null;
      }
      // Values from 128 to 255 become their signed equivalents, for example 0xBC, which is 188,
      // becomes -68.
      if(v > 127) v -= 256;
      b[i] = (byte)v;
    }
    return b;
  }

  // X.509-encoded DSA public key used to check the old web passwords
  private static byte[] webPublicKeyRaw = new byte[]
  {
      /* key bytes */
  };
  
  /**
   * Set on first use by verifyOld and reused afterwards.
   */
  private static PublicKey webPublicKey = null;
}
