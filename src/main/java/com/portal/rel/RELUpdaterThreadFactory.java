/*
 * Builds an updater thread, choosing the TimesTen subclass when a static RELConfig flag is set,
 * otherwise the plain class, with identical arguments.
 */
package com.portal.rel;

public class RELUpdaterThreadFactory {

	public static RELUpdaterThread make(long sessionId, long threadId, String sprocName,
			RELConfig relConfig, String threadName, int incrementBy){
		
		// The choice reads a static flag on RELConfig, not the relConfig argument.
		if (RELConfig.isTimesTen()){
			
			return new RELUpdaterThread_TimesTen(sessionId, threadId, sprocName, relConfig, threadName, incrementBy);
		}
		
		return new RELUpdaterThread(sessionId, threadId, sprocName, relConfig, threadName, incrementBy);
	}
}
