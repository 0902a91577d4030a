package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldRelInfo extends Field {
	private static final FldRelInfo sInst = new FldRelInfo();

	public static FldRelInfo getInst() {
		return sInst;
	}
}
