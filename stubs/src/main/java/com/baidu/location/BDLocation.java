/*
 * Stand-in for the Baidu location SDK (com.baidu.location, no registry serves it): a location
 * fix. Only the members BaiduLoc calls.
 */
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkLocation = 161;

    private int mLocType;
    private double mLatitude;
    private double mLongitude;
    private float mRadius;
    private String mTime;

    BDLocation(int loc_type, double latitude, double longitude, float radius, String time) {
        mLocType = loc_type;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mTime = time;
    }

    public int getLocType() {
        return mLocType;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public float getRadius() {
        return mRadius;
    }

    public String getTime() {
        return mTime;
    }

    public String getCity() {
        return null;
    }

    public String getAddrStr() {
        return null;
    }
}
