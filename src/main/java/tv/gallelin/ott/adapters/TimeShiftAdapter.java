/*
 * Turns one channel's EPG events into focusable rows for remote-control navigation. Rows whose
 * title matches one of the two header titles checked in getView act as non-selectable day headers,
 * and every other row starts playback. getView inflates or recycles a row, fills it, and installs
 * a per-row key listener. Selecting a programme row runs onItemSelected, which checks connectivity
 * and the channel's movie link before handing the channel and event to MainExoPlayerActivity or
 * showing a message dialog. The context must be that activity, because key handling and playback
 * cast it to AppCompatActivity and MainExoPlayerActivity.
 */
package tv.gallelin.ott.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.activities.login.AppStatus;
import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;

public class TimeShiftAdapter extends ArrayAdapter<EPGEvent> {

    private Context context;
    private int resource;
    private LayoutInflater inflater;
    /**
     * Same list handed to the parent adapter; rows read their items through getItem.
     */
    private ArrayList<EPGEvent> events;

    /**
     * Target of right-arrow focus from every row.
     */
    private Button buttonProgram;
    /**
     * Channel that every listed event belongs to; its movie link decides whether playback may
     * start.
     */
    private EPGChannel channel;
    /**
     * Outer listener that receives menu, guide and colour keys pressed on any row.
     */
    private View.OnKeyListener keyListener;

    public TimeShiftAdapter(Context context, int resource, EPGChannel channel, ArrayList<EPGEvent> events, Button button, View.OnKeyListener lis_key) {
        super(context, resource, events);
        this.resource = resource;
        this.context = context;
        this.events = events;
        this.channel = channel;
        this.buttonProgram = button;
        this.keyListener = lis_key;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null item is shown with the fixed placeholder text instead of a title.
        EPGEvent event = getItem(position);

        ViewHolder holder;
        // New views store a ViewHolder as their tag, so recycled views skip the findViewById
        // lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(this.resource, parent, false);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
            holder.description = (TextView) convertView.findViewById(R.id.description);

            holder.image = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (event==null) {
            holder.description.setText("Няма програма!");
        } else {
            holder.description.setText(event.getFullTitle());
        }

        // Every row, header or not, takes focus so D-pad navigation can land on it.
        convertView.setFocusable(true);
        convertView.setFocusableInTouchMode(true);
        convertView.setBackgroundResource(R.drawable.selector);
        // Pressing right from any row moves focus to the programme button.
        convertView.setNextFocusRightId(this.buttonProgram.getId());

        //day header rows ("Вчера" / "Днес") are not selectable
        if (event!=null && (event.getFullTitle().equals("Вчера") || event.getFullTitle().equals("Днес"))) {
            // Because views are recycled, each branch resets every property the other one changes:
            // clickable state, background, key listener, text style and image visibility. Dropping
            // one would let a header's look leak into a programme row, or the reverse.
            convertView.setClickable(false);
            convertView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.lightGray));

