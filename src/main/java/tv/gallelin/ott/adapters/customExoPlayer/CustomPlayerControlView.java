package tv.gallelin.ott.adapters.customExoPlayer;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;

import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;

/**
 * The player's controller. The activity hands it the EPG event that is playing and the state
 * around it; for now it keeps them, and the time bar follows the player.
 */
public class CustomPlayerControlView extends PlayerControlView {

    /**
     * Told when the controller is shown (View.VISIBLE) or hidden (View.GONE).
     */
    public interface VisibilityListener extends PlayerControlView.VisibilityListener {
    }

    private MainExoPlayerActivity activity;
    private EPGEvent epgEvent;
    private EPGChannel epgChannel;
    private boolean live;
    private long mDuration;
    private long playerLastPos;
    private long offset;
    private DefaultTrackSelector trackSelector;

    public CustomPlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActivity(MainExoPlayerActivity activity) {
        this.activity = activity;
    }

    public EPGEvent getEpgEvent() {
        return epgEvent;
    }

    public void setEpgEvent(EPGEvent epgEvent) {
        this.epgEvent = epgEvent;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public void setEpgChannel(EPGChannel epgChannel) {
        this.epgChannel = epgChannel;
    }

    public void setMDuration(long mDuration) {
        this.mDuration = mDuration;
    }

    public void setPlayerLastPos(long playerLastPos) {
        this.playerLastPos = playerLastPos;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setTrackSelector(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    // Refreshes the time bar and the position texts: PlayerControlView updates them when the
    // multi-window setting is set (the app keeps the default, false)
    public void updateAll() {
        setShowMultiWindowTimeBar(false);
    }
}
