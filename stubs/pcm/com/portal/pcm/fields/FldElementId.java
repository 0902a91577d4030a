package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldElementId extends Field {
	private static final FldElementId sInst = new FldElementId();

	public static FldElementId getInst() {
		return sInst;
	}
}
