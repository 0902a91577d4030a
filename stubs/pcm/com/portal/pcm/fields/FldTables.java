package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldTables extends Field {
	private static final FldTables sInst = new FldTables();

	public static FldTables getInst() {
		return sInst;
	}
}
