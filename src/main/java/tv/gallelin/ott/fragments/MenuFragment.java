/*
 * Drives the player's on-screen menu: a main panel and a profile panel of buttons that open
 * sub-screens, change settings or leave the app. onCreateView routes every button to the single
 * onClick dispatcher and creates one instance of each child fragment. onClick places a child into
 * its own container in the host layout and, for most children, removes the menu afterwards.
 * backFragment steps back: it removes whichever child screen is showing and refocuses the button
 * that opened it, otherwise returns from the profile panel to the main one, otherwise resumes
 * playback and removes the menu. Settings live in the default SharedPreferences.
 */
package tv.gallelin.ott.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.gallelin.ott.DemoUtil;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.activities.login.LoginActivity;
import tv.gallelin.ott.activities.login.MD5;
import tv.gallelin.ott.activities.login.MainActivity;
import tv.gallelin.ott.fragments.Catalog.CatalogFragment;
import tv.gallelin.ott.models.CatalogType;

public class MenuFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener{

    /**
     * Main panel; its visibility is the state that onResume and backFragment read to tell which
     * panel is open.
     */
    private LinearLayout main;
    /**
     * Profile panel, shown in place of main after the profile button; main being GONE means this
     * panel is up.
     */
    private LinearLayout profile;

    private LinearLayout buttonChangePin;
    private LinearLayout buttonCatalog;
    private LinearLayout buttonGenre;
    private LinearLayout buttonExit;
    private LinearLayout buttonProgram;
    private LinearLayout buttonProfil;
    private LinearLayout buttonHelp;
    private LinearLayout buttonDevices;
    private LinearLayout buttonResetCode;
    private LinearLayout buttonResetChannels;
    private LinearLayout buttonAutoRestart;
    /**
     * Mirrors the isAutoStartEnabled preference: it is loaded in onCreateView and flipped together
     * with the preference on each auto-start click.
     */
    private CheckBox chk_auto_restart;

    /**
     * Child screens created in onCreateView; backFragment finds them among the manager's fragments
     * by reference, so they must be the same instances that onClick committed.
     */
    private ChangePin changePinFragment;
    private CatalogFragment catalogFragment;
    private GenreFragment genreFragment;
    private TvProgramFragment tvProgramFragment;
    private HelpFragment helpFragment;
    private DevicesFragment devicesFragment;
    /**
     * Null when built through the no-argument constructor; the catalog preset, both dialogs and
     * the devices screen are then skipped.
     */
    private MainExoPlayerActivity activity;

    /**
     * Holds isAutoStartEnabled, PREF_CHANNELS_LIST and PREF_DEVICE_CODE.
     */
    SharedPreferences prefs;

    public MenuFragment() {
    }

    public MenuFragment(MainExoPlayerActivity activity){
        this.activity=activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        main = rootView.findViewById(R.id.main_menu);
        profile = rootView.findViewById(R.id.profile_menu);
        buttonProgram = rootView.findViewById(R.id.button_program);
        buttonProfil = rootView.findViewById(R.id.button_profil);
        buttonChangePin = rootView.findViewById(R.id.button_change_pin);
        buttonCatalog = rootView.findViewById(R.id.button_catalog);
        buttonGenre = rootView.findViewById(R.id.button_genre);
        buttonExit = rootView.findViewById(R.id.button_exit);
        buttonAutoRestart = rootView.findViewById(R.id.button_auto_start);
        chk_auto_restart = rootView.findViewById(R.id.button_auto_start1);
        // Starts unchecked when the preference was never saved.
        chk_auto_restart.setChecked(prefs.getBoolean("isAutoStartEnabled", false));
        buttonHelp = rootView.findViewById(R.id.button_help);
        buttonDevices = rootView.findViewById(R.id.button_devices);
        buttonResetCode = rootView.findViewById(R.id.button_reset_code);
        buttonResetChannels = rootView.findViewById(R.id.button_resetChannels);

        // Hides the player's on-screen controller while the menu is up, but only when the static
        // activity reference is set.
        if (MainExoPlayerActivity.activity != null) {
            MainExoPlayerActivity.playerView.hideController();
        }

        main.setOnClickListener(this);
        buttonProgram.setOnClickListener(this);
        buttonProfil.setOnClickListener(this);
        buttonChangePin.setOnClickListener(this);
        buttonCatalog.setOnClickListener(this);
        buttonGenre.setOnClickListener(this);
        buttonExit.setOnClickListener(this);
        buttonProgram.requestFocus();
        buttonAutoRestart.setOnClickListener(this);
        buttonHelp.setOnClickListener(this);
        buttonDevices.setOnClickListener(this);
        buttonResetCode.setOnClickListener(this);
        buttonResetChannels.setOnClickListener(this);


        changePinFragment = new ChangePin();
        // The catalog and devices screens receive the player activity, which may be null here.
        catalogFragment = new CatalogFragment(activity);
        genreFragment = new GenreFragment();
        tvProgramFragment = new TvProgramFragment();
        helpFragment = new HelpFragment();
        devicesFragment = new DevicesFragment(activity);
        return rootView;
    }

