/*
 * Gives JDBC platforms a shared ServerInfo base: subclasses supply connections, and this class
 * lists databases and schemas through DatabaseMetaData. Database names come from a connection
 * opened without a database, and schema names from one opened with it. Both opened connections are
 * closed before returning. SQL errors are turned into DatabaseException, and subclasses reach the
 * stored SqlProperties through getProperties.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.mirror.model.DatabaseInfo;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.sync.DatabaseException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for SQL platform server information.
 */
public abstract class SqlServerInfo extends ServerInfo
{
    private static final Logger log = Logger.getLogger(SqlServerInfo.class.getName());
    /**
     * Set once in the constructor; hasDatabase and subclasses read it.
     */
    private final SqlProperties properties;

    /**
     * @param properties the sql database config
     */
    protected SqlServerInfo(SqlProperties properties)
    {
        this.properties = properties;
    }

    public abstract Connection openConnection(boolean withDatabase) throws DatabaseException;

    public abstract Connection openConnectionNoDatabase() throws DatabaseException;


    @Override
    public List<DatabaseInfo> getDatabaseNames() throws DatabaseException
    {
        try
        {
            // Each row of getCatalogs becomes one DatabaseInfo built from its first column; an
            // empty result gives an empty list.
            Connection conn = openConnectionNoDatabase();
            try
            {
                ResultSet rs = conn.getMetaData().getCatalogs();

                List<DatabaseInfo> result = new LinkedList<DatabaseInfo>();
                while (rs.next())
                {
                    result.add(new DatabaseInfo(rs.getString(1)));
                }
                return result;
            }
            finally
            {
                // Closed in finally so the connection is released whether the listing returns or
                // throws.
                conn.close();
            }
        }
        catch (SQLException e)
        {
            // Logs the full stack trace, then rethrows with the SQL message appended to the text.
            log.log(Level.SEVERE, "Couldn't get database names", e);
            throw new DatabaseException("Couldn't get database names: " + e.getMessage());
        }
    }

    @Override
    public List<String> getSchemaNames() throws DatabaseException
    {
        // try-with-resources closes the database-bound connection on both success and failure.
        try (
            Connection conn = openConnection(true))
        {
            ResultSet rs = conn.getMetaData().getSchemas();

            List<String> result = new LinkedList<>();
            while (rs.next())
            {
                // Column 1 of getSchemas is the schema name in JDBC.
                result.add(rs.getString(1));
            }
            return result;
        }
        catch (SQLException e)
        {
            // Unlike getDatabaseNames, nothing is logged here; the SQLException itself is handed
            // to DatabaseException.
            throw new DatabaseException(e);
        }
    }

    protected boolean hasDatabase()
    {
        // Only a null database counts as missing; an empty name still returns true.
        return properties.getDatabase() != null;
    }

    /** Not implemented in abstract class. **/
    @SuppressWarnings("unused")
    public abstract void newDatabase(String databaseName, String defaultCharset)
            throws DatabaseException, UnsupportedOperationException;

    protected SqlProperties getProperties()
    {
        return properties;
    }
}
