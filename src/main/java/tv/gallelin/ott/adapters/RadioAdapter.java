/*
 * Backs the radio station list; each row shows a station name and a logo loaded through
 * CustomImageLoader, and drives the static player on RadioFragment. Clicking a row, or pressing
 * centre or Enter, first checks connectivity through AppStatus. It then starts the station's
 * stream when the station has a link and differs from the station last started, and updates the
 * fragment's play button, name and logo. A station without a link opens a one-button message
 * dialog instead. Media keys toggle playback, and the static oldPosition holds the id of the last
 * started station across all adapter instances.
 */
package tv.gallelin.ott.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.login.AppStatus;
import tv.gallelin.ott.fragments.RadioFragment;
import tv.gallelin.ott.models.Radio;
import tv.gallelin.ott.services.CustomImageLoader;

/**
 * The type Radio adapter.
 */
public class RadioAdapter extends android.widget.ArrayAdapter<Radio> {


    private int resource;
    private LayoutInflater inflater;
    private Context context;
    private RadioFragment fragment;
    private CustomImageLoader customImageLoader;
    Dialog screensaver;
    int currentApiVersion;

    /**
     * Holds the id of the station last started by a click, not a list position. A click on the
     * station with this id does nothing, so a station that is already playing is not restarted.
     * Because the field is static, the value survives the creation of new adapters.
     */
    public static long oldPosition;

    /**
     * Instantiates a new Radio adapter.
     *
     * @param context the context
     * @param resource the resource
     * @param radios the radios
     * @param radioFragment the radio fragment
     */
    public RadioAdapter(Context context, int resource, ArrayList<Radio> radios, RadioFragment radioFragment) {
        super(context, resource, radios);
        this.resource = resource;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.fragment = radioFragment;
        screensaver = new Dialog(context);
        screensaver.requestWindowFeature(Window.FEATURE_NO_TITLE);
        screensaver.setContentView(R.layout.dialog_screensaver);
        hideNavigationBar(screensaver.getWindow());
        screensaver.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        screensaver.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        customImageLoader = new CustomImageLoader(context);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Radio radio = getItem(position);

        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(resource, parent, false);
            viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
            viewHolder.name = (TextView) convertView.findViewById(R.id.radio_name);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.imageView_image);
            convertView.setTag(viewHolder);


        } else {
            viewHolder = (ViewHolder) convertView.getTag();


        }
        // Name and image are set on every call, because a recycled row still shows the previous
        // station's data.
        viewHolder.name.setText(radio.getName());
        final ImageView[] imageViews = {viewHolder.image};
        customImageLoader.loadImage(radio.getImage(), imageViews);

        // The listener sits on the inner layout; the key handler below reuses it through
        // performClick.
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Branches are checked in order. Offline shows a toast. Online with a non-empty
                // link and a new id starts the stream. A null or empty link shows the message
                // dialog. An online click on the same station that has a link matches no branch
                // and does nothing.
                if (!isConnected()) {
                    Toast.makeText(context, R.string.no_internet, Toast.LENGTH_LONG).show();

                } else if (isConnected() && radio.getMovieLink() != null && !radio.getMovieLink().equals("") && oldPosition != radio.getId()) {

                    oldPosition = radio.getId();
                    RadioFragment.startPlaying(radio.getMovieLink());
                    // The drawable is looked up by resource name at runtime rather than through R;
                    // getIdentifier returns 0 when no such resource exists.
                    int imageResourceId = context.getResources().getIdentifier("tv.gallelin.ott:drawable/pause_radio", null, null);
                    RadioFragment.play_radio.setImageResource(imageResourceId);
                    fragment.textViewRadioName.setText(radio.getName());
                    Picasso.with(context).load(radio.getThumb()).into(fragment.radio_logo);

                } else if (radio.getMovieLink() == null || radio.getMovieLink().equals(""))
                    getOkDialog("Нямате активен абонамент!");


            }
        });
        final ViewHolder vh = viewHolder;
        // A focused row shows its name in radio_active and an unfocused row in radio_unactive.
        convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    vh.name.setTextColor(ContextCompat.getColor(context, R.color.radio_active));
                } else {
                    vh.name.setTextColor(ContextCompat.getColor(context, R.color.radio_unactive));
                }

            }
        });
        // Rows are made focusable with a selector background so that D-pad navigation highlights
        // them.
        convertView.setFocusable(true);
        convertView.setBackgroundResource(R.drawable.selector);

        convertView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // On ACTION_DOWN, media stop, pause and play-pause toggle the player. If it is
                // playing, it stops and the play icon is shown; otherwise the focused row's link
                // is started and the pause icon is shown. oldPosition is not updated by this path.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {

                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        if (RadioFragment.player.isPlaying()) {
                            RadioFragment.stopPlaying();
                            int imageResourceId = context.getResources().getIdentifier("tv.gallelin.ott:drawable/play_radio", null, null);
                            RadioFragment.play_radio.setImageResource(imageResourceId);
                        } else {
                            int imageResourceId = context.getResources().getIdentifier("tv.gallelin.ott:drawable/pause_radio", null, null);
                            RadioFragment.play_radio.setImageResource(imageResourceId);
                            RadioFragment.startPlaying(radio.getMovieLink());
                        }
                        return true;
                    } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        // Centre and Enter reuse the click logic by clicking the row's layout.
                        // Back forwards to onBackPressed, which needs the context to be an
                        // AppCompatActivity.
                        vh.layout.performClick();
                        return true;
                    } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        ((AppCompatActivity) context).onBackPressed();
                        return true;

                    }

                } else {
                    // Any key event that is not ACTION_DOWN, such as the release of any key, asks
                    // the fragment to show its screensaver and is consumed.
                    fragment.showScreensaver();
                    return true;
                }


                // Other pressed keys return false so the list handles navigation.
                return false;
            }
        });


        return convertView;
    }

    /**
     * Shows text as the header of a centered, untitled dialog with a transparent background. The
     * body view is hidden, and an OK button dismisses the dialog.
     */
    private void getOkDialog(String text) {
        final Dialog dialog = new Dialog(context);
        //setting custom layout to dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ok_dialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
//adding text dynamically


        TextView header = (TextView) dialog.findViewById(R.id.header);
        TextView body = (TextView) dialog.findViewById(R.id.body);

        body.setVisibility(View.GONE);
        header.setText(text);

        Button ok = (Button) dialog.findViewById(R.id.ok);
        //adding click listener
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The dialog is shown only when the context is an Activity that is not finishing. Showing
        // a dialog over a finishing activity's window can throw, and with a non-Activity context
        // the dialog is never shown.
        if (context != null && context instanceof Activity) {
            if (!((Activity) context).isFinishing()) {
                //show dialog
                dialog.show();
            }
        }
    }

    /**
     * Applies immersive full-screen flags to the window's decor view, and a null window does
     * nothing. On API 19 and above, a listener re-applies the flags whenever the system reports
     * the fullscreen flag cleared, so the bars hide again after they are revealed.
     */
    private void hideNavigationBar(Window window) {
        currentApiVersion = Build.VERSION.SDK_INT;
        View decorView = window != null ? window.getDecorView() : null;
        if (decorView != null) {
            int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(flags);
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

    private class ViewHolder {
        TextView name;
        LinearLayout layout;
        ImageView image;
    }

    /**
     * Delegates to the AppStatus instance for this context; a click calls it up to twice.
     */
    private boolean isConnected() {
        return AppStatus.getInstance(context).isConnected();
    }
}
