package com.portal.pcm;

/**
 * Stand-in for the PCM API's error of a call to the CM.
 */
public class EBufException extends Exception {

	private static final long serialVersionUID = 1L;

	public EBufException(String message, Throwable cause) {
		super(message, cause);
	}
}
