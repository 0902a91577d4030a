package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldEndPoidId0 extends Field {
	private static final FldEndPoidId0 sInst = new FldEndPoidId0();

	public static FldEndPoidId0 getInst() {
		return sInst;
	}
}
