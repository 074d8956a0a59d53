/*
 * Holds a shop's id, brand ids and position, and measures its distance from a given point. The
 * position is kept twice: as nullable Double fields, which record whether each coordinate is
 * known, and as a Location used for the calculation. When either coordinate is missing,
 * distanceFrom returns null, and the matching getter also returns null.
 */
package jp.garverix;

import android.location.Location;
import android.location.LocationManager;

public class Shop {

	private int mShopId;

	private Double mLatitude;

	private Double mLongitude;

	private Location mLocation;

	private Float mDistance;

	private String mBrandIds;

	/**
	 * location must be non-null, and both coordinates are taken as known.
	 */
	public Shop(int shopId, Location location) {
		mShopId = shopId;
		mLocation = location;
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
	}
	public Shop(int shopId, String brandIds, Double latitude, Double longitude) {
		mShopId = shopId;
		mBrandIds = brandIds;
		// Only coordinates that were supplied are set on the Location. The null fields still mark
		// the missing ones.
		Location location = new Location(LocationManager.PASSIVE_PROVIDER);
		if (latitude != null) {
			location.setLatitude(latitude);
		}
		if (longitude != null) {
			location.setLongitude(longitude);
		}
		mLocation = location;
		mLatitude = latitude;
		mLongitude = longitude;
	}

	/**
	 * The argument must be non-null. A result such as 120.5 means 120.5 metres along the earth's
	 * surface.
	 */
	public Float distanceFrom(Location location) {
		if (mLatitude == null || mLongitude == null) {
			return null;
		}
		// Location#distanceToはメートルで返す
		return location.distanceTo(mLocation);
	}
	
	public int getShopId() {
		return mShopId;
	}

	public String getBrandIds() {
		return mBrandIds;
	}

	public Location getLocation() {
		return mLocation;
	}

	/**
	 * Uses mLatitude only as a presence flag and reads the value back from mLocation.
	 */
	public Double getLatitude() {
		if (mLatitude == null) {
			return null;
		}
		return mLocation.getLatitude();
	}

	public Double getLongitude() {
		if (mLongitude == null) {
			return null;
		}
		return mLocation.getLongitude();
	}

	public Float getDistance() {
		return mDistance;
	}
	
}
