package com.lorvazo.android.database;

/**
 * Either a column of a table (name, SQL type and the schema version that added it) or a value of
 * an initial row (name and value).
 */
public class Column {
	private String name;
	private String type;
	private int version;
	private Object value;

	public Column(String name, String type, int version) {
		this.name = name;
		this.type = type;
		this.version = version;
	}

	public Column(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public int getVersion() {
		return version;
	}

	public Object getValue() {
		return value;
	}
}
