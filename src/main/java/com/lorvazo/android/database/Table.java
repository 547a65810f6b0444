package com.lorvazo.android.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A table's version is the highest version of its columns: the schema version of its last change.
 */
public class Table {
	private String name;
	private List<Column> columns = new ArrayList<Column>();
	private List<List<Column>> initialValues = new ArrayList<List<Column>>();

	public Table(String name) {
		this.name = name;
	}

	public Table addColumn(Column column) {
		columns.add(column);
		return this;
	}

	/** One initial row: a value Column for each column it sets. */
	public Table addInitialValues(Column... row) {
		initialValues.add(Arrays.asList(row));
		return this;
	}

	public String getName() {
		return name;
	}

	public int getVersion() {
		int version = 0;
		for (Column column : columns) {
			version = Math.max(version, column.getVersion());
		}
		return version;
	}

	/** CREATE TABLE with the columns of that version and before. */
	public String createSQL(int version) {
		StringBuilder sql = new StringBuilder("CREATE TABLE " + name + " (");
		for (Column column : columns) {
			if (column.getVersion() <= version) {
				sql.append(column.getName()).append(' ').append(column.getType()).append(", ");
			}
		}
		return sql.substring(0, sql.length() - 2) + ")";
	}

	public List<List<Column>> getInitialValues() {
		return initialValues;
	}

	/** Adds the columns of the table's last change to the table as it was before it. */
	public String[] updateTableSQL() {
		List<String> sqls = new ArrayList<String>();
		int version = getVersion();
		for (Column column : columns) {
			if (column.getVersion() == version) {
				sqls.add("ALTER TABLE " + name + " ADD COLUMN " + column.getName() + " " + column.getType());
			}
		}
		return sqls.toArray(new String[sqls.size()]);
	}
}
