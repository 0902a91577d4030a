package com.portal.rel;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.ErrorLog;

import java.io.IOException;

public class RELLog
{
	/**
	 * ParentLog refers to the DefaultLog output from com.portal.pcm.
	 * IREL driver logs all debug/error messages here.
	 */ 
	public static final int PARENT_LOG	= 0;					// log only to parent <IREL> log
	public static final int CHILD_LOG	= 1;					// log only to a child <IREL> log
    public static final int ALL_LOGS	= 2;					// log to all of the above
    private  static ErrorLog inputFileLog = null;

    
    public static void initInputFileLog(String filePath, int level) 
    {
    }
	
	public static void logErrorAll(Object obj, String msg)
	{
		log(obj, 2, msg, ALL_LOGS);
	}
	public static void logDebugChild(Object obj, String msg) 
	{
		log(obj, 8, msg, CHILD_LOG);
	}
	public static void log(Object obj, int level, String msg, int logtype)
	{
		// every message currently goes to the parent log, whatever logtype says
		int target = PARENT_LOG;
		try 
		{
			switch(target)
			{
				case PARENT_LOG:
					DefaultLog.log(obj, level, msg);
					break;
				case CHILD_LOG: 
                    if (inputFileLog != null) {
                        inputFileLog.log(obj, level, msg);
                    }
					break;
				case ALL_LOGS: 
                    if (inputFileLog != null) {
                        inputFileLog.log(obj, level, msg);
                    }
					DefaultLog.log(obj, level, msg);
					break;
				default:	
					DefaultLog.log(obj, level, msg);				
					break;
			}
		}
		catch (IOException e) {}
	}
	public static void log(int level, String msg, int logtype)
    {
		log ("IREL", level, msg, logtype);
	}
	public static void log(Object obj, int level, String msg)
    {
		log (obj, level, msg, PARENT_LOG);
	}
	public static void log(int level, String msg)
    {
		log ("IREL", level, msg, PARENT_LOG);
	}
	
}
