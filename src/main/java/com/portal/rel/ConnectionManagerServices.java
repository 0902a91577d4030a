/*
 * Reads datastore settings from a property bundle and opens a TimesTen connection through
 * DatabaseConnection. initialize must store the bundle before any lookup, because getProperty
 * calls containsKey on it directly; isInitialized reports whether that happened. Setting keys are
 * a base name with the datastore appended, and a missing required key is logged and thrown as
 * SQLException.
 */
package com.portal.rel;

import com.portal.pcm.DatabaseConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.PropertyResourceBundle;

public class ConnectionManagerServices {


	private static class ConnectionManagerServices_this{}
	/**
	 * Passed to RELLog as the source object, because the static methods have no this.
	 */
	private static ConnectionManagerServices_this logSource = new ConnectionManagerServices_this();
		
    protected static PropertyResourceBundle properties;

    //------------------------------------------------------------------------
    // public static void initialize (PropertyResourceBundle properties)
    //------------------------------------------------------------------------
    public static void initialize (PropertyResourceBundle properties) 
    {
		ConnectionManagerServices.properties = properties;
    }

    public static boolean isInitialized () 
    {
        return null != properties;
    }

    /**
     * Example: ("infranet.rel.dbname", "ds1") gives "infranet.rel.dbname.ds1"; a null suffix
     * returns the name unchanged.
     */
    private static String getKey (String propertyName, String suffix)
    {
        String   result = propertyName;

        if (null != suffix)
        {
            result = propertyName + "." + suffix;
        }
        return result;
    }
	
	private static String getProperty (String propertyName, String suffix,
                                                String defaultValue)
    {
        String   returnValue = defaultValue;
		String key = getKey(propertyName, suffix);
		
        // Only a key present in the bundle replaces the default, which may itself be null.
        if (properties.containsKey (key))
        {
            returnValue = properties.getString (key);
        }
		
		RELLog.logDebugChild(logSource, "getProperty( " + propertyName + ", " + 
								suffix + ", " + defaultValue + " ) -> " + returnValue);
        return returnValue;
    }

    private static String getProperty (String propertyName, String suffix)
		throws SQLException
    {
        String   returnValue = null;

        returnValue = getProperty (propertyName, suffix, null);
        // Null here means the key is absent, since null was passed as default; the error text
        // names the suffix, not the property.
        if (null == returnValue)
        {
        	String errMsg = "Datastore : " + suffix + 
        	" not found in properties file." +
			" Or not configured properly"; 
			RELLog.logErrorAll(logSource, errMsg);
			throw new SQLException(errMsg);
        }
		RELLog.logDebugChild(logSource, "getProperty( ) returnValue = " + returnValue);
        return returnValue;
    }

    public static java.sql.Connection createTimesTenConnection (String dataStore) throws SQLException
    {
		String dbName;
		String userId;
		String password;
        Connection          connection = null;
		String secInfo;

		dbName = getProperty("infranet.rel.dbname", dataStore);
		userId = getProperty("infranet.rel.userid", dataStore);
		password = getProperty("infranet.rel.password", dataStore );
		// With a null suffix this reads the bare "infranet.rel.password" key, which must also
		// exist or the call throws.
		secInfo = getProperty("infranet.rel.password",null);
        try
        {
            connection = DatabaseConnection.createTimesTenConnection (userId, password, dbName, secInfo);
        }
        catch (Exception ex)
        {
        	// Any exception from the call, checked or not, reaches callers wrapped as
        	// SQLException.
        	String errMsg = "Connection to Datastore : " + dataStore + " failed.";
        	RELLog.logErrorAll(logSource, errMsg);
			throw new SQLException(errMsg,ex);
        }

        return connection;
    }

}
