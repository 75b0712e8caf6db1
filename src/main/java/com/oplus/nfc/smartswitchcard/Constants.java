/*
 * Shared codes for home state and card type, timing values, system property and feature names,
 * column keys for the channel table, and a home coordinate used across smart card switching.
 */
package com.oplus.nfc.smartswitchcard;

public class Constants {
	/**
	 * Not final, so the value can be reassigned at run time.
	 */
	public static int INHOME=101;
	public static int OUTHOME = 102;
	
	
	public static int TYPE_ACCESS_CARD = 201;
	public static int TYPE_BUS_CARD = 202;

	public static final int GPS_DETECT_DURA = 12000;
	/**
	 * 2 hours in milliseconds: 2*60*60*1000 = 7,200,000.
	 */
	public static long LOCATION_UPDATE_TIME = (2*60*60*1000);
    /**
     * 5 days in milliseconds: 5*24*60*60*1000 = 432,000,000. This is computed in int, which still
     * fits below 2^31 before it is widened to long.
     */
    public static long MIN_WIFI_UPDATE_DURA = (5*24*60*60*1000);

	public static final  String PROP_SMART_SWITCH_CARD = "ro.oplus.nfc.smart_switch_card";
	public static final  String PROP_EXIT_ANY_FENCE_SWITCH_TO_BUS = "ro.oplus.nfc.exit_any_fence_switch_to_bus";
	public static final  String FEATURE_SMART_SWITCH_CARD = "SMART_SWITCH_CARD";

	
	public static final String CHANNEL_TABLE_KEY = "key";
	public static final String CHANNEL_TABLE_CONNECTEDAP = "connectedAp";
	public static final String CHANNEL_TABLE_DOORUID = "dooruid";
	public static final String CHANNEL_TABLE_SWIPE_COUNTER = "swipecounter";
	public static final String CHANNEL_TABLE_UPDATETIME = "updatetime";
	public static final String CHANNEL_TABLE_COLLECTTIME = "collecttime";
	public static final String CHANNEL_TABLE_WIFI= "wifi";
    public static final String CHANNEL_TABLE_LOC_REMOVED= "isLocRemoved";
    public static final String CHANNEL_TABLE_INDOOR_SWIPE_CARD = "isIndoorSwipeCard";
    public static final String CHANNEL_TABLE_GPS= "gps";
    public static final String CHANNEL_TABLE_GPS_COST_TIME= "gpscosttime";


    /**
     * Mutable and defaults to 0.0 until some code assigns a coordinate.
     */
    public static double HOME_LAT = 0.0;
    public static double HOME_LONG = 0.0;

    }
