/*
 * Holds a single SQLiteOpenHelper built from the DBSchema tables. init has to run before
 * getInstance, which otherwise returns null, and each call to init replaces the previous instance.
 * onCreate creates every table and inserts its initial rows; onUpgrade runs update SQL for the
 * tables whose version differs from the stored one.
 */
package com.lorvazo.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lorvazo.android.util.CommonUtil;

import java.util.List;

public class DatabaseInstance extends SQLiteOpenHelper {
	private static DatabaseInstance instance;
	/**
	 * This default is kept when a blank name is passed; because it is static, later init calls
	 * also keep the last name that was set.
	 */
	private static String dbName = "R600.db";

	public static void init(Context context, String dataBaseName) {
		if (!CommonUtil.isBlankString(dataBaseName)) {
			dbName = dataBaseName;
		}
		instance = new DatabaseInstance(context);
		Log.i("DatabaseInstance", "DatabaseInstance has new a instance,instance=" + instance + " dbName:" + dbName);
	}
	
	public static void init(Context context, String dataBaseName, boolean downGrade) {
		Log.i("DatabaseInstance", "init downGrade="+downGrade);
		if (!CommonUtil.isBlankString(dataBaseName)) {
			dbName = dataBaseName;
		}
		// Deleting the file first means the next open creates the database afresh through onCreate
		// instead of upgrading or downgrading it.
		if (downGrade)
			deleteDatabase(context);
		instance = new DatabaseInstance(context);
		Log.i("DatabaseInstance", "DatabaseInstance has new a instance,instance=" + instance + " dbName:" + dbName);
	}

	private static boolean deleteDatabase(Context context) {
		Log.i("DatabaseInstance", "deleteDatabase called");
		return context.deleteDatabase(dbName);
	}

	public static DatabaseInstance getInstance() {
		return instance;
	}

	private DatabaseInstance(Context context) {
		// A schema version of 0 becomes 1, since SQLiteOpenHelper rejects versions below 1.
		super(context, dbName, null, DBSchema.getInstance().getVersion() == 0 ? 1 : DBSchema.getInstance().getVersion());
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i("DatabaseInstance", "onCreate called");
		List<Table> tables = DBSchema.getInstance().getAllTables();
		for (int i = 0; i < tables.size(); i++) {
			Table table = tables.get(i);
			db.execSQL(table.createSQL(Integer.MAX_VALUE));
			List<List<Column>> init = table.getInitialValues();
			for (int rowIndex = 0; rowIndex < init.size(); rowIndex++) {
				List<Column> row = init.get(rowIndex);
				ContentValues v = new ContentValues();
				for (int columnIndex = 0; columnIndex < row.size(); columnIndex++) {
					Column c = row.get(columnIndex);
					// Every value is put as its toString text, and insertOrThrow aborts creation
					// on a failed insert.
					v.put(c.getName(), c.getValue().toString());
				}
				db.insertOrThrow(table.getName(), null, v);
			}

		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("DatabaseInstance", "onUpgrade called");
		List<Table> tables = DBSchema.getInstance().getAllTables();
		String[] sqls = null;
		for (int i = 0; i < tables.size(); i++) {
			Table table = tables.get(i);
			Log.d("DatabaseInstance", "Table=" + table.getName() + " oldVersion is: " + oldVersion + " newVersion is: " + newVersion);
			int version = table.getVersion();
			// Example: with oldVersion 2, a table at version 3 runs its update SQL and a table at
			// 2 is skipped; a lower table version also runs.
			if (version != oldVersion) {
				Log.d("DatabaseInstance", "update table: " + table.getName());
				sqls = table.updateTableSQL();
			}
			if (sqls != null) {
				for (int sqlIndex = 0; sqlIndex < sqls.length; sqlIndex++) {
					db.execSQL(sqls[sqlIndex]);
				}
				// Reset so the next table doesn't rerun these statements.
				sqls = null;
			}
		}

	}
}
