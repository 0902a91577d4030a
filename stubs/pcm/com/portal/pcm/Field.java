package com.portal.pcm;

/**
 * Stand-in for the PCM API's field base class (the real com.portal.pcm is not
 * to be had). A field is one object of its own class, named after that class;
 * the classes of com.portal.pcm.fields each hold one with getInst().
 */
public abstract class Field {

	public String toString() {
		return getClass().getSimpleName();
	}
}
