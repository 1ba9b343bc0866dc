/*
 * Home screen of a TV app. On creation it hides the system bars, starts the player activity at
 * once and wires one menu button. That button's click and focus handlers swap its icon and text
 * color to show the idle, focused and selected states. A public static flag makes onResume select
 * the button again, and a static self-reference gives other code access to replaceFragment and
 * getYesNoDialog. Back navigation reopens the player with a channel key taken from the login
 * screen's EPG map.
 */
package tv.gallelin.ott.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.login.MainActivity;

public class GallelinHomeActivity extends AppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener{

    /**
     * Works as a one-shot request: onResume reads it and always clears it. When it is true, the
     * next resume focuses and clicks the program button.
     */
    public static boolean programClicked;
    public static GallelinHomeActivity activity;

    private Button buttonProgram;

    int currentApiVersion;

   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_versaties_home);

        hideNavigationBar();

        // The player is started from onCreate, so it opens over this home screen as soon as the
        // home screen is created.
        startActivity(new Intent(this, MainExoPlayerActivity.class));

        buttonProgram = findViewById(R.id.button_program);
        buttonProgram.setOnClickListener(this);
        buttonProgram.setOnFocusChangeListener(this);

       // A static reference lets other screens call replaceFragment or the dialog on this
       // activity. It is cleared when this instance is destroyed.
       activity = this;
    }

    @Override
    protected void onDestroy() {
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (programClicked) {
            buttonProgram.requestFocus();
            buttonProgram.performClick();
        }

        // The flag is cleared whether or not it was set, so a later resume does not click the
        // button again.
        programClicked = false;
    }

    private void hideNavigationBar() {
        currentApiVersion = android.os.Build.VERSION.SDK_INT;

        View decorView = getWindow() != null ? getWindow().getDecorView() : null;

        if (decorView != null) {
            // LOW_PROFILE dims any bars still shown and FULLSCREEN hides the status bar. The two
            // LAYOUT flags keep content laid out as if the bars were absent, and IMMERSIVE_STICKY
            // lets swiped-in bars hide again by themselves. The same flag set is built in three
            // places, so a change must be made in all of them.
            int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(flags);

            if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Re-apply immersive mode once the system bars become visible again
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                            decorView.setSystemUiVisibility(flags);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Flags are reapplied only when focus is gained, for example when a dialog closes or
        // another activity returns here. Losing focus leaves them untouched.
        if (hasFocus) {
            View decorView = getWindow() != null ? getWindow().getDecorView() : null;

            if (decorView != null) {
                int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                decorView.setSystemUiVisibility(flags);
            }
        }
    }


    @Override
    public void onClick(View view) {
        // The program button is first reset to its idle look and made clickable again. Only then
        // is the clicked view made unclickable with white text, so the selected entry cannot fire
        // twice. With a single button, both steps act on the same view.
        buttonProgram.setClickable(true);
        buttonProgram.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.menutv_epg_unactive), null, null);
        buttonProgram.setTextColor(ContextCompat.getColor(this, R.color.lightGray));

        view.setClickable(false);
        ((Button) view).setTextColor(Color.WHITE);

        // The switch only picks the white icon. A view with any other id would keep white text but
        // the idle icon.
        switch (view.getId()) {
            case R.id.button_program:
                ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.menutv_epg_white), null, null);
                break;
        }
    }


    @Override
    public void onBackPressed() {

        List<Object> list = new ArrayList<Object>();
        list.addAll(MainActivity.epgDataToday.keySet());
        // An index of zero or below falls back to 1. For example, index 0 opens the second key in
        // the map's iteration order, so the map then needs at least two entries or list.get
        // throws.
        int channelIndex = MainExoPlayerActivity.index > 0 ? MainExoPlayerActivity.index : 1;
        // The key is sent as the CHANNEL extra and must be Serializable, or the cast throws a
        // ClassCastException.
        startActivity(new Intent(this, MainExoPlayerActivity.class).putExtra("CHANNEL", (Serializable) list.get(channelIndex)));
    }

    public void replaceFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction transaction = fm.beginTransaction();
        // This swaps out whatever fragment sits in framelayout_tv_content. commit() runs later,
        // not at once, and it throws if it is called after the activity state has been saved.
        transaction.replace(R.id.framelayout_tv_content, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    /**
     * Shows a transparent, centered dialog built from yes_no_dialog. Both buttons dismiss it, and
     * yes also moves the whole task to the background without finishing it.
     */
    public void getYesNoDialog(String title, String description) {
        final Dialog dialog = new Dialog(GallelinHomeActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.yes_no_dialog);

        int width = WindowManager.LayoutParams.WRAP_CONTENT;
        int height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setLayout(width, height);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView titleView = dialog.findViewById(R.id.header);
        TextView descriptionView = dialog.findViewById(R.id.body);

        titleView.setText(title);
        descriptionView.setText(description);

        Button yesButton = dialog.findViewById(R.id.yes);
        Button noButton = dialog.findViewById(R.id.no);

        // Showing is skipped while the activity is finishing, but the listeners below are still
        // attached.
        if (!isFinishing())
            dialog.show();

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (v.getId() == R.id.yes) {
                    moveTaskToBack(true);
                }
            }
        };

        yesButton.setOnClickListener(onClickListener);
        noButton.setOnClickListener(onClickListener);
    }

    /**
     * Focus gives white text and the white icon, and losing focus gives the light-gray idle look.
     * When the button was made unclickable by onClick, losing focus instead applies dark-gray text
     * and the active icon, which marks it as the current selection.
     */
    @Override
    public void onFocusChange(View view, boolean b) {
        switch (view.getId()) {
            case R.id.button_program:
                if (b) {
                    buttonProgram.setTextColor(Color.WHITE);
                    buttonProgram.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.menutv_epg_white), null, null);
                } else {
                    buttonProgram.setTextColor(ContextCompat.getColor(this, R.color.lightGray));
                    buttonProgram.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.menutv_epg_unactive), null, null);
                }
                if (!view.isClickable()) {
                    if (!b) {
                        buttonProgram.setTextColor(ContextCompat.getColor(this, R.color.darkGray));
                        buttonProgram.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.menutv_epg_active), null, null);
                    }
                }

                break;
        }
    }

}
