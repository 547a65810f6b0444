package com.lorvazo.android.database;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables DatabaseInstance builds. The schema's version is the highest version of its tables,
 * 0 while it has none.
 */
public class DBSchema {
	private static DBSchema instance = new DBSchema();
	private List<Table> tables = new ArrayList<Table>();

	private DBSchema() {}

	public static DBSchema getInstance() {
		return instance;
	}

	public DBSchema addTable(Table table) {
		tables.add(table);
		return this;
	}

	public List<Table> getAllTables() {
		return tables;
	}

	public int getVersion() {
		int version = 0;
		for (Table table : tables) {
			version = Math.max(version, table.getVersion());
		}
		return version;
	}
}
