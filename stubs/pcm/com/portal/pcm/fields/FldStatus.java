package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldStatus extends Field {
	private static final FldStatus sInst = new FldStatus();

	public static FldStatus getInst() {
		return sInst;
	}
}
