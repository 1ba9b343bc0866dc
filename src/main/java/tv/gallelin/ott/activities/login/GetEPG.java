/*
 * Downloads the programme guide JSON from the URL given to execute and loads it into the shared
 * guide state kept in static fields of MainActivity. onPreExecute resets the date window and makes
 * sure the controller and EPG objects exist. doInBackground then fetches and parses either one
 * channel or the whole guide, and after a full load starts LoadCatalog. onPostExecute stamps the
 * update time, refreshes the cache and either leaves the login flow or refreshes an open player.
 * Any failure goes through exceptionError, which cancels the task, so onCancelled runs instead of
 * onPostExecute.
 */
package tv.gallelin.ott.activities.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.activities.GallelinHomeActivity;
import tv.gallelin.ott.adapters.EpgController;
import tv.gallelin.ott.epg.EPG;
import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;
import tv.gallelin.ott.epg.misc.EPGDataImpl;
import tv.gallelin.ott.models.Constants;

public class GetEPG extends AsyncTask<String, Void, Void> {
    /**
     * Raw response body of the guide request, kept so both parsing branches read the same text.
     */
    private String JSON;
    boolean noConnection;
    private boolean isUpdate;
    AppCompatActivity context;
    /**
     * Snapshot of MainActivity.epgDataToday taken at construction, restored by exceptionError when
     * the download or parse fails.
     */
    private Map<EPGChannel, List<EPGEvent>> epgDataTodayOld;
    private SharedPreferences prefs;
    /**
     * -1 means the whole guide; any other value refreshes only that channel and skips catalog
     * loading and the cache refresh.
     */
    private long channel_id;

    /**
     * Initial load from the login flow: not an update, so onPostExecute navigates away and errors
     * may show toasts or a dialog.
     */
    public GetEPG(AppCompatActivity context) {
        this.context = context;
        this.isUpdate = false;
        this.channel_id = -1;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        epgDataTodayOld = MainActivity.epgDataToday;
    }

    /**
     * With isUpdate true, onPostExecute refreshes the player instead of navigating, and no error
     * toast or dialog is shown.
     */
    public GetEPG(AppCompatActivity context, boolean isUpdate, long channel_id) {
        this.context = context;
        this.isUpdate = isUpdate;
        this.channel_id = channel_id;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        epgDataTodayOld = MainActivity.epgDataToday;
    }

    @Override
    protected void onPreExecute() {
        MainActivity.dateToday = new Date();
        // One day is 1000 × 60 × 60 × 24 = 86,400,000 ms, which still fits in an int.
        MainActivity.dateYesterday = new Date(MainActivity.dateToday.getTime() - 1000 * 60 * 60 * 24);
        MainActivity.dateTomorrow = new Date(MainActivity.dateToday.getTime() + 1000 * 60 * 60 * 24);
        MainActivity.todayStr = MainActivity.getDateFormat(MainActivity.dateToday, "dd.MM.yyyy");
        // Six days back: 6 × 86,400,000 = 518,400,000 ms before now, computed in long arithmetic.
        MainActivity.lastDate = new Date(new Date().getTime() - (1000L * 60L * 60L * 24L * 6L));
        // A full refresh (channel -1 with isUpdate) gets a new controller, as does a run where
        // none exists yet.
        if ((channel_id == -1 && isUpdate) || MainActivity.epgController == null) {
            MainActivity.epgController = new EpgController(context);
        }
        if (MainActivity.epg == null) {
            MainActivity.epg = new EPG(context);
        }
        // Progress is set to 40 before the network call; a successful run sets it to 100 in
        // onPostExecute.
        MainActivity.pgsBar1.setProgress(40);
    }

