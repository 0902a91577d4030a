/*
 * Loads JDBC driver classes by name and builds ConnectionManagerBase instances. The static drivers
 * set is shared by all callers and records each name already loaded, so Class.forName runs once
 * per name after its first success.
 */
package com.portal.rel;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class ConnectionManagerFactory
{

    protected static Set<String>  drivers = new HashSet<String> ();

    public static void loadDriver (String driverName)
        throws SQLException
    {
        if (!drivers.contains (driverName))
        {
            try
            {
                Class.forName (driverName);
            }
            catch (ClassNotFoundException ex)
            {
                throw new SQLException ("Unable to load Driver: " 
									+ driverName +" : "+ ex.getMessage(), ex);
            }
            // Recording the name only after a successful load means a class that could not be
            // found is tried again on each later call.
            drivers.add (driverName);
        }
    }


    //---------------------------------------------------------------------------
    // Static factory methods.
    //---------------------------------------------------------------------------


    public static ConnectionManager makeBase (String logicalName, 
                                                String driver,
                                                String url,
                                                String user,
                                                String password)
    {
        return new ConnectionManagerBase (logicalName, driver, url, user, password);
    }

}
