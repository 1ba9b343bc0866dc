/*
 * Start-up screen that pins the default time zone to Constants.TIMEZONE_COUNTRY, shows a progress
 * indicator and checks connectivity, retrying once after three seconds. Once storage permission is
 * granted it sets the day boundaries, creates the shared HTTP, EPG and controller objects, and
 * saves the device identity to default preferences. It then either runs a Login task with a login
 * URL built from that identity or hands over to LoginActivity. Many public static fields hold
 * process-wide state that other screens read, such as EPG data, the catalog, timers, reminders and
 * the progress views. A private broadcast can tear the app down, and showErrorDialog offers reload
 * or exit when setup fails.
 */
package tv.gallelin.ott.activities.login;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;

import org.joda.time.DateTimeZone;

import tv.gallelin.ott.R;
import tv.gallelin.ott.adapters.EpgController;
import tv.gallelin.ott.epg.EPG;
import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;
import tv.gallelin.ott.models.Constants;
import tv.gallelin.ott.models.Genres;
import tv.gallelin.ott.models.Util;
import tv.gallelin.ott.services.HomeWatcher;

public class MainActivity extends AppCompatActivity {

    //PRIVATE VARS
    private SharedPreferences prefs;

    /**
     * Filled in onCreate from preferences after the defaults are stored. Both are sent as query
     * values in the login URL.
     */
    public static String DEVICE_UUID;
    public static String DEVICE_NAME;

    private Login login;
    /**
     * Set back to 0 by both buttons of the error dialog.
     */
    public static int countError = 0;


    public static Map<EPGChannel,List<EPGEvent>> epgDataToday;
    public static SparseArray<List<tv.gallelin.ott.models.CatalogData>> catalogData;

    public static EpgController epgController;

    public static ArrayList<Genres> genres;

    public static String reminders;

    //CONSTANTS
    public static final SimpleDateFormat keyFormatter = new SimpleDateFormat("yyyyMMdd");

    /**
     * Replaced with a new Timer each time onCreate runs.
     */
    public static Timer timerUpdateMovieLink;

    /**
     * Created in onCreate only after permission is granted. onDestroy cancels it if it has not
     * finished.
     */
    public static GetEPG getEPG;
    /**
     * Loaded from the "LAST_UPDATE_EPG" preference in onCreate. An empty string means no value was
     * stored.
     */
    public static String isUpdateEpg;

    private UtilsLibrary utilsLibrary;
    /**
     * Request codes checked by onActivityResult. Codes 20 and 15 recreate the activity, and code
     * 30 is ignored.
     */
    public static final int PERMISSIONS_REQUEST_CODE_UNKN = 20;
    public static final int PERMISSIONS_REQUEST_WRITE = 15;
    public static final int PERMISSIONS_REQUEST_CODE_INSTALL = 30;
    private Handler mHandler;

    /**
     * Also installed as the JVM default zone in onCreate, so plain Date formatting elsewhere
     * follows it.
     */
    public static TimeZone default_timezone;

    //GENERAL INFORMATION
    public static Date lastDate, dateYesterday, dateToday, dateTomorrow;
    public static String todayStr, versionCode;

    public static EPG epg;
    int currentApiVersion;

    public static String MESSAGE_MAIN = "";

    /**
     * Handles the "main_finishneosat" broadcast. It finishes the task's activities and kills the
     * app processes returned by getRunningAppProcesses, then exits the VM.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getBoolean returns false when the extra is absent, so such a broadcast keeps the
            // ":specialProcess" process alive.
            Boolean isHome = intent.getExtras().getBoolean("isHome");
            ActivityManager am=(ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                finishAffinity();
            } else {     
                finish();
            }
            if (pids != null && pids.size() > 0){
                for(int i = 0; i < pids.size(); i++) {
                    if(
                            (isHome != null && isHome)||
                            !pids.get(i).processName.equals(MainActivity.this.getPackageName().concat(":specialProcess"))){
                        android.os.Process.killProcess(pids.get(i).pid);
                    }
                }
            }
            // Ends the current process in case it was not among the listed ones.
            System.exit(0);
        }
    };

    /**
     * These static accessors wrap flags, the timer count, the timer, reminders and the controller.
     * Their values live as long as the process, not one activity instance.
     */
    public static boolean isUpdateCatalog() {
        return isUpdateCatalog;
    }

    public static void setUpdateCatalog(boolean updateCatalog) {
        isUpdateCatalog = updateCatalog;
    }

