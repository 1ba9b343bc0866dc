/*
 * Shared application-wide settings: endpoints, retry and statistics intervals, counts, and the key
 * names used for stored preferences. Every member is a static final constant except
 * TIMEZONE_COUNTRY, which ConvertDay reads whenever it formats dates.
 */
package tv.gallelin.ott.models;

public class Constants {

    public static final String HOME_APP_NAME = "gallelin";
    public static final long CLIENT_ID = 2100;

    public static final String SERVER = "https://api.tv-provider.example/";
    public static final String STATISTICS_SERVER = "https://stats.tv-provider.example/statistics/";
    public static final String VENDOR = "gnt";

    /**
     * Both retry delays are in milliseconds, so they are 15 and 20 seconds.
     */
    public static final int RETRY_AFTER_MS = 15 * 1000;
    public static final int RETRY_BACKGROUND_AFTER_MS = 20 * 1000;

    /**
     * Not final, so a runtime reassignment changes the zone that ConvertDay applies on its next
     * call.
     */
    public static String TIMEZONE_COUNTRY = "Europe/Athens";

    /**
     * File name for stored preferences; the PREF_ constants that follow are key names within
     * stored preferences, not values.
     */
    public static final String PREF_FILE_NAME = "last_watched_catalog";
    public static final String PREF_USER_ACTIVE = "PREF_USER_ACTIVE";
    public static final String PREF_DB_USER_ID = "PREF_DB_USER_ID";
    public static final String PREF_DEVICE_NAME = "PREF_DEVICE_NAME";
    public static final String PREF_TOKEN = "PREF_TOKEN";
    public static final String LAST_UPDATE_EPG = "LAST_UPDATE_EPG";
    /**
     * A time of day written as a string with hours, minutes and seconds.
     */
    public static final String UPDATE_EPG_HOUR = "00:00:03";

    public static final int COUNT_LAST_WATCHED = 20;
    public static final int LAST_DAY_OF_PROGRAM = 7;

    /**
     * Interval constants in this group are in milliseconds: 30, 30 and 60 seconds.
     */
    public static final long STATS_TIME_MS = 30 * 1000;
    public static final String PREF_DEVICE_UUID = "PREF_DEVICE_UUID";
    public static final String PREF_DEVICE_CODE = "PREF_DEVICE_CODE";
    public static final long DEVICE_TYPE_ID = 3;
    public static final String PREF_CHANNELS_LIST = "PREF_CHANNELS_LIST";
    public static final long BACK_LINK_MS = 30 * 1000;
    public static final long MIN_LAST_MS = 60 * 1000;
    public static final String PREF_LAST_WATCHING_POS_STATS = "PREF_LAST_WATCHING_POS_STATS";
    public static final String PREF_LAST_WATCHING_EV_STATS = "PREF_LAST_WATCHING_EV_STATS";
    public static final String DEFAULT_PIN = "1234";
    public static final String PASSWORD = "YOUR_PASSWORD";
    public static final String PREF_REMINDERS = "PREF_REMINDERS";

}
