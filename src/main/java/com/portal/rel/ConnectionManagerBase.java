/*
 * Keeps one lazily opened JDBC connection per instance, built from a driver class name, URL and
 * credentials. getConnection loads the driver through ConnectionManagerFactory on first use, opens
 * the connection with DriverManager and reuses it until close clears the field; both synchronize
 * on the instance.
 */
package com.portal.rel;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionManagerBase 
    implements ConnectionManager
{
    String logicalName;  
    String url;
    String user;
    String password;
    Connection connection;
    String driverName;

    public boolean isConnectionInvalid(int errorCode)
    {
      // Every error code is reported as leaving the connection usable.
      return false;
    }
    protected ConnectionManagerBase (String logicalName,
                                   String driverName,
                                   String url,
                                   String user, String password)
    {
        this.logicalName = logicalName;
        this.url = url;
        this.user = user;
        this.password = password;
        connection = null;
        this.driverName = driverName;
    }

    /**
     * Opens a new connection on each call without storing it; a failure is logged with URL and
     * user and rethrown wrapping the driver's exception.
     */
    protected java.sql.Connection createConnection () throws SQLException
    {
        Connection            connection = null;

        try 
        {
            connection = DriverManager.getConnection(url, user, password);
        }
        catch(SQLException e) 
        {
            String errMsg = "Error Connection: " + 
			    this.url + " : " +this.user +
                 " could not be created.";
			RELLog.logErrorAll(this, errMsg);
			throw new SQLException(errMsg,e);
        }
        RELLog.logDebugChild(this, "createConnection() -> " + connection );
        return connection;
    }

    public synchronized java.sql.Connection getConnection () 
        throws SQLException
    {
        // A failed driver load or open leaves the field null, so the next call tries again.
        if (null == connection)
        {
			try
			{
				ConnectionManagerFactory.loadDriver(driverName);
			}
			catch(SQLException e)
			{
				String errMsg = "getConnection() Driver: "+ driverName
								+ " could not be loaded. ";
				RELLog.logErrorAll(this, errMsg);
				throw new SQLException(errMsg,e);
			}    	
            connection = createConnection();  
        }
        return connection;
    }


    public synchronized void close () 
    {
        try 
        {
            // Going through getConnection means an instance with no open connection first opens
            // one and then closes it; SQL errors from either step are ignored.
            getConnection().close ();
        }
        catch (SQLException ex) 
        {
            // Ignore failures
        }
        finally 
        {
            // Clearing in finally makes the next getConnection open a new connection even when
            // closing failed.
            connection = null;
        }
    }

}
