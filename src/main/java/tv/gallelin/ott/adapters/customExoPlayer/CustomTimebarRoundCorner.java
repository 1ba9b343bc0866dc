package tv.gallelin.ott.adapters.customExoPlayer;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ui.DefaultTimeBar;

/**
 * The controller's time bar (exo_progress).
 */
public class CustomTimebarRoundCorner extends DefaultTimeBar {

    public CustomTimebarRoundCorner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The activity passes Long.MIN_VALUE when there is no event. DefaultTimeBar takes only
    // C.TIME_UNSET as unknown (it then ends a scrub and stops asking for updates).
    @Override
    public void setDuration(long duration) {
        // Every negative value counts as unknown, not only Long.MIN_VALUE; zero stays a real,
        // empty duration.
        super.setDuration(duration < 0 ? C.TIME_UNSET : duration);
    }
}
