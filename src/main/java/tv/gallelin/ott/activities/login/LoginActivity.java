/*
 * Logs a TV box device in against an auth endpoint, using a device code kept in default
 * SharedPreferences under PREF_DEVICE_CODE. If a code is already stored, onCreate shows a loading
 * layout and sends the login request at once; otherwise it shows a form, stores the typed code and
 * then sends the request. GetToken performs the HTTP GET off the UI thread and puts the returned
 * token into static fields. It then either opens MainActivity for an active subscription or calls
 * showDialog with the server's message. Network and parse failures go to exceptionError, which
 * retries, restarts MainActivity or shows an error dialog. The MAC helpers try eth0, then wlan0,
 * then build a MAC-shaped string from ANDROID_ID.
 */
package tv.gallelin.ott.activities.login;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

import tv.gallelin.ott.DemoUtil;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.models.Constants;

public class LoginActivity extends AppCompatActivity {

    public Button login;
    /**
     * Static so it can be reached without an instance; it is bound only on the form layout path
     * and stays unset when a stored code triggers auto-login.
     */
    public static EditText email;
    /**
     * Overwritten with the "token" field of each parsed login response; the login click copies its
     * current value into PREF_TOKEN, so that is null until a request has succeeded.
     */
    public static String TOKEN;
    /**
     * Holds the device code as read back from preferences at click time, not the raw text field.
     */
    public static String code;
    public String url;
    int currentApiVersion;
    public Button cancel;
    /**
     * Byte length of a hardware address; isMacAddress and the ANDROID_ID fallback both rely on
     * exactly six bytes.
     */
    private static final int ETHER_ADDR_LEN = 6;
    /**
     * Used both as the permission request code and as the gate in onPostExecute; it is not
     * reassigned in this class, so it stays 0.
     */
    private int MY_PERMISSIONS_REQUEST_STORAGE = 0;

