package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldRecipient extends Field {
	private static final FldRecipient sInst = new FldRecipient();

	public static FldRecipient getInst() {
		return sInst;
	}
}
