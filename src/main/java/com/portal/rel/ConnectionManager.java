/*
 * Contract for handing out and closing one JDBC connection and classifying error codes.
 */
package com.portal.rel;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionManager {

    public Connection getConnection() throws SQLException;

    public void close() throws SQLException;
    public boolean isConnectionInvalid (int ex);
}
