/*
 * Logs in on a background thread, reads the JSON reply into a token, an active flag and optional
 * key settings, then either starts the EPG download or returns the user to the login screen.
 * onPreExecute first sets MainActivity's shared date fields and progress bar. doInBackground
 * copies the token into static fields of DemoUtil and LoginActivity and saves the token and flag
 * in the default shared preferences. Any failure goes through exceptionError, which retries,
 * restarts MainActivity or shows an error dialog, and cancels the task so that onPostExecute does
 * not run.
 */
package tv.gallelin.ott.activities.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

import tv.gallelin.ott.DemoUtil;
import tv.gallelin.ott.R;
import tv.gallelin.ott.models.Constants;

/**
 * Runs with one URL in urls[0]; progress and result are Void, so doInBackground leaves its outcome
 * in fields that onPostExecute reads.
 */
public class Login extends AsyncTask<String,Void,Void> {

    AppCompatActivity context;
    String JSON;
    /**
     * Stays false unless the reply has result "success" and a non-null "active" equal to 1.
     */
    boolean active = false;
    private SharedPreferences prefs;
    String result;
    String token;
    /**
     * Set on connection, socket, timeout and unknown-host failures; onCancelled resets it.
     */
    boolean noConnection;
    public Login(AppCompatActivity context){
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        MainActivity.dateToday = new Date(); // Today
        // One day is 24*60*60*1000 = 86,400,000 ms, so this is the same clock time yesterday.
        MainActivity.dateYesterday = new Date(MainActivity.dateToday.getTime() - 24 * 60 * 60 * 1000); // Yesterday
        MainActivity.dateTomorrow = new Date(MainActivity.dateToday.getTime() + 24 * 60 * 60 * 1000); // Tomorrow
        // Six days is 518,400,000 ms, which still fits in an int, so the multiplication does not
        // overflow.
        MainActivity.lastDate = new Date(MainActivity.dateToday.getTime() - 24 * 60 * 60 * 1000 * 6); // before 6 days
        MainActivity.pgsBar1.setProgress(20);
    }

    protected Void doInBackground(String... urls) {
        OkHttpClient okHttpClient = OkHttpUtills.createHttpClient(40);
        Request request = new Request.Builder().url(urls[0]).build();

        try {

            // This call blocks and reads the whole body into memory, which is safe here only
            // because it runs off the UI thread.
            JSON = okHttpClient.newCall(request).execute().body().string();

            JSONObject json = new JSONObject(JSON);

            result = json.getString("result");
            // For example, result "success" with active 1 gives true, while a missing active or
            // active 0 gives false.
            active  = result.equals("success") && (json.has("active") && !json.isNull("active") && json.getInt("active") == 1);
            // getString throws JSONException if "token" is absent, so a reply without a token ends
            // in exceptionError and nothing is saved.
            token = json.getString("token");
            DemoUtil.TOKEN = token;
            LoginActivity.TOKEN = token;
            String mkey = json.has("mkey") ? json.getString("mkey") : null;
            if(mkey != null && !mkey.isEmpty() && mkey != ""){

                String credentials = MD5.decrypt(mkey);

                // Splits on a literal pipe: "k|12|3|ip" gives key "k", hours 12, sync 3 and ip
                // "ip". A non-numeric second or third part makes Long.valueOf throw, which the
                // final catch handles.
                String[] split = credentials.split("\\|");

                if(split != null && split.length > 0){
                    DemoUtil.MOVIELINK_KEY = split.length > 0 && split[0] != null ? split[0] : "";
                    DemoUtil.MOVIELINK_HOURS = split.length > 1 && split[1] != null ? Long.valueOf(split[1]) : 0;
                    DemoUtil.MOVIELINK_SYNC= split.length > 2 && split[2] != null ? Long.valueOf(split[2]) : 0;
                    DemoUtil.MOVIELINK_IP = split.length > 3 && split[3] != null ? split[3] : "";
                }

            }
        } catch (JsonSyntaxException e) {
            // The resource id passed to exceptionError picks the toast text, and -1 means no
            // toast.
            exceptionError(e, -1);
            return null;
        } catch (JSONException e) {
            exceptionError(e, -1);
            return null;
        } catch (ConnectException e) {
            noConnection = true;
            exceptionError(e,R.string.no_internet);
            return null;
        } catch (SocketException e){
            noConnection = true;
            exceptionError(e,R.string.no_internet);
            return null;
        } catch (SocketTimeoutException e){
            noConnection = true;
            exceptionError(e,R.string.no_internet);
            return null;
        } catch (UnknownHostException e){
            noConnection = true;
            exceptionError(e,R.string.no_server);
            return null;
        } catch (IOException e){
            exceptionError(e, -1);
            return null;
        } catch (Exception e){
            exceptionError(e, -1);
            return null;
        }

        try {
            // Reached only when parsing succeeded; each preference is written by its own apply
            // call.
            prefs.edit().putString("PREF_TOKEN", token).apply();
            prefs.edit().putBoolean("PREF_USER_ACTIVE", active).apply();
        } catch (Exception e){

        }
        return null;
    }

