/*
 * Backs the player screen's channel list with EPGChannel rows, each showing a three-digit number,
 * the current programme from the EPG controller, a logo, a catch-up marker and a lock marker.
 * Every row gets click and key listeners. Selecting a row fills the overlay views handed to the
 * constructor and asks the activity to switch channel, while stop/pause keys open a PinDialog that
 * toggles the channel lock. clickOkButton applies a typed PIN either to lock or unlock a channel
 * or to play one. The adapter reads its own channels field rather than ArrayAdapter's storage, so
 * setChannels, remove and insert change what the list shows.
 */
package tv.gallelin.ott.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.source.hls.HlsMediaSource;

import java.util.ArrayList;

import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.activities.login.AppStatus;
import tv.gallelin.ott.activities.login.MainActivity;
import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;
import tv.gallelin.ott.models.Util;
import tv.gallelin.ott.services.CustomImageLoader;
import tv.gallelin.ott.views.PinDialog;

public class ExoPlayerListAdapter extends ArrayAdapter<EPGChannel> {

    private CustomImageLoader customImageLoader;

    /**
     * These two timeshift layouts are not constructor parameters, so their assignments in the
     * constructor copy the fields onto themselves and they keep their default value.
     */
    private LinearLayout layoutTimeshiftButton;
    private LinearLayout layoutTimeshiftButtonOnChannelChange;
    private RelativeLayout controlls;
    private TextView title;
    private TextView titleOnChannelChange;
    private TextView eventTimeOnChannelChange;
    private TextView eventTitleProgramDescription;
    private ImageView logo;
    private ImageView logoOnChannelChange;
    private ImageView logoProgramDescription;
    private TextView textViewOnChannelChange;
    private TextView numberOnChannelChange;

    private int resource;
    private LayoutInflater inflater;
    private Context context;
    /**
     * The list that getCount, getItem, remove and insert all read; setChannels swaps it without
     * touching the list given to super, and callers still need notifyDataSetChanged to redraw.
     */
    public ArrayList<EPGChannel> channels;
    private MainExoPlayerActivity mainActivity;
    /**
     * Shared by every row's key listener: each key-down adds one, and selecting, lock-toggling and
     * menu keys reset it to zero. Together with draggable it decides whether DPAD_LEFT may open
     * the lock dialog.
     */
    public int countPressEvent = 0;
    private StringBuilder currentString;
    /**
     * When false, the DPAD_LEFT lock shortcut works whatever countPressEvent holds.
     */
    public boolean draggable = false;

    public void setChannels(ArrayList<EPGChannel> channels) {
        this.channels = channels;
    }

    public ExoPlayerListAdapter(MainExoPlayerActivity mainActivity, Context context, int resource,
                                ArrayList<EPGChannel> channels,
                                TextView title, ImageView logo, TextView textViewOnChannelChange, TextView titleOnChannelChange,
                                TextView eventTimeOnChannelChange, ImageView logoOnChannelChange,
                                TextView eventTitleProgramDescription, ImageView logoProgramDescription,
                                TextView numberOnChannelChange, RelativeLayout controlls) {
        super(context, resource, channels);
        this.resource = resource;
        this.context = context;
        this.mainActivity = mainActivity;
        this.channels = channels;
        this.title = title;
        this.logo = logo;
        this.titleOnChannelChange = titleOnChannelChange;
        this.textViewOnChannelChange = textViewOnChannelChange;
        this.eventTimeOnChannelChange = eventTimeOnChannelChange;
        this.logoOnChannelChange = logoOnChannelChange;
        this.numberOnChannelChange = numberOnChannelChange;
        this.eventTitleProgramDescription = eventTitleProgramDescription;
        this.logoProgramDescription = logoProgramDescription;
        this.layoutTimeshiftButton = layoutTimeshiftButton;
        this.layoutTimeshiftButtonOnChannelChange = layoutTimeshiftButtonOnChannelChange;
        this.controlls = controlls;

        this.inflater = LayoutInflater.from(context);
        customImageLoader = new CustomImageLoader(context);
    }

    public int getCountPressEvent() {
        return countPressEvent;
    }

