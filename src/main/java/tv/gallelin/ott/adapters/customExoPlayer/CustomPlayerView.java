package tv.gallelin.ott.adapters.customExoPlayer;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.exoplayer2.ui.PlayerView;

/**
 * The player view. Its layout holds a CustomPlayerControlView with the id exo_controller, which
 * PlayerView takes as its controller. CustomPlayerControlView.VisibilityListener is a
 * PlayerControlView.VisibilityListener, so PlayerView's setControllerVisibilityListener takes it.
 */
public class CustomPlayerView extends PlayerView {

    public CustomPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPlayerControlView getController() {
        // Uses the library's exo_controller id, not the app's R. The layout must put a
        // CustomPlayerControlView there, or the cast fails; null when there is no controller.
        return (CustomPlayerControlView) findViewById(com.google.android.exoplayer2.ui.R.id.exo_controller);
    }
}
