/*
 * Fetches the URL passed as the first parameter on a background thread and reads the reply as
 * JSON. The updateEvent flag chooses the branch: it either updates the shared
 * MainExoPlayerActivity.lastEventStats object and saves it to default preferences under
 * PREF_LAST_WATCHING_EV_STATS, or stores the returned userId in preferences and in
 * MainExoPlayerActivity.userId. The flag is read inside doInBackground, so it must be set before
 * execute is called. Any error outside the inner try block cancels the task, so AsyncTask calls
 * onCancelled instead of onPostExecute.
 */
package tv.gallelin.ott.activities.login;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import tv.gallelin.ott.activities.MainExoPlayerActivity;

public class Statistics extends AsyncTask<String, Void, Void>{
    private String JSON;
    AppCompatActivity context;
    private SharedPreferences prefs;
    public boolean updateEvent;

    public boolean isUpdateEvent() {
        return updateEvent;
    }

    public void setUpdateEvent(boolean updateEvent) {
        this.updateEvent = updateEvent;
    }

    public Statistics( AppCompatActivity context, boolean updateEvent){
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.updateEvent=updateEvent;
    }

    @Override
    protected Void doInBackground(final String... strings){
        // Starts at -1 so that, if nothing is parsed, the id stays below the zero threshold
        // checked later.
        Long userID = -1L;
        OkHttpClient client = OkHttpUtills.createHttpClient(40);
        Request request = new Request.Builder().url(strings[0]).build();

        Response response = null;
        try {
            response = client.newCall(request).execute();
            JSON =  response.body().string();
            // An empty body skips parsing and the task finishes normally with no state changed.
            if (JSON != null && JSON.length() > 0) {
                JSONObject jResponse = new JSONObject(JSON);
                if (updateEvent){
                    // Each of the three keys is required; if one is missing, getLong or getString
                    // throws and the outer catch cancels the task.
                    Long eventId = jResponse.getLong("users_event");
                    Long posStart = jResponse.getLong("pos_start");
                    String statStatus = jResponse.getString("result");
                    // A negative event id leaves both the stored and the in-memory stats
                    // untouched.
                    if (eventId >= 0){
                        // With the result "update_statistics", the stats are rebuilt from only
                        // ev_name and event_start, which drops any stored eventId and pos_start;
                        // they default to "" and 0 when no earlier stats exist.
                        if (statStatus.compareTo("update_statistics")==0){
                            // Failures while rebuilding the stored stats are ignored without cancelling the task
                            try {
                                String evName = "";
                                long eventStart = 0;
                                if (MainExoPlayerActivity.lastEventStats != null && MainExoPlayerActivity.lastEventStats.length() > 0)
                                    evName = MainExoPlayerActivity.lastEventStats.getString("ev_name");
                                if (MainExoPlayerActivity.lastEventStats != null && MainExoPlayerActivity.lastEventStats.length() > 0)
                                    eventStart = MainExoPlayerActivity.lastEventStats.getLong("event_start");
                                JSONObject jInfo = new JSONObject();
                                jInfo.put("ev_name", evName);
                                jInfo.put("event_start", eventStart);
                                MainExoPlayerActivity.lastEventStats = jInfo;
                                prefs.edit().putString("PREF_LAST_WATCHING_EV_STATS", MainExoPlayerActivity.lastEventStats.toString()).apply();
                            } catch (Exception e) {}
                        }else{
                            JSONObject jInfo = new JSONObject();
                            // The existing object is reused and changed in place, so anyone
                            // holding lastEventStats also sees the new eventId and pos_start.
                            if (MainExoPlayerActivity.lastEventStats != null)
                                jInfo = MainExoPlayerActivity.lastEventStats;

                            jInfo.put("eventId", eventId);
                            jInfo.put("pos_start", posStart);
                            MainExoPlayerActivity.lastEventStats = jInfo;
                            prefs.edit().putString("PREF_LAST_WATCHING_EV_STATS", MainExoPlayerActivity.lastEventStats.toString()).apply();
                        }
                    }
                }else{
                    userID = jResponse.getLong("userId");
                    // Only ids of zero or above are saved; for example, -1 leaves the stored
                    // PREF_DB_USER_ID and userId as they were.
                    if (userID >= 0) {
                        prefs.edit().putLong("PREF_DB_USER_ID", userID).apply();
                        MainExoPlayerActivity.userId = userID;
                    }
                }
            }
        } catch (Exception e) {
            // Cancelling here means onPostExecute will not run for this call.
            cancel(true);
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
    }

    @Override
    protected void onPreExecute(){

    }


}
