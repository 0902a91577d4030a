package com.portal.pcm.fields;

import com.portal.pcm.Field;

/**
 * Stand-in for the PCM field class of the same name (see stubs/pcm/com/portal/pcm/Field.java).
 */
public class FldPartitionNumber extends Field {
	private static final FldPartitionNumber sInst = new FldPartitionNumber();

	public static FldPartitionNumber getInst() {
		return sInst;
	}
}
