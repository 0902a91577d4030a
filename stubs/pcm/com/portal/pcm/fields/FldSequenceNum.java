package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldSequenceNum extends Field {
	private static final FldSequenceNum sInst = new FldSequenceNum();

	public static FldSequenceNum getInst() {
		return sInst;
	}
}
