/*
 * Works for one activity: it picks the storage permissions that suit the device's SDK level, asks
 * for any that are not yet granted, and reads the installed package's version code and name. It
 * also keeps a Dialog built on the given context and a latestVersion value that starts at 0 for
 * callers to set and read. Permission requests use code 1, so the activity's result callback has
 * to match that code.
 */
package tv.gallelin.ott.activities.login;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class UtilsLibrary {
    private static final int PERMISSIONS_REQUEST_CODE = 1;
    public Float latestVersion;
    public Dialog dialog;
    private String[] appPermissions;
    private Context context;
    private AppCompatActivity activity;

    public Float getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(Float latestVersion) {
        this.latestVersion = latestVersion;
    }

    public Dialog getDialog() {return dialog;}



    public UtilsLibrary(Context context, AppCompatActivity activity){
        this.context=context;
        this.activity=activity;
        this.latestVersion = 0f;
        this.dialog = new Dialog (context);

        // From API 33 (TIRAMISU) on, the per-media read permissions take the place of the broad
        // external-storage read and write pair used on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            this.appPermissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO};
        }else{
            this.appPermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
    }

    /**
     * Returns 0 when the package lookup fails, so callers cannot tell that case apart from a real
     * version code of 0.
     */
    public static int getVersionCode(Context context){
        PackageManager pm = context.getPackageManager();
        int result=0;
        try {
            result = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {}
        return result;
    }

    /**
     * If the package lookup throws, the caller gets "1.0.0" instead of a real version name.
     */
    public static String getCurrentVersion(Context context){
        PackageManager pm = context.getPackageManager();
        String pkgName = context.getPackageName();
        String currentVersion = "1.0.0";
        try {
            PackageInfo pInfo= pm.getPackageInfo(pkgName,0);
            currentVersion=pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return currentVersion;
    }

    /**
     * Returns true only if every permission in appPermissions is already granted. Otherwise it
     * asks only for the missing ones and returns false at once, and the user's answer comes later
     * through the activity callback.
     */
    public boolean checkPermission(){
        List<String> listPermissionsNeeded=new ArrayList<>();
        for(String perm:appPermissions){
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.R) || (Environment.isExternalStorageManager())
                    || perm != Manifest.permission.MANAGE_EXTERNAL_STORAGE) {
                if(ContextCompat.checkSelfPermission(activity,perm)!= PackageManager.PERMISSION_GRANTED){
                    listPermissionsNeeded.add(perm);
                }
            }
        }
        if(!listPermissionsNeeded.isEmpty()){
            ActivityCompat.requestPermissions(activity,listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),PERMISSIONS_REQUEST_CODE);
            return false;
        }

        return true;
    }




}
