package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldStartT extends Field {
	private static final FldStartT sInst = new FldStartT();

	public static FldStartT getInst() {
		return sInst;
	}
}
