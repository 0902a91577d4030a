package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldFlags extends Field {
	private static final FldFlags sInst = new FldFlags();

	public static FldFlags getInst() {
		return sInst;
	}
}