    protected void onCancelled(){
        super.onCancelled();
        if(noConnection){
            noConnection = false;
        }
    }
    protected void onPostExecute(Void aVoid){
        super.onPostExecute(aVoid);
        // This runs only after the whole try block has succeeded, because every failure cancels
        // the task, so result has been set.
        if(result.equals("success") && active){

            new GetEPG(context, false,-1L).execute("https://portal.example" + "/?token=" + token + "&device_uuid=" + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME + "&cmd=tv&vendor=gnt&prog_days=7");
        } else {
            // A failed or inactive login still passes the token on before the login screen opens.
            LoginActivity.TOKEN = token;
            context.startActivity(new Intent(context, LoginActivity.class));
            context.finish();
        }
    }

    /**
     * Builds a new Login because an AsyncTask instance can be executed only once; the MAC address
     * comes from a new LoginActivity object.
     */
    public void executeLogin(AppCompatActivity context){
        new Login(context).execute("https://portal.example" +
                "/?token=" +
                "&user=" + MainActivity.DEVICE_UUID + "@portal.example" +
                "&password=" + MD5.getPasswort()+
                "&device_uuid=" + MainActivity.DEVICE_UUID +
                "&device_name=" + MainActivity.DEVICE_NAME +
                "&mac=" + new LoginActivity().getMacAddress() +
                "&cmd=login" + "&net=tvbox");
    }

    private void exceptionError(Exception e, final int error){
        // When EPG data is already loaded, the login is retried quietly after
        // RETRY_BACKGROUND_AFTER_MS and the screen stays as it is.
        if (MainActivity.epgDataToday != null && MainActivity.epgDataToday.size() > 0){
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(error != -1){
                        Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            executeLogin(context);
                        }
                    }, Constants.RETRY_BACKGROUND_AFTER_MS);
                }
            });
        } else {
            // The shared counter makes the first failure restart MainActivity after
            // RETRY_AFTER_MS, while a second or later one shows a dialog (countError 0 becomes 1
            // and restarts; 1 becomes 2 and shows the dialog).
            MainActivity.countError++;
            if(MainActivity.countError >= 2 && context instanceof Activity){
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // -1 maps to the generic no_tv_connection message.
                        MainActivity.showErrorDialog(context, context.getResources().getString(error == -1 ? R.string.no_tv_connection : error));
                    }
                });
            } else {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(error != -1){
                            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                context.finish();
                                Intent mainIntent = new Intent(context, MainActivity.class);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(mainIntent);
                            }
                        }, Constants.RETRY_AFTER_MS);
                    }
                });
            }
        }
        // Cancelling from inside doInBackground makes AsyncTask call onCancelled instead of
        // onPostExecute.
        cancel(true);
        e.printStackTrace();
    }

}
