/*
 * A named thread whose subclasses can store an error code for callers.
 */
package com.portal.rel;

public class RELThread extends Thread {
	
	/**
	 * Stays -1 unless a subclass assigns it.
	 */
	protected int mErrorCode = -1;
	
	public RELThread(String pName) {
		super(pName);
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}	
}
