package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldPoid extends Field {
	private static final FldPoid sInst = new FldPoid();

	public static FldPoid getInst() {
		return sInst;
	}
}
