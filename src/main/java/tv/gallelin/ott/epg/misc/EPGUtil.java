package tv.gallelin.ott.epg.misc;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.Date;

import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.login.MainActivity;
import tv.gallelin.ott.models.ConvertDay;

/**
 * Formatting and image helpers of the guide. Times are shown in the app's time zone
 * (Constants.TIMEZONE_COUNTRY), as MainActivity.getDateFormat does.
 */
public class EPGUtil {

    // "HH:mm", for example "14:00"
    public static String getShortTime(long timeMillis) {
        return MainActivity.getDateFormat(new Date(timeMillis), "HH:mm");
    }

    // The localized weekday name, or "today", as on the day tabs of TvProgramFragment
    public static String getWeekdayName(Context context, long dateMillis) {
        Date date = new Date(dateMillis);
        // Compared as yyyyMMdd strings in the app's time zone, so "today" follows that zone's
        // midnight, not the device's.
        if (MainActivity.getDateFormat(date, "yyyyMMdd").equals(MainActivity.getDateFormat(new Date(), "yyyyMMdd"))) {
            return context.getResources().getString(R.string.today);
        }
        return ConvertDay.printDay(MainActivity.getDateFormat(date, "EEEE"), context);
    }

    // Picasso rejects a resize to 0x0, so the image keeps its size when both are 0
    public static void loadImageInto(Context context, int drawableResId, int width, int height, Target target) {
        RequestCreator request = Picasso.with(context).load(drawableResId);
        // One side 0 is still passed on; Picasso takes that when the other side is positive.
        if (width != 0 || height != 0) {
            request.resize(width, height);
        }
        // Picasso holds a Target only weakly, so the caller must keep its own reference until the
        // image arrives.
        request.into(target);
    }
}
