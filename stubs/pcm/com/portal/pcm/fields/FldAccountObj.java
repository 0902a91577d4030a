package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldAccountObj extends Field {
	private static final FldAccountObj sInst = new FldAccountObj();

	public static FldAccountObj getInst() {
		return sInst;
	}
}