    LinearLayout relative;
    LinearLayout linear;
    private SharedPreferences prefs;
    /**
     * Progress dialog shared with GetToken, which dismisses it on cancel or on a failed response
     * parse.
     */
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each candidate context belongs to the same app, and default preferences are named after
        // the package, so the same preference file is read whichever one is picked.
        prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.activity != null && MainActivity.activity.getBaseContext() != null ? MainActivity.activity.getBaseContext() : getBaseContext() != null ? getBaseContext() : LoginActivity.this);

        // using shared pref
        String pref_device_code = prefs.getString("PREF_DEVICE_CODE", "");
        // True when a non-empty device code is stored; that chooses between auto-login and showing
        // the input form.
        boolean isMacAddress = pref_device_code != null && !pref_device_code.isEmpty() && pref_device_code != "";

        setContentView(isMacAddress ? R.layout.activity_loading : R.layout.activity_login);
        hideNavigationBar();

        if (isMacAddress) {

            // The code parameter is the stored device code and the mac parameter comes from the
            // hardware lookups; an unset DemoUtil.TOKEN is sent as an empty token.
            String url = "https://auth.example/?token=" + (DemoUtil.TOKEN != null ? DemoUtil.TOKEN : "") + "&user=" + MainActivity.DEVICE_UUID + "@devices.example&password=" + MD5.getPasswort() + "&device_uuid=" + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME + "&mac=" + getMacAddress() + "&cmd=login&net=tvbox&for=add&code=" + getEthernetMacAddress();
            // The no-argument constructor leaves changeCode false, so onPostExecute parses the
            // response instead of restarting the app.
            new GetToken().execute(url);
        } else {

            relative = findViewById(R.id.relative);
            linear = findViewById(R.id.linear);
            email = findViewById(R.id.email);
            // Focusing the field first lets a remote control type into it without navigating.
            email.requestFocus();

            cancel = findViewById(R.id.button_cancel);
            cancel.setEnabled(true);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // On API 16 and above finishAffinity closes every activity of this task;
                        // the process is then killed in either case.
                        finishAffinity();
                    } else {
                        finish();
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            });

            login = findViewById(R.id.button);
            login.setEnabled(true);
            login.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {

                                             // Holds the typed device code, trimmed of surrounding
                                             // whitespace.
                                             String macAddress = email.getText().toString().trim();

                                             // An empty entry is rejected with a toast and the
                                             // button stays enabled, so nothing is stored or sent.
                                             if (macAddress.equals("")) {
                                                 Toast.makeText(LoginActivity.this, "Моля, въведете код!", Toast.LENGTH_LONG).show();
                                                 return;
                                             }
                                             // Disabled so repeated presses cannot start parallel
                                             // requests; onResume enables it again.
                                             login.setEnabled(false);

                                             // apply() updates the in-memory preferences
                                             // immediately, so getEthernetMacAddress on the next
                                             // line already reads the new code even before the
                                             // disk write finishes.
                                             prefs.edit()
                                                     .putString("PREF_DEVICE_CODE",
                                                             email.getText().toString().trim())
                                                     .putString("PREF_TOKEN", TOKEN)
                                                     .apply();
                                             code = getEthernetMacAddress();

                                             String url = "https://auth.example/?token=" + (DemoUtil.TOKEN != null ? DemoUtil.TOKEN : "") + "&user=" + MainActivity.DEVICE_UUID + "@devices.example&password=" + MD5.getPasswort() + "&device_uuid=" + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME + "&mac=" + getMacAddress() + "&cmd=login&net=tvbox&for=add&code=" + code;

                                             new GetToken().execute(url);
                                         }
                                     }
            );
        }

    }

    /**
     * Enters sticky immersive mode and installs a listener that puts the flags back whenever the
     * system clears the fullscreen bit, for example when the bars are revealed by a swipe.
     */
    private void hideNavigationBar() {

        currentApiVersion = Build.VERSION.SDK_INT;
        final int flags =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LOW_PROFILE;

        // A window can be absent early in the lifecycle, so the flags are applied only when a
        // decor view exists.
        View decorView = getWindow() != null ? getWindow().getDecorView() : null;

        if (decorView != null) {
            decorView.setSystemUiVisibility(flags);

            // SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists only from KitKat, so the re-apply listener is
            // installed only there.
            if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
                // re-apply the flags once the fullscreen flag gets cleared
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(flags);
                        }
                    }
                });
            }
        }
    }

    /**
     * The system can drop the immersive flags when another window such as a dialog takes focus, so
     * they are set again each time this window regains it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {

            final int flags =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LOW_PROFILE;

            View decorView = getWindow() != null ? getWindow().getDecorView() : null;
            if (decorView != null) {
                decorView.setSystemUiVisibility(flags);
            }
        }
    }

    /**
     * Re-enables buttons that a login click disabled; both stay null on the loading-layout path,
     * so they are checked first.
     */
    @Override
    protected void onResume() {

        super.onResume();
        if (cancel != null) {
            cancel.setEnabled(true);
        }

        if (login != null) {
            login.setEnabled(true);
        }

    }

    /**
     * Before API 33 asks for read and then write storage separately, each only when not yet
     * granted and no rationale is due. Both requests share one request code. On API 33 and above
     * it does nothing.
     */
    private void requetPermisions() {

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(LoginActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(LoginActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(LoginActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(LoginActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_STORAGE);
            }
        }
    }

    /**
     * Builds a full-screen transparent dialog from toast_message showing the message, an
     * inactive-subscription line only when isActive is false, and the stored device code. Reload
     * and new-code buttons both reopen MainActivity; new code first deletes the stored code, and
     * it is visible only when reload is true. Exit and the back key close the task's activities.
     */
    public static void showDialog(final AppCompatActivity activity, String message, boolean isActive, boolean reload) {

        final Dialog dialog_toast = new Dialog(activity);
        if (activity.isFinishing()) {
            if (dialog_toast.isShowing()) {
                dialog_toast.dismiss();
            }
        }

        if (!activity.isFinishing()) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // Label text from resources followed by the stored device code, or by nothing when
            // none is stored.
            String mac = activity.getResources().getString(R.string.mac_address)
                .concat(" ")
                .concat(String.valueOf(prefs.getString(
                    "PREF_DEVICE_CODE", "")));
            dialog_toast.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog_toast.setContentView(R.layout.toast_message);
            dialog_toast.getWindow()
                .setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            dialog_toast.getWindow().setGravity(Gravity.CENTER);

            dialog_toast.getWindow()
                .setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // get message xml TextView
            TextView message_txt = dialog_toast.findViewById(R.id.message);
            message_txt.setText(message);

            TextView message1 = (TextView) dialog_toast.findViewById(R.id.message1);
            message1.setText(!isActive ? activity.getResources()
                .getString(R.string.no_active_subscription1) : " ");
            message1.setVisibility(!isActive ? View.VISIBLE : View.GONE);
            TextView message2 = (TextView) dialog_toast.findViewById(R.id.message2);
            message2.setText(mac);
            // get buttons_toast_container xml LinearLayout
            LinearLayout buttons_toast_container =
                (LinearLayout) dialog_toast.findViewById(R.id.buttons_toast_container);
            buttons_toast_container.setVisibility(View.VISIBLE);
            // set buttons_toast_container's width to 67% of the screen width
            int buttonPanelWidth = (int) (activity.getResources()
                .getDisplayMetrics().widthPixels * 0.67);
            LinearLayout.LayoutParams positions =
                (LinearLayout.LayoutParams) buttons_toast_container.getLayoutParams();
            positions.width = buttonPanelWidth;
            buttons_toast_container.setLayoutParams(positions);

            // get reload xml Button
            Button button = (Button) dialog_toast.findViewById(R.id.reload);
            // Initial focus on reload lets a remote's OK key choose it directly.
            button.requestFocus();
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog_toast.dismiss();
                    activity.startActivity(new Intent(activity, MainActivity.class));
                }
            });

            Button newcode = dialog_toast.findViewById(R.id.new_code);
            newcode.setVisibility(reload ? View.VISIBLE : View.GONE);
            newcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // commit() writes synchronously, so the code is already gone from storage when
                    // MainActivity starts and reads preferences.
                    prefs.edit().remove("PREF_DEVICE_CODE").commit();
                    dialog_toast.dismiss();
                    activity.startActivity(new Intent(activity, MainActivity.class));
                }
            });

            button = (Button) dialog_toast.findViewById(R.id.exit);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog_toast.dismiss();
                    // On API 16 and above only the task's activities are finished and the process
                    // keeps running; older versions also kill the process.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        activity.finishAffinity();
                    } else {
                        activity.finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                }
            });

            dialog_toast.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode()
                                                                         == KeyEvent.KEYCODE_BACK)) {

                        try {
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                activity.finishAffinity();
                            } else {
                                activity.finish();
                                android.os.Process.killProcess(android.os.Process.myPid());
                                System.exit(0);
                            }
                        } catch (Exception e) {
                        }

                        return true;
                    }
                    return false;
                }
            });

            // Consumes a back key press by closing the task's activities; every other key returns
            // false so the dialog handles it normally.
            dialog_toast.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode()
                                                                         == KeyEvent.KEYCODE_BACK)) {

                        // A failure while finishing is swallowed, and the back press is still
                        // reported as handled.
                        try {
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                activity.finishAffinity();
                            } else {
                                activity.finish();
                                android.os.Process.killProcess(android.os.Process.myPid());
                                System.exit(0);
                            }
                        } catch (Exception e) {
                        }

                        return true;
                    }
                    return false;
                }
            });
            // Showing a dialog whose activity is finishing can throw a window token error, so it
            // is shown only while the activity is alive and not already showing.
            if (activity != null && !activity.isFinishing()) {
                if (!dialog_toast.isShowing()) {
                    dialog_toast.show();
                }
            }
        }
    }

    /**
     * Returns the stored PREF_DEVICE_CODE, or "" when none is stored or reading fails. It creates
     * prefs itself when called before onCreate has set them.
     */
    public String getEthernetMacAddress() {
        String finalMacAdress = "";
        try {
            if(prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.activity != null ? MainActivity.activity.getApplicationContext() : LoginActivity.this);
            }
            // using shared pref
            finalMacAdress = prefs.getString(
                    "PREF_DEVICE_CODE", "");
        } catch (Exception e) {
        }
        return finalMacAdress;
    }

    /**
     * Reads the eth0 hardware address as uppercase colon-separated hex. It falls back to
     * getWifiMacAddress when eth0 is absent, has no address, or yields an empty string. getByName
     * returns null when no eth0 exists, so contains is then false and the loop is skipped.
     */
    public String getMacAddress() {
        String finalMacAdress = "";
        try {

            NetworkInterface neti = NetworkInterface.getByName("eth0");
            List<NetworkInterface> networkInterfaces =
                Collections.list(NetworkInterface.getNetworkInterfaces());
            if (networkInterfaces.contains(neti)) {
                for (NetworkInterface nif : networkInterfaces) {
                    // Iterate all interfaces
                    if (nif.getName().equalsIgnoreCase("eth0")) {

                        byte[] bMac = nif.getHardwareAddress();
                        if (bMac == null) {
                            return getWifiMacAddress();
                        }

                        // Build the mac address
                        StringBuilder macAdress = new StringBuilder();
                        for (int i = 0, len = bMac.length; i < len; i++) {
                            // For a Byte argument %X treats negatives as unsigned 8-bit, so bytes
                            // 0x00 0x1A 0xAB become "00:1A:AB:" before the trailing colon is
                            // removed.
                            macAdress.append(String.format("%02X:", bMac[i]));
                        }

                        // remove the last colon
                        if (macAdress.length() > 0) {
                            macAdress.deleteCharAt(macAdress.length() - 1);
                        }
                        finalMacAdress = macAdress.toString();
                    }
                }
            }

            // Covers both a missing eth0 and one whose address built to an empty string.
            if (finalMacAdress == "" || (finalMacAdress.isEmpty() || finalMacAdress == null)) {
                finalMacAdress = getWifiMacAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // getWifiMacAddress returns lowercase hex, so the result is uppercased here whichever path
        // produced it.
        finalMacAdress = finalMacAdress.toUpperCase();
        return finalMacAdress;
    }

    /**
     * Formats the wlan0 hardware address as lowercase colon-separated hex, e.g. bytes 0x02 and
     * 0xFF give "02:ff". It uses getWifiMacAddress1 when the address is null or empty, or when the
     * result ends with "00:00". It returns "" when no wlan0 exists or enumeration throws.
     */
    public String getWifiMacAddress() {
        String finalMacAdress = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(
                NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                // Iterate all interfaces
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] bMac = nif.getHardwareAddress();
                    if (bMac == null) {
                        return getWifiMacAddress1();
                    }
                    // Build the mac address
                    StringBuilder macAdress = new StringBuilder();
                    for (byte b : bMac) {
                        // Masking with 0xFF stops sign extension: byte -1 becomes 255 and then
                        // "ff"; a single-digit result such as "5" is padded to "05".
                        String s = Integer.toHexString(b & 0xFF);
                        if (s.length() == 1) {
                            s = "0" + s;
                        }
                        macAdress.append(s + ":");
                    }

                    // remove the last colon
                    if (macAdress.length() > 0) {
                        macAdress.deleteCharAt(macAdress.length() - 1);
                    }
                    finalMacAdress = macAdress.toString();

                    if (finalMacAdress == ""
                        || (finalMacAdress.isEmpty() || finalMacAdress == null) || (finalMacAdress != null && finalMacAdress != "" && !finalMacAdress.isEmpty() && finalMacAdress.substring(finalMacAdress.length() - 5).equals("00:00"))) {
                        finalMacAdress = getWifiMacAddress1();
                    }
                    return finalMacAdress;
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Builds a MAC-shaped string from ANDROID_ID. The compressed ID is Base64-encoded, six of the
     * encoded bytes are picked, packed into a long and printed as six hex pairs in uppercase. When
     * compression gives nothing, convertToMac formats the raw ANDROID_ID instead. On an exception
     * the stack trace is printed and whatever was built so far is returned.
     */
    public String getWifiMacAddress1() {
        String finalMacAdress = "";
        try {
            Context context = (MainActivity.activity != null && MainActivity.activity.getBaseContext() != null) ? MainActivity.activity.getBaseContext() : getBaseContext() != null ? getBaseContext() : LoginActivity.this;

            final String encAndroidID = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            String compressedAndroidID = CompressedString.compress(encAndroidID);

            if(compressedAndroidID != null && !compressedAndroidID.isEmpty()) {
                byte[] encAndroidKey = Base64.encodeBase64(compressedAndroidID.getBytes());

                // Stays six zero bytes when the encoded key is shorter than six bytes, so
                // longAddrFromByteAddr always gets a valid length.
                byte[] bMac = new byte[ETHER_ADDR_LEN];
                if(encAndroidKey != null && encAndroidKey.length >= 16) {
                    // Base64 output is ASCII, so each picked octet is a character code; with 16 or
                    // more bytes, positions 8-10 and 13-15 are used, otherwise the first six.
                    bMac = new byte[] {encAndroidKey[8],encAndroidKey[9],encAndroidKey[10],encAndroidKey[13],encAndroidKey[14],encAndroidKey[15]};
                } else if(encAndroidKey != null && encAndroidKey.length >= ETHER_ADDR_LEN) {
                    bMac = new byte[] {encAndroidKey[0],encAndroidKey[1],encAndroidKey[2],encAndroidKey[3],encAndroidKey[4],encAndroidKey[5]};
                }

                // Bytes 0x41 0x42 0x43 0x44 0x45 0x46 pack to 0x414243444546 and print as
                // "41:42:43:44:45:46".
                finalMacAdress = stringAddrFromLongAddr(longAddrFromByteAddr(bMac));

                if(finalMacAdress != null && finalMacAdress != "" && !finalMacAdress.isEmpty()) {
                    finalMacAdress = finalMacAdress.toUpperCase();
                }

            }

            if (finalMacAdress == "" || (finalMacAdress.isEmpty() || finalMacAdress == null)) {
                finalMacAdress = encAndroidID;
                finalMacAdress = convertToMac(finalMacAdress);
            }

        } catch (Exception e) {
        e.printStackTrace();
    }
    return finalMacAdress;
}

    /**
     * Prints the low 48 bits as six lowercase hex pairs, most significant first; the masks ignore
     * any higher bits, e.g. 0x0A0B0C0D0E0F gives "0a:0b:0c:0d:0e:0f".
     */
    private static String stringAddrFromLongAddr(long l) {
        return String.format("%02x:%02x:%02x:%02x:%02x:%02x",
            (l >> 40) & 0xff,
            (l >> 32) & 0xff,
            (l >> 24) & 0xff,
            (l >> 16) & 0xff,
            (l >> 8) & 0xff,
            l & 0xff);
    }

    /**
     * Packs a six-byte address big-endian into a long. A null array throws NullPointerException
     * and any other length throws IllegalArgumentException.
     */
    private static long longAddrFromByteAddr(byte[] addr) {
        long l = 0;

        Objects.requireNonNull(addr);

        if (!isMacAddress(addr)) {
            throw new IllegalArgumentException(Arrays.toString(addr)
                + " was not a valid MAC address");
        }

        for (byte b : addr) {
            l <<= 8;
            // The 0xff mask adds the unsigned value, so byte -1 contributes 255 rather than
            // subtracting one.
            l += b & 0xff;
        }

        return l;
    }
    private static boolean isMacAddress(final byte[] addr) {
        return (null != addr) && (ETHER_ADDR_LEN == addr.length);
    }

    /**
     * Left-pads with '0' to 12 characters, keeps only the first 12, inserts colons and uppercases.
     * "abc" becomes "00:00:00:00:0A:BC", and "0123456789abcdef" becomes "01:23:45:67:89:AB". A
     * null input throws inside the try and yields "".
     */
    private String convertToMac(String str) {
        try {
            StringBuffer sb = new StringBuffer(str);
            /* -- pad with leading zeros up to 12 characters */
            while (sb.length() < 12) {
                sb.insert(0, "0");
            }
            /* -- truncate if it is longer than 12 characters */
            if (sb.length() > 12) {
                sb = new StringBuffer(sb.substring(0, 12));
            }
            /* -- add ":" to get result as 00:12:34:56:78:90 */
            for (int i = sb.length() - 2; i >= 2; i = i - 2) {
                sb.insert(i, ":");
            }

            return sb.toString().toUpperCase();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Runs GetToken in changeCode mode, where onPostExecute restarts MainActivity in a cleared
     * task and ignores the response content.
     */
    public void getToken(String url) {
        new GetToken(true).execute(url);
    }

    /**
     * A back key press closes the task's activities and kills the process. Other key-down events
     * go to the default handler, and any other action is reported as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK: {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        finishAffinity();
                    } else {
                        finish();
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                    return true;
                }
            }
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Left empty so this callback does not run the default finish; back is handled in onKeyDown
     * instead.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * AsyncTask for one login GET. result, JSON and token are written in doInBackground and read
     * in onPostExecute; AsyncTask makes background writes visible to the UI-thread callbacks.
     * changeCode picks between restarting the app and evaluating the response.
     */
    public class GetToken extends AsyncTask<String, Void, Void> {

        boolean changeCode = false;
        String result;
        String JSON;
        String token;

        public GetToken() {
        }

        public GetToken(boolean changeCode) {
            this.changeCode = changeCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(dialog != null) {
                dialog = new ProgressDialog(LoginActivity.this);
                dialog.setCancelable(false);
                dialog.setMessage("Моля, изчакайте...");
            }
        }

        @Override
        protected Void doInBackground(String... strings) {
            OkHttpClient okHttpClient = OkHttpUtills.createHttpClient(40L);

            Request request = new Request.Builder().url(strings[0]).build();
            try {
                // Blocking call, allowed only because this runs on the background thread;
                // getString throws JSONException when "result" or "token" is missing, which routes
                // to exceptionError with -1.
                Response response = okHttpClient.newCall(request).execute();
                ResponseBody responseBody = response.body();
                JSON = responseBody.string();
                JSONObject json = new JSONObject(JSON);
                result = json.getString("result");
                token = json.getString("token");
                // The token is published both here and in DemoUtil, which the login URLs read for
                // their next request.
                LoginActivity.TOKEN = token;
                LoginActivity.TOKEN = token;
                DemoUtil.TOKEN = token;
            } catch (JSONException e) {
                exceptionError(e, -1);
            } catch (SocketException e) {
                exceptionError(e, R.string.no_internet);
            } catch (SocketTimeoutException e) {
                exceptionError(e, R.string.no_internet);
            } catch (IOException e) {
                exceptionError(e, -1);
            }
            return null;
        }

        /**
         * Reached instead of onPostExecute after exceptionError cancels the task.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(dialog!= null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(Void jsonArr) {
            super.onPostExecute(jsonArr);
            // Uses MainExoPlayerActivity.activity as the launching context and clears the task
            // before killing the process; if no activity matches the intent, the error is only
            // printed.
            if (changeCode) {

                Intent intent = new Intent(MainExoPlayerActivity.activity, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                try {
                    MainExoPlayerActivity.activity.startActivity(intent);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            else {
                try {
                    JSONObject json = new JSONObject(JSON);
                    String result = json.has("result") ? json.getString("result") : "";
                    // Active only for result "success" with a non-null integer active equal to 1.
                    // For example {"result":"success","active":0} is inactive and leads to
                    // showDialog with the no-subscription text.
                    boolean isActive = result.equals("success") && json.has("active") && !json.isNull("active") && json.getInt("active") == 1;
                    // Any error_message blocks entry even when active;
                    // {"result":"success","active":1,"error_message":"x"} shows the dialog with
                    // the subscription line hidden.
                    if(!json.has("error_message") && isActive){
                        if(result.equals("success")) {
                            if(MY_PERMISSIONS_REQUEST_STORAGE == 0) {
                                requetPermisions();
                            }
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        }
                    } else {
                        String mac = getResources().getString(R.string.mac_address).concat(" ").concat(String.valueOf(getEthernetMacAddress()));
                        // Uses the server message plus a newline when it is non-blank, otherwise
                        // an empty string.
                        String error = !json.has("error_message") || json.getString("error_message").trim().isEmpty() ? "" : json.getString("error_message").concat("\n");
                        // The generic no-subscription text replaces an empty message only for
                        // inactive devices; an active device with a blank error_message gets an
                        // empty message.
                        if((error.trim() == "" || error.isEmpty() || error == null) && !isActive) {
                            error = getResources().getString(R.string.no_active_subscription);
                        }
                       // reload is true so the dialog offers entering a new code.
                       showDialog(LoginActivity.this, error, isActive, true);
                    }
                } catch (Exception e2) {
                    // A failed parse of the stored response is only logged and the progress dialog
                    // dismissed, leaving this screen as it is.
                    e2.printStackTrace();
                    if(dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        }


        /**
         * Called from doInBackground, so all UI work goes through runOnUiThread. With EPG data
         * present it shows an optional toast and retries the login after
         * RETRY_BACKGROUND_AFTER_MS. Otherwise each failure adds one to MainActivity.countError:
         * at 2 or more an error dialog is shown, below that the app reopens MainActivity after
         * RETRY_AFTER_MS. The task is always cancelled at the end.
         */
        private void exceptionError(final Exception e, final int error_res) {

            if (MainActivity.epgDataToday != null && MainActivity.epgDataToday.size() > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(error_res != -1) {
                            Toast.makeText(LoginActivity.this, error_res, Toast.LENGTH_LONG).show();
                        }

                        // The Handler is created inside the UI-thread runnable, so it is bound to
                        // the main looper rather than the background thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // Rebuilt when the retry runs, so it carries any token and device
                                // code stored in the meantime.
                                String url = "https://auth.example/?token=" + (DemoUtil.TOKEN == null ? "" : DemoUtil.TOKEN) + "&password=" + MD5.getPasswort() + "&user=" + MainActivity.DEVICE_UUID + "@devices.example&device_uuid=" + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME + "&mac=" + getMacAddress() + "&cmd=login&net=tvbox&for=add&code=" + getEthernetMacAddress();

                                new GetToken().execute(url);
                            }
                        }, Constants.RETRY_BACKGROUND_AFTER_MS);
                    }
                });
            } else {

                MainActivity.countError++;
                if(MainActivity.countError >= 2) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Falls back to the no-connection text when no specific resource was
                            // passed (-1).
                            MainActivity.showErrorDialog(LoginActivity.this,
                                getResources().getString(error_res == -1 ? R.string.no_tv_connection : error_res));
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if(error_res != -1) {
                                Toast.makeText(LoginActivity.this, error_res, Toast.LENGTH_LONG).show();
                            }

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                    // NEW_TASK lets the activity start even after finish() has run
                                    // on this one.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);

                                }
                            }, Constants.RETRY_AFTER_MS);
                        }
                    });
                }
            }
            e.printStackTrace();
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so a failed
            // request never reaches the response parsing.
            cancel(true);
        }
    }

}
