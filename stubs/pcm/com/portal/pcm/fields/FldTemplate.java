package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldTemplate extends Field {
	private static final FldTemplate sInst = new FldTemplate();

	public static FldTemplate getInst() {
		return sInst;
	}
}
