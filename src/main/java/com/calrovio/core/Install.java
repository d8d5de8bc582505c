package com.calrovio.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Modifier;
import java.util.Properties;

/**
 *  A utility class allowing to perform assorted data base-related activities.
 *
 */
public final class Install
{
    /**
     * When true, each statement and its outcome is traced to System.err.
     */
    public static boolean debug=false;

    /**
     * One buffer shared by every method; executeSQL(Reader) builds its statements up in it line by
     * line.
     */
    private final RawSQL sql;

    /**
     *  Initialize instance using specified credentials.
     *
     *  @param  loginProperties  credentials
     *
     *  @throws Exception
     */
    public Install(Properties loginProperties) throws Exception
    {
        // A null result means no connection, so construction fails rather than leaving an unusable
        // instance.
        if (StoredObjectUtility.initialize(loginProperties, false)==null)
            throw new SOException("Unable to connect to database");

        sql=new RawSQL();
        String dbname=sql.getDBName();
        // The name the server reports must match the configured name, ignoring case; otherwise the
        // login reached another database and construction stops.
        if (!dbname.equalsIgnoreCase(SQLConnector.getDatabaseName()))
            throw new SOException("Connected to "+dbname+". Unable to login to "+SQLConnector.getDatabaseName());

        sql.skip();
    }


    /**
     *  Get the name of a database this instance is associated with.
     *
     *  @return  database name
     */
    public String getDBName()
    {
        return SQLConnector.database;
    }

    /**
     *  Get the name of a physical database this instance is associated with.
     *
     *  @return  physical database name; null if it is not set or is the same as the database name
     */
    public String getPDBName()
    {
        String pdb=SQLConnector.pdatabase;
        return ((pdb!=null)&&(!pdb.equalsIgnoreCase(SQLConnector.database))) ? pdb : null;
    }


