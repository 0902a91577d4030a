package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldSyncId extends Field {
	private static final FldSyncId sInst = new FldSyncId();

	public static FldSyncId getInst() {
		return sInst;
	}
}
