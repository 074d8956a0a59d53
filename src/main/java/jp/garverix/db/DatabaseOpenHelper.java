/*
 * Creates and migrates the local SQLite database named "masterdata", which holds shop, beacon,
 * action, notification-history, event and news tables. getInstance hands out one shared helper.
 * The platform calls onCreate for a brand-new file, and calls onUpgrade when the stored version is
 * below DB_VERSION. Both paths run the numbered updateDbVersion steps in ascending order inside a
 * single transaction, so each step can rely on the tables and columns left by the steps before it.
 * A new schema change needs a new step, a higher DB_VERSION, and a call to that step from both
 * onCreate and onUpgrade.
 */
package jp.garverix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

    /**
     * DB名
     */
    private static final String DB_NAME = "masterdata";

    /**
     * DBバージョン
     */
    private static final int DB_VERSION = 6;

    /**
     * 店舗テーブル
     */
    public static final String TABLE_NAME_SHOP = String.format("t_%s_t_td_shp_shop", "60027");

    /**
     * Beaconテーブル
     */
    public static final String TABLE_NAME_BEACON = String.format("t_%s_t_td_bcn_beacon", "60027");

    /**
     * 店舗アクションテーブル
     */
    public static final String TABLE_NAME_SHOP_ACTION = String.format("t_%s_t_td_shp_shop_action", "60027");

    /**
     * Beaconアクションテーブル
     */
    public static final String TABLE_NAME_BEACON_ACTION = String.format("t_%s_t_td_bcn_beacon_action", "60027");

    /**
     * Beacon店舗テーブル
     */
    public static final String TABLE_NAME_BEACON_SHOP = String.format("t_%s_t_td_bcn_beacon_shop", "60027");

    /**
     * Beacon通知履歴テーブル
     */
    public static final String TABLE_NAME_BEACON_NOTIFICATION_HIS = String.format("t_%s_t_tt_bcn_beacon_notification_his", "60027");

    /**
     * トランザクション用Beacon通知履歴テーブル
     */
    public static final String TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL = "t_beacon_notification_his_trans_fil";

    /**
     * イベントテーブル
     */
    public static final String TABLE_NAME_EVENT = String.format("t_%s_t_td_evt_event", "60027");

    /**
     * NEWSテーブル
     */
    public static final String TABLE_NAME_NEWS = String.format("t_%s_t_td_nws_news", "60027");

    /**
     * DatabaseOpenHelperインスタンス
     */
    private static DatabaseOpenHelper instance = null;

    /**
     * DatabaseOpenHelperインスタンス取得.
     * @param context Context
     * @return DatabaseOpenHelperインスタンス
     */
    public static synchronized DatabaseOpenHelper getInstance(final Context context) {
        if (instance == null) {
            instance = new DatabaseOpenHelper(context);
        }
        return instance;
    }

    /**
     * The constructor is public, so calling it directly yields a helper separate from the shared
     * instance.
     */
    public DatabaseOpenHelper(final Context context) {
        // コンテキストとデータベース名とカーソルファクトリとバージョンを設定
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // If any statement throws, endTransaction runs without setTransactionSuccessful, so the
        // partly built schema is rolled back and the exception propagates.
        db.beginTransaction();
        try {
            // A fresh install replays every step from 1 to 6, so a new database ends with the same
            // columns as one upgraded step by step.
            updateDbVersion1(db);
            updateDbVersion2(db);
            updateDbVersion3(db);
            updateDbVersion4(db);
            updateDbVersion5(db);
            updateDbVersion6(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // When oldVersion is not below newVersion, nothing runs and the schema is left as it is.
        if (oldVersion < newVersion) {
            db.beginTransaction();
            try {
                // Step 1 is never rerun here, because an existing database already has its tables.
                // Each later step runs while the stored version is below it. For example,
                // oldVersion 3 runs steps 4, 5 and 6, while oldVersion 5 runs only step 6.
                if (oldVersion < 2) {
                    updateDbVersion2(db);
                }
                if (oldVersion < 3) {
                    updateDbVersion3(db);
                }
                if (oldVersion < 4) {
                    updateDbVersion4(db);
                }
                if (oldVersion < 5) {
                    updateDbVersion5(db);
                }
                if (oldVersion < 6) {
                    updateDbVersion6(db);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * DBバージョン1対応
     * @param db
     */
    private void updateDbVersion1(final SQLiteDatabase db) {
        // Each fragment ends with a comma, and the last fragment closes the parenthesis. Every
        // table in this step except the last has a delete_datetime column and a delete_flg that
        // defaults to 0.
        String sql = String.format("create table %s (", TABLE_NAME_SHOP);
        sql += "shop_id integer unique not null,";
        sql += "latitude text,";
        sql += "longitude text,";
        sql += "update_datetime text not null,";
        sql += "delete_datetime text,";
        sql += "delete_flg boolean not null default 0);";
        db.execSQL(sql);

        sql = String.format("create table %s (", TABLE_NAME_BEACON);
        sql += "beacon_id integer unique not null,";
        sql += "proximity_uuid text not null,";
        sql += "major_val integer not null,";
        sql += "minor_val integer not null,";
        sql += "update_datetime text not null,";
        sql += "delete_datetime text,";
        sql += "delete_flg boolean not null default 0);";
        db.execSQL(sql);

        sql = String.format("create table %s (", TABLE_NAME_SHOP_ACTION);
        sql += "shop_action_id integer unique not null,";
        sql += "shop_id integer not null,";
        sql += "control_id integer not null,";
        sql += "action_id integer not null,";
        sql += "control_val integer default 0,";
        sql += "update_datetime text not null,";
        sql += "delete_datetime text,";
        sql += "delete_flg boolean not null default 0);";
        db.execSQL(sql);

        sql = String.format("create table %s (", TABLE_NAME_BEACON_ACTION);
        sql += "beacon_action_id integer unique not null,";
        sql += "beacon_id integer not null,";
        sql += "control_id integer not null,";
        sql += "action_id integer not null,";
        sql += "control_val integer default 0,";
        sql += "update_datetime text not null,";
        sql += "delete_datetime text,";
        sql += "delete_flg boolean not null default 0);";
        db.execSQL(sql);

        sql = String.format("create table %s (", TABLE_NAME_BEACON_SHOP);
        sql += "beacon_shop_id integer unique not null,";
        sql += "beacon_id integer not null,";
        sql += "shop_id integer not null,";
        sql += "update_datetime text not null,";
        sql += "delete_datetime text,";
        sql += "delete_flg boolean not null default 0);";
        db.execSQL(sql);

        // Only member_id is required here; the id, beacon, shop and time columns accept null.
        sql = String.format("create table %s (", TABLE_NAME_BEACON_NOTIFICATION_HIS);
        sql += "beacon_notification_id integer unique,";
        sql += "beacon_id integer,";
        sql += "shop_id integer,";
        sql += "member_id integer not null,";
        sql += "notification_datetime text,";
        sql += "delete_datetime text,";
        sql += "delete_flg boolean not null default 0);";
        db.execSQL(sql);

        // This table has no unique column, so duplicate rows are accepted.
        sql = String.format("create table %s (", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL);
        sql += "beacon_id integer,";
        sql += "shop_id integer,";
        sql += "member_id integer not null,";
        sql += "update_datetime text not null);";
        db.execSQL(sql);
    }

    /**
     * DBバージョン2対応
     * @param db
     */
    private void updateDbVersion2(final SQLiteDatabase db) {
        // SQLite only allows adding a NOT NULL column that has a non-null default, so existing
        // rows receive control_id 1 and action_id 0.
        String sql = String.format("alter table %s", TABLE_NAME_BEACON_NOTIFICATION_HIS) + " add control_id integer not null default 1";
        db.execSQL(sql);
        sql = String.format("alter table %s add action_id integer not null default 0", TABLE_NAME_BEACON_NOTIFICATION_HIS);
        db.execSQL(sql);

        // The same two columns, with the same defaults, are added to the transaction table, which
        // keeps its columns matching the history table.
        sql = String.format("alter table %s add control_id integer not null default 1", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL);
        db.execSQL(sql);
        sql = String.format("alter table %s add action_id integer not null default 0", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL);
        db.execSQL(sql);
    }

    /** DBバージョン3対応
     * @param db
     */
    private void updateDbVersion3(final SQLiteDatabase db) {
        // The event and news tables have the same shape. Their id columns are unique but nullable,
        // and SQLite lets several rows hold null there.
        String sql = String.format("create table %s (", TABLE_NAME_EVENT);
        sql += "event_id integer unique,";
        sql += "period_start text,";
        sql += "period_end text);";
        db.execSQL(sql);
        sql = String.format("create table %s (", TABLE_NAME_NEWS);
        sql += "news_id integer unique,";
        sql += "period_start text,";
        sql += "period_end text);";
        db.execSQL(sql);
    }

    /**
     * 広告一覧にマイページ非表示フラグ対応
     * @param db
     */
    private void updateDbVersion4(final SQLiteDatabase db) {
        // This step depends on step 3 having created the event table, which the call order in both
        // onCreate and onUpgrade ensures. Existing event rows get the flag value 0.
        String sql = String.format("alter table %s", TABLE_NAME_EVENT) + " add mypage_non_disp_flg integer not null default 0";
        db.execSQL(sql);
    }

    /**
     * Beaconの属する店舗のブランドID対応
     * @param db
     */
    private void updateDbVersion5(final SQLiteDatabase db) {
        // The column is nullable with no default, so shop rows that existed before this step read
        // null for brand_ids.
        String sql = String.format("alter table %s", TABLE_NAME_SHOP) + " add brand_ids text";
        db.execSQL(sql);
    }

    /**
     * 商品コード対応
     * @param db
     */
    private void updateDbVersion6(final SQLiteDatabase db) {
        // The column is nullable text, so beacon action rows added before this step read null for
        // purchase_item_cd.
        String sql = String.format("alter table %s", TABLE_NAME_BEACON_ACTION) + " add purchase_item_cd text";
        db.execSQL(sql);
    }
}