    public static int getTimerCount() {
        return timerCount;
    }

    public static void setTimerCount(int timerCount) {
        MainActivity.timerCount = timerCount;
    }

    public static int timerCount = 0;

    public static boolean isUpdateCatalog = false;

    public static Timer getTimerUpdateMovieLink() {
        return timerUpdateMovieLink;
    }
    public static void setTimerUpdateMovieLink(Timer timerUpdateMovieLink) {
        MainActivity.timerUpdateMovieLink = timerUpdateMovieLink;
    }

    public static String getIsUpdateEpg() {
        return isUpdateEpg;
    }

    public static void setIsUpdateEpg(String isUpdateEpg) {
        MainActivity.isUpdateEpg = isUpdateEpg;
    }

    public static boolean isUpdatingNow() {
        return isUpdatingNow;
    }

    public static void setUpdatingNow(boolean updatingNow) {
        isUpdatingNow = updatingNow;
    }

    public static boolean isUpdatingNow = false;

    public static String getReminders() { return reminders; }

    public static void setReminders(String reminders) {
        MainActivity.reminders = reminders;
    }

    public static EpgController getEpgController() {
        return epgController;
    }

    /**
     * Shared "HH:mm" formatter whose zone onCreate sets to Constants.TIMEZONE_COUNTRY.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

    /**
     * Holds the most recently created MainActivity. showErrorDialog reads screen metrics from it,
     * so it must be set before any error dialog is built.
     */
    public static AppCompatActivity activity;

    /**
     * These progress views are static so runCheckConnection can hide them together before showing
     * the error dialog.
     */
    public static LinearLayout pgsBar;
    public static ProgressBar pgsBar1;
    public static EditText textViewPgsBar;

