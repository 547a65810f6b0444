/*
 * Runs DatabaseInstance under Robolectric through three inits of the schema: a first build with
 * city's initial row, an upgrade after a version-2 column is added to the same Table, and a fresh
 * start from the null-name, true form of init.
 */
package com.lorvazo.android.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseInstanceTest {
	/**
	 * Flattens a query to text, with columns joined by commas and each row ended by a semicolon; a
	 * NULL column prints as null, so the row (2, 南宁, NULL) becomes "2,南宁,null;".
	 */
	private static String rows(String sql) {
		StringBuilder text = new StringBuilder();
		try (Cursor c = DatabaseInstance.getInstance().getReadableDatabase().rawQuery(sql, null)) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) text.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : ";");
			}
		}
		return text.toString();
	}

	@Test
	public void createsUpgradesAndStartsAfresh() {
		Table city = new Table("city").addColumn(new Column("id", "INTEGER PRIMARY KEY", 1)).addColumn(new Column("name", "TEXT", 1))
				.addInitialValues(new Column("id", 1), new Column("name", "柳州"));
		DBSchema.getInstance().addTable(city);
		DatabaseInstance.init(RuntimeEnvironment.getApplication(), "test.db");
		assertEquals("1,柳州;", rows("SELECT * FROM city"));
		ContentValues row = new ContentValues();
		row.put("name", "南宁");
		DatabaseInstance.getInstance().getWritableDatabase().insert("city", null, row);
		DatabaseInstance.getInstance().close();

		// The new column raises city's version, and so DBSchema's, from 1 to 2, so the next init
		// finds test.db at an older version.
		city.addColumn(new Column("code", "TEXT", 2));
		DatabaseInstance.init(RuntimeEnvironment.getApplication(), "test.db");
		SQLiteDatabase db = DatabaseInstance.getInstance().getWritableDatabase();
		assertEquals(2, db.getVersion());
		db.execSQL("UPDATE city SET code = ? WHERE id = ?", new Object[] { "0772", 1 });
		assertEquals("1,柳州,0772;2,南宁,null;", rows("SELECT * FROM city"));
		DatabaseInstance.getInstance().close();

		DatabaseInstance.init(RuntimeEnvironment.getApplication(), null, true);
		// Only the initial row comes back: the inserted 南宁 row and the code set on row 1 are gone.
		assertEquals("1,柳州,null;", rows("SELECT * FROM city"));
	}
}
