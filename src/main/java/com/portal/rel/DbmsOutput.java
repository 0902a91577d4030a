package com.portal.rel;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * DbmsOutput Class
 *
 * Provides simple way for application
 *  to put the output of dbms_output package in
 *  the database to Java IDE.
 *
*/
class DbmsOutput
{
    // PreparedStatements for calling the
    //  DBMS_OUTPUT stored procedures.
    protected CallableStatement enable_stmt;
    protected CallableStatement disable_stmt;
    protected CallableStatement show_stmt;

    // The most bytes read back per call, so that the buffer fits in a PL/SQL long.
    protected static final int MAX_BYTES = 32000;

    // Reference to a database connection.
    protected Connection mConnection;

    /**
     * Constructs a new DbmsOutput instance.
    */
    public DbmsOutput() { }

    /**
     * Sets the Connection property.
     *
     * @param conn a Connection instance.
    */
    public void setConnection(Connection conn) {
        mConnection = conn;
    }

    /**
     * Enables the DbmsOutput Object.
     * Should be called once before the first use
     *  of this class.
    */
    public void enable() throws SQLException {
        // Prepare CallableStatements.
        enable_stmt = mConnection.prepareCall("begin dbms_output.enable(:1); end;");
        disable_stmt = mConnection.prepareCall("begin dbms_output.disable; end;");
        // The block appends 255-character lines until one more could pass :maxbytes or get_line
        // sets l_done to 1. The binds are set by position: 1 is :maxbytes, 2 is :done and 3 is
        // :buffer.
        show_stmt = mConnection.prepareCall(
           "declare " +
           "    l_line varchar2(255); " +
           "    l_done number; " +
           "    l_buffer long; " +
           "begin " +
           "  loop " +
           "    exit when length(l_buffer)+255 > :maxbytes OR l_done = 1; " +
           "    dbms_output.get_line( l_line, l_done ); " +
           "    l_buffer := l_buffer || l_line || chr(10); " +
           "  end loop; " +
           " :done := l_done; " +
           " :buffer := l_buffer; " +
           "end;");

        /*
            Since we are using an unlimited buffer size,
            you get an error if you pass in the statement
            without first specifying a buffer size. So here
            we set the buffer size to unlimited.
        */
        enable_stmt.setNull(1, Types.INTEGER);
        enable_stmt.executeUpdate();
    }

    /**
     * Disables the DbmsOutput Object. Can be called
     * once when you are done with this class.
    */
    public void disable() throws SQLException {
        disable_stmt.executeUpdate();
    }

    /**
     * Displays all pending messages in the DBMS_OUTPUT
     *  buffer.
    */
    public void log() throws SQLException {
        // Parameter 2 returns the done flag and parameter 3 returns the gathered text. Both must
        // be registered before the first execute.
        show_stmt.registerOutParameter(2, Types.INTEGER);
        show_stmt.registerOutParameter(3, Types.VARCHAR);

        // Each pass prints one chunk of text. With MAX_BYTES 32000, a chunk stops growing once its
        // length passes 31745 (32000 - 255).
        do {
            /* Read the buffer back in chunks of at most MAX_BYTES. */
            show_stmt.setInt(1, MAX_BYTES);
            show_stmt.executeUpdate();

            System.out.println(show_stmt.getString(3));
        }
        while ( 1 != show_stmt.getInt(2) );
    }

    /**
     * Closes the prepared statements of this DbmsOutput instance.
    */
    public void close() throws SQLException {
        // Assumes enable() has run, because only enable() creates the three statements.
        if (mConnection != null) {
            enable_stmt.close();
            disable_stmt.close();
            show_stmt.close();
        }
    }
}
