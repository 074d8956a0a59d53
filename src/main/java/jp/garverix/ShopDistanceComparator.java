/*
 * Orders shops by distance from one fixed reference point, nearest first, and places shops without
 * coordinates after all located ones.
 */
package jp.garverix;

import android.location.Location;
import android.location.LocationManager;

import java.util.Comparator;

public class ShopDistanceComparator implements Comparator<Shop> {

	private Location mLocation;
	
	public ShopDistanceComparator(Location location) {
		mLocation = location;
	}
	public ShopDistanceComparator(double latitude, double longitude) {
		Location location = new Location(LocationManager.PASSIVE_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		mLocation = location;
	}
	
	@Override
	public int compare(Shop item1, Shop item2) {
		// Catches two shops that both lack coordinates, which are equal in this ordering.
		if (item1.distanceFrom(mLocation) == item2.distanceFrom(mLocation))
			return 0;
		if (item1.distanceFrom(mLocation) == null)
			return 1;
		if (item2.distanceFrom(mLocation) == null)
			return -1;
		// Ascending order: with 120 m against 80 m, this returns a positive value, so the second
		// shop sorts first.
		return Float.compare(item1.distanceFrom(mLocation), item2.distanceFrom(mLocation));
	}

}
