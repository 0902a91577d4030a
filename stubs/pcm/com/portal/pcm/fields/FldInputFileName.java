package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldInputFileName extends Field {
	private static final FldInputFileName sInst = new FldInputFileName();

	public static FldInputFileName getInst() {
		return sInst;
	}
}
