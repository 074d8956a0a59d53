/*
 * Tests the shop list end to end. Rows are inserted straight into the shop table, the
 * fine-location permission is granted and a shadow GPS fix is set, and MainActivity then lists the
 * live shops that have coordinates, nearest first. The tests also check that no location means no
 * adapter, and that ShopListFactory keeps one list per brand id until needsRecreate. They check
 * too that ShopDistanceComparator puts shops with no distance last. Each test starts from a fresh
 * database helper and a cleared factory cache.
 */
package jp.garverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.garverix.db.DatabaseOpenHelper;

@RunWith(RobolectricTestRunner.class)
public class ShopsTest {

	private SQLiteDatabase db;

	/** The helper and the shop lists are kept in statics, which outlive one test's app. */
	static SQLiteDatabase freshDatabase() throws Exception {
		// Clearing the private singleton field by reflection makes getInstance build a new helper
		// for this test's application.
		java.lang.reflect.Field instance = DatabaseOpenHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Without this, the factory's cached lists would still carry shops from an earlier test.
		ShopListFactory.needsRecreate();
		return DatabaseOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	static Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	private void insertShop(int shopId, String latitude, String longitude, int deleteFlg) {
		ContentValues values = new ContentValues();
		values.put("shop_id", shopId);
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		values.put("update_datetime", "2026/12/01 00:00:00");
		values.put("delete_flg", deleteFlg);
		db.insertOrThrow(DatabaseOpenHelper.TABLE_NAME_SHOP, null, values);
	}

	@Before
	public void setUp() throws Exception {
		db = freshDatabase();
	}

	@Test
	public void mainActivityListsShopsNearestFirst() {
		insertShop(1, "35.6900", "139.7000", 0);   // about 6 km away
		insertShop(2, "35.6813", "139.7672", 0);   // a few metres away
		insertShop(3, "", "139.7000", 0);          // no latitude
		insertShop(4, "35.6812", "139.7671", 1);   // deleted
		insertShop(5, "35.6600", "139.7300", 0);   // about 4 km away
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		// Only the GPS provider has a fix, so showShops does not fall back to the network
		// provider.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(35.6812, 139.7671));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView shopList = main.findViewById(R.id.shopList);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < shopList.getCount(); i++) {
			rows.add(shopList.getItemAtPosition(i).toString());
		}
		// Shop 3 has an empty latitude and shop 4 is deleted, so neither is listed; the other
		// shops are ordered by distance in metres.
		assertEquals(Arrays.asList("2: 14 m", "5: 4101 m", "1: 6152 m"), rows);
	}

	@Test
	public void withoutLocationTheListStaysEmpty() {
		insertShop(1, "35.6900", "139.7000", 0);
		// The permission is granted but no last location is set, so showShops returns before it
		// sets an adapter.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(((ListView) main.findViewById(R.id.shopList)).getAdapter());
	}

	@Test
	public void factoryKeepsItsListUntilNeedsRecreate() {
		insertShop(1, "35.6900", "139.7000", 0);
		Location here = location(35.6812, 139.7671);
		List<Shop> first = ShopListFactory.get(7, here, db);
		// Brands 7 and 8 each get their own cached list. Shop 2 is inserted afterwards, so the
		// same list object comes back for brand 7, still holding one shop.
		ShopListFactory.get(8, here, db);
		insertShop(2, "35.6813", "139.7672", 0);
		assertSame(first, ShopListFactory.get(7, here, db));
		assertEquals(1, first.size());

		// After needsRecreate both brands read the table again: shop 2, a few metres away, now
		// comes first, and brand 8 sees it too.
		ShopListFactory.needsRecreate();
		List<Shop> recreated = ShopListFactory.get(7, here, db);
		assertEquals(2, recreated.get(0).getShopId());
		assertEquals(2, recreated.size());
		assertEquals(2, ShopListFactory.get(8, here, db).size());
	}

	@Test
	public void shopsWithoutDistanceSortLast() {
		List<Shop> shops = new ArrayList<Shop>(Arrays.asList(
				new Shop(1, null, null, 139.7), new Shop(2, null, 35.70, 139.7), new Shop(3, null, 35.69, 139.7)));
		Collections.sort(shops, new ShopDistanceComparator(35.68, 139.7));
		assertEquals(Arrays.asList(3, 2, 1), Arrays.asList(shops.get(0).getShopId(), shops.get(1).getShopId(),
				shops.get(2).getShopId()));
	}
}
