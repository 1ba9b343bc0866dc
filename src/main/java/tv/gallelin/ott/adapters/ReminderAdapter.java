/*
 * Backs the reminder list shown in the player's reminder dialog; each row shows its 1-based
 * number, the reminded event's title and the channel logo. Pressing centre or Enter on a row tunes
 * to the reminder's channel and event through MainExoPlayerActivity.activity and closes
 * MainExoPlayerActivity.reminder_dialog; Back also closes the dialog. Up on the first row and Down
 * on the last row jump the list in MainExoPlayerActivity.tvList to the other end. Row count and
 * items come from the public reminders field rather than from the list held by the superclass.
 */
package tv.gallelin.ott.adapters;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;
import tv.gallelin.ott.models.Reminder;
import tv.gallelin.ott.services.CustomImageLoader;

/**
 * The type Reminder adapter.
 */
public class ReminderAdapter extends ArrayAdapter<Reminder> {

    /**
     * Gets reminders.
     *
     * @return the reminders
     */
    public ArrayList<Reminder> getReminders() {
        return reminders;
    }

    /**
     * Sets reminders.
     *
     * @param reminders the reminders
     */
    public void setReminders(ArrayList<Reminder> reminders) {
        // Replacing the list changes what getCount and getItem return, since both read this field.
        this.reminders = reminders;
    }

    /**
     * The Reminders.
     */
    public ArrayList<Reminder> reminders;
    private int resource;
    private LayoutInflater inflater;
    private Context context;
    private MainExoPlayerActivity mainActivity;
    private CustomImageLoader customImageLoader;

    /**
     * Instantiates a new Reminder adapter.
     *
     * @param mainExoPlayerActivity the main exo player activity
     * @param context               the context
     * @param resource              the resource
     * @param reminderList          the reminder list
     */
    public ReminderAdapter(MainExoPlayerActivity mainExoPlayerActivity, Context context, int resource, ArrayList<Reminder> reminderList) {
        super(context, resource, reminderList);

        this.resource = resource;
        this.context = context;
        this.mainActivity = mainExoPlayerActivity;
        this.reminders = reminderList;
        inflater = LayoutInflater.from(context);
        customImageLoader = new CustomImageLoader(context);


    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Reminder reminder = getItem(position);

        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(resource, parent, false);
            // Each new row gets full-width, wrap-height list layout params before its views are
            // cached in the ViewHolder tag.
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            viewHolder.text_number = (TextView) convertView.findViewById(R.id.text_number);
            viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
            viewHolder.text_title = (TextView) convertView.findViewById(R.id.text_title);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.imageView_image);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();

        }
        // The display number is 1-based: position 0 shows "1" and position 4 shows "5".
        int count = position + 1;
        viewHolder.text_number.setText(String.valueOf(count));
        final EPGChannel channel = reminder.getChannel();
        final EPGEvent event = reminder.getEvent();
        // A reminder without an event shows the no_program text in place of a title.
        if (event == null)
            viewHolder.text_title.setText(R.string.no_program);
        else
            viewHolder.text_title.setText(event.getFullTitle());
        // A channel whose image id equals R.drawable.stop gets its thumb loaded through
        // CustomImageLoader; any other id is set directly as a drawable resource.
        if (channel.getImageId() == R.drawable.stop) {
            ImageView[] imageViews = {viewHolder.image};
            customImageLoader.loadImage(channel.getThumb(), imageViews);
        } else {
            viewHolder.image.setImageResource(channel.getImageId());
        }

        convertView.setFocusable(true);
        convertView.setBackgroundResource(R.drawable.selector1);
        convertView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        // Tuning needs both an event and a channel; the key is consumed even when
                        // either one is null.
                        if (event != null && channel != null) {
                            MainExoPlayerActivity.activity.changeChannelByPin(channel, event, 0, true, null);
                            if (MainExoPlayerActivity.reminder_dialog != null)
                                MainExoPlayerActivity.reminder_dialog.dismiss();
                        }

                        return true;


                    } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                        // Up on any row but the first returns false so the ListView moves focus.
                        // The first row is detected by reference against reminders.get(0).
                        if (position >= 1 && reminder != reminders.get(0)) {
                            return false;

                        } else {
                            // On the first row, the list in MainExoPlayerActivity.tvList jumps to
                            // the last index; with 5 reminders it selects index 4. The branch then
                            // falls through to return false.
                            int count = reminders.size() - 1;
                            ListView tvList = MainExoPlayerActivity.tvList;
                            if (tvList != null) {
                                tvList.setSelectionFromTop(count, 0);

                            }


                        }

                    } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Down on the last row wraps the list to index 0, for example at position
                        // 4 of 5 reminders. Other rows return false and move normally.
                        if (position == (reminders.size() - 1)) {
                            ListView tvList = MainExoPlayerActivity.tvList;
                            if (tvList != null) {
                                tvList.setSelectionFromTop(0, 0);

                            }

                        }
                    } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        // Back only closes the reminder dialog, and the key is consumed.
                        if (MainExoPlayerActivity.reminder_dialog != null)
                            MainExoPlayerActivity.reminder_dialog.dismiss();
                        return true;

                    }
                    return false;
                }
                // Events other than ACTION_DOWN are consumed here without action.
                return true;
            }
        });


        return convertView;
    }

    @Override
    public int getCount() {
        // Gives the same result as reminders.size(); an empty list yields 0 rows.
        if (reminders.size() <= 0)
            return 0;
        else
            return reminders.size();
    }

    @Override
    public Reminder getItem(int i) {
        return reminders.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * A single row layout, so every recycled convertView carries the ViewHolder tag that getView
     * casts back.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    private class ViewHolder {
        ImageView image;
        LinearLayout layout;
        TextView text_number;
        TextView text_title;
    }


}