    @Override
    protected Void doInBackground(String... args) {
        OkHttpClient client = OkHttpUtills.createHttpClient(40);
        Request request = new Request.Builder()
                .url(args[0])
                .build();

        try {
            // The call blocks on this worker thread, and the whole body is read into memory before
            // parsing.
            JSON = client.newCall(request).execute().body().string();
            if (channel_id != -1) {
                JSONObject jOBJ = new JSONObject(JSON);
                // A response without an "items" key passes null on to updateChannel.
                JSONArray jSONArray = jOBJ.has("items") ? jOBJ.getJSONArray("items") : null;
                MainActivity.epgController.updateChannel(channel_id, jSONArray);
                // Single-channel refresh ends here, so LoadCatalog is not started for it.
                return null;
            } else {
                Map<EPGChannel, List<EPGEvent>> map = MainActivity.epgController.getEPGDataAll(JSON);
                // A null or empty parse leaves the EPG's current data in place.
                if (map != null && map.size() > 0)
                    MainActivity.epg.setEPGData(new EPGDataImpl(map));
                String fav = prefs.getString("PREF_CHANNELS_LIST", "");
                // Channels are re-sorted only when a saved channel list exists under
                // PREF_CHANNELS_LIST.
                if (fav != "" && !fav.isEmpty() && fav.length() > 0)
                    MainActivity.epgController.sortData();
            }
        } catch (JsonSyntaxException e) {
            // Parse errors pass -1, so no toast is shown and the dialog falls back to the generic
            // message.
            exceptionError(e, -1);
            return null;
        } catch (JSONException e) {
            exceptionError(e, -1);
            return null;
        } catch (ConnectException e) {
            noConnection = true;
            exceptionError(e, R.string.no_internet);
            return null;
        } catch (SocketException e) {
            noConnection = true;
            exceptionError(e, R.string.no_internet);
            return null;
        } catch (SocketTimeoutException e) {
            noConnection = true;
            exceptionError(e, R.string.no_internet);
            return null;
        } catch (UnknownHostException e) {
            noConnection = true;
            // An unresolvable host is reported with the no_server message rather than no_internet.
            exceptionError(e, R.string.no_server);
            return null;
        } catch (IOException e) {
            noConnection = true;
            exceptionError(e, -1);
            return null;
        } catch (Exception e) {
            noConnection = true;
            exceptionError(e, -1);
            return null;
        }

        try {
            // Only a successful full load reaches this point; a failure while starting the catalog
            // task is ignored.
            new LoadCatalog(context).execute();
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // A successful run resets the consecutive-failure count that exceptionError uses to decide
        // on the dialog.
        MainActivity.countError = 0;
        MainActivity.pgsBar1.setProgress(100);
        // Only full loads record LAST_UPDATE_EPG; commit writes synchronously before the cache
        // refresh starts.
        if (channel_id == -1) {
            String cur_date = MainActivity.keyFormatter.format(new Date());
            MainActivity.setIsUpdateEpg(cur_date);
            try {
                prefs.edit().putString("LAST_UPDATE_EPG", cur_date).commit();
            } catch (Exception e) {
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The thread pool lets the cache refresh run alongside other tasks instead of
                // queuing behind them on the serial executor.
                new ExecuteUpdateCache(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            } else
                new ExecuteUpdateCache(context).execute((Void) null);
        }
        if (!isUpdate) {
            // Initial load: with today's data present, the catalog is marked as updating and the
            // home screen opens; otherwise MainActivity is shown again.
            if (MainActivity.epgDataToday != null && MainActivity.epgDataToday.size() > 0) {
                MainActivity.isUpdateCatalog = true;
                context.startActivity(new Intent(context, GallelinHomeActivity.class));
                context.finish();
            } else {
                context.startActivity(new Intent(context, MainActivity.class));
                context.finish();
            }
        } else {
            // Update runs only refresh the player's dates, and only while that activity is still
            // open.
            if (MainExoPlayerActivity.activity != null && !MainExoPlayerActivity.activity.isFinishing())
                MainExoPlayerActivity.activity.updateDate();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (this.noConnection) {
            this.noConnection = false;
        }
    }

    /**
     * Two recovery paths. With earlier data, it is restored and a background EPG reload is
     * scheduled after RETRY_BACKGROUND_AFTER_MS. Without it, the static countError decides: the
     * first failure (0→1) restarts MainActivity after RETRY_AFTER_MS, and the second consecutive
     * one (1→2) on an initial load shows an error dialog.
     */
    private void exceptionError(final Exception e, final int error) {
        this.channel_id = 0;
        if (epgDataTodayOld != null && epgDataTodayOld.size() > 0) {
            MainActivity.epgDataToday = epgDataTodayOld;
            context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (error != -1 && !isUpdate)
                        Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                    // The Handler is created inside runOnUiThread, so the delayed retry also runs
                    // on the main thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new ExecuteUpdateCache(context).executeEPG();
                        }
                    }, Constants.RETRY_BACKGROUND_AFTER_MS);
                }
            });
        } else {
            MainActivity.countError++;
            if (MainActivity.countError >= 2 && context instanceof Activity && !isUpdate) {
                context.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // An error code of -1 falls back to the no_tv_connection message.
                        MainActivity.showErrorDialog(context, context.getResources().getString(error == -1 ? R.string.no_tv_connection : error));
                    }
                });
            } else
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (error != -1 && !isUpdate)
                            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                context.finish();
                                Intent intent = new Intent(context, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        }, Constants.RETRY_AFTER_MS);
                    }
                });
        }
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so no navigation
        // or timestamp follows a failure.
        this.cancel(true);
        e.printStackTrace();
    }
}
