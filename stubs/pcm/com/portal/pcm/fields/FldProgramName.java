package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldProgramName extends Field {
	private static final FldProgramName sInst = new FldProgramName();

	public static FldProgramName getInst() {
		return sInst;
	}
}