            convertView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only key-down events are examined; every other action is consumed by
                    // returning true.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if ((event.getKeyCode() == KeyEvent.KEYCODE_PROG_RED) || (event.getKeyCode() == KeyEvent.KEYCODE_B) || (event.getKeyCode() == KeyEvent.KEYCODE_GUIDE) || (event.getKeyCode() == KeyEvent.KEYCODE_V) || (event.getKeyCode() == KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU) || (event.getKeyCode() == KeyEvent.KEYCODE_TV_CONTENTS_MENU) || (event.getKeyCode() == KeyEvent.KEYCODE_MENU) || (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_TOP_MENU) || (event.getKeyCode() == KeyEvent.KEYCODE_TV_INPUT_HDMI_1) || (event.getKeyCode() == KeyEvent.KEYCODE_TV_TELETEXT)) { //forwarded to the outer key listener
                            // Forwarded keys still fall through to return false, so the row does
                            // not consume them; ENTER and DPAD_CENTER are not handled here, so a
                            // header cannot be selected by key.
                            keyListener.onKey(v, keyCode, event);
                        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            ((AppCompatActivity)context).onBackPressed();
                            return true;
                        }
                    } else return true;
                    return false;
                }
            });

            // setTextSize(float) takes scaled pixels, so headers use 30sp.
            holder.description.setTextSize(30);
            holder.description.setTextColor(Color.BLACK);
            holder.description.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            holder.description.setPadding(10, 10, 10, 10);
            holder.image.setVisibility(View.GONE);
        } else {
            convertView.setClickable(true);
            convertView.setBackgroundResource(R.drawable.selector);
            convertView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        // DPAD_CENTER and ENTER both start playback of the event.
                        if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) || (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            // The event is captured from this getView call, so each rebind of a
                            // recycled view installs a new listener for its new item.
                            onItemSelected(event);
                            return true;
                        } else if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_PROG_RED) || (keyEvent.getKeyCode() == KeyEvent.KEYCODE_B) || (keyEvent.getKeyCode() == KeyEvent.KEYCODE_GUIDE) || (keyEvent.getKeyCode() == KeyEvent.KEYCODE_V) || (keyEvent.getKeyCode() == KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU) || (keyEvent.getKeyCode() == KeyEvent.KEYCODE_TV_CONTENTS_MENU) || (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU) || (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_TOP_MENU) || (keyEvent.getKeyCode() == KeyEvent.KEYCODE_TV_INPUT_HDMI_1) || (keyEvent.getKeyCode() == KeyEvent.KEYCODE_TV_TELETEXT)) { //forwarded to the outer key listener
                            keyListener.onKey(view, keyCode, keyEvent);
                        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            ((AppCompatActivity)context).onBackPressed();
                            return true;
                        }
                    } else return true;
                    return false;
                }
            });

            // getDimension already returns pixels, so the unit must be PX to avoid scaling the
            // size twice.
            holder.description.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(R.dimen.text_size));
            holder.description.setTextColor(Color.WHITE);
            holder.description.setGravity(Gravity.LEFT);
            holder.description.setPadding(20, 20, 20, 20);
            holder.image.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Caches a row's child views between recycles.
     */
    private class ViewHolder {
        LinearLayout layout;
        TextView description;
        ImageView image;
    }

    /**
     * Delegates to the AppStatus instance for this context.
     */
    private boolean isConnected() {
        AppStatus appStatus = AppStatus.getInstance(context);
        if(!appStatus.isConnected()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks run in order: no connection shows a long toast, a null movie link shows the
     * subscription message dialog, and otherwise playback is handed to the activity with this
     * adapter's channel and the chosen event.
     */
    private void onItemSelected(EPGEvent item) {
        if(!this.isConnected()) {
            Toast.makeText(this.context, R.string.no_internet, Toast.LENGTH_LONG).show();
        } else {
            if(this.channel.getMovieLink() == null) {
                this.getOkDialog("Нямате активен абонамент!");
            } else {
                ((MainExoPlayerActivity) this.context).changeChannelByPin(this.channel, item, 0, true, null);
            }
        }
    }

    /**
     * Shows a one-button dialog with text as its header; the body view is hidden and OK only
     * dismisses it.
     */
    private void getOkDialog(String text) {
        final Dialog dialog = new Dialog(this.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ok_dialog);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // With a transparent window background, only the layout's own drawing is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView header = (TextView) dialog.findViewById(R.id.header);
        TextView body = (TextView) dialog.findViewById(R.id.body);
        body.setVisibility(View.GONE);
        header.setText(text);
        final Button ok = dialog.findViewById(R.id.ok);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The dialog is shown only for an Activity context that is not finishing, because showing
        // a window for an activity that is going away can fail.
        if(this.context!=null) {
            if(this.context instanceof Activity)
                if(!((Activity)this.context).isFinishing())
                    dialog.show();
        }
    }
}
