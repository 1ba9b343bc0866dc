package tv.gallelin.ott.adapters.customExoPlayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.util.Util;

import java.util.Formatter;
import java.util.Locale;

import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.activities.login.MainActivity;
import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;
import tv.gallelin.ott.models.Constants;

/**
 * The player's controller. The activity hands it the EPG event that is playing and the state
 * around it; the time bar shows the position within that event, and the remote moves through it
 * with the activity's own hooks (setMediaSource, pausePlayer, playPlayer).
 */
public class CustomPlayerControlView extends PlayerControlView {

    /**
     * Told when the controller is shown (View.VISIBLE) or hidden (View.GONE).
     */
    public interface VisibilityListener extends PlayerControlView.VisibilityListener {
    }

    // A catch-up stream starts 30 s before its event (MainExoPlayerActivity.getMovieLink).
    private static final long LEAD_MS = Constants.BACK_LINK_MS;

    /**
     * Must be set before any key or seek reaches the dispatcher, because play and play/pause call
     * it.
     */
    private MainExoPlayerActivity activity;
    private EPGEvent epgEvent;
    private EPGChannel epgChannel;
    private boolean live;
    private long mDuration;
    private long playerLastPos;
    private long offset;
    private DefaultTrackSelector trackSelector;
    private final StringBuilder timeText = new StringBuilder();
    /**
     * Scratch buffer that Util.getStringForTime reuses for every time text.
     */
    private final Formatter timeFormatter = new Formatter(timeText, Locale.getDefault());

    public CustomPlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Rewind and fast forward step 10 s. Every seek becomes a new source for the event through
        // play, not a seek in the loaded stream.
        setControlDispatcher(new DefaultControlDispatcher(10000, 10000) {
            @Override
            public boolean dispatchSeekTo(Player player, int windowIndex, long positionMs) {
                // Time bar positions are within the event, so the lead is added back: a scrub to
                // 60000 plays the stream from 90000.
                return play(epgEvent, positionMs + LEAD_MS);
            }

            @Override
            public boolean dispatchRewind(Player player) {
                // Clamped at the event's start: 4000 ms into the event, a 10000 rewind starts at
                // 0, which is 30000 in the stream.
                return epgEvent != null && play(epgEvent, Math.max(eventPosition() - getRewindIncrementMs(), 0) + LEAD_MS);
            }

            @Override
            public boolean dispatchFastForward(Player player) {
                return epgEvent != null && play(epgEvent, eventPosition() + getFastForwardIncrementMs() + LEAD_MS);
            }

            @Override
            public boolean dispatchPrevious(Player player) {
                // A null previous or next event leaves playback as it is and reports the key as
                // not handled.
                return play(MainActivity.epgController.getPrevEvent(epgChannel, epgEvent), LEAD_MS);
            }

            @Override
            public boolean dispatchNext(Player player) {
                return play(MainActivity.epgController.getNextEvent(epgChannel, epgEvent), LEAD_MS);
            }

            @Override
            public boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady) {
                // Play and pause go through the activity, not straight to the player; the key
                // always counts as handled.
                if (playWhenReady) {
                    activity.playPlayer();
                } else {
                    activity.pausePlayer();
                }
                return true;
            }
        });
        // The bar and texts are redrawn on each progress tick, so they follow the event rather
        // than the player's own window.
        setProgressUpdateListener((position, bufferedPosition) -> updateAll());
    }

    // Only a catch-up channel (cod_program) has its events' past: a live event elsewhere can't be moved through.
    private boolean play(EPGEvent event, long positionMs) {
        if (event == null || epgChannel == null || !epgChannel.hasCodProgram()) {
            return false;
        }
        activity.setMediaSource(event, positionMs);
        return true;
    }

    // The position within the event: a catch-up stream by the player, a live one by the clock.
    private long eventPosition() {
        if (epgChannel != null && epgChannel.hasCodProgram()) {
            // Stream position 30000 is event position 0; during the lead the result is negative.
            return getPlayer().getCurrentPosition() - LEAD_MS;
        }
        // epgEvent must be set here, and the callers check it first. In a live event that started
        // ten minutes ago, this gives 600000.
        return System.currentTimeMillis() - epgEvent.getStart();
    }

    // The remote's keys go to the time bar while the controller shows.
    @Override
    public void show() {
        super.show();
        // The controller layout must hold exo_progress, or this throws.
        findViewById(R.id.exo_progress).requestFocus();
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

    // Shows the event as the timeline: the time bar and the texts at the position within it.
    public void updateAll() {
        if (epgEvent == null || getPlayer() == null) {
            return;
        }
        // The duration counts minutes: 45 gives 2700000 ms. The long factors keep the product out
        // of int range.
        long duration = epgEvent.getDuration() * 60L * 1000L;
        // The view with id exo_progress must be a CustomTimebarRoundCorner, or the cast fails.
        CustomTimebarRoundCorner timeBar = findViewById(R.id.exo_progress);
        timeBar.setDuration(duration);
        // May be negative during a catch-up lead, or past the duration; the bar gets it unchanged.
        timeBar.setPosition(eventPosition());
        ((TextView) findViewById(R.id.exo_position)).setText(Util.getStringForTime(timeText, timeFormatter, eventPosition()));
        ((TextView) findViewById(R.id.exo_duration)).setText(Util.getStringForTime(timeText, timeFormatter, duration));
    }
}