    /**
     *  Read and execute SQL statements from the given stream.
     *
     *  The following statements are supported:
     *
     *  ***
     *  #***
     *  ^^^
     *  #^^^
     *  #>>>
     *  #<<<
     *  >>>
     *  <<<
     *  View: ...
     *  Proc: ...
     *
     *  which can be located on separate lines.
     *
     *  @param  sqlStream  where to read SQL from
     */
    public void executeSQL(Reader sqlStream)
    {
        String db=sql.getDBName();
        // The reader passed in is closed when this method ends, wrapped or not.
        BufferedReader stream=(sqlStream instanceof BufferedReader) ? (BufferedReader)sqlStream : new BufferedReader(sqlStream);
        sql.setSQL("");
        try
        {
            while (true)
            {
                String line=stream.readLine();
                if (line==null) break;
                // Ordinary lines are added to the buffer untrimmed, so the original text is kept.
                String orgLine=line;
                line=line.trim();
                if (line.length()==0) continue;

                // The "#" forms throw away the buffered text without running it, so a block is
                // disabled by prefixing its closing marker.
                if (line.equals("#***") || line.equals("#^^^") || line.equals("#>>>") || line.equals("#<<<"))
                    sql.setSQL("");
                else if (line.equals("***") || line.equals("^^^"))
                {
                    try
                    {
                        if (debug) System.err.println("Executing:\n"+sql.getSQL());
                        sql.execute();
                        if (debug) System.err.println("Executed");
                    }
                    catch (Error_Running_SQL e)
                    {
                        // A failure after "^^^" stops the whole script; after "***" it is only
                        // traced and the script goes on.
                        if (line.equals("^^^"))
                        {
                            stream.close();
                            throw e;
                        }
                        else
                            if (debug) System.err.println("Not executed... Ignored...");
                    }
                    // Runs whether or not the block failed, switching back to the database current
                    // when the script began, so a block that changes database does not affect the
                    // next one.
                    sql.execute(Database.get().dbswitchSQL(db));
                    if (debug) System.err.println("Database switched to "+db);
                    sql.setSQL("");
                }
                else if (line.equals(">>>"))
                {
                    // For ">>>" and "<<<" the buffered text, trimmed, is a class name rather than
                    // SQL.
                    String className=sql.getSQL().trim();
                    try
                    {
                        installClass(className);
                    }
                    catch (Exception e)
                    {
                        throw new SORuntimeException("Create: "+className, e);
                    }
                    sql.setSQL("");
                }
                else if (line.equals("<<<"))
                {
                    String className=sql.getSQL().trim();
                    try
                    {
                        dropClass(className);
                    }
                    catch (Exception e)
                    {
                        throw new SORuntimeException("Drop: "+className, e);
                    }
                    sql.setSQL("");
                }
                else if (line.startsWith("View: "))
                {
                    // The text after "View: " is the view name; any old view is dropped and
                    // recreated over the same-named object in the physical database.
                    line=line.substring(6);
                    if (debug) System.err.println("Creating VIEW "+line);
                    sql.execute("IF EXISTS(SELECT * FROM sysobjects WHERE name='"+line+"' AND type='V') DROP VIEW "+line);
                    sql.execute("CREATE VIEW "+line+" AS SELECT * FROM "+getPDBName()+".."+line);
                    sql.execute("GRANT SELECT ON "+line+" to "+Database.get().userGroup());
                    if (debug) System.err.println("Created");
                    sql.setSQL("");
                }
                else if (line.startsWith("Proc: "))
                {
                    // The text after "Proc: " is the name, up to the first space, then its
                    // parameter list, if it has one.
                    orgLine=line.substring(6);
                    line=orgLine.indexOf(' ')<0 ? orgLine : orgLine.substring(0, orgLine.indexOf(' '));
                    if (debug) System.err.println("Creating PROCEDURE "+line);

                    sql.execute("IF EXISTS(SELECT * FROM sysobjects WHERE name='"+line+"' AND type='P') DROP PROCEDURE "+line);

                    sql.setSQL("CREATE PROCEDURE "+orgLine+" AS\nBEGIN TRAN\nEXECUTE "+getPDBName()+".."+line+" ");
                    // Each '@' starts a parameter; only its name is passed on, plus OUTPUT when
                    // that word comes before the next '@'. Each name must be followed by a space.
                    // Example: "P1 @a int, @b int OUTPUT" gives "EXECUTE pdb..P1 @a, @b OUTPUT".
                    int p=orgLine.indexOf('@');
                    while (p>=0)
                    {
                        orgLine=orgLine.substring(p);
                        p=orgLine.indexOf(' ');
                        sql.addSQL(orgLine.substring(0, p));
                        orgLine=orgLine.substring(p+1);
                        p=orgLine.indexOf('@');
                        if (p>=0)
                        {
                            if ((orgLine.indexOf("OUTPUT")>=0)&&(orgLine.indexOf("OUTPUT")<p))
                                sql.addSQL(" OUTPUT");
                            sql.addSQL(", ");
                        }
                        else
                        {
                            if (orgLine.indexOf("OUTPUT")>=0)
                                sql.addSQL(" OUTPUT");
                        }
                    }
                    // The wrapper commits only when the transaction state and error flag are
                    // clean; otherwise it raises an error naming the procedure and rolls back.
                    sql.addSQL("\nIF @@transtate > 1 OR @@error > 0 GOTO error\nCOMMIT TRAN\nRETURN\nerror:\nRAISERROR 999900 '");
                    sql.addSQL(line+" Failed'\nROLLBACK TRAN\n");
                    sql.execute();
                    sql.execute("GRANT EXECUTE ON "+line+" to "+Database.get().userGroup());
                    if (debug) System.err.println("Created");
                    sql.setSQL("");
                }
                else
                    sql.addSQL(orgLine.replace("{sogroup}", Database.get().userGroup())+"\n");
            }
        }
        catch (IOException ioe)
        {
            // Read failures leave as an unchecked exception.
            throw new SORuntimeException("Execution of SQL stream", ioe);
        }
        finally
        {
            try
            {
                // Close errors are ignored so they cannot hide an exception already thrown.
                stream.close();
            }
            catch (IOException ioe)
            {
            }
        }
    }

    /**
     *  Execute a given SQL statement.
     *
     *  @param  statement  SQL statement to execute
     */
    public void executeSQL(String statement)
    {
        executeSQL(statement, false);
    }

    /**
     *  Execute a given SQL statement.
     *
     *  @param  statement     SQL to execute
     *  @param  ignoreErrors  true if should ignore execution errors
     */
    public void executeSQL(String statement, boolean ignoreErrors)
    {
        executeSQL(new String[]{statement}, ignoreErrors);
    }

