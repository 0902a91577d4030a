package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldStartPoidId0 extends Field {
	private static final FldStartPoidId0 sInst = new FldStartPoidId0();

	public static FldStartPoidId0 getInst() {
		return sInst;
	}
}
