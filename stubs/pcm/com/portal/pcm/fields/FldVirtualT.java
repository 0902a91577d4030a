package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldVirtualT extends Field {
	private static final FldVirtualT sInst = new FldVirtualT();

	public static FldVirtualT getInst() {
		return sInst;
	}
}