    /**
     *  Execute given SQL statements.
     *
     *  @param  statements  SQL statements to execute
     */
    public void executeSQL(String[] statements)
    {
        executeSQL(statements, false);
    }

    /**
     *  Execute given SQL statements.
     *
     *  @param  statements    SQL statements to execute
     *  @param  ignoreErrors  true if should ignore execution errors
     */
    public void executeSQL(String[] statements, boolean ignoreErrors)
    {
        if (debug) System.err.println("\n----------------");
        // Statements run in order. Without ignoreErrors the first failure stops the rest; with it
        // only Error_Running_SQL is swallowed.
        for (String statement : statements)
        {
            if (debug) System.err.println("Executing:\n"+statement);
            try
            {
                sql.execute(statement);
                if (debug) System.err.println("Executed");
            }
            catch (Error_Running_SQL t)
            {
                if (debug) System.err.println(t.getMessage());
                if (!ignoreErrors) throw t;
                if (debug) System.err.println("Not executed... Ignored...");
            }
        }
        if (debug) System.err.println("----------------");
    }

    /**
     *  Create a new transaction.
     *
     *  @return  new transaction
     *
     *  @throws  Exception 
     */
    public Transaction createTransaction() throws Exception
    {
        return new Transaction();
    }

    /**
     *  Install StoredObject subclass to data base: create all necessary tables, views, procedures, whatever.
     *
     *  @param  className  StoredObject subclass name
     *
     *  @throws Exception
     */
    public void installClass(String className) throws Exception
    {
        installClass(Class.forName(className));
    }

    /**
     *  Install StoredObject subclass to data base: create all necessary tables, views, procedures, whatever.
     *
     *  @param  c  StoredObject subclass
     *
     *  @throws Exception
     */
    @SuppressWarnings("unchecked")
    public void installClass(Class<?> c) throws Exception
    {
        // StoredObject itself is skipped without error; only its concrete subclasses get DDL.
        if (!StoredObject.class.isAssignableFrom(c)) throw new Exception("Invalid class - "+c.getName());
        if (c==StoredObject.class) return;
        // Abstract subclasses are refused.
        if (Modifier.isAbstract(c.getModifiers())) throw new Exception("Abstract class - "+c.getName());

        executeSQL(StoredObjectUtility.createDDL((Class<? extends StoredObject>)c));
    }

    /**
     *  Drop StoredObject subclass and all associated data base objects (tables, views, procedures, whatever).
     *
     *  @param  className  StoredObject subclass name
     *
     *  @throws Exception
     */
    public void dropClass(String className) throws Exception
    {
        dropClass(Class.forName(className));
    }

    /**
     *  Drop StoredObject subclass and all associated data base objects (tables, views, procedures, whatever).
     *
     *  @param  c  StoredObject subclass
     */
    @SuppressWarnings("unchecked")
    public void dropClass(Class<?> c)
    {
        // A class that was never installed has nothing to drop.
        String[] statements=StoredObjectUtility.dropDDL((Class<? extends StoredObject>)c);
        if (statements==null) return;
        for (String statement : statements)
        {
            try
            {
                // Each statement runs alone so that one failure does not stop the remaining drops.
                executeSQL(statement);
            }
            catch (Exception e)
            {
                // Failures of individual drop statements are ignored
            }
        }
    }

    /**
     *  Isolate and reindex specified StoredObject subclass.
     *
     *  @param  className  StoredObject subclass name
     *
     *  @throws Exception
     */
    public void reindexClass(String className) throws Exception
    {
        reindexClass(Class.forName(className));
    }

    /**
     *  Isolate and reindex specified StoredObject subclass.
     *
     *  @param  c  StoredObject subclass
     *
     *  @throws Exception
     */
    @SuppressWarnings("unchecked")
    public void reindexClass(Class<?> c) throws Exception
    {
        if (!StoredObject.class.isAssignableFrom(c)) throw new Exception("Invalid class - "+c.getName());
        // Only DROP statements may fail without stopping the reindex; any other failure
        // propagates.
        for (String statement : StoredObjectUtility.reindex((Class<? extends StoredObject>)c))
            executeSQL(statement, statement.startsWith("DROP "));
    }
}
