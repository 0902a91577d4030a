package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldResults extends Field {
	private static final FldResults sInst = new FldResults();

	public static FldResults getInst() {
		return sInst;
	}
}
