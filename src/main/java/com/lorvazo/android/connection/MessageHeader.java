package com.lorvazo.android.connection;

import com.lorvazo.android.util.MapedValues;

public class MessageHeader extends MapedValues {

	/** Index in the frame where the body starts, as stored by ByteADecoder.parseHeader. */
	public int getBodyStartIndex() {
		return (Integer) getValue("bodyStartIndex");
	}
}