    public void setCountPressEvent(int countPressEvent) {
        this.countPressEvent = countPressEvent;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final EPGChannel channel = getItem(position);

        final ViewHolder viewHolder;

        if (view == null) {
            viewHolder = new ViewHolder();

            view = inflater.inflate(resource, parent, false);
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            viewHolder.layout = (LinearLayout) view.findViewById(R.id.layout);
            viewHolder.number = (TextView) view.findViewById(R.id.number);
            viewHolder.time_des = (TextView) view.findViewById(R.id.time_des);
            viewHolder.description = (TextView) view.findViewById(R.id.description);
            viewHolder.image = (ImageView) view.findViewById(R.id.imageView_image);
            viewHolder.lock = (ImageView) view.findViewById(R.id.lock);
            viewHolder.layoutTVNumber = (LinearLayout) view.findViewById(R.id.layout_tvNumber);
            // The typeface is only needed for the catch-up glyph, and it is set only when a row is
            // first inflated, since recycled rows keep it.
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "font/font_awesome.ttf");
            viewHolder.catchup_icon = (TextView) view.findViewById(R.id.catchup_icon);
            viewHolder.catchup_icon.setTypeface(typeface);

            // Tagging the row lets later getView calls reuse it; with one view type every recycled
            // view carries a ViewHolder.
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Pads the one-based position to three digits by keeping the last three characters:
        // position 4 gives "005" and position 122 gives "00123", which becomes "123". From 1000 on
        // the leading digit is lost, so position 1233 shows "234".
        String numb = "00" + String.valueOf(position + 1);
        numb = numb.substring(numb.length() - 3, numb.length());
        viewHolder.number.setText(numb);
        if (channel.hasCodProgram()) {
            viewHolder.catchup_icon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.catchup_icon.setVisibility(View.GONE);
        }
        // The padlock shows only when the channel is locked and the global "all channels unlocked"
        // setting read by Util is off.
        if (channel.isLocked() && !Util.isUnLockedAllChannel(context)) {
            viewHolder.lock.setVisibility(View.VISIBLE);
        } else {
            viewHolder.lock.setVisibility(View.GONE);
        }

        EPGEvent epgEvent = null;
        // The EPG controller is a static field on the login activity, and when it is missing the
        // row falls back to the channel name with an empty time, just as when there is no current
        // event.
        if (MainActivity.epgController != null) {
            epgEvent = MainActivity.epgController.getCurrentEventToday(channel);
        }
        // Copied into a final local so the click and key listeners below can capture the event
        // found at bind time.
        final EPGEvent event = epgEvent;
        if (event == null) {
            String channelName;
            if (channel != null) {
                channelName = channel.getName();
            } else {
                channelName = context.getResources().getString(R.string.no_program);
            }
            viewHolder.time_des.setText("");
            viewHolder.description.setText(channelName);
        } else {
            viewHolder.time_des.setText(event.getStartAsString() + " - " + event.getEndAsString());
            viewHolder.description.setText(event.getTitle());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            viewHolder.description.setTooltipText(viewHolder.description.getText());
        }

        // The stop drawable id marks a channel without a bundled logo, so its thumbnail is fetched
        // through CustomImageLoader. Any other id is a local resource set directly.
        if (channel.getImageId() == R.drawable.stop) {
            ImageView[] images = {viewHolder.image};
            customImageLoader.loadImage(channel.getThumb(), images);
        } else {
            viewHolder.image.setImageResource(channel.getImageId());
        }
        view.setBackgroundResource(R.drawable.item_selector);
        // The number cell follows the row's focus: it becomes focusable with the "current"
        // background while the layout has focus and goes back to the plain background when focus
        // leaves.
        viewHolder.layout.setOnFocusChangeListener((view1, b) -> {
            if (view1.isFocused()) {
                viewHolder.layoutTVNumber.setFocusable(true);
                viewHolder.layoutTVNumber.setBackground(getContext().getDrawable(R.drawable.item_channel_current));
            } else {
                viewHolder.layoutTVNumber.setFocusable(false);
                viewHolder.layoutTVNumber.setBackground(getContext().getDrawable(R.drawable.item_channel1));
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A touch or click plays the channel without PIN handling and clears the key-press
                // counter.
                onItemSelected(channel, event, viewHolder, false);
                countPressEvent = 0;
            }
        });

        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // The DPAD_LEFT lock shortcut fires on key-up only. It needs either fewer than two
                // counted key-downs or a list that is not draggable. The third argument flips the
                // current lock state.
                if ((countPressEvent < 2) || !draggable) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                            getLockChannelDialog(channel, viewHolder, !channel.isLocked());
                        }
                    }
                }
                // Only key-down events do the work below. Every other action, including the key-up
                // handled above, reaches the else branch and is consumed.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    countPressEvent++;
                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE
                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        getLockChannelDialog(channel, viewHolder, !channel.isLocked());
                        countPressEvent = 0;
                        return true;
                    }
                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        onItemSelected(channel, event, viewHolder, false);
                        countPressEvent = 0;
                        return true;
                    }

                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                        // Pressing up on the first row jumps the static tvList to the last row.
                        // Returning false still lets the list handle the key, so a maintainer
                        // changing focus here must allow for both moves.
                        if (position < 1 || channel == channels.get(0)) {
                            int lastItem = channels.size() - 1;
                            if (MainExoPlayerActivity.tvList != null) {
                                MainExoPlayerActivity.tvList.setSelectionFromTop(lastItem, 0);
                            }
                        }
                        return false;
                    }

                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Pressing down on the last row wraps to the top the same way, and false
                        // again leaves the default handling in place.
                        if (position == channels.size() - 1) {
                            if (MainExoPlayerActivity.tvList != null) {
                                MainExoPlayerActivity.tvList.setSelectionFromTop(0, 0);
                            }
                        }
                        return false;
                    }

                    // Colour, guide, menu, teletext and similar keys all open the programme guide,
                    // and the activity's return value decides whether the key is consumed.
                    if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_PROG_RED || keyEvent.getKeyCode() == KeyEvent.KEYCODE_B
                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_GUIDE || keyEvent.getKeyCode() == KeyEvent.KEYCODE_V
                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU || keyEvent.getKeyCode() == KeyEvent.KEYCODE_TV_CONTENTS_MENU
                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_TOP_MENU
                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_TV_INPUT_HDMI_1 || keyEvent.getKeyCode() == KeyEvent.KEYCODE_TV_TELETEXT)) {
                        countPressEvent = 0;
                        return mainActivity.clickShowTvProgram();
                    }

                    // The cast assumes the adapter was built with an AppCompatActivity as its
                    // context; any other context throws ClassCastException here.
                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        ((AppCompatActivity) context).onBackPressed();
                        countPressEvent = 0;
                        return true;
                    }
                    // Home, settings and app-switch keys are swallowed after the counter is reset,
                    // so they do nothing from a list row.
                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_HOME || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MOVE_HOME
                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_SETTINGS || keyEvent.getKeyCode() == KeyEvent.KEYCODE_APP_SWITCH) {
                        countPressEvent = 0;
                        return true;
                    }
                } else {
                    return true;
                }
                // Reached for key-downs not matched above, such as digits or DPAD_LEFT, so the
                // list and activity still get them.
                return false;
            }
        });

        // Every row bind hides the player's controller, which is reached through a static field on
        // the activity.
        if (mainActivity != null) {
            MainExoPlayerActivity.playerView.hideController();
        }
        return view;
    }

    private boolean isConnected() {
        return AppStatus.getInstance(context).isConnected();
    }

    private void getOkDialog(String init) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ok_dialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView header = dialog.findViewById(R.id.header);
        TextView body = dialog.findViewById(R.id.body);
        body.setVisibility(View.GONE);
        header.setText(init);
        LinearLayout buttonsContainer = dialog.findViewById(R.id.buttos_container);
        buttonsContainer.setVisibility(View.VISIBLE);
        int widthOfButtonsContainer = (int) (0.67 * context.getResources().getDisplayMetrics().widthPixels);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonsContainer.getLayoutParams();
        params.width = widthOfButtonsContainer;
        buttonsContainer.setLayoutParams(params);
        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ok.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((Button) v).setTextColor(Color.WHITE);
                } else {
                    ((Button) v).setTextColor(ContextCompat.getColor(context, R.color.red));
                }
            }
        });
        if (mainActivity != null && !mainActivity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Prompts for the PIN to lock the channel when value is true and to unlock it otherwise.
     * PinDialog receives this adapter and the row's holder so the result can be applied later.
     */
    private void getLockChannelDialog(final EPGChannel channel, final ViewHolder viewHolder, final boolean value) {
        String initText = context.getResources().getString(value ? R.string.enter_pin_lock_channel : R.string.enter_pin_unlock_channel);
        PinDialog pinDialog = new PinDialog(mainActivity);
        pinDialog.init(channel, null, initText, "", mainActivity, this, viewHolder, value, true, false);
    }

    private void getUnlockChannelDialog(final EPGChannel channel, final EPGEvent event, final ViewHolder viewHolder) {
        String initText = context.getResources().getString(R.string.enter_pin_lock_for_channel);
        PinDialog pinDialog = new PinDialog(mainActivity);
        pinDialog.init(channel, event, initText, "", mainActivity, this, viewHolder, !channel.isLocked(), false, false);
    }

    private View.OnKeyListener pinKeyListener(final Dialog dialog, final Button ok, final TextView pin) {
        View.OnKeyListener onKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int KeyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (String.valueOf(keyEvent.getDisplayLabel()).equals("0")
                            || String.valueOf(keyEvent.getDisplayLabel()).equals("1")
                            || String.valueOf(keyEvent.getDisplayLabel()).equals("2")
                            || String.valueOf(keyEvent.getDisplayLabel()).equals("3")
                            || String.valueOf(keyEvent.getDisplayLabel()).equals("4")
                            || String.valueOf(keyEvent.getDisplayLabel()).equals("5")
                            || String.valueOf(keyEvent.getDisplayLabel()).equals("6")
                            || String.valueOf(keyEvent.getDisplayLabel()).equals("7")
                            || String.valueOf(keyEvent.getDisplayLabel()).equals("8")
                            || String.valueOf(keyEvent.getDisplayLabel()).equals("9")) {
                        char letter = keyEvent.getDisplayLabel();
                        if (currentString.charAt(0) == '_') {
                            currentString.setCharAt(0, letter);
                        } else if (currentString.charAt(2) == '_') {
                            currentString.setCharAt(2, letter);
                        } else if (currentString.charAt(4) == '_') {
                            currentString.setCharAt(4, letter);
                        } else if (currentString.charAt(6) == '_') {
                            currentString.setCharAt(6, letter);
                            ok.requestFocus();
                        }
                        pin.setText(currentString.toString());
                        return true;

                    } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                        if (currentString.charAt(6) != '_') {
                            currentString.setCharAt(6, '_');
                        } else if (currentString.charAt(4) != '_') {
                            currentString.setCharAt(4, '_');
                        } else if (currentString.charAt(2) != '_') {
                            currentString.setCharAt(2, '_');
                        } else if (currentString.charAt(0) != '_') {
                            currentString.setCharAt(0, '_');
                        }
                        pin.setText(currentString.toString());
                        return true;
                    } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                } else {
                    return true;
                }
            }
        };
        return onKeyListener;
    }

    /**
     * Pushes the chosen channel into the overlay views shared with the activity: logo, name, event
     * title and time, and padded number. It then has the activity switch channel, redraws the list
     * and hides the controls.
     */
    private void onItemSelected(final EPGChannel channel, EPGEvent event, final ViewHolder viewHolder, boolean isLocked) {
        if (channel.getImageId() == R.drawable.stop) {
            ImageView[] images = {logo, logoOnChannelChange, logoProgramDescription};
            customImageLoader.loadImage(channel.getThumb(), images);
        } else {
            logo.setImageResource(channel.getImageId());
            logoOnChannelChange.setImageResource(channel.getImageId());
            logoProgramDescription.setImageResource(channel.getImageId());
        }
        textViewOnChannelChange.setText(channel.getName());
        if (event != null) {
            title.setText(event.getFullTitle());
            titleOnChannelChange.setText(event.getTitle());
            eventTimeOnChannelChange.setText(event.getTimeEvent());
            eventTitleProgramDescription.setText(event.getFullTitle());
        } else {
            title.setText(R.string.no_program);
            titleOnChannelChange.setText(R.string.no_program);
            eventTimeOnChannelChange.setText("");
            eventTitleProgramDescription.setText(R.string.no_program);
        }
        // Unlike getView, the number comes from the channel's own position rather than the row
        // index, and it is padded to three digits the same way: position 9 shows "010".
        String numb = "00" + String.valueOf(channel.getPosition()+1);
        numb = numb.substring(numb.length() - 3, numb.length());
        numberOnChannelChange.setText(numb);

        // The channel change is done after the overlay text is set, and notifyDataSetChanged then
        // rebinds the rows, which also hides the controller again in getView.
        mainActivity.changeChannelByPin(channel, null, 0, true, null);
        notifyDataSetChanged();
        controlls.setVisibility(View.GONE);
    }


    /**
     * Caches a row's child views so recycled rows skip findViewById. It is public so PinDialog and
     * clickOkButton can update the lock icon of a specific row.
     */
    public class ViewHolder {
        LinearLayout layout;
        TextView number;
        TextView time_des;
        TextView description;
        ImageView image;
        ImageView lock;
        LinearLayout layoutTVNumber;
        TextView catchup_icon;
    }

    @Override
    public int getCount() {
        // Returns the size of the channels field, 0 for an empty list. It throws if setChannels
        // was given null.
        if (channels.size() > 0) {
            return channels.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A single row layout, so every recycled view comes from the same resource and carries a
        // ViewHolder.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public EPGChannel getItem(int position) {
        // Indexes the channels field, so an index out of range throws IndexOutOfBoundsException.
        return this.channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A negative location is ignored, but a location past the end throws from channels.get. The
     * removal goes by object, so the first element equal to it is the one removed.
     */
    public void remove(int location) {
        if (channels != null && location >= 0 && channels.get(location) != null) {
            EPGChannel object = getItem(location);
            channels.remove(object);
            notifyDataSetChanged();
        }
    }

    /**
     * A null channel is ignored. The location must lie between 0 and the list size, or
     * ArrayList.add throws.
     */
    public void insert(int location, EPGChannel object) {
        if (channels != null && object != null) {
            channels.add(location, object);
            notifyDataSetChanged();
        }
    }

    /**
     * With isLocked true, the typed PIN is checked through Util, and the lock choice in value is
     * saved, written to the channel and shown on the row's padlock when a holder is given. With
     * isLocked false, a correct PIN and a non-null holder play the channel through onItemSelected.
     * In both modes any failed check shows the wrong-PIN toast.
     */
    public void clickOkButton(boolean isLocked, final LetterSpacingTextView letterSpacingTextView, final EPGChannel channel,
                              EPGEvent event, boolean value, final ViewHolder viewHolder) {
        if (isLocked) {
            if (Util.isCorrectPin(context, letterSpacingTextView.getText().toString())) {
                if (value) {
                    // Saves the lock state through Util by channel id before the in-memory flag is
                    // changed, so the model follows the saved value.
                    Util.lockChannel(context, channel.getId());
                } else {
                    Util.unlockChannel(context, channel.getId());
                }
                channel.setLocked(value);
                if (viewHolder != null) {
                    viewHolder.lock.setVisibility(value ? View.VISIBLE : View.GONE);
                }
            } else {
                Toast.makeText(context, R.string.wrong_pin, Toast.LENGTH_LONG).show();
            }
        } else {
            if (Util.isCorrectPin(context, letterSpacingTextView.getText().toString()) && viewHolder != null) {
                onItemSelected(channel, event, viewHolder, true);
            } else {
                Toast.makeText(context, R.string.wrong_pin, Toast.LENGTH_LONG).show();
            }
        }
    }

}