    /**
     * Steps back one level, handling the cases in order: a child screen is open, the profile panel
     * is open, or only the main menu is left.
     */
    public void backFragment(){
            // With no host there is no fragment manager to search, so only the panel switch and
            // the playback resume are attempted.
            if (getActivity() == null) {
                if(main != null && main.getVisibility() == View.GONE) {
                    profile.setVisibility(View.GONE);
                    main.setVisibility(View.VISIBLE);

                    buttonProfil.requestFocus();
                    return;
                }
                if (MainExoPlayerActivity.playerView != null) {
                    MainExoPlayerActivity.playerView.getPlayer().setPlayWhenReady(true);
                }
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
                }
                return;
            }
            List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                // The first matching child found is removed, playback resumes, and focus returns
                // to the button that opened it; e.g. closing the help screen focuses buttonHelp.
                // The program screen is not in this set.
                if (fragment == changePinFragment
                        || fragment == genreFragment
                        || fragment == catalogFragment
                        || fragment == helpFragment
                        || fragment == devicesFragment) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    MainExoPlayerActivity.playerView.getPlayer().setPlayWhenReady(true);

                    if(fragment == changePinFragment) {
                        buttonChangePin.requestFocus();
                    }
                    if(fragment == catalogFragment) {
                        buttonCatalog.requestFocus();
                    }
                    if(fragment == genreFragment) {
                        buttonGenre.requestFocus();
                    }
                    if(fragment == helpFragment) {
                        buttonHelp.requestFocus();
                    }

                    if(fragment == devicesFragment) {
                        buttonDevices.requestFocus();
                    }

