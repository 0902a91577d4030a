package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldNumTotalRecords extends Field {
	private static final FldNumTotalRecords sInst = new FldNumTotalRecords();

	public static FldNumTotalRecords getInst() {
		return sInst;
	}
}
