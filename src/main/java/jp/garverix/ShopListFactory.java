/*
 * Caches lists of shops that have coordinates, sorted by distance from a location and kept in a
 * static map keyed by brandId. get returns the cached list or builds one through create, which
 * reads all shops from the database, sorts them and stores the result. needsRecreate marks the
 * cache so that the next get clears every entry first.
 */
package jp.garverix;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.garverix.db.dao.ShopDao;
import jp.garverix.db.entity.ShopEntity;

public class ShopListFactory {

	private static final String TAG = "ShopListFactory";

	/**
	 * Each list holds every shop row with coordinates and is not filtered by brandId; the key only
	 * separates cache entries.
	 */
	private static HashMap<Integer, List<Shop>> pool;
	
	private static boolean needsRecreate = false;
	
	private ShopListFactory() {
		pool = new HashMap<Integer, List<Shop>>();
	}
	
	public synchronized static List<Shop> get(int brandId, Location location, SQLiteDatabase db) {
		if (pool == null)
			pool = new HashMap<Integer, List<Shop>>();
		if (needsRecreate) {
			pool.clear();
			needsRecreate = false;
		}
		// A cached list keeps the order computed for the location of its first build; later
		// locations are ignored until needsRecreate is called.
		List<Shop> list = pool.get(brandId);
		if (list == null) {
			list = create(brandId, location, db);
		}
		return list;
	}

	public static List<Shop> create(int brandId, Location location, SQLiteDatabase db) {

		List<Shop> list = ShopListFactory.createShopList(db);

		Collections.sort(list, new ShopDistanceComparator(location));
		pool.put(brandId, list);

		return list;
	}
	
	public static void needsRecreate() {
		needsRecreate = true;
	}

	private static List<Shop> createShopList(SQLiteDatabase db) {
		
		Log.d(TAG, "createShopList()");

		List<Shop> shopList = new ArrayList<Shop>();

		ShopDao dao = new ShopDao(db);
		List<ShopEntity> entities = dao.findAll();
		
		Shop shop;
		for (ShopEntity entity : entities) {

			// Rows missing latitude or longitude are left out of the list.
			if(entity.getLatitude() != null && entity.getLongitude() != null) {

				shop = new Shop(entity.getShopId(), entity.getBrandIds(), entity.getLatitude(), entity.getLongitude());
				shopList.add(shop);

			}

		}

		return shopList;
	}
	
}
