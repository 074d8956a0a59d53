/*
 * Checks DatabaseOpenHelper's schema at version 6. A fresh database holds the nine tables that the
 * schema query picks, with the columns each version added. A database built by the version 1 step
 * alone upgrades to exactly the fresh schema and keeps its existing shop row. Both tests compare
 * the CREATE statements that SQLite keeps in sqlite_master.
 */
package jp.garverix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseOpenHelperTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static String query(SQLiteDatabase db, String sql) {
		StringBuilder result = new StringBuilder();
		// try-with-resources closes the cursor. Each row's first column is followed by a newline,
		// so the text splits back into rows.
		try (Cursor cursor = db.rawQuery(sql, null)) {
			while (cursor.moveToNext()) {
				result.append(cursor.getString(0)).append('\n');
			}
		}
		return result.toString();
	}

	private static String schema(SQLiteDatabase db) {
		// Ordered by name so that two schemas compare as equal strings whatever the creation
		// order; LIKE treats the underscore as any single character.
		return query(db, "select sql from sqlite_master where type = 'table' and name like 't_%' order by name");
	}

	@Test
	public void freshDatabaseHasEveryTableAndColumnOfVersion6() {
		DatabaseOpenHelper helper = new DatabaseOpenHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		assertEquals(6, db.getVersion());
		String schema = schema(db);
		assertEquals(9, schema.split("\n").length);
		// Splitting on the version 2 column text gives three pieces, so exactly two tables carry
		// control_id and action_id.
		assertEquals(3, schema.split(", control_id integer not null default 1, action_id integer").length); // version 2
		assertTrue(schema.contains("mypage_non_disp_flg"));                                 // version 4
		assertTrue(schema.contains("brand_ids text"));                                      // version 5
		assertTrue(schema.contains("purchase_item_cd text"));                               // version 6
		assertTrue(schema.contains(DatabaseOpenHelper.TABLE_NAME_NEWS));                    // version 3
		helper.close();
	}

	@Test
	public void version1DatabaseUpgradesToTheSameSchemaKeepingItsRows() throws Exception {
		DatabaseOpenHelper helper = new DatabaseOpenHelper(context);
		String fresh = schema(helper.getWritableDatabase());
		helper.close();
		// Deleted so that the next open starts from the hand-built version 1 file instead of the
		// fresh one.
		context.deleteDatabase("masterdata");

		SQLiteDatabase v1 = context.openOrCreateDatabase("masterdata", 0, null);
		// updateDbVersion1 is private; called by reflection, it creates the version 1 tables on a
		// plain database.
		Method step1 = DatabaseOpenHelper.class.getDeclaredMethod("updateDbVersion1", SQLiteDatabase.class);
		step1.setAccessible(true);
		step1.invoke(helper, v1);
		v1.execSQL("insert into " + DatabaseOpenHelper.TABLE_NAME_SHOP
				+ " (shop_id, latitude, longitude, update_datetime) values (?, ?, ?, ?)",
				new Object[] {8, "35.1", "139.2", "2026/12/01 00:00:00"});
		// Marking the file as version 1 makes the next helper open run the upgrade steps up to 6.
		v1.setVersion(1);
		v1.close();

		SQLiteDatabase upgraded = new DatabaseOpenHelper(context).getWritableDatabase();
		assertEquals(6, upgraded.getVersion());
		assertEquals(fresh, schema(upgraded));
		// The row keeps its latitude text and has no brand_ids, which ifnull prints as "null".
		assertEquals("8|35.1|null\n", query(upgraded, "select shop_id || '|' || latitude || '|' || ifnull(brand_ids, 'null') from "
				+ DatabaseOpenHelper.TABLE_NAME_SHOP));
	}
}
