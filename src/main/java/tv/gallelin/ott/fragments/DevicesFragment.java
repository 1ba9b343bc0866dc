/*
 * Loads a list of Device objects into a focusable list inside the player activity and lets the
 * user close it with a cancel button or remote keys. onCreateView only inflates the layout.
 * onViewCreated resolves the host activity, builds a user_info query from the shared token and
 * device identity, and runs a GetDevices task whose result is bound to the list through a
 * DevicesAdapter. Closing goes through onBack, which removes every fragment the activity's
 * fragment manager holds, not only this one. The dialog cancel and dismiss callbacks do nothing.
 */
package tv.gallelin.ott.fragments;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.List;

import javax.annotation.Nullable;

import tv.gallelin.ott.DemoUtil;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.activities.login.GetDevices;
import tv.gallelin.ott.activities.login.MainActivity;
import tv.gallelin.ott.adapters.DevicesAdapter;
import tv.gallelin.ott.models.Device;

public class DevicesFragment extends Fragment implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener {
    /**
     * Player activity used for the task, the adapter and the fragment manager; MenuFragment passes
     * it in, otherwise it is taken from the host in onViewCreated.
     */
    private MainExoPlayerActivity activity;
    private ListView listView;
    private Button buttonCancel;

    public DevicesFragment(MainExoPlayerActivity activity) {
        this.activity = activity;
    }

    /**
     * For the framework, which remakes the fragment when the activity is recreated; the player
     * activity is then taken from the host in onViewCreated.
     */
    public DevicesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_devices, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Null when the framework built the fragment through the no-argument constructor; the cast
        // assumes the host is a MainExoPlayerActivity.
        if (activity == null)
            activity = (MainExoPlayerActivity) getActivity();
        buttonCancel = view.findViewById(R.id.dialog_cancel);
        listView = view.findViewById(R.id.list_devices);
        // Lets focusable views inside each row take D-pad focus, not only the row as a whole.
        listView.setItemsCanFocus(true);

        // The token and device UUID go in as they are, while the device name is percent-encoded
        // with Uri.encode because it is free text that may hold spaces or reserved characters.
        final String params = "https://ott-api.example/?token=" + DemoUtil.TOKEN +
                "&device_uuid=" + MainActivity.DEVICE_UUID +
                "&device_name=" + Uri.encode(MainActivity.DEVICE_NAME) +
                "&cmd=user_info";

        // The device list is loaded off the UI thread and fills the list once it arrives
        new GetDevices(activity, "-1") {
            @Override
            protected void onPostExecute(List<Device> list_devices) {
                // The adapter receives whatever the task returned, so it must handle the list the
                // task hands back.
                DevicesAdapter adapter = new DevicesAdapter(activity, list_devices);
                // Selecting position 0 and requesting focus puts the D-pad cursor on the first
                // device as soon as the list is filled.
                listView.setAdapter(adapter);
                listView.setSelection(0);
                listView.requestFocus();
            }
        }.execute(params);


        // Both key and click handling for the button are attached only when the layout has it.
        if (buttonCancel != null) {
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBack();
                }
            });
            buttonCancel.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Only key-down is acted on, so one press gives one click instead of one on
                    // down and another on up.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return false;
                    }

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            // Back, D-pad center and Enter all go through performClick, so they
                            // share the click listener's onBack path; returning true consumes the
                            // event.
                            buttonCancel.performClick();
                            return true;
                    }

                    return false;
                }
            });
        }

        if (view != null) {
            // Same key mapping on the root view, so these keys close the list even when focus is
            // on a device row rather than the button.
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return false;
                    }

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            buttonCancel.performClick();
                            return true;
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Removes each non-null fragment in the activity's fragment manager, this one included, each
     * in its own transaction; commitAllowingStateLoss lets this run after the activity has saved
     * its state. Any exception is swallowed, so a failure leaves the fragments in place without
     * notice.
     */
    private void onBack() {
        try {
            if (activity != null) {
                List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
                for (Fragment fragment : fragments) {
                    if(fragment != null) {
                        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                    }
                }
            }
        }catch (Exception e) {

        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }
}
