/*
 * Takes a row lock on the sync table by running an UPDATE that changes nothing, with autocommit
 * off, and releases it by committing and turning autocommit back on. Both calls must get the same
 * connection, and the flag reports whether the lock is held.
 */
package com.portal.rel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Handler for different type of locks in REL 
 */


public class RELLockHandler 
{
	private boolean isLockCreated;
	
	
	public RELLockHandler()
	{
		isLockCreated	= false; 
	}
	
	public void createSynchronizationLock ( Connection con) throws RELException
	{
		// lock the sync table row; the lock is held until the transaction commits
		String sync_update = "UPDATE rel_event_extract_sync_t"
				+ " SET session_id = -999 "
				+ " WHERE session_id = -999 ";

		try
		{
			// Autocommit must be off first; otherwise the update would commit at once and the row
			// lock would be dropped straight away.
			con.setAutoCommit(false);
			try (PreparedStatement sync_stmt = con.prepareStatement(sync_update)) {
				sync_stmt.executeUpdate();
			}
			isLockCreated = true;
		}
		catch (SQLException ex)
		{
			RELLog.log(this, 2, ex.getMessage(),
					RELLog.ALL_LOGS);
			throw new RELException(RELException.SQL_ERROR);
		}
	}
	
	public void releaseSynchronizationLock ( Connection con) throws RELException
	{
		try
		{
			// Committing ends the transaction and frees the row lock. If the commit fails, the
			// flag is not cleared and isLocked still returns true.
			con.commit();
			isLockCreated = false;
			con.setAutoCommit(true);
		}
		catch (SQLException ex)
		{
			RELLog.log(this, 2, ex.getMessage(),
					RELLog.ALL_LOGS);
			
			throw new RELException(RELException.SQL_ERROR);	
		}
	}
	
	
	public boolean isLocked()
	{
		return isLockCreated;
	}
}
