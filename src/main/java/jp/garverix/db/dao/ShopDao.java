/*
 * Reads every shop row whose delete flag is 0 from the shop table and turns each row into a
 * ShopEntity. The latitude and longitude are stored as text and parsed into Doubles, or into null
 * when the text is empty or null.
 */
package jp.garverix.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.garverix.db.DatabaseOpenHelper;
import jp.garverix.db.entity.ShopEntity;

public class ShopDao {

    private final SQLiteDatabase db;

    public ShopDao(final SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * 削除されていない全店舗を取得.
     * @return 店舗一覧
     */
    public List<ShopEntity> findAll() {
        List<ShopEntity> list = new ArrayList<ShopEntity>();
        // The column order here fixes the cursor indexes 0 to 3 read below; the delete_flg value
        // "0" is bound as a string argument.
        Cursor cursor = db.query(DatabaseOpenHelper.TABLE_NAME_SHOP,
                new String[] {"shop_id", "brand_ids", "latitude", "longitude"},
                "delete_flg = ?", new String[] {"0"}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                list.add(new ShopEntity(cursor.getInt(0), cursor.getString(1),
                        toDouble(cursor.getString(2)), toDouble(cursor.getString(3))));
            }
        } finally {
            // Double.valueOf throws NumberFormatException on non-numeric text, and the finally
            // block still closes the cursor in that case.
            cursor.close();
        }
        return list;
    }

    // 緯度経度はtext型: 空またはnullならnull
    private static Double toDouble(String value) {
        // "35.6812" gives 35.6812, while "" or null gives null; ShopsTest shows that a shop with
        // an empty latitude is not listed.
        return TextUtils.isEmpty(value) ? null : Double.valueOf(value);
    }
}
