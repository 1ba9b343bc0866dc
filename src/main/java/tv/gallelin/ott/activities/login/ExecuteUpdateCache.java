/*
 * Schedules one account check and programme-guide refresh for shortly after the next 00:00:03 in
 * the Constants.TIMEZONE_COUNTRY zone. doInBackground only computes that moment and starts a
 * Timer; when it fires, the work is posted to the activity's main thread, which runs
 * CheckActiveUser and then either GetEPG or MainActivity.
 */
package tv.gallelin.ott.activities.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadLocalRandom;

import tv.gallelin.ott.DemoUtil;
import tv.gallelin.ott.models.Constants;

public class ExecuteUpdateCache extends AsyncTask<Void, Void, Void> {

    private String JSON;
    private SimpleDateFormat aDateFormat;
    AppCompatActivity context;

    public ExecuteUpdateCache(AppCompatActivity context){
        this.context = context;
        aDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        aDateFormat.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Void doInBackground(Void... strings) {
        updateEPG();
        return null;
    }

    @Override
    protected void onPostExecute(Void s) {
        super.onPostExecute(s);
    }

    protected void updateEPG(){

        final Date now = new Date();
        try {

            if (aDateFormat == null)
                aDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            aDateFormat.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
            String date = MainActivity.getDateFormat(now, "yyyy-MM-dd");
            String time = "00:00:03";
            String dateToStr = date.concat(" ".concat(time));
            // Today's date is joined with 00:00:03 and parsed; if that moment has passed, one day
            // (86400000 ms) is added. At 14:00 this gives 00:00:03 of the next day, and a random
            // offset of 12345 ms then makes it 00:00:15.345.
            Date nextUpdate = aDateFormat.parse(dateToStr);
            if(now.after(nextUpdate)){
                nextUpdate.setTime(nextUpdate.getTime() + 86400000L);
            }
            nextUpdate = randomDate(nextUpdate , 30);

            // The Timer runs once at nextUpdate and then ends; it is not rescheduled here.
            final Timer myTimer = new Timer();
            // Runs on the main thread, where an Activity can be made (new LoginActivity() below)
            final Runnable update = new Runnable() {
                @Override
                public void run() {
                    try{
                        String url = "https://tv.provider.example/?token=" + DemoUtil.TOKEN +
                                "&user=" + MainActivity.DEVICE_UUID + "@provider.example" +
                                "&password=" + MD5.getPasswort() +
                                "&device_uuid=" + MainActivity.DEVICE_UUID +
                                "&device_name=" + MainActivity.DEVICE_NAME +
                                "&mac=" + new LoginActivity().getMacAddress() +
                                "&cmd=login";

                        // Blocks the main thread until the account check finishes; an inactive
                        // account or failed check opens MainActivity instead.
                        boolean isActive = new CheckActiveUser(context).execute(url).get();
                        // executeEPG reads LoginActivity.TOKEN, which CheckActiveUser has already
                        // overwritten before get returned, so the guide request carries the fresh
                        // token.
                        if (isActive)
                            executeEPG();
                        else{
                            context.startActivity(new Intent(context, MainActivity.class));
                        }
                    }catch (Exception e){
                        // Any exception while building the URL or waiting for the check also falls
                        // back to opening MainActivity.
                        context.startActivity(new Intent(context, MainActivity.class));
                    }
                }
            };
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // A TimerTask runs on the Timer's own thread, so the update is handed to the
                    // main thread and the timer cancelled, ending its thread after this single
                    // run.
                    context.runOnUiThread(update);
                    myTimer.cancel();
                }
            }, nextUpdate);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void executeEPG(){
        // Starts GetEPG with a guide request for seven days of programmes (prog_days=7) for this
        // device.
        new GetEPG(context, true, -1).execute("https://tv.provider.example/?token=" + LoginActivity.TOKEN + "&device_uuid=" + MainActivity.DEVICE_UUID +
                "&device_name=" + MainActivity.DEVICE_NAME + "&cmd=tv" + "&vendor=gnt" + "&prog_days=7");
    }

    // Shifts the date by a random offset of up to the given number of seconds
    private Date randomDate(Date since, int from_millisecond) {
        // nextLong(from_millisecond * 1000) yields 0 to 29999 ms for the 30 passed above; below
        // API 23 the date is returned unshifted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            long diffRand = ThreadLocalRandom.current().nextLong(from_millisecond * 1000);
            return new Date(since.getTime() + diffRand);
        }
        return since;
    }
}
