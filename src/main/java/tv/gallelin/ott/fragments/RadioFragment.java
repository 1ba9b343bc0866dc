package tv.gallelin.ott.fragments;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.IOException;

import tv.gallelin.ott.R;

/**
 * Radio screen: plays the station chosen in RadioAdapter's list. The adapter sets the play/pause
 * icon, the station name and its logo on the views below.
 */
public class RadioFragment extends Fragment {

    /**
     * One static player for the app, so a station keeps playing after the fragment is gone, and
     * startPlaying and stopPlaying reach it from anywhere.
     */
    public static MediaPlayer player = new MediaPlayer();
    public static ImageView play_radio;
    public TextView textViewRadioName;
    public ImageView radio_logo;
    private Dialog screensaver;

    // Plays the stream at url in place of the current one; playback starts once it is prepared
    public static void startPlaying(String url) {
        // Reset first: setDataSource is accepted only in the idle state, whatever the player was
        // doing.
        player.reset();
        try {
            player.setDataSource(url);
        } catch (IOException e) {
            // An unusable url leaves the player reset and silent.
            return;
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
        player.prepareAsync();
    }

    public static void stopPlaying() {
        player.reset();
    }

    public void showScreensaver() {
        // Built once on first use and reused after; requireContext throws if the fragment is not
        // attached.
        if (screensaver == null) {
            screensaver = new Dialog(requireContext());
            screensaver.requestWindowFeature(Window.FEATURE_NO_TITLE);
            screensaver.setContentView(R.layout.dialog_screensaver);
            screensaver.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // A second call while it shows does nothing.
        if (!screensaver.isShowing()) {
            screensaver.show();
        }
    }
}
