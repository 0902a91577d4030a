package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldEndT extends Field {
	private static final FldEndT sInst = new FldEndT();

	public static FldEndT getInst() {
		return sInst;
	}
}
