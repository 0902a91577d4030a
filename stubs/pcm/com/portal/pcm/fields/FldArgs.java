package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldArgs extends Field {
	private static final FldArgs sInst = new FldArgs();

	public static FldArgs getInst() {
		return sInst;
	}
}
