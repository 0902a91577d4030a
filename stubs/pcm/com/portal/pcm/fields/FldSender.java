package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldSender extends Field {
	private static final FldSender sInst = new FldSender();

	public static FldSender getInst() {
		return sInst;
	}
}
