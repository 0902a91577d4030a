package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldCreationProcess extends Field {
	private static final FldCreationProcess sInst = new FldCreationProcess();

	public static FldCreationProcess getInst() {
		return sInst;
	}
}
