/*
 * Turns dates written as yyyyMMdd into a localized weekday name or a dd-MM-yyyy string, and maps
 * two-digit month numbers to localized month names. The three SimpleDateFormat instances are
 * static and shared by all calls. Their time zone is reset from Constants.TIMEZONE_COUNTRY before
 * each parse, so the weekday reflects that zone rather than the device's zone. Weekday output from
 * formatDay follows the default locale, which is why printDay checks for an already-localized name
 * before matching English names.
 */
package tv.gallelin.ott.models;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.login.MainActivity;

public class ConvertDay {
    /**
     * formatDateOriginal parses the input, formatDate renders dd-MM-yyyy, and formatDay renders
     * the full weekday name.
     */
    private static SimpleDateFormat formatDateOriginal = new SimpleDateFormat("yyyyMMdd");
    private static SimpleDateFormat formatDate = new SimpleDateFormat("dd-MM-yyyy");
    private static SimpleDateFormat formatDay = new SimpleDateFormat("EEEE");

    public static String printDay(String daye, Context context) {
        String tempDay = "";
        // the day may already be written as a localized name
        tempDay = checkDay(daye, context);
        // An empty result from checkDay means no localized name matched, so control falls through
        // to the English names.
        if (tempDay != "" && !tempDay.isEmpty()) {
            return tempDay;
        }
        // Matching is done on the upper-cased input, so "Monday" and "monday" both map to
        // R.string.monday. Input that matches nothing is returned unchanged.
        switch (daye.toUpperCase()) {
            case "MONDAY":
                return context.getResources().getString(R.string.monday);
            case "TUESDAY":
                return context.getResources().getString(R.string.tuesday);
            case "WEDNESDAY":
                return context.getResources().getString(R.string.wednesday);
            case "THURSDAY":
                return context.getResources().getString(R.string.thursday);
            case "FRIDAY":
                return context.getResources().getString(R.string.friday);
            case "SATURDAY":
                return context.getResources().getString(R.string.saturday);
            case "SUNDAY":
                return context.getResources().getString(R.string.sunday);
        }
        return daye;
    }

    // Returns the localized day name if the input matches one, otherwise an empty string
    public static String checkDay(String daye, Context context) {
        // A null context falls back to the static MainActivity.activity for resource lookup.
        if (context == null) {
            context = MainActivity.activity;
        }

        // compareToIgnoreCase ignores case, so the toUpperCase calls in the checks below do not
        // change the outcome. The stored resource string is returned, which normalizes the input's
        // casing.
        if (daye.compareToIgnoreCase(context.getResources().getString(R.string.monday)) == 0) {
            return context.getResources().getString(R.string.monday);
        }
        if (daye.compareToIgnoreCase(context.getResources().getString(R.string.tuesday).toUpperCase()) == 0) {
            return context.getResources().getString(R.string.tuesday);
        }
        if (daye.compareToIgnoreCase(context.getResources().getString(R.string.wednesday).toUpperCase()) == 0) {
            return context.getResources().getString(R.string.wednesday);
        }
        if (daye.compareToIgnoreCase(context.getResources().getString(R.string.thursday).toUpperCase()) == 0) {
            return context.getResources().getString(R.string.thursday);
        }
        if (daye.compareToIgnoreCase(context.getResources().getString(R.string.friday).toUpperCase()) == 0) {
            return context.getResources().getString(R.string.friday);
        }
        if (daye.compareToIgnoreCase(context.getResources().getString(R.string.saturday).toUpperCase()) == 0) {
            return context.getResources().getString(R.string.saturday);
        }
        if (daye.compareToIgnoreCase(context.getResources().getString(R.string.sunday).toUpperCase()) == 0) {
            return context.getResources().getString(R.string.sunday);
        }
        return "";
    }

    /**
     * Returns null when the input does not parse as yyyyMMdd. Otherwise the parsed date's weekday
     * name is passed through printDay for localization.
     */
    public static String changeDayFormat(String date, Context context) {
        Date dateDate = null;
        formatDay.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
        formatDateOriginal.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
        try {
            dateDate = formatDateOriginal.parse(date);
        } catch (ParseException e) {
            return null;
        }
        String dDay = formatDay.format(dateDate);
        return printDay(dDay, context);
    }

    /**
     * Rewrites yyyyMMdd as dd-MM-yyyy in the configured zone, and returns null on a parse failure.
     * The context parameter is not used.
     */
    public static String changeDateFormat(String date, Context context) {
        formatDate.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
        formatDateOriginal.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
        Date dateDate = null;
        try {
            dateDate = formatDateOriginal.parse(date);
        } catch (ParseException e) {
            return null;
        }
        String dDate = formatDate.format(dateDate);
        return dDate;
    }

    /**
     * Only the zero-padded forms "01" to "12" are matched. Input such as "1" or "13" is returned
     * as given.
     */
    public static String prinMonth(String monthe, Context context) {
        switch (monthe) {
            case "01":
                return context.getResources().getString(R.string.january);
            case "02":
                return context.getResources().getString(R.string.february);
            case "03":
                return context.getResources().getString(R.string.march);
            case "04":
                return context.getResources().getString(R.string.april);
            case "05":
                return context.getResources().getString(R.string.may);
            case "06":
                return context.getResources().getString(R.string.june);
            case "07":
                return context.getResources().getString(R.string.july);
            case "08":
                return context.getResources().getString(R.string.august);
            case "09":
                return context.getResources().getString(R.string.september);
            case "10":
                return context.getResources().getString(R.string.october);
            case "11":
                return context.getResources().getString(R.string.november);
            case "12":
                return context.getResources().getString(R.string.december);
        }
        return monthe;
    }

}