    /**
     * The one error dialog at a time. showErrorDialog dismisses the previous one before building
     * another, and onDestroy dismisses it.
     */
    private static Dialog dialog_toast;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Sets both the Joda-Time and java.util defaults so every later date calculation uses the
        // same country zone.
        DateTimeZone.setDefault(DateTimeZone.forID(Constants.TIMEZONE_COUNTRY));
        DateFormat.is24HourFormat(MainActivity.this);
        default_timezone = TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY);
        TimeZone.setDefault(default_timezone);

        // The static formatters were created before the zone was set, so each gets the zone
        // explicitly.
        keyFormatter.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
        dateFormat.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));

        activity = this;

        timerUpdateMovieLink = new Timer();

        mHandler = new Handler();

        pgsBar = (LinearLayout) findViewById(R.id.progressBarMain);
        pgsBar.setVisibility(View.VISIBLE);

        pgsBar1 = (ProgressBar) findViewById(R.id.progressBar2Main);
        pgsBar1.setVisibility(View.VISIBLE);

        textViewPgsBar = (EditText) findViewById(R.id.textViewProgressBarMain);
        textViewPgsBar.setVisibility(View.VISIBLE);

        // Registered as not exported, so only broadcasts from this app reach the receiver.
        // onDestroy unregisters it.
        if(mMessageReceiver != null) {
            ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter("main_finishneosat"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        startService(new Intent(this, HomeWatcher.class));

        boolean isConnected;

        isConnected = isConnected();

        // Retries once after sleeping three seconds on the calling thread. An interrupted sleep
        // keeps the first result.
        if(!isConnected){
            try {
                Thread.sleep(3000);
                isConnected = isConnected();

            } catch (Exception e) {

            }
        }

        if(isConnected) {
            try {
                utilsLibrary = new UtilsLibrary(this, MainActivity.this);

                // Dismisses any dialog UtilsLibrary has already opened so it does not sit over
                // this screen.
                if(utilsLibrary.getDialog() != null){
                    utilsLibrary.getDialog().dismiss();
                }

                versionCode = String.valueOf(UtilsLibrary.getVersionCode(MainActivity.this));

                boolean isPermissionReadExternalStorage = false;
                // Everything after this runs only when checkPermission returns true. Otherwise
                // onCreate just returns, and onRequestPermissionsResult recreates the activity
                // once permission is granted.
                isPermissionReadExternalStorage = utilsLibrary.checkPermission();

                if (isPermissionReadExternalStorage) {
                    dateToday = new Date();
                    // Yesterday and tomorrow are exactly 24 hours away from now. lastDate is six
                    // days back, so if today is day N at 14:00, lastDate is day N-6 at 14:00, a
                    // seven-day window including today.
                    dateYesterday = new Date(dateToday.getTime() - DateUtils.DAY_IN_MILLIS);
                    dateTomorrow = new Date(dateToday.getTime() + DateUtils.DAY_IN_MILLIS);
                    todayStr = getDateFormat(dateToday, "dd.MM.yyyy");
                    lastDate = new Date(dateToday.getTime() - 6 * DateUtils.DAY_IN_MILLIS);

                    HttpClientUtils.initClient();

                    // Static and created only when null, so a recreated activity reuses the
                    // existing controller.
                    if(epgController == null) {
                        epgController = new EpgController(this);
                    }

                    hideNavigationBar();

                    getEPG = new GetEPG(this);
                    epg = new EPG(this);
                    prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    String DEVICE_CODE = prefs.getString("PREF_DEVICE_CODE", "");

                    // The ANDROID_ID is stored only the first time, and later starts read the
                    // saved value.
                    String deviceUuid = prefs.getString("PREF_DEVICE_UUID", "");
                    if (deviceUuid.equals("")) {
                        prefs.edit().putString("PREF_DEVICE_UUID", getANDROID_ID()).apply();
                    }

                    String deviceName = prefs.getString("PREF_DEVICE_NAME", "");
                    if (deviceName.equals("")) {
                        // Spaces become hyphens, so manufacturer "Acme TV" and model "Box 1" give
                        // "Acme-TV_Box-1". This keeps spaces out of the login URL, which does not
                        // encode its values.
                        prefs.edit().putString("PREF_DEVICE_NAME",android.os.Build.MANUFACTURER.replace(" ", "-") + "_" + android.os.Build.MODEL.replace(" ", "-")).apply();
                    }

                    // Any unlock-all-channels state is cleared on every start.
                    if (Util.isUnLockedAllChannel(MainActivity.this)) {
                        Util.removeUnlockAllChannels(MainActivity.this);
                    }

                    DEVICE_UUID = prefs.getString("PREF_DEVICE_UUID", "");
                    DEVICE_NAME = prefs.getString("PREF_DEVICE_NAME", "");

                    reminders = prefs.getString("PREF_REMINDERS", "");
                    isUpdateEpg = prefs.getString("LAST_UPDATE_EPG", "");

                    // A saved device code means the device logs in automatically. Otherwise
                    // LoginActivity takes over and this screen finishes.
                    if (DEVICE_CODE != null && !DEVICE_CODE.isEmpty() && DEVICE_CODE != "") {
                        login = new Login(this);
                        // This instance is only used to read getMacAddress and is never started.
                        LoginActivity loginActivity = new LoginActivity();
                        // The user is the device UUID followed by the portal domain. The password
                        // is the MD5 hex from MD5.getPasswort. All values are concatenated without
                        // encoding.
                        String params = "https://tv-portal.example/?token=&user=" + DEVICE_UUID + "@tv-portal.example&password="
                                + MD5.getPasswort() + "&device_uuid=" + DEVICE_UUID + "&device_name=" + DEVICE_NAME + "&mac=" + loginActivity.getMacAddress()
                                + "&cmd=login&net=tvbox";

                        login.execute(params);
                    } else {
                        Intent iLogin = new Intent(this, LoginActivity.class);
                        startActivity(iLogin);
                        this.finish();
                    }
                }

            } catch (Exception e) {
                // Any setup failure is shown to the user as the "not connected" dialog.
                e.printStackTrace();
                runCheckConnection();
            }
        }else{
            runCheckConnection();
        }
    }

    private boolean isConnected() {
        return AppStatus.getInstance(this).isConnected();
    }

    /**
     * Starts a thread that only posts to the main-thread handler. mHandler is created in onCreate,
     * which runs before onResume, the other caller.
     */
    public void runCheckConnection(){

        new Thread(new Runnable() {
            @Override
            public void run() {

                try{
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Hides the three progress views and shows the error dialog with the
                            // reload and exit choices.
                            pgsBar.setVisibility(View.GONE);
                            pgsBar1.setVisibility(View.GONE);
                            textViewPgsBar.setVisibility(View.GONE);

                            showErrorDialog(MainActivity.this, getResources().getString(R.string.device_not_connect));
                        }
                    });

                }catch (Exception e){

                }
            }
        }).start();
    }

    /**
     * Only the first result is checked. Granting recreates the activity so onCreate runs again
     * with permission; denying asks again through checkPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When request is cancelled, the results array are empty
        if (
                (grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
        ) {
            // Permissions granted
            Toast.makeText(getApplicationContext(), "Permission granted", Toast.LENGTH_SHORT).show();
            recreate();
        } else {
            // Permissions denied
            Toast.makeText(getApplicationContext(), "Permission denied", Toast.LENGTH_SHORT).show();
            utilsLibrary.checkPermission();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == PERMISSIONS_REQUEST_CODE_UNKN ||  requestCode == PERMISSIONS_REQUEST_WRITE){
            recreate();
        } else if((requestCode != PERMISSIONS_REQUEST_CODE_UNKN) && (requestCode != PERMISSIONS_REQUEST_CODE_INSTALL)) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!getPackageManager().canRequestPackageInstalls()) {
                    Toast.makeText(getApplicationContext(), "Permission denied", Toast.LENGTH_SHORT).show();
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                            .setData(Uri.parse(String.format("package:%s", getPackageName()))), 10);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if(dialog_toast != null && dialog_toast.isShowing()){
            dialog_toast.dismiss();
        }

        if(mMessageReceiver != null){
            unregisterReceiver(mMessageReceiver);
        }

        // Cancels the login task and getEPG only while they are still pending or running.
        if(login != null && login.getStatus() != AsyncTask.Status.FINISHED) {
            login.cancel(true);
        }

        if (getEPG != null && getEPG.getStatus() != AsyncTask.Status.FINISHED) {
            getEPG.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. After a failed onCreate this shows the dialog again, but
        // showErrorDialog first dismisses the old one, so dialogs do not stack.
        if(!isConnected()){
            runCheckConnection();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Left empty so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Applies sticky immersive flags that hide the status and navigation bars. On KitKat and later
     * it adds a listener that reapplies them whenever the fullscreen bit is cleared.
     */
    private void hideNavigationBar() {
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        final int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;

        View decorView = null;
        if(getWindow() != null) {
            decorView = getWindow().getDecorView();
        }
        if(decorView != null) {
            decorView.setSystemUiVisibility(flags);
            // Re-apply the flags whenever the system bars become visible again
            if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
                final View finalDecorView = decorView;
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            finalDecorView.setSystemUiVisibility(flags);
                        }
                    }
                });
            }
        }
    }

    /**
     * Reapplies the same immersive flags whenever the window regains focus, for example after a
     * dialog closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            View decorView = null;
            if(getWindow() != null) {
                decorView = getWindow().getDecorView();
            }
            if(decorView != null) {
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    }

    public String getANDROID_ID(){
       return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * An empty pattern falls back to "yyyyMMdd", and a null date gives "". Each call builds its
     * own formatter in the country zone.
     */
    public static String getDateFormat(Date date, String format) {
        if (format.isEmpty())
            format = "yyyyMMdd";

        SimpleDateFormat keyFormatter = new SimpleDateFormat(format);
        keyFormatter.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
        return date != null ? keyFormatter.format(date) : "";
    }

    /**
     * Formats the date and parses it back, dropping every field the pattern lacks. With "yyyyMMdd"
     * this gives midnight of that day in the country zone. Returns null for a null date or a
     * failed parse.
     */
    public static Date getDatePatternFormat(Date date, String format) {
        if (format.isEmpty())
            format = "yyyyMMdd";

        SimpleDateFormat keyFormatter = new SimpleDateFormat(format);

        keyFormatter.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));

        Date newDate = null;
        if(date != null) {
            try {
                newDate = keyFormatter.parse(getDateFormat(date, format));
            } catch (ParseException e) {
            }
        }

        return newDate;
    }

    /**
     * Returns null when the string is null or does not match the pattern.
     */
    public static Date getDateStringPatternFormat(String date, String format) {
        if (format.isEmpty())
            format = "yyyyMMdd";

        SimpleDateFormat keyFormatter = new SimpleDateFormat(format);

        keyFormatter.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));

        Date newDate = null;
        if(date != null){
            try {
                newDate = keyFormatter.parse(date);
            } catch (ParseException e) {
            }
        }

        return newDate;
    }

    /**
     * Formats epoch milliseconds in the Europe/Athens zone, not Constants.TIMEZONE_COUNTRY. An
     * input of 0 or a formatting error returns null.
     */
    public static String getDateStringPatternFormat(long date, String format) {
        if (format.isEmpty())
            format = "yyyyMMdd";

        SimpleDateFormat keyFormatter = new SimpleDateFormat(format);

        keyFormatter.setTimeZone(TimeZone.getTimeZone("Europe/Athens"));

        String newDate = null;
        if(date != 0){
            try {
                newDate = keyFormatter.format(date);
            } catch (Exception e) {
            }
        }

        return newDate;
    }

    /**
     * Returns milliseconds since midnight. On API 26+ it takes LocalTime.now() in the default
     * zone, so 01:30 gives 5,400,000. Older versions subtract today's midnight, parsed in the
     * default zone, from the current time. Any exception returns 0.
     */
    public static long getBack_millis() {

        SimpleDateFormat keyFormatter1 = new SimpleDateFormat("HH:mm");
        keyFormatter1.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));

        long displayTimeInMillis = 0;
        try {

            SimpleDateFormat dayTimeFormatter = new SimpleDateFormat("yyyyMMdd HH:mm");
            Date date = dayTimeFormatter.parse(keyFormatter.format(new Date()) + " 00:00");

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LocalTime now = LocalTime.now();
                displayTimeInMillis = now.toNanoOfDay() / 1000000;
            } else {
                displayTimeInMillis = System.currentTimeMillis() - date.getTime();
            }
        }catch(Exception ex){

        }

        return displayTimeInMillis;
    }

    /**
     * Dismisses any earlier dialog and builds a new one, which is shown only while aActivity is
     * not finishing. Reload starts a fresh MainActivity, and exit ends the task and the process.
     */
    public static void showErrorDialog(final Activity aActivity, String mess) {
        if(!aActivity.isFinishing()) {
            if (dialog_toast != null && dialog_toast.isShowing()) {
                dialog_toast.dismiss();
            }
        } else {
            if (dialog_toast != null) {
                dialog_toast.dismiss();
            }
        }
        dialog_toast = new Dialog(aActivity);

        if (!aActivity.isFinishing()) {
            dialog_toast.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog_toast.setContentView(R.layout.toast_message);

            dialog_toast.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog_toast.getWindow().setGravity(Gravity.CENTER);

            dialog_toast.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView message = (TextView) dialog_toast.findViewById(R.id.message);
            message.setText(mess);

            TextView message1 = (TextView) dialog_toast.findViewById(R.id.message1);
            message1.setVisibility(View.GONE);

            TextView message2 = (TextView) dialog_toast.findViewById(R.id.message2);
            message2.setVisibility(View.GONE);

            LinearLayout linearLayoutBtn = (LinearLayout) dialog_toast.findViewById(R.id.buttons_toast_container);
            linearLayoutBtn.setVisibility(View.VISIBLE);

            // Uses the static activity, not aActivity, for metrics. The buttons row gets 67% of
            // the screen width, so 1920 pixels give 1286.
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int width = (int) (screenWidth * 0.67);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayoutBtn.getLayoutParams();
            params.width = width;
            linearLayoutBtn.setLayoutParams(params);

            Button btn = (Button) dialog_toast.findViewById(R.id.reload);
            btn.setText(aActivity.getResources().getString(R.string.reload));
            btn.setVisibility(View.VISIBLE);
            btn.requestFocus();

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog_toast.dismiss();
                    countError = 0;

                    // Finishes the current screen and starts a new MainActivity, so onCreate
                    // repeats the whole connection and login sequence.
                    aActivity.finish();

                    Intent intent = new Intent(aActivity, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    aActivity.startActivity(intent);
                }
            });

            Button closeBtn = (Button) dialog_toast.findViewById(R.id.exit);
            closeBtn.setText(aActivity.getResources().getString(R.string.exit));
            closeBtn.setVisibility(View.VISIBLE);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog_toast.dismiss();
                    countError = 0;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            if(aActivity != null){
                                aActivity.finishAffinity();
                            }
                        } else {
                            if(aActivity != null){
                                aActivity.finish();
                            }
                        }

                    // Kills this process after finishing the task's activities. System.exit then
                    // ends the VM.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            });

            // Swallows the back key so the dialog can only be left through its two buttons.
            dialog_toast.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            return true; // pretend we've processed it

                        default:
                            return false; // pass on to be processed as normal
                    }
                }
            });

            // Checks again just before showing, because showing on a finishing activity would
            // fail.
            if (dialog_toast != null && aActivity != null)
                if (!aActivity.isFinishing()) {
                    if (!dialog_toast.isShowing()) {
                        dialog_toast.show();
                    }
                }
        }
    }

    /**
     * Does the same as the dialog's exit button: finish the task's activities, then kill the
     * process and exit.
     */
    private void exit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        } else {
            finish();
        }

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
