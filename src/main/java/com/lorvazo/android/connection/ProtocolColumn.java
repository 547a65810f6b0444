package com.lorvazo.android.connection;

import java.util.List;

/**
 * One node of a protocol mapping: a column, a loop, a condition key or a reference.
 */
public class ProtocolColumn {
	public String name;
	/** INT8, UINT8, INT16, UINT16, INT32, UINT32, BYTEA, STRING or BCD */
	public String type;
	public int length;
	public boolean isLoopNode;
	public List<ProtocolColumn> loopList;
	/**
	 * Loop: name of the count column, or "endSymbol" to repeat until the tail. Length: name of
	 * the length column, or "endSymbol" for all but the tail. Reference: key in referenceMapping.
	 */
	public String referenceName;
	public boolean isConditionKey;
	public String keyColumnName;
	public boolean isReference;
	public boolean isReferenceLength;
	/** STRING: "yes" reads up to a zero byte, anything else reads the length. */
	public String stringEndWithEmpty = "unknown";

	public ProtocolColumn(String name, String type, int length) {
		this.name = name;
		this.type = type;
		this.length = length;
	}
}