                    return;
                }
            }

            // No child screen is open: if the profile panel is showing, switch back to the main
            // panel and focus the profile button that opened it.
            if(main != null && main.getVisibility() == View.GONE) {
                profile.setVisibility(View.GONE);
                main.setVisibility(View.VISIBLE);
                buttonProfil.requestFocus();
                return;
            }

            // Otherwise the menu itself closes and playback resumes.
            if (MainExoPlayerActivity.playerView != null) {
                MainExoPlayerActivity.playerView.getPlayer().setPlayWhenReady(true);
            }
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            }
    }

    /**
     * Dispatches by view id. One transaction is begun up front; only the branches that place a
     * child fragment commit it.
     */
    @Override
    public void onClick(View view) {

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

       if (view.getId() == R.id.button_program) {

            // INVISIBLE rather than GONE, so onResume still focuses the program button and
            // backFragment does not read this as the profile panel; the menu fragment itself
            // stays.
            main.setVisibility(View.INVISIBLE);
            transaction.replace(R.id.framelayout_tv_content1, tvProgramFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.commit();

        } else if (view.getId() == R.id.button_catalog) {

           // While MainActivity.isUpdateCatalog is set, the catalog is not opened and a toast asks
           // for the update instead.
           if(MainActivity.isUpdateCatalog) {
                Toast.makeText(getContext(), R.string.please_update_catalog, Toast.LENGTH_LONG).show();
               return;
            }

            try {
                if(activity != null) {
                    try {
                        // Resets the activity's last catalog selection to the Film type with
                        // parent and item positions 0, catalog id -1 and an empty title, and sets
                        // the catalog item index to 0, so the catalog opens from its start.
                        JSONObject obg = new JSONObject();
                        obg.put("type", CatalogType.Film.name());
                        obg.put("pos_parent", 0);
                        obg.put("pos", 0);
                        obg.put("catalog_id", -1);
                        obg.put("title", "");
                        activity.setLastSelectCatalog(obg);

                        activity.setCatalogItem(0);
                    } catch (JSONException e) {
                    }
                }

                transaction.replace(R.id.framelayout_catalog, catalogFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                // Allows state loss so the catalog can open after the activity saved its state;
                // any exception here is swallowed and the menu is still removed below.
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {

            }

            // The menu removes itself once the catalog is placed, and only if it is still among
            // the manager's fragments.
            List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment == this) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    return;
                }
            }
        }else if (view.getId() == R.id.button_genre) {
            transaction.replace(R.id.framelayout_genre, genreFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.commitAllowingStateLoss();

            List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment == this) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    return;
                }
            }
        } else if (view.getId() == R.id.button_change_pin){
           // The menu is not removed here, unlike for catalog, genre, help and devices, so when
           // backFragment closes the pin screen focus returns to buttonChangePin.
           transaction.replace(R.id.framelayout_change_pin, changePinFragment);
           transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
           transaction.commitAllowingStateLoss();

       } else if (view.getId() == R.id.button_profil){
            // Switches panels in place without a transaction; GONE on main is what backFragment
            // and onResume use to detect the profile panel.
            main.setVisibility(View.GONE);
            profile.setVisibility(View.VISIBLE);

            buttonChangePin.requestFocus();
        } else if(view.getId() == R.id.button_help) {
            transaction.replace(R.id.framelayout_help, helpFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.commitAllowingStateLoss();

            List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment == this) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    return;
                }
            }
        } else if(view.getId() == R.id.button_devices) {
            showDialogDevices(transaction);
        } else if(view.getId() == R.id.button_reset_code){
            showDialogResetCode();
        } else if(view.getId() == R.id.button_resetChannels) {
            showDialogResetChannels();
        } else if(view.getId() == R.id.button_auto_start) {
            // Flips the checkbox and stores the new state synchronously with commit, then
            // broadcasts it with the action string below and the same extra name for any receiver
            // registered for that action.
            if(!chk_auto_restart.isChecked()) {
                chk_auto_restart.setChecked(true);
                prefs.edit().putBoolean("isAutoStartEnabled", true).commit();
            }else {
                chk_auto_restart.setChecked(false);
                prefs.edit().putBoolean("isAutoStartEnabled", false).commit();
            }

            Intent intent = new Intent("auto_startneosat");
            intent.putExtra("isAutoStartEnabled", chk_auto_restart.isChecked());
            getActivity().sendBroadcast(intent);
        }else if (view.getId() == R.id.button_exit) {
            // finishAffinity closes every activity in this task on API 16 and above, older
            // versions finish only the current one; the process is then killed outright.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                getActivity().finishAffinity();
            } else {
                getActivity().finish();
            }
            Process.killProcess(Process.myPid());
            System.exit(0);
        } else if (view.getId() == R.id.main_menu) {
           // Clicking the main panel itself removes the menu without resuming playback.
           List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
           for (Fragment fragment : fragments) {
            if (fragment == this) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                return;
            }
        }

       }
    }

    /**
     * Puts focus on the first button of whichever panel is showing: program on the main panel,
     * change pin when main is not visible.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (main.getVisibility() == View.VISIBLE) {
            buttonProgram.requestFocus();
        }else {
            buttonChangePin.requestFocus();
        }
    }

    /**
     * A view that loses focus asks for it again, so focus stays on it.
     */
    @Override
    public void onFocusChange(View view, boolean b) {
        if (!b) {
            view.requestFocus();
        }
    }

    /**
     * Colors a view black while focused and white otherwise; the cast means it may only be set on
     * TextViews.
     */
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                ((TextView)view).setTextColor(Color.BLACK);
            } else {
                ((TextView)view).setTextColor(Color.WHITE);
            }
        }
    };

    /**
     * Confirm dialog that clears the saved channel list and restarts the app from MainActivity.
     * Like the other activity-dependent actions, it is skipped when activity is null.
     */
    private void showDialogResetChannels() {
        if (activity == null)
            return;
        final Dialog dialogResetChannels = new Dialog(activity);
        // Untitled dialog sized to its content, centered, with a transparent window background so
        // only the layout's own shapes show.
        dialogResetChannels.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogResetChannels.setContentView(R.layout.dialog_ok_cancel1);
        dialogResetChannels.getWindow().setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogResetChannels.getWindow().setGravity(Gravity.CENTER);
        dialogResetChannels.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The shared ok/cancel layout's header is hidden and its body holds the reset message.
        TextView txt_header_msg = (TextView) dialogResetChannels.findViewById(R.id.header);
        txt_header_msg.setText("");
        txt_header_msg.setVisibility(View.GONE);

        TextView txt_msg = (TextView) dialogResetChannels.findViewById(R.id.body);

        txt_msg.setText(getResources().getString(R.string.dialog_reset_channels));
        txt_msg.setVisibility(View.VISIBLE);

        // In this layout the dialog_cancel button serves as OK and dialog_next_event as Cancel;
        // both labels are set here.
        Button ok =  dialogResetChannels.findViewById(R.id.dialog_cancel);
        ok.setText(getResources().getString(R.string.ok));
        ok.setVisibility(View.VISIBLE);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the stored channel list only when it is non-empty, then starts
                // MainActivity in a fresh task and kills this process. If MainActivity cannot be
                // found the trace is printed and the dialog just closes; with prefs null it only
                // closes.
                if(prefs != null) {
                    String saved_list = prefs.getString("PREF_CHANNELS_LIST", "");
                    if (saved_list != "" && !saved_list.isEmpty() && saved_list.length() > 0) {
                        prefs.edit().remove("PREF_CHANNELS_LIST").commit();
                    }

                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    try {
                        startActivity(intent);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    } catch (android.content.ActivityNotFoundException anfe) {
                        anfe.printStackTrace();
                    }
                }
                dialogResetChannels.dismiss();
            }
        });

        Button cancel =  dialogResetChannels.findViewById(R.id.dialog_next_event);
        cancel.setText(getResources().getString(R.string.cancel));
        cancel.setVisibility(View.VISIBLE);
        // Cancel takes the initial focus, so a confirm key pressed right after opening dismisses
        // the dialog instead of resetting.
        cancel.requestFocus();

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogResetChannels.dismiss();
            }
        });

        // Back closes the dialog and is consumed; any other key and any key-up fall through to
        // default handling.
        dialogResetChannels.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if(dialogResetChannels != null) {
                            dialogResetChannels.dismiss();
                        }
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        // The dialog is not shown while the activity is finishing, since its window could not
        // attach to an activity that is going away.
        if(!activity.isFinishing()) dialogResetChannels.show();
    }

    /**
     * Dialog for entering a new device code, which is saved and sent with a login request; it
     * appears only when activity is set.
     */
    private void showDialogResetCode(){
        if(activity != null) {

            final Dialog dialogResetCode = new Dialog(activity);
            dialogResetCode.setContentView(R.layout.dialog_reset_code);
            // Fills the screen with a transparent background; the code field takes focus first.
            dialogResetCode.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            dialogResetCode.getWindow().setGravity(Gravity.CENTER);
            dialogResetCode.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


            final EditText new_code = (EditText) dialogResetCode.findViewById(R.id.code);

            new_code.requestFocus();

            Button btnDone = (Button) dialogResetCode.findViewById(R.id.dialog_reset_code1);
            btnDone.setVisibility(View.VISIBLE);

            btnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Input is trimmed, so a blank entry counts as empty: it only shows a toast
                    // and the dialog stays open.
                    String code_new = new_code.getText().toString().trim();
                    if(code_new.equals("")) {
                        Toast.makeText(activity, "Моля, въведете код!", Toast.LENGTH_LONG).show();
                    }else {
                        // prefs is normally set in onCreateView; this fallback reads the same
                        // default preferences through the activity.
                        if(prefs == null){
                            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        }
                        prefs.edit().putString("PREF_DEVICE_CODE",code_new).commit();

                        // Login request carrying the shared token, a user name built from the
                        // device UUID, the password from MD5.getPasswort, the device UUID and
                        // name, the MAC address, the login command and the new code; the device
                        // name and the code are free text, so both go through Uri.encode.
                        final String reset_code = "https://ott-api.example/?token=" + DemoUtil.TOKEN +
                                "&user=" + MainActivity.DEVICE_UUID + "@ott-api.example&password=" + MD5.getPasswort() +
                                "&device_uuid=" + MainActivity.DEVICE_UUID +
                                "&device_name=" + Uri.encode(MainActivity.DEVICE_NAME) +
                                "&mac=" + new LoginActivity().getMacAddress() +
                                "&cmd=login&net=tvbox&for=add" +
                                "&code=" + Uri.encode(code_new);

                        // getToken runs on a new LoginActivity instance, and the dialog closes
                        // once it returns.
                        LoginActivity loginActivity = new LoginActivity();
                        loginActivity.getToken(reset_code);

                        dialogResetCode.dismiss();
                    }
                }
            });

            Button cancel = dialogResetCode.findViewById(R.id.dialog_cancel);
            cancel.setVisibility(View.VISIBLE);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogResetCode.dismiss();
                }
            });
            // Same Back handling as the channel reset dialog: Back dismisses and is consumed,
            // everything else falls through.
            dialogResetCode.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return false;
                    }

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if(dialogResetCode != null) {
                                dialogResetCode.dismiss();
                            }
                            break;
                        default:
                            return false;
                    }
                    return true;
                }
            });
            if(!activity.isFinishing()) dialogResetCode.show();
        }
    }
    /**
     * Places the devices screen in its container with a plain commit and then removes the menu, as
     * catalog, genre and help do. When activity is null nothing happens and the transaction from
     * onClick is left uncommitted.
     */
    private void showDialogDevices(FragmentTransaction transaction) {
        if(activity != null) {
            transaction.replace(R.id.framelayout_devices, devicesFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.commit();

            List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment == this) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    return;
                }
            }
        }
    }
}
