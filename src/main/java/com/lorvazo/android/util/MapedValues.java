package com.lorvazo.android.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values kept by name, in the order they were first put.
 */
public class MapedValues {
	protected Map<String, Object> values = new LinkedHashMap<String, Object>();

	public void putValue(String name, Object value) {
		values.put(name, value);
	}

	public Object getValue(String name) {
		return values.get(name);
	}

	public Map<String, Object> getValues() {
		return values;
	}
}
