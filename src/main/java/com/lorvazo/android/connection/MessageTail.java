/*
 * Holds decoded tail columns; toString prints them after "tail", as in tail{end=13}.
 */
package com.lorvazo.android.connection;

import com.lorvazo.android.util.MapedValues;

public class MessageTail extends MapedValues {

	@Override
	public String toString() {
		return "tail" + values;
	}
}
