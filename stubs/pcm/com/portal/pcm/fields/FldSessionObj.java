package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldSessionObj extends Field {
	private static final FldSessionObj sInst = new FldSessionObj();

	public static FldSessionObj getInst() {
		return sInst;
	}
}
