package com.lorvazo.android.connection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The column lists of one protocol, as read from its XML description or built by hand.
 */
public class ProtocolXMLMapping {
	public List<ProtocolColumn> headMapping;
	public List<ProtocolColumn> tailMapping;
	/** direction ("down" is what ByteADecoder reads) -> message type -> body columns */
	public Map<String, Map<Object, List<ProtocolColumn>>> bodyMapping = new HashMap<String, Map<Object, List<ProtocolColumn>>>();
	/** conditionKey(...) -> columns read after a condition key column */
	public Map<String, List<ProtocolColumn>> conditionMap = new HashMap<String, List<ProtocolColumn>>();
	/** referenceName -> columns a reference column stands for */
	public Map<String, List<ProtocolColumn>> referenceMapping = new HashMap<String, List<ProtocolColumn>>();
	/** charset name of STRING columns */
	public String encode = "UTF-8";

	/** Key into conditionMap: msgType + "-" + keyColumnName + "-" + value, e.g. "1-kind-2". */
	public String conditionKey(Object msgType, String keyColumnName, Object value) {
		return msgType + "-" + keyColumnName + "-" + value;
	}
}
