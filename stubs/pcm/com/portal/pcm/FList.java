package com.portal.pcm;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the PCM API's field list: values and arrays of sub-lists
 * (elements) kept under their fields.
 */
public class FList {

	private final Map<Field, Object> mFields = new LinkedHashMap<Field, Object>();

	public void set(Field field, Object value) {
		mFields.put(field, value);
	}

	public void setElement(Field field, int elementId, FList element) {
		elements(field).put(elementId, element);
	}

	public Object get(Field field) {
		return mFields.get(field);
	}

	public Object getField(Field field) {
		return get(field);
	}

	public FList getElement(Field field, int elementId) {
		return elements(field).get(elementId);
	}

	public boolean hasField(Field field) {
		return mFields.containsKey(field);
	}

	@SuppressWarnings("unchecked")
	private Map<Integer, FList> elements(Field field) {
		Object array = mFields.get(field);
		if (!(array instanceof Map)) {
			array = new TreeMap<Integer, FList>();
			mFields.put(field, array);
		}
		return (Map<Integer, FList>) array;
	}

	public String toString() {
		return toString(0);
	}

	private String toString(int level) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<Field, Object> entry : mFields.entrySet()) {
			if (entry.getValue() instanceof Map) {
				for (Map.Entry<?, ?> element : ((Map<?, ?>) entry.getValue()).entrySet()) {
					text.append("\n").append(level).append(" ").append(entry.getKey())
							.append(" [").append(element.getKey()).append("]");
					if (element.getValue() != null) {
						text.append(((FList) element.getValue()).toString(level + 1));
					}
				}
			} else if (entry.getValue() instanceof FList) {
				text.append("\n").append(level).append(" ").append(entry.getKey())
						.append(((FList) entry.getValue()).toString(level + 1));
			} else {
				text.append("\n").append(level).append(" ").append(entry.getKey())
						.append(" ").append(entry.getValue());
			}
		}
		return text.toString();
	}
}
