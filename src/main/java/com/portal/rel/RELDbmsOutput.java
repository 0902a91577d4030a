package com.portal.rel;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Writes the pending DBMS_OUTPUT messages to the REL log.
*/
public class RELDbmsOutput extends DbmsOutput {

    /**
     * Assumes enable() has run. Each chunk goes to all logs at level -1. An SQLException is logged
     * and swallowed, so callers do not receive it.
     */
    public void relLog() throws SQLException {
        try{
            show_stmt.registerOutParameter(2, Types.INTEGER);
            show_stmt.registerOutParameter(3, Types.VARCHAR);
    
            do {
                /* Read the buffer back in chunks of at most MAX_BYTES. */
                show_stmt.setInt(1, MAX_BYTES);
                show_stmt.executeUpdate();

                RELLog.log(this, -1, show_stmt.getString(3), RELLog.ALL_LOGS);
            }
            while ( 1 != show_stmt.getInt(2) );
            RELLog.log(this, -1, "DBMS output done", RELLog.ALL_LOGS);
        }
        catch(SQLException ex)
        {
            RELLog.log(-1, "RELDbmsLog:exception",
                               RELLog.ALL_LOGS);
        }
    }
}
