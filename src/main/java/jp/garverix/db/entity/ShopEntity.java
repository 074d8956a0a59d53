/*
 * Immutable holder for one shop row: its id, the brand_ids text as stored, and a latitude and
 * longitude that are null when the stored text was empty.
 */
package jp.garverix.db.entity;

public class ShopEntity {

    private final int shopId;

    private final String brandIds;

    /**
     * Boxed so that a missing coordinate can be null.
     */
    private final Double latitude;

    private final Double longitude;

    public ShopEntity(int shopId, String brandIds, Double latitude, Double longitude) {
        this.shopId = shopId;
        this.brandIds = brandIds;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getShopId() {
        return shopId;
    }

    public String getBrandIds() {
        return brandIds;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
