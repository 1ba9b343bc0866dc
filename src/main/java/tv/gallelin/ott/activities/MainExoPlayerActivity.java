/*
 * Plays live TV channels and past (catch-up) EPG events full screen through one shared ExoPlayer,
 * driven by remote-control keys, touch gestures and a side channel list. Most tuning paths meet in
 * changeChannelByPin. It checks channel locks, records catch-up progress and builds a signed
 * stream URL with getMovieLink and generateSecretMovieLink. It then passes that URL through
 * changeSourceHLS to getExoPlayer, which wraps it in an HLS media source and prepares the player.
 * The player listener feeds back into that path: errors lead to delayed retunes via startTimer or
 * to a no-network dialog with connection polling, the end of a past event tunes the next EPG
 * event, and play-state changes post viewing statistics. Much of the state is static (player,
 * list, index, currentChannel, adapter and the overlay views), and onCreate must bind the views
 * and call initPlayer before onResume issues the first channel change.
 */
package tv.gallelin.ott.activities;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import at.blogc.android.views.ExpandableTextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.inject.Inject;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tv.gallelin.ott.DemoUtil;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.login.AppStatus;
import tv.gallelin.ott.activities.login.CheckActiveUser;
import tv.gallelin.ott.activities.login.GetEPG;
import tv.gallelin.ott.activities.login.LoginActivity;
import tv.gallelin.ott.activities.login.MD5;
import tv.gallelin.ott.activities.login.MainActivity;
import tv.gallelin.ott.activities.login.Statistics;
import tv.gallelin.ott.activities.view.DragSortListView;
import tv.gallelin.ott.adapters.ArrayAdapter;
import tv.gallelin.ott.adapters.CatalogAdapter;
import tv.gallelin.ott.adapters.EpgController;
import tv.gallelin.ott.adapters.ExoPlayerListAdapter;
import tv.gallelin.ott.adapters.customExoPlayer.CustomPlayerControlView;
import tv.gallelin.ott.adapters.customExoPlayer.CustomPlayerView;
import tv.gallelin.ott.adapters.customExoPlayer.CustomTimebarRoundCorner;
import tv.gallelin.ott.epg.EPG;
import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;
import tv.gallelin.ott.fragments.Catalog.CatalogFragment;
import tv.gallelin.ott.fragments.GenreFragment;
import tv.gallelin.ott.fragments.HelpFragment;
import tv.gallelin.ott.fragments.MenuFragment;
import tv.gallelin.ott.fragments.TvProgramFragment;
import tv.gallelin.ott.models.CatalogData;
import tv.gallelin.ott.models.CatalogType;
import tv.gallelin.ott.models.Constants;
import tv.gallelin.ott.models.Genres;
import tv.gallelin.ott.models.Util;
import tv.gallelin.ott.services.CustomImageLoader;
import tv.gallelin.ott.services.CustomPolicy;
import tv.gallelin.ott.services.Reminder;
import tv.gallelin.ott.services.ReminderReceiver;
import tv.gallelin.ott.views.PinDialog;

/**
 * Static fields such as player, currentChannel, list and index belong to the class rather than to
 * an instance. onCreate keeps a currentChannel left by an earlier instance. initPlayer builds a
 * new SimpleExoPlayer only when the static player is null, which holds again after onDestroy
 * releases and clears it.
 */
public class MainExoPlayerActivity extends AppCompatActivity implements View.OnClickListener, View.OnKeyListener {

    /**
     * Maps a 4-bit value to its uppercase hex digit for bytesToHex; index 10 gives 'A' and index
     * 15 gives 'F'.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public RelativeLayout getRoot() {
        return root;
    }

    public static LinearLayout getSplashLayout() {
        return splashLayout;
    }

    public static void setSplashLayout(LinearLayout splashLayout) {
        MainExoPlayerActivity.splashLayout = splashLayout;
    }

    /**
     * Returns the boxed flag as stored, so it is null until a resume, a channel change or
     * updateCurrent first assigns it.
     */
    public Boolean getIsLive() {
        return isLive;
    }

    public static int getIndex() {
        return index;
    }

    public static void setIndex(int index) {
        MainExoPlayerActivity.index = index;
    }

    public EPGChannel getChannel() {
        return channel;
    }

    public static ArrayList<EPGChannel> getList() {
        return list;
    }

    public static void setList(ArrayList<EPGChannel> list) {
        MainExoPlayerActivity.list = list;
    }

    public CatalogFragment getCatalogFragment() {
        return catalogFragment;
    }

    public void setAllowCatalogFragment(boolean allowCatalogFragment) {
        this.allowCatalogFragment = allowCatalogFragment;
    }

    public boolean isAllowCatalogFragment() {
        return allowCatalogFragment;
    }

    public void setLastSelectCatalog(JSONObject lastSelectCatalog) {
        this.lastSelectCatalog = lastSelectCatalog;
    }

    public JSONObject getLastSelectCatalog() {
        return lastSelectCatalog;
    }

    public void setCatalogItem(int catalogItem) {
        this.catalogItem = catalogItem;
    }

    public int getCatalogItem() {
        return catalogItem;
    }

    public CatalogAdapter getCatalogAdapter() {
        return catalogAdapter;
    }

    public static LinearLayout getSpinner1() {
        return spinner1;
    }

    public static void setSpinner1(LinearLayout spinner1) {
        MainExoPlayerActivity.spinner1 = spinner1;
    }

    public EPGEvent getCurrentEvent() {
        return currentEvent;
    }

    public static ExoPlayerListAdapter getAdapter() {
        return adapter;
    }

    public static void setReminder_dialog(Dialog reminder_dialog) {
        MainExoPlayerActivity.reminder_dialog = reminder_dialog;
    }

    public static Dialog getReminder_dialog() {
        return reminder_dialog;
    }

    public static int getSelectedGenre() {
        return selectedGenre;
    }

    public static void setSelectedGenre(int selectedGenre) {
        MainExoPlayerActivity.selectedGenre = selectedGenre;
    }

    public boolean isFlagTrackChanged() {
        return flagTrackChanged;
    }

    public void setFlagTrackChanged(boolean flagTrackChanged) {
        this.flagTrackChanged = flagTrackChanged;
    }

    /**
     * Returns the static userId, the value the statistics requests send as user_id.
     */
    public static long getDbUserId() {
        return userId;
    }

    public static void setUserId(long userId) {
        MainExoPlayerActivity.userId = userId;
    }

    public static JSONObject getLastEventStats() {
        return lastEventStats;
    }

    public static void setLastEventStats(JSONObject lastEventStats) {
        MainExoPlayerActivity.lastEventStats = lastEventStats;
    }

    public static TextView textViewOnChannelChange, textGenre;
    public static ImageView logo, logoOnChannelChange, logoProgramDescription;

    public static LinearLayout spinner1;
    public static RelativeLayout controlls;

    /**
     * Bound in onCreate and set to null at the start of onDestroy, before the player is released;
     * handlers that can run late test it for null.
     */
    public static CustomPlayerView playerView;

    private static CustomTimebarRoundCorner dTimebar;
    private static int selectedGenre;
    public static MainExoPlayerActivity activity;
    /**
     * Shared player: initPlayer builds it only when it is null, and onDestroy stops, releases and
     * clears it, so between those points it can outlive a single activity instance.
     */
    static SimpleExoPlayer player;

    boolean controllsIsVisible;
    private String macAddress;
    /**
     * Position of the playing channel in list. Channel up, channel down and swipes step it with
     * wrap-around, and changeChannelByPin realigns it by channel id, keeping the old value when
     * the id is not found.
     */
    public static int index = 0;
    public static LinearLayout linearLayoutBottom;
    private LinearLayout layoutProgramDescription;

    private static LinearLayout splashLayout;
    private LinearLayout layoutChannelIndex, layoutTvCatchupIcon, genre, layoutGenre;
    private LinearLayout layoutTimeShiftButtonOnChannelChange, layoutTimeShiftButton;

    /**
     * Channel order behind tvList. onCreate fills it from the keys of MainActivity.epgDataToday,
     * and updateDate rebuilds it, limited to one genre when selectedGenre is above 0. Typed
     * channel numbers are 1-based positions in it.
     */
    public static ArrayList<EPGChannel> list;

    @Inject
    public static ExoPlayerListAdapter adapter;
    private TvProgramFragment tvProgramFragment;
    public static ExpandableTextView eventTitle, eventTitleOnChannelChange, eventTitleProgramDescription;
    public static TextView numberOnChannelChange, eventTimeOnChannelChange;
    private TextView channelIndex, tvCatchupIcon;
    public static DragSortListView tvList;
    private RelativeLayout root;
    private Button buttonProgram, channels_menu, menu;
    private DefaultBandwidthMeter BANDWIDTH_METER;
    private GestureDetector detector;
    /**
     * Set by the gesture detector on a fling or a single tap, so the root click listener that runs
     * for the same touch does nothing; that listener clears it again. A click raised by
     * performClick, as in tvListShow, finds it false and opens the channel list.
     */
    private boolean fling;
    private EPGChannel channel;
    private LinearLayout layoutOnChannelChange;
    private CustomImageLoader customImageLoader;
    private EPG epg;
    private Reminder reminder;
    /**
     * Set when a load fails with HTTP 403. The next getExoPlayer call wraps its source in a
     * LoopingMediaSource and clears it; the ready state and a completed load also clear it.
     */
    private boolean isLoop;
    private Animation splashAnimation;
    private ImageView splashImage;
    private TextView splashText;

    private Boolean isLive;
    /**
     * Player position at the first error since the last ready state. While it is above 0,
     * getExoPlayer starts the new source at this position instead of offering the resume dialog.
     * STATE_READY resets it to 0.
     */
    private long lastBreakMs;
    private boolean flagTrackChanged;

    /**
     * currentEvent stays null while live and holds the event only for catch-up playback.
     * next_event is the EPG event after a past one; STATE_ENDED tunes it, and onTracksChanged
     * applies it when the playlist advances.
     */
    private EPGEvent currentEvent, next_event;

    /**
     * The playing channel, static so it survives recreation. changeChannelByPin replaces it with
     * the matching list instance, and its same-channel skip test compares it with the selected
     * channel by reference.
     */
    private static EPGChannel currentChannel;
    /**
     * Fling limits in pixels and pixels per second: a swipe must travel more than 120 px
     * horizontally, faster than 200 px/s, while drifting no more than 250 px vertically.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private static final int SWIPE_MAX_OFF_PATH = 250;

    private HelpFragment helpFragment;

    private SharedPreferences prefs;

    public static Dialog reminder_dialog;

    public static JSONObject lastEventStats;

    public static long userId;

    private String currentMovieLink;

    private CatalogAdapter catalogAdapter;

    private CatalogData lastCatalogData;

    int currentApiVersion;

    public boolean allowCatalogFragment;
    /**
     * True from openNetworkConnectionDialog (when a player exists) until the connection dialog is
     * hidden. getExoPlayer returns at once while it is set, so connection polling does not
     * re-prepare the player during an outage.
     */
    private boolean playerNeedsPrepare;

    private MenuFragment menuFragment;
    private CatalogFragment catalogFragment;

    /**
     * retryTimer runs the delayed retune from startTimer, indexTimer commits typed channel digits
     * after 3 seconds, and programDescriptionTimer is cancelled on key presses and channel
     * changes.
     */
    private Timer retryTimer, indexTimer, programDescriptionTimer;

    private Dialog dialogNoInternet, dialogError;

    /**
     * Gates fragment transactions. onPlayerError clears it, while onResume, each dispatched key
     * and STATE_READY set it again. replaceFragment and the live back and menu paths skip the
     * transaction while it is false.
     */
    public static boolean isTransactionSafe = true;

    private Handler mHandler;
    private Handler handlerUnlockAllChannels;

    private StringBuilder currentString;

    /**
     * URL of the last source whose load completed. onLoadError compares its directory with the
     * failing URL's to decide whether to show the coded-channel dialog.
     */
    private String lastPlayerLink;

    /**
     * 1 while this activity has shown the player controller, 0 after it hid it; Back and taps hide
     * the controller first while it is 1.
     */
    private int showControls;

    /**
     * Content position saved by openNetworkConnectionDialog for catch-up on hasCodProgram
     * channels; 0 means nothing is saved. Channel changes, STATE_READY and hiding the connection
     * dialog reset it.
     */
    private long current_position;

    public JSONObject lastSelectCatalog;

    public int catalogItem;
    /**
     * Resume point in milliseconds for a catch-up event, taken from the catalog's last-watched
     * record. Above Constants.MIN_LAST_MS, getExoPlayer starts paused and asks whether to continue
     * there; 0 means start at the beginning.
     */
    private long lastMs;
    /**
     * Last playlist window index handled by onTracksChanged, so each move to a later window
     * updates the shown event once. changeSourceHLS resets it to 0 for a new source.
     */
    private int lastCurrentIndex;

    /**
     * Title of the event whose statistics are being tracked. updateStatsTime writes pos_end only
     * after comparing it with the stored stats name, and the delayed check in updateStatictics
     * compares against it too.
     */
    private String lastEventStatsOld;
    private boolean isExoplayerRunning;

    DefaultLoadControl loadControl;
    DefaultTrackSelector.ParametersBuilder parametersBuilder;
    DefaultTrackSelector trackSelector;

    /**
     * Switches the shown event without retuning, for example when the playlist advances to an
     * appended event. It closes the last-watched record of the event being left and recomputes
     * isLive and currentEvent. When event is null it falls back to the channel's current event. It
     * then refreshes the controller, overlays and shared EPG state, posts statistics, and returns
     * the event it settled on.
     */
    private EPGEvent updateCurrent(EPGEvent event) {
        // Leaving a catalog-tracked catch-up event for a different one marks it as watched to its
        // end. The stored value is its EPG duration in minutes times 60,000, so a 45-minute event
        // records 2,700,000 ms.
        if (catalogAdapter != null && lastCatalogData != null && lastCatalogData.getEvent() != null && player != null && currentEvent != null && lastCatalogData.getEvent().equals(currentEvent) && !lastCatalogData.getEvent().equals(event)) {
            catalogAdapter.editItemLastWatched(lastCatalogData, lastCatalogData.getEvent().getDuration() * 60L * 1000L);
            lastMs = 0;
        }

        // A null event counts as live, as does an event airing now.
        isLive = (event == null || (event != null && event.isCurrent()));
        // currentEvent stays null for live playback, so later code treats a non-null currentEvent
        // as catch-up.
        currentEvent = (isLive || event == null || (event != null && event.isCurrent() && event.getDate().equals(MainActivity.keyFormatter.format(new Date())))) ? null : event;
        if (epg == null) {
            epg = MainActivity.epg;
        }

        // With no event given, the channel is resolved to the instance held in list (matched by
        // id) and the event airing on it now is used.
        if (event == null) {
            int idx = 0;
            if (currentChannel != null) {
                idx = searchChannelPositionInList(currentChannel);
            }
            MainExoPlayerActivity.currentChannel = (currentChannel != null && list != null && idx > -1 && list.get(idx) != null) ? list.get(idx) : currentChannel;
            this.channel = currentChannel;
            event = (currentChannel != null && MainActivity.epgController != null) ? MainActivity.epgController.getCurrentEventToday(currentChannel) : null;
        }

        // For a past event, the one that follows on the same channel is remembered so STATE_ENDED
        // can continue with it.
        if (event != null && event.isPast()) {
            next_event = (currentChannel != null && event != null && MainActivity.epgController != null) ? MainActivity.epgController.getNextEvent(currentChannel, event) : null;
        }

        // The timebar length is the EPG duration in milliseconds, or Long.MIN_VALUE when there is
        // no event.
        dTimebar.setDuration(event != null ? event.getDuration() * 60L * 1000L : Long.MIN_VALUE);
        playerView.getController().setActivity(this);
        playerView.getController().setEpgEvent(event);
        playerView.getController().setLive(isLive);
        playerView.getController().setEpgChannel(currentChannel);
        playerView.getController().setMDuration(0);
        playerView.getController().setPlayerLastPos(0);
        if (event != null) {
            eventTitle.setText(event.getFullTitle());
            eventTitleOnChannelChange.setText(event.getTitle());
            eventTimeOnChannelChange.setText(event.getTimeEvent());
            eventTitleProgramDescription.setText(event.getFullTitle());
        } else {
            eventTitle.setText(channel.getName());
            eventTitleOnChannelChange.setText(channel.getName());
            eventTimeOnChannelChange.setText("");
            eventTitleProgramDescription.setText(channel.getName());
        }

        textViewOnChannelChange.setText(channel.getName());

        // Publishes the channel and event to the shared MainActivity.epg, which holds both the
        // current pair and the last-current pair.
        MainActivity.epg.setCurrentChannel(currentChannel);
        MainActivity.epg.setCurrentEvent(event);
        MainActivity.epg.setLastCurrentChanel(currentChannel);
        MainActivity.epg.setLastCurrentEvent(event);

        // The catch-up icon shows only for a past event on a channel whose hasCodProgram() is
        // true.
        if (event != null && event.isPast() && currentChannel != null && currentChannel.hasCodProgram()) {
            layoutTvCatchupIcon.setVisibility(View.VISIBLE);
        } else {
            layoutTvCatchupIcon.setVisibility(View.GONE);
        }

        playerView.getController().updateAll();
        // Statistics failures are swallowed so the UI update above still stands.
        try {
            updateDataStatictics(event, currentChannel, isLive);
        } catch (Exception e) {
        }
        return event;
    }

    /**
     * Records movieLink as the link runCheckConnection retries. It then syncs the controller and
     * EPG with the channel and event to be played, resets controller offsets and playlist index
     * tracking, and builds and prepares the source through getExoPlayer.
     */
    private void changeSourceHLS(final String movieLink) {
        this.currentMovieLink = movieLink;
        // For live playback, currentChannel is re-resolved to its instance in list and mirrored
        // into channel.
        if (currentEvent == null) {
            int idx = 0;
            if (currentChannel != null) {
                idx = searchChannelPositionInList(currentChannel);
            }
            currentChannel = (currentChannel != null && list != null && idx > -1 && list.get(idx) != null) ? list.get(idx) : currentChannel;
            channel = currentChannel;
        }
        EPGEvent event = currentEvent;
        if (event == null) {
            event = (currentChannel != null && MainActivity.epgController != null) ? MainActivity.epgController.getCurrentEventToday(currentChannel) : null;
        }
        // epg is only set if MainActivity.epg was set when it was copied, hence the check.
        if (epg != null) {
            epg.setLastCurrentEvent(event);
            epg.setLastCurrentChanel(currentChannel);
        }
        dTimebar.setDuration(event != null ? event.getDuration() * 60L * 1000L : Long.MIN_VALUE);
        playerView.getController().setActivity(this);
        playerView.getController().setEpgEvent(event);
        playerView.getController().setLive(isLive);
        playerView.getController().setEpgChannel(currentChannel);
        playerView.getController().setOffset(0);
        playerView.getController().setMDuration(0);
        playerView.getController().setPlayerLastPos(0);
        // Starts window tracking over for the new source, so the first later window change is
        // noticed by onTracksChanged.
        lastCurrentIndex = 0;
        getExoPlayer(movieLink, event);
    }

    /**
     * Binds the views, builds the initial channel list and the player, and picks the starting
     * channel. It also wires the key, click and gesture handlers, re-arms reminders and reports
     * the previous session's viewing statistics. Playback itself starts from onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current_position = 0;
        playerNeedsPrepare = false;

        // Sets the JVM default time zone for the whole process, so every date formatted or parsed
        // afterwards, including EPG times and the URLs built from them, uses
        // Constants.TIMEZONE_COUNTRY.
        TimeZone.setDefault(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
        selectedGenre = 0;
        lastMs = 0;
        setContentView(R.layout.activity_main_exo_player);
        prefs = PreferenceManager.getDefaultSharedPreferences(MainExoPlayerActivity.this);
        // Registered as not exported, so only broadcasts from this app reach it; onDestroy
        // unregisters it.
        if (mMessageReceiver != null)
            ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter("main_exo_finishneosat"), ContextCompat.RECEIVER_NOT_EXPORTED);

        fling = false;
        isLoop = false;
        handlerUnlockAllChannels = new Handler();
        mHandler = new Handler();
        spinner1 = (LinearLayout) findViewById(R.id.progressBar1);
        tvProgramFragment = new TvProgramFragment();
        helpFragment = new HelpFragment();
        catalogAdapter = new CatalogAdapter(MainExoPlayerActivity.this);
        catalogFragment = new CatalogFragment(MainExoPlayerActivity.this);
        allowCatalogFragment = false;

        // These dialogs exist from the start, so later isShowing checks have an object to test.
        // openDialogNoInternet and openDialogError later replace them with fully built dialogs.
        reminder_dialog = new Dialog(MainExoPlayerActivity.this);
        dialogNoInternet = new Dialog(MainExoPlayerActivity.this);
        dialogError = new Dialog(MainExoPlayerActivity.this);
        lastPlayerLink = "";
        retryTimer = new Timer();
        flagTrackChanged = false;
        lastCurrentIndex = 0;
        lastBreakMs = 0;

        reminder = new Reminder(MainExoPlayerActivity.this);

        // Default catalog selection: film type, first parent and item, catalog_id -1 and an empty
        // title. A JSONException from put is ignored.
        try {
            lastSelectCatalog = new JSONObject();
            lastSelectCatalog.put("type", CatalogType.Film.name());
            lastSelectCatalog.put("pos_parent", 0);
            lastSelectCatalog.put("pos", 0);
            lastSelectCatalog.put("catalog_id", -1);
            lastSelectCatalog.put("title", "");
        } catch (JSONException e) {
        }

        epg = MainActivity.epg;
        // Creates the shared EPG controller when MainActivity has not, since most event lookups in
        // this class go through it.
        if(MainActivity.epgController == null){
            MainActivity.epgController = new EpgController(MainExoPlayerActivity.this);
        }

        menuFragment = new MenuFragment(MainExoPlayerActivity.this);

        hideNavigationBar();

        indexTimer = new Timer();
        programDescriptionTimer = new Timer();

        // A LoginActivity is created here only to call its MAC address helpers; it is not started.
        LoginActivity lr = new LoginActivity();
        macAddress = lr.getEthernetMacAddress();

        layoutTimeShiftButtonOnChannelChange = (LinearLayout) findViewById(R.id.timeshift_button_layout_channel_on_change);
        layoutTimeShiftButton = (LinearLayout) findViewById(R.id.timeshift_button_layout);
        layoutChannelIndex = (LinearLayout) findViewById(R.id.channel_index_layout);
        linearLayoutBottom = (LinearLayout) findViewById(R.id.linearLayoutBottom);
        channelIndex = (TextView) findViewById(R.id.channel_index);
        numberOnChannelChange = (TextView) findViewById(R.id.number_channel_on_change);
        layoutOnChannelChange = (LinearLayout) findViewById(R.id.linearLayout_channel_on_change);
        logoOnChannelChange = (ImageView) findViewById(R.id.imageView_logo_channel_on_change);
        eventTitleOnChannelChange = (ExpandableTextView) findViewById(R.id.textView_event_title_channel_on_change);
        eventTimeOnChannelChange = (TextView) findViewById(R.id.textView_event_time_channel_on_change);
        textViewOnChannelChange = (TextView) findViewById(R.id.textView_channel_on_change);

        genre = (LinearLayout) findViewById(R.id.button_genre);
        playerView = (CustomPlayerView) findViewById(R.id.exoplayer);
        dTimebar = (CustomTimebarRoundCorner) findViewById(R.id.exo_progress);
        textGenre = (TextView) findViewById(R.id.genreText);
        layoutGenre = (LinearLayout) findViewById(R.id.genreLayout);
        splashLayout = (LinearLayout) findViewById(R.id.splashScreen);
        splashImage = (ImageView) findViewById(R.id.splashScreenImage);
        splashText = (TextView) findViewById(R.id.splashText);
        splashAnimation = AnimationUtils.loadAnimation(this, R.anim.side_slide);
        splashAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        customImageLoader = new CustomImageLoader(this);

        // Replaces the UI thread's StrictMode policy with one that permits everything. Disk and
        // network calls made on the main thread, such as the blocking login check in updateEPG,
        // are then not penalised.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        buttonProgram = (Button) findViewById(R.id.button_program);
        layoutTvCatchupIcon = (LinearLayout) findViewById(R.id.catchupIcon1);
        // The catch-up icon text is drawn with the icon font bundled in assets.
        Typeface tt = Typeface.createFromAsset(getApplication().getAssets(), "font/font_awesome.ttf");
        tvCatchupIcon = (TextView) findViewById(R.id.catchup_icon);
        tvCatchupIcon.setTypeface(tt);
        layoutProgramDescription = (LinearLayout) findViewById(R.id.layoutProgramDescription);
        logoProgramDescription = (ImageView) findViewById(R.id.imageView_logoProgramDescription);
        eventTitleProgramDescription = (ExpandableTextView) findViewById(R.id.textView_logoProgramDescription);

        logo = (ImageView) findViewById(R.id.imageView_logo);
        eventTitle = (ExpandableTextView) findViewById(R.id.textView_event_title);

        controlls = (RelativeLayout) findViewById(R.id.relative_layout);
        root = (RelativeLayout) findViewById(R.id.main_relative_layout);
        channels_menu = (Button) findViewById(R.id.channels_menu);
        menu = (Button) findViewById(R.id.menu);
        root.requestFocus();


        tvList = (DragSortListView) findViewById(R.id.tv_list);

        list = new ArrayList<EPGChannel>();

        // A missing EPG map, or a failure while binding the adapter, finishes the activity.
        try {
            list.addAll(MainActivity.epgDataToday.keySet());
            intiDraggable();
            tvList.setDragEnabled(false);
            tvList.setItemsCanFocus(true);
            tvList.setFocusable(true);
            tvList.setFocusableInTouchMode(false);
        } catch (Exception e) {
            finish();
        }

        // initPlayer uses playerView, dTimebar, spinner1 and root, so it must come after the view
        // lookups above.
        initPlayer();
        // Keeps a channel left by an earlier instance, otherwise takes the first in list. An empty
        // list throws here, and the flow restarts at MainActivity instead.
        try {
            currentChannel = currentChannel == null ? list.get(0) : currentChannel;
            this.channel = currentChannel;
        } catch (Exception e) {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            Intent.makeRestartActivityTask(i.getComponent());
            startActivity(i);
            finish();
            return;
        }
        // searchChannelPositionInList gives -1 when a genre filter is set and the channel is not
        // in list.
        index = currentChannel != null ? searchChannelPositionInList(currentChannel) : index;

        activity = MainExoPlayerActivity.this;

        // A click on the video area either commits a typed channel number or opens the channel
        // list. It does nothing after a fling or a tap, or while the program guide fragment is
        // attached.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!fling) {
                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                        if (fragment instanceof TvProgramFragment) {
                            return;
                        }
                    }
                    int position = -1;
                    try {
                        // An empty or non-numeric entry leaves position at -1.
                        position = String.valueOf(channelIndex.getText()).isEmpty() ? -1 : Integer.valueOf(channelIndex.getText().toString()).intValue();
                    } catch (NumberFormatException ne) {
                        ne.printStackTrace();
                    }
                    if (layoutChannelIndex.getVisibility() == View.VISIBLE) {
                        layoutChannelIndex.setVisibility(View.GONE);
                        // Typed numbers are 1-based, so typing 12 tunes list.get(11). Anything
                        // outside 1..list.size() shows the wrong-PIN toast.
                        if (position > 0 && position <= list.size()) {
                            changeChannelByPin(list.get(position - 1), null, 0, true, null);
                        } else {
                            Toast.makeText(MainExoPlayerActivity.this, R.string.wrong_pin, Toast.LENGTH_LONG).show();
                        }
                        return;
                    } else {
                        if (tvList != null) {
                            tvList.invalidateViews();
                        }
                        controllsIsVisible = true;

                        // The channel list is rebuilt when list is null, or when no genre is
                        // selected and the adapter shows fewer channels than the EPG holds.
                        if ((list == null && MainActivity.epgDataToday != null) ||
                                (MainActivity.epgDataToday != null && adapter != null && adapter.channels.size() < MainActivity.epgDataToday.keySet().size() && selectedGenre == 0)) {
                            updateDate();
                        }
                        controlls.setVisibility(View.VISIBLE);
                        tvList.setSelectionPos(searchChannelPositionInList(currentChannel));
                        tvList.requestFocus();
                        layoutOnChannelChange.setVisibility(View.GONE);
                    }
                }
                fling = false;
            }
        });

        // Only the first attached fragment is examined: it is removed if it is the menu, and the
        // click ends there either way. The menu opens only when no fragment is attached.
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment == menuFragment) {
                        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    }
                    return;
                }
                // commitAllowingStateLoss lets the replace go through even after the activity
                // state has been saved.
                if (isTransactionSafe) {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.framelayout_tv_content1, menuFragment);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                    fragmentTransaction.commitAllowingStateLoss();
                } else {
                    root.requestFocus();
                }
            }
        });

        // Toggles the channel list. Opening it selects the playing channel and moves focus to the
        // list 10 ms later through a posted runnable.
        channels_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlls.getVisibility() == View.VISIBLE) {
                    controlls.setVisibility(View.GONE);
                    root.requestFocus();
                } else {
                    if (tvList != null) {
                        tvList.invalidateViews();
                    }
                    controllsIsVisible = true;

                    if ((list == null && MainActivity.epgDataToday != null) ||
                            (MainActivity.epgDataToday != null && adapter != null && adapter.channels.size() < MainActivity.epgDataToday.keySet().size() && selectedGenre == 0)) {
                        updateDate();
                    }
                    controlls.setVisibility(View.VISIBLE);
                    int idx = searchChannelPositionInList(currentChannel);
                    tvList.setSelectionPos(idx);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvList.requestFocus();
                        }
                    },10);


                }
            }
        });

        // Main remote-control map for the video area: digit entry, OK, left/right and media keys,
        // Back, info, menu-style keys, channel up/down and the guide key.
        root.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((list == null && MainActivity.epgDataToday != null) ||
                        (MainActivity.epgDataToday != null && adapter != null && adapter.channels.size() < MainActivity.epgDataToday.keySet().size() && selectedGenre == 0)) {
                    updateDate();
                }

                // Non-down events are consumed without action, except DPAD left and right, whose
                // up events also fall through to the handling below.
                if (event.getAction() != KeyEvent.ACTION_DOWN && event.getKeyCode() != KeyEvent.KEYCODE_DPAD_LEFT && event.getKeyCode() != KeyEvent.KEYCODE_DPAD_RIGHT) {
                    return true;
                } else {
                    // Any handled key restarts digit entry and description timing, so each new
                    // digit gets a fresh 3-second window.
                    if (indexTimer != null) {
                        indexTimer.cancel();
                    }
                    if (programDescriptionTimer != null) {
                        programDescriptionTimer.cancel();
                    }

                    // Digit keys are recognised by their display label, 0 through 9.
                    if (String.valueOf(event.getDisplayLabel()).equals("0") || String.valueOf(event.getDisplayLabel()).equals("1") || String.valueOf(event.getDisplayLabel()).equals("2") ||
                            String.valueOf(event.getDisplayLabel()).equals("3") || String.valueOf(event.getDisplayLabel()).equals("4") || String.valueOf(event.getDisplayLabel()).equals("5")
                            || String.valueOf(event.getDisplayLabel()).equals("6") || String.valueOf(event.getDisplayLabel()).equals("7") || String.valueOf(event.getDisplayLabel()).equals("8")
                            || String.valueOf(event.getDisplayLabel()).equals("9")) {
                        // Typing channel numbers is disabled during catch-up playback.
                        if (currentEvent != null && currentEvent.isPast()) {
                            return true;
                        }
                        // Digits accumulate while the number box is visible: pressing 1 then 2
                        // gives 12.
                        if (layoutChannelIndex.getVisibility() == View.VISIBLE) {
                            channelIndex.append(String.valueOf(event.getDisplayLabel()));
                        } else {
                            layoutChannelIndex.setVisibility(View.VISIBLE);
                            channelIndex.setText(String.valueOf(event.getDisplayLabel()));
                        }
                        int position1 = -1;
                        try {
                            position1 = Integer.valueOf(channelIndex.getText().toString()).intValue();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        // Typing 9990 opens the system settings at once and stops the player. It
                        // prefers the TV settings package tested by hasExportedActivity, and the
                        // 3-second commit below shows no error for 9990.
                        if (position1 == 9990) {
                            Intent i = new Intent(Intent.ACTION_MAIN, null);
                            i.addCategory(Intent.CATEGORY_LAUNCHER);
                            ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.Settings");
                            if (hasExportedActivity("com.droidlogic.tv.settings")) {
                                cn = new ComponentName("com.droidlogic.tv.settings",
                                        "com.droidlogic.tv.settings.MainSettings");
                            } else {
                                cn = new ComponentName("com.android.settings",
                                        "com.android.settings.Settings");
                            }
                            i.setComponent(cn);
                            try {
                                startActivity(i);
                                // stop(true) also clears the player's media, so playback after
                                // returning depends on onResume retuning the channel.
                                player.stop(true);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }

                        // Commits the typed number 3 seconds after the last digit. The callback
                        // hops to the UI thread and acts only while the number box is still
                        // visible.
                        indexTimer = new Timer();
                        indexTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (layoutChannelIndex.getVisibility() == View.VISIBLE) {
                                            layoutChannelIndex.setVisibility(View.GONE);
                                            int position = -1;
                                            try {
                                                position = Integer.valueOf(channelIndex.getText().toString()).intValue();
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            }
                                            // A valid 1-based number tunes that channel. Otherwise
                                            // a few fixed numbers act: 9999 shows the version
                                            // code, 5689 shows the MAC address, and 56893 clears
                                            // the saved channel order and restarts.
                                            if (position > 0 && position <= list.size()) {
                                                changeChannelByPin(list.get(position - 1), null, 0, true, null);
                                            } else if (position == 9999) {
                                                Toast.makeText(MainExoPlayerActivity.this, "Version Code: " + MainActivity.versionCode, Toast.LENGTH_LONG).show();
                                            } else if (position == 5689) {
                                                Toast.makeText(MainExoPlayerActivity.this, getResources().getString(R.string.mac_address) + " " + macAddress, Toast.LENGTH_LONG).show();
                                            } else if (position == 56893) {
                                                // 56893 drops PREF_CHANNELS_LIST, starts
                                                // MainActivity in a cleared task, then kills this
                                                // process and exits.
                                                if (prefs == null) {
                                                    try {
                                                        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                                    } catch (Exception e) {
                                                    }
                                                }
                                                prefs.edit().remove("PREF_CHANNELS_LIST").commit();
                                                Intent intent = new Intent(MainExoPlayerActivity.this, MainActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                try {
                                                    startActivity(intent);
                                                    android.os.Process.killProcess(android.os.Process.myPid());
                                                    System.exit(0);
                                                } catch (ActivityNotFoundException e) {
                                                    e.printStackTrace();
                                                }
                                            } else if (position != 9990) {
                                                // Any other number except 9990, which was handled
                                                // when typed, gets an error toast.
                                                Toast.makeText(MainExoPlayerActivity.this, "Грешен индекс!", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                });
                            }
                        }, 3000);
                        return true;
                    }

                    // OK/Enter during catch-up toggles the controller and the channel overlay.
                    // While live, it refreshes the overlay texts from the event airing now and
                    // opens the channel list.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        if (currentEvent != null && !isLive) {
                            if (showControls == 1) {
                                playerView.hideController();
                                showControls = 0;
                                layoutOnChannelChange.setVisibility(View.GONE);
                            } else {
                                playerView.showController();
                                showControls = 1;
                                layoutOnChannelChange.setVisibility(View.VISIBLE);

                                // Hides the overlay together with the controller when the
                                // controller hides itself.
                                playerView.setControllerVisibilityListener(new CustomPlayerControlView.VisibilityListener() {
                                    @Override
                                    public void onVisibilityChange(int visibility) {
                                        if (visibility == View.GONE && layoutOnChannelChange.getVisibility() == View.VISIBLE) {
                                            layoutOnChannelChange.setVisibility(View.GONE);
                                        }
                                    }
                                });
                                // The overlay hides itself after 6 seconds if still visible.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (layoutOnChannelChange.getVisibility() == View.VISIBLE) {
                                            layoutOnChannelChange.setVisibility(View.GONE);
                                        }
                                    }
                                }, 6000);
                            }
                        } else if (isLive) {
                            if (currentChannel != null) {
                                EPGEvent liveEvent = (currentChannel != null && MainActivity.epgController != null) ? MainActivity.epgController.getCurrentEventToday(currentChannel) : null;
                                String event_title = liveEvent == null ? currentChannel.getName() : liveEvent.getTitle();
                                String titleOverlay = liveEvent == null ? currentChannel.getName() : liveEvent.getFullTitle();
                                String event_time = liveEvent == null ? "" : liveEvent.getTimeEvent();
                                eventTitle.setText(titleOverlay);
                                eventTitleOnChannelChange.setText(event_title);
                                eventTimeOnChannelChange.setText(event_time);
                                eventTitleProgramDescription.setText(titleOverlay);
                            }
                            tvListShow();
                        }

                        // Because && binds tighter than ||, the adapter and draggable test guards
                        // only DPAD left; DPAD right and the media keys enter this branch whenever
                        // they reach it. The branch shows the controller unless the program guide
                        // or the catalog is attached.
                        return true;
                    } else if (adapter != null && !adapter.draggable && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ||
                            event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ||
                            event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS ||
                            event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT ||
                            event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                            event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||
                            event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) {

                        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                            if (fragment instanceof TvProgramFragment || fragment instanceof CatalogFragment) {

                                return true;
                            }
                        }
                        playerView.setUseController(true);
                        playerView.showController();
                        showControls = 1;
                        return true;
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        onBackPressed();
                        return true;
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_INFO) {
                        // INFO opens the help fragment, and the event is then reported as not
                        // consumed.
                        replaceFragment(helpFragment);
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_PROG_RED ||
                            event.getKeyCode() == KeyEvent.KEYCODE_B ||
                            event.getKeyCode() == KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU ||
                            event.getKeyCode() == KeyEvent.KEYCODE_TV_CONTENTS_MENU ||
                            event.getKeyCode() == KeyEvent.KEYCODE_MENU ||
                            event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_TOP_MENU ||
                            event.getKeyCode() == KeyEvent.KEYCODE_TV_INPUT_HDMI_1 ||
                            event.getKeyCode() == KeyEvent.KEYCODE_TV_TELETEXT) {
                        // Red, B, menu, context, teletext and HDMI-1 keys open the program guide
                        // through clickShowTvProgram.
                        return clickShowTvProgram();
                    } else if (adapter != null && !adapter.draggable && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP) {
                        if (currentEvent != null && currentEvent.isPast()) {
                            return true;
                        }
                        layoutChannelIndex.setVisibility(View.GONE);
                        layoutOnChannelChange.setVisibility(View.VISIBLE);
                        if (indexTimer != null) {
                            indexTimer.cancel();
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (layoutOnChannelChange.getVisibility() == View.VISIBLE) {
                                    layoutOnChannelChange.setVisibility(View.GONE);
                                }
                            }
                        }, 6000);
                        // Wraps from the last entry to the first: with 50 channels, index 49 goes
                        // to 0.
                        if (index == list.size() - 1) {
                            index = 0;
                            changeChannelByPin(list.get(index), null, 0, true, null);
                        } else {
                            index++;
                            changeChannelByPin(list.get(index), null, 0, true, null);
                        }
                        return true;
                    } else if (adapter != null && !adapter.draggable && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                        if (currentEvent != null && currentEvent.isPast()) {
                            return true;
                        }
                        layoutChannelIndex.setVisibility(View.GONE);
                        layoutOnChannelChange.setVisibility(View.VISIBLE);
                        if (indexTimer != null) {
                            indexTimer.cancel();
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (layoutOnChannelChange.getVisibility() == View.VISIBLE) {
                                    layoutOnChannelChange.setVisibility(View.GONE);
                                }
                            }
                        }, 6000);
                        // Steps back unless at position 0 or already on the first channel, in
                        // which case it wraps to the last entry: with 50 channels, index 0 goes to
                        // 49.
                        if (index >= 1 && currentChannel != list.get(0)) {
                            index--;
                            changeChannelByPin(list.get(index), null, 0, true, null);
                        } else {
                            index = list.size() - 1;
                            changeChannelByPin(list.get(index), null, 0, true, null);
                        }

                        return true;
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_GUIDE || event.getKeyCode() == KeyEvent.KEYCODE_V) {
                        // The guide and V keys are passed on as a click of the program button to
                        // this activity's onClick.
                        onClick(buttonProgram);
                        return true;
                    }
                    return false;
                }
            }
        });

        // The starting channel is published to the shared EPG and its overlay is shown for 6
        // seconds.
        currentChannel = channel;
        MainActivity.epg.setCurrentChannel(currentChannel);
        layoutOnChannelChange.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (layoutOnChannelChange.getVisibility() == View.VISIBLE) {
                    layoutOnChannelChange.setVisibility(View.GONE);
                }
            }
        }, 6000);

        // Horizontal flings change channel and taps close fragments or overlays. Both set fling,
        // so the root click for the same touch is skipped.
        detector = new GestureDetector(this, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                fling = true;
                try {
                    // A swipe that drifts more than 250 px vertically is not a channel change.
                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                        return false;

                    // right to left swipe
                    if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                            && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        // Right-to-left goes to the next channel, with wrap. A start x of 600 and
                        // an end x of 400 at 300 px/s moves 200 px, over the 120 px minimum.
                        if (index == list.size() - 1) {
                            index = 0;
                            changeChannelByPin(list.get(index), null, 0, true, null);
                        } else {
                            index++;
                            changeChannelByPin(list.get(index), null, 0, true, null);
                        }
                    } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                            && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        // Left-to-right goes to the previous channel, wrapping to the last from
                        // position 0 or from the first channel.
                        if (index < 1 || currentChannel == list.get(0)) {
                            index = list.size() - 1;
                            changeChannelByPin(list.get(index), null, 0, true, null);
                        } else {
                            index--;
                            changeChannelByPin(list.get(index), null, 0, true, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            // A tap handles only the first attached fragment. Genre and help fragments are
            // removed, the catalog gives way to the program guide, and anything else gets
            // menuFragment.backFragment().
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                fling = true;
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof GenreFragment) {
                        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                        return false;
                    } else if (fragment instanceof CatalogFragment) {
                        setAllowCatalogFragment(false);
                        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                        replaceFragment(tvProgramFragment);
                        return false;
                    } else if (fragment instanceof HelpFragment) {
                        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                        return false;
                    } else {
                        menuFragment.backFragment();
                        if (controlls.getVisibility() == View.VISIBLE) {
                            tvList.requestFocus();
                            tvList.setSelection(0);
                        }
                        return false;
                    }
                }

                // With no fragment attached, a tap hides the controller first; later taps hide the
                // overlay, then the number box or the channel list.
                if (showControls == 1) {
                    playerView.hideController();
                    showControls = 0;
                    layoutOnChannelChange.setVisibility(View.GONE);
                    return false;
                }

                if (layoutOnChannelChange.getVisibility() == View.VISIBLE) {
                    layoutOnChannelChange.setVisibility(View.GONE);
                }

                if (layoutChannelIndex.getVisibility() == View.VISIBLE) {
                    layoutChannelIndex.setVisibility(View.GONE);
                } else if (controlls.getVisibility() == View.VISIBLE) {
                    controlls.setVisibility(View.GONE);
                    root.requestFocus();
                }
                return false;
            }
        });

        // Re-arms stored reminders through Reminder before the previous session is reported.
        reminder.setAllReminders();

        // Reads the stats JSON saved by updateStatsTime in the previous session. It reports that
        // record's event id and last watched time in a user_statistics request, together with
        // device identity and app version.
        if (prefs != null) {
            String statsStr = prefs.getString("PREF_LAST_WATCHING_EV_STATS", "");
            long update_event = 0;
            long end_watching = 0;

            if (statsStr != null && statsStr != "") {
                // A missing key or bad JSON leaves update_event and end_watching at 0.
                try {
                    lastEventStats = new JSONObject(statsStr);
                    update_event = lastEventStats.getLong("eventId");
                    end_watching = lastEventStats.getLong("pos_end");
                } catch (Exception e) {
                }
            }

            String user_agent = getUserAgent(MainExoPlayerActivity.this, getApplicationContext().getResources().getString(R.string.app_name));
            LoginActivity lra = new LoginActivity();

            Statistics statisticsCollector = new Statistics(MainExoPlayerActivity.this, false);
            statisticsCollector.execute("https://stats.provider-tv.example/statistics/" + "?token=" + DemoUtil.TOKEN + "&device_uuid=" + MainActivity.DEVICE_UUID + "&device_name="
                    + MainActivity.DEVICE_NAME + "&device_type=3" + "&mac=" + lra.getMacAddress() + "&code=" + lra.getEthernetMacAddress() + "&user_agent="
                    + user_agent + "&app_version=" + MainActivity.versionCode + "&client_id=" + Constants.CLIENT_ID + "&update_event=" + update_event
                    + "&end_watching=" + end_watching + "&cmd=" + "user_statistics");
            // Clears the tracked stats so the new session starts its own record.
            lastEventStats = null;
            lastEventStatsOld = null;
        }

        // This block repeats the reminder arming and the user_statistics report, differing only in
        // substituting an empty token when DemoUtil.TOKEN is null.
        reminder.setAllReminders();

        if (prefs != null) {
            String statsStr = prefs.getString("PREF_LAST_WATCHING_EV_STATS", "");
            long update_event = 0;
            long end_watching = 0;

            if (statsStr != null && statsStr != "") {
                try {
                    lastEventStats = new JSONObject(statsStr);
                    update_event = lastEventStats.getLong("eventId");
                    end_watching = lastEventStats.getLong("pos_end");
                } catch (Exception e) {
                }
            }

            String user_agent = getUserAgent(MainExoPlayerActivity.this, getApplicationContext().getResources().getString(R.string.app_name));
            LoginActivity lra = new LoginActivity();

            Statistics statisticsCollector = new Statistics(MainExoPlayerActivity.this, false);
            statisticsCollector.execute("https://stats.provider-tv.example/statistics/" + "?token=" + (DemoUtil.TOKEN == null ? "" : DemoUtil.TOKEN) + "&device_uuid=" + MainActivity.DEVICE_UUID + "&device_name="
                    + MainActivity.DEVICE_NAME + "&device_type=3" + "&mac=" + lra.getMacAddress() + "&code=" + lra.getEthernetMacAddress() + "&user_agent="
                    + user_agent + "&app_version=" + MainActivity.versionCode + "&client_id=" + Constants.CLIENT_ID + "&update_event=" + update_event
                    + "&end_watching=" + end_watching + "&cmd=" + "user_statistics");
            lastEventStats = null;
            lastEventStatsOld = null;
        }

    }

    /**
     * Requests sticky immersive full screen on the decor view. From KitKat on, it also re-applies
     * that request whenever the system reports the fullscreen flag cleared. It records the SDK
     * level in currentApiVersion.
     */
    private void hideNavigationBar() {

        currentApiVersion = Build.VERSION.SDK_INT;

        View decorView = null;
        if (MainExoPlayerActivity.this.getWindow() != null) {
            decorView = MainExoPlayerActivity.this.getWindow().getDecorView();
        }
        if (decorView != null) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);
            if (playerView != null) {
                playerView.setVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }

            if (currentApiVersion >= android.os.Build.VERSION_CODES.KITKAT) {
                // This work only for android 4.4+
                final View finalDecorView = decorView;
                decorView
                        .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {

                                // Only a change that dropped SYSTEM_UI_FLAG_FULLSCREEN triggers a
                                // re-apply.
                                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                    finalDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Re-applies the immersive flags each time the window regains focus, for example after a
     * dialog closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            View decorView = null;
            if (MainExoPlayerActivity.this.getWindow() != null) {
                decorView = MainExoPlayerActivity.this.getWindow().getDecorView();
            }
            if (decorView != null) {
                decorView
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    }

    /**
     * On resume it re-checks the EPG date, restores immersive mode, restarts a player left idle or
     * stopped, and shows any pending main message. It then retunes the playing channel live with
     * disconnected = 1, so the same channel is reloaded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isTransactionSafe = true;

        // updateEPG can finish the activity when the daily login check fails.
        updateEPG();
        boolean isReadyPlayer = false;


        hideNavigationBar();

        // currentEvent is cleared so the retune below is live.
        channel = currentChannel == null ? channel : currentChannel;
        currentEvent = null;

        // isReadyPlayer ends true when the player is null, is loading while not live, or is ready,
        // playing and not loading. In the other cases the player is set to play, rewound to 0 and
        // re-attached to the view.
        if (player == null || player.isLoading() || (player.getPlaybackState() == Player.STATE_READY &&
                player.getPlayWhenReady())) {
            isReadyPlayer = !isLive || player == null || !player.isLoading();
        }

        if (!isReadyPlayer) {
            isLive = true;
            if (player != null) {
                player.setPlayWhenReady(true);
                isReadyPlayer = (player.getPlaybackState() == Player.STATE_READY);
                player.seekTo(0);
            }
            playerView.setVisibility(View.VISIBLE);
            playerView.setPlayer(player);
        }

        AlertDialog.Builder builder =
                new AlertDialog.Builder(MainExoPlayerActivity.this);
        // MESSAGE_MAIN, when non-empty, is shown in a non-cancelable dialog and cleared when OK is
        // pressed.
        if (MainActivity.MESSAGE_MAIN.length() > 0) {
            builder
                    .setMessage(MainActivity.MESSAGE_MAIN)
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    MainActivity.MESSAGE_MAIN = "";
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
            TextView textView = (TextView) alert.findViewById(android.R.id.message);
            // setTextSize without a unit uses sp, so the message renders at 30 sp.
            textView.setTextSize(30);
        }

        isLive = true;
        // disconnected = 1 bypasses changeChannelByPin's same-channel skip, so the stream is
        // rebuilt even though the channel has not changed.
        changeChannelByPin(channel, null, 1, true, null);

        // Re-sizes the channel list for the current screen.
        onOrientationChanged();

    }

    /**
     * Brings the task to the front on F5, F7 and F8 and consumes them. Every other key first pulls
     * focus back to root when neither root nor a descendant holds it, then dispatches normally.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        isTransactionSafe = true;
        try {
            if (event.getKeyCode() == KeyEvent.KEYCODE_F5 || event.getKeyCode() == KeyEvent.KEYCODE_F7 || event.getKeyCode() == KeyEvent.KEYCODE_F8 || event.getKeyCode() == KeyEvent.KEYCODE_F8) {
                ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).moveTaskToFront(getTaskId(), 0);
                return true;
            }
        } catch (Exception e) {
        }
        setRootRequestFocus();

        return super.dispatchKeyEvent(event);
    }

    /**
     * From API 24 on, pauses the player view when the activity stops; failures are ignored.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try{
                if(playerView != null){
                    playerView.onPause();
                }
            }catch (Exception e){}
        }
    }

    /**
     * Stops playback while the activity is paused; onResume retunes the channel.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isExoplayerRunning = false;
        if (player != null) {
            player.stop();
        }
    }


    /**
     * Sizes the channel list and the genre header to half the longer screen side: 1920 x 1080
     * gives 960 px, and so does 1080 x 1920. The genre header shows only while a genre is
     * selected.
     */
    private void onOrientationChanged() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int dpi = metrics.densityDpi;

        int wpx = Math.round(metrics.widthPixels);
        int hpx = Math.round(metrics.heightPixels);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        if (selectedGenre > 0) {
            layoutGenre.setVisibility(View.VISIBLE);
        } else {
            layoutGenre.setVisibility(View.GONE);
        }
        if (wpx > hpx) {
            params.width = wpx / 2;
        } else {
            params.width = hpx / 2;
        }
        tvList.setLayoutParams(params);
        ViewGroup.LayoutParams params1 = layoutGenre.getLayoutParams();
        params1.width = params.width;
        layoutGenre.setLayoutParams(params1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onOrientationChanged();
    }

    /**
     * Stretches the player and the loading spinner to fill the parent at position 0,0 and hides
     * the splash layout; any exception is ignored.
     */
    public void showTV() {
        try {
            RelativeLayout.LayoutParams root1 = (RelativeLayout.LayoutParams) playerView
                    .getLayoutParams();
            root1.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            root1.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            root1.setMargins(0, 0, 0, 0);
            playerView.setLayoutParams(root1);
            playerView.setY(0);
            playerView.setX(0);
            spinner1.setLayoutParams(root1);
            spinner1.setY(0);
            spinner1.setX(0);
            splashLayout.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Back unwinds one layer per press, starting with the first attached fragment. The catalog
     * gives way to the program guide, the guide, genre and help fragments are removed, and
     * anything else steps back through the menu. Without fragments, it then hides the controller,
     * closes overlays or the channel list, or opens the menu while live.
     */
    @Override
    public void onBackPressed() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TvProgramFragment) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                return;
            } else if (fragment instanceof GenreFragment) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                return;
            } else if (fragment instanceof CatalogFragment) {
                setAllowCatalogFragment(false);
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                replaceFragment(tvProgramFragment);
                return;
            } else if (fragment instanceof HelpFragment) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                return;
            } else {
                menuFragment.backFragment();
                if (controlls.getVisibility() == View.VISIBLE) {
                    tvList.requestFocus();
                    tvList.setSelection(0);
                }
                return;
            }
        }

        if (showControls == 1) {
            playerView.hideController();
            showControls = 0;
            layoutOnChannelChange.setVisibility(View.GONE);
            if (controlls.getVisibility() == View.VISIBLE) {
                controlls.setVisibility(View.GONE);
            }
            root.requestFocus();
            return;
        }

        // During catch-up with the controller in use, Back asks whether to return to live TV, and
        // the steps below still run in the same press.
        if (playerView != null && playerView.getUseController() && !isLive) {
            open();
        }

        if (layoutOnChannelChange.getVisibility() == View.VISIBLE) {
            layoutOnChannelChange.setVisibility(View.GONE);
        }

        if (layoutChannelIndex.getVisibility() == View.VISIBLE) {
            layoutChannelIndex.setVisibility(View.GONE);
        } else if (controlls.getVisibility() == View.VISIBLE) {
            controlls.setVisibility(View.GONE);

            if ((list == null && MainActivity.epgDataToday != null) ||
                    (MainActivity.epgDataToday != null && adapter != null && adapter.channels.size() < MainActivity.epgDataToday.keySet().size() && selectedGenre == 0)) {
                updateDate();
            }

            root.requestFocus();

        } else {
            // The menu opens only for live playback and while fragment transactions are allowed.
            if (isLive && isTransactionSafe) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.framelayout_tv_content1, menuFragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                root.requestFocus();
            }
        }
    }

    /**
     * false calls Util.unlockAllChannels and true calls Util.removeUnlockAllChannels. The duration
     * dialog below calls it with true once the chosen delay has passed.
     */
    private void unlockAllChannels(final boolean flag) {
        if (!flag) {
            Util.unlockAllChannels(this);
        } else {
            Util.removeUnlockAllChannels(this);
        }
    }

    /**
     * Asks whether to unlock all channels and for how long. Picking a duration unlocks at once and
     * posts the relock on handlerUnlockAllChannels; choosing No or pressing Back closes the
     * dialog.
     */
    public void getUnlockAllChannelsDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_unlock_all_channels);
        dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final Spinner dropdown_unlock_term = (Spinner) dialog.findViewById(R.id.dropdown_unlock_term);
        final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Keys act on release, not on ACTION_DOWN. Left selects No, and right selects Yes
                // and opens the duration list. OK closes the dialog on No or focuses the list on
                // Yes.
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() != KeyEvent.ACTION_DOWN) {
                    if (radioGroup != null) {
                        radioGroup.check(R.id.radioButtonNo);
                        radioGroup.requestFocus(R.id.radioButtonNo);
                    }
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() != KeyEvent.ACTION_DOWN) {
                    if (radioGroup != null) {
                        radioGroup.check(R.id.radioButtonYes);
                        radioGroup.requestFocus(R.id.radioButtonYes);
                        if (dropdown_unlock_term != null) {
                            dropdown_unlock_term.performClick();
                        }
                    }
                } else if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() != KeyEvent.ACTION_DOWN) {
                    if (radioGroup.getCheckedRadioButtonId() == R.id.radioButtonNo) {
                        dialog.dismiss();
                    } else {
                        if (dropdown_unlock_term != null) {
                            dropdown_unlock_term.requestFocus();
                        }
                    }
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });

        // Durations in minutes behind spinner positions 1 to 4; position 0 is the default prompt
        // entry.
        final int[] map = {5, 15, 30, 60};

        List<String> termsList = new ArrayList<String>();
        termsList.add(getResources().getString(R.string.enter_unlock_all_channels_minutes_default));
        for (int aMap : map) {
            termsList.add(getResources().getString(R.string.enter_unlock_all_channels_minutes, String.valueOf(aMap)));
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, termsList);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        dropdown_unlock_term.setAdapter(dataAdapter);
        dropdown_unlock_term.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the prompt, so nothing happens until a duration is picked.
                if (position > 0) {
                    unlockAllChannels(false);
                    // Spinner position 2 maps to map[1] = 15 minutes, a relock delay of 15 * 60 *
                    // 1000 = 900,000 ms.
                    int delay = map[position - 1] * 60 * 1000;
                    handlerUnlockAllChannels.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            unlockAllChannels(true);
                        }
                    }, delay);
                    dialog.dismiss();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Builds the prompt text and hands the channel, the event to play, the adapter and this
     * activity to PinDialog.init.
     */
    private void getUnlockChannelDialog(EPGChannel channel, boolean emptyBackSpace, EPGEvent currentEvent) {
        String message = getResources().getString(R.string.enter_pin_lock_for_channel);
        PinDialog pinDialog = new PinDialog(MainExoPlayerActivity.this);
        pinDialog.init(channel, currentEvent, message, channel.getName(), MainExoPlayerActivity.this, adapter, null, !channel.isLocked(), false, true);
    }

    /**
     * Key handler for the PIN dialog. On key-down, channel up or down closes the dialog, moves to
     * the neighbouring channel as the root listener does, and returns true; other keys return
     * false.
     */
    public boolean OnKeyListenerPinDialog(View v, int keyCode, KeyEvent event, Dialog dialog) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
                || event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP || event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_DOWN)) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP) {
                dialog.dismiss();
                if (currentEvent != null && currentEvent.isPast()) {
                    return true;
                }

                layoutChannelIndex.setVisibility(View.GONE);
                layoutOnChannelChange.setVisibility(View.VISIBLE);
                if (indexTimer != null) {
                    indexTimer.cancel();
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (layoutOnChannelChange.getVisibility() == View.VISIBLE) {
                            layoutOnChannelChange.setVisibility(View.GONE);
                        }
                    }
                }, 6000);

                // Channel up wraps from the last entry to position 0.
                if (index == list.size() - 1) {
                    index = 0;
                    changeChannelByPin(list.get(index), null, 0, true, null);
                } else {
                    index++;
                    changeChannelByPin(list.get(index), null, 0, true, null);
                }
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                if (currentEvent != null && currentEvent.isPast()) {
                    return true;
                }

                layoutChannelIndex.setVisibility(View.GONE);
                layoutOnChannelChange.setVisibility(View.VISIBLE);
                if (indexTimer != null) {
                    indexTimer.cancel();
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (layoutOnChannelChange.getVisibility() == View.VISIBLE) {
                            layoutOnChannelChange.setVisibility(View.GONE);
                        }
                    }
                }, 6000);

                // Given index >= 1, the bracketed test is true, so index alone decides: position 0
                // wraps to the last entry.
                if (index >= 1 && (currentChannel != list.get(0) || index != 0)) {
                    index--;
                    changeChannelByPin(list.get(index), null, 0, true, null);
                } else {
                    index = list.size() - 1;
                    changeChannelByPin(list.get(index), null, 0, true, null);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the finish broadcast registered in onCreate by finishing the task's activities. It
     * then kills each process from getRunningAppProcesses, sparing one named with the
     * :specialProcess suffix unless isHome is true, and exits.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Boolean isHome = intent.getExtras().getBoolean("isHome");

            ActivityManager activityManager = (ActivityManager) MainExoPlayerActivity.this.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                MainExoPlayerActivity.this.finishAffinity();
            } else {
                MainExoPlayerActivity.this.finish();
            }

            if (procInfos != null && procInfos.size() > 0) {
                for (int i = 0; i < procInfos.size(); i++) {
                    if ((isHome != null && isHome) || !procInfos.get(i).processName.equals(getPackageName().concat(":specialProcess"))) {
                        android.os.Process.killProcess(procInfos.get(i).pid);
                    }
                }
            }
            System.exit(0);
        }
    };

    /**
     * Releases the shared player and clears the static reference, so the next instance's
     * initPlayer builds a fresh one. It also dismisses the connection dialog, cancels digit entry
     * and unregisters the broadcast receiver.
     */
    @Override
    protected void onDestroy() {
        // playerView is cleared first, so late callbacks that test it leave the view alone.
        playerView = null;
        if (player != null) {
            try {
                player.stop();
                player.release();
            } catch (Exception e) {
            }
        }
        player = null;

        if (dialogNoInternet != null) {
            dialogNoInternet.dismiss();
        }

        if (indexTimer != null) {
            indexTimer.cancel();
        }

        if (mMessageReceiver != null) {
            unregisterReceiver(mMessageReceiver);
        }

        super.onDestroy();
    }

    /**
     * Delegates the connectivity question to AppStatus.
     */
    public boolean isConnected() {
        return AppStatus.getInstance(MainExoPlayerActivity.this).isConnected();
    }

    /**
     * Polls connectivity: a background thread waits Constants.RETRY_AFTER_MS, then the check runs
     * through mHandler. While offline it keeps the no-network dialog up and schedules the next
     * poll; once online it hides the dialog. Either way it asks getExoPlayer to reload
     * currentMovieLink, which returns early while playerNeedsPrepare is set.
     */
    public void runCheckConnection() {
        Thread tConnectionChecker = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(Constants.RETRY_AFTER_MS);
                    if (mHandler == null) {
                        mHandler = new Handler();
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isConnected()) {
                                if (dialogNoInternet == null || (dialogNoInternet != null && !dialogNoInternet.isShowing())) {
                                    openNetworkConnectionDialog();
                                }
                                runCheckConnection();
                            } else {
                                if (dialogNoInternet != null && dialogNoInternet.isShowing()) {
                                    if (playerNeedsPrepare) {
                                        hideNetworkConnectionDialog();
                                    } else {
                                        dialogNoInternet.dismiss();
                                    }
                                }
                            }
                            if (currentMovieLink != null && currentMovieLink != "") {
                                getExoPlayer(currentMovieLink, currentEvent);
                            }
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        });

        tConnectionChecker.start();
    }

    /**
     * Hides the overlay and the channel list and points the shared EPG at the playing channel and
     * event, using the event airing now when live. It then posts the replace to the next loop
     * turn; nothing is replaced while isTransactionSafe is false.
     */
    public void replaceFragment(Fragment fragment) {
        layoutOnChannelChange.setVisibility(View.GONE);
        epg = MainActivity.epg;
        epg.setCurrentChannel(currentChannel);
        epg.setCurrentEvent(currentEvent == null && MainActivity.epgController != null ? MainActivity.epgController.getCurrentEventToday(currentChannel) : currentEvent);
        controlls.setVisibility(View.GONE);


        if (isTransactionSafe) {
            final Fragment fragmentVar = fragment;
            Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    try {
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.framelayout_tv_content1, fragmentVar);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                        fragmentTransaction.commitAllowingStateLoss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Confirmation for leaving catch-up. Cancel closes it; OK retunes the channel live and reopens
     * the program guide, or the catalog when allowCatalogFragment is set.
     */
    public void open() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.exit_from);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.setTitle(R.string.exit_program);
        LinearLayout lr = (LinearLayout) dialog
                .findViewById(R.id.buttons_container);
        lr.setVisibility(View.VISIBLE);

        // The button row spans 67% of the screen width: 1920 px gives 1286 px.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.67);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lr.getLayoutParams();
        params.width = width;

        lr.setLayoutParams(params);

        final Button dialogButtonCancel = (Button) dialog
                .findViewById(R.id.cancel_action);
        final Button dialogButtonOk = (Button) dialog.findViewById(R.id.ok);
        dialogButtonOk.setClickable(true);
        dialogButtonOk.setFocusable(true);
        dialogButtonOk.setFocusableInTouchMode(false);
        dialogButtonCancel.setClickable(true);
        dialogButtonCancel.setFocusable(true);
        dialogButtonCancel.setFocusableInTouchMode(false);

        dialogButtonCancel.requestFocus();

        dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialogButtonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // After confirming, catch-up stops and the channel is retuned live, then the
                // program guide (or catalog) is reopened. Under a genre filter, a channel missing
                // from that list falls back to the first filtered channel.
                // если в категории нет программы - выбираем первую из полного списка
                if (selectedGenre > 0) {
                    int idx = searchChannelPositionInList(currentChannel);
                    if (idx == -1 && list != null && list.get(0) != null) {
                        currentChannel = list.get(0);
                    }
                }
                changeChannelByPin(currentChannel, null, 1, true, null);
                replaceFragment(allowCatalogFragment ? catalogFragment : tvProgramFragment);
            }
        });
        // The window is shown non-focusable, given the activity's system UI flags, then made
        // focusable, so the dialog appears with the same immersive flags as the activity.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        if (!isFinishing()) {
            dialog.show();
        }
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Message dialog with a header, an optional body hidden when empty, and an OK button that only
     * dismisses; changeChannelByPin uses it for the no-subscription notice.
     */
    public void getOkDialog(String body, String header) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ok_dialog);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));

        TextView dialogHeader = (TextView) dialog.findViewById(R.id.header);
        TextView dialogBody = (TextView) dialog.findViewById(R.id.body);

        if (body != null && !body.equals("")) {
            dialogBody.setText(body);
        } else {
            dialogBody.setVisibility(View.GONE);
        }
        dialogHeader.setText(header);

        LinearLayout lr = (LinearLayout) dialog.findViewById(R.id.buttos_container);
        lr.setVisibility(View.VISIBLE);

        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.67);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lr.getLayoutParams();
        params.width = width;

        lr.setLayoutParams(params);


        final Button dialogButtonOk = (Button) dialog.findViewById(R.id.ok);

        dialogButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialogButtonOk.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        if (!isFinishing()) {
            dialog.show();
        }
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * View.OnKeyListener for views given this activity. Non-down events are consumed, INFO opens
     * help, menu-style keys open the program guide and the guide key goes to onClick; other keys
     * return false. The channel list is first refreshed under the same rule as the root listener.
     */
    @Override

    // Processing onKey Event
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((list == null && MainActivity.epgDataToday != null) ||
                (MainActivity.epgDataToday != null && adapter != null && adapter.channels.size() < MainActivity.epgDataToday.keySet().size() && selectedGenre == 0)) {
            updateDate();
        }

        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_INFO) {
            replaceFragment(helpFragment);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_PROG_RED || event.getKeyCode() == KeyEvent.KEYCODE_B
                || event.getKeyCode() == KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU
                || event.getKeyCode() == KeyEvent.KEYCODE_TV_CONTENTS_MENU
                || event.getKeyCode() == KeyEvent.KEYCODE_MENU
                || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_TOP_MENU
                || event.getKeyCode() == KeyEvent.KEYCODE_TV_INPUT_HDMI_1
                || event.getKeyCode() == KeyEvent.KEYCODE_TV_TELETEXT) {
            return clickShowTvProgram();
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_GUIDE || event.getKeyCode() == KeyEvent.KEYCODE_V) {
            onClick(buttonProgram);
            return true;
        }
        return false;
    }

    /**
     * Reads the stream keys of the download request held for uri by DemoUtil's download tracker.
     */
    private List<StreamKey> getOfflineStreamKeys(Uri uri) {
        return DemoUtil.getDownloadTracker(this).getDownloadRequest(uri).streamKeys;
    }


    /**
     * Central tuning path. A null selectedEvent means live, and disconnected other than 0 forces a
     * reload even for the playing channel. isCheckLockChannel routes locked channels to the PIN
     * dialog, and a non-empty selectedMovieLink replaces the URL getMovieLink would build. It
     * updates position, catch-up progress, logos, overlays and shared EPG state, then starts
     * playback through changeSourceHLS.
     */
    public void changeChannelByPin(EPGChannel selectedChannel, EPGEvent selectedEvent, int disconnected, boolean isCheckLockChannel, String selectedMovieLink) {
        // The event to play is the given one or, for live, the event airing now on the channel.
        EPGEvent event = selectedEvent != null ? selectedEvent : ((selectedChannel != null && MainActivity.epgController != null) ? MainActivity.epgController.getCurrentEventToday(selectedChannel) : null);

        if (isCheckLockChannel) {
            // A locked channel, unless all channels are unlocked, goes to the PIN dialog and
            // tuning stops here.
            if (selectedChannel.isLocked() && !Util.isUnLockedAllChannel(MainExoPlayerActivity.this)) {
                getUnlockChannelDialog(selectedChannel, false, event);
                return;
            }
        }

        // No event, or an event airing now, counts as live.
        isLive = selectedEvent == null || (selectedEvent != null && selectedEvent.isCurrent());
        int idx = searchChannelPositionInList(selectedChannel);
        // For live playback the channel is swapped for its instance in list, which the
        // same-channel test below compares by reference.
        if (isLive && idx > -1 && list != null && list.get(idx) != null) {
            selectedChannel = list.get(idx);
        }
        // index keeps its old value when the channel is not in list.
        index = idx == -1 ? index : idx;

        // Selects the channel in the list view only when the view has that many rows and nothing
        // is selected yet.
        if (list != null && list.size() > 0 && tvList != null && tvList.getCount() > 0 && tvList.getCount() > index) {
            if (tvList != null && tvList.getSelectedView() == null) {
                tvList.setSelectionPos(index);
            }
        }

        // Leaving a catalog-tracked catch-up event for a different one saves the player's current
        // position as its progress.
        if (catalogAdapter != null && lastCatalogData != null && player != null && currentEvent != null && lastCatalogData.getEvent().equals(currentEvent) && !lastCatalogData.getEvent().equals(event)) {
            catalogAdapter.editItemLastWatched(lastCatalogData, player.getCurrentPosition());
            lastMs = 0;
        }
        // Catch-up of a past event on a hasCodProgram channel that is unlocked, or with all
        // channels unlocked, gets a last-watched catalog entry. That entry's stored progress
        // becomes the resume point lastMs; everything else starts at 0.
        if (selectedChannel != null && selectedChannel.hasCodProgram() && event != null && event.isPast() && (selectedChannel.isLocked() == false || Util.isUnLockedAllChannel(MainExoPlayerActivity.this))) {
            lastCatalogData = catalogAdapter.addItemLastWatched(selectedChannel, event);
            lastMs = lastCatalogData.getProgressLastWatchedMs();
        } else {
            lastMs = 0;
        }

        // Skips reloading when asked for the same channel instance, live, with disconnected 0, so
        // re-selecting the playing live channel keeps the running stream.
        if (!(currentChannel == selectedChannel && selectedEvent == null && disconnected == 0)) {
            // A channel without a stream link shows the no-subscription dialog instead.
            if (selectedChannel.getMovieLink() == null) {
                getOkDialog(null, getString(R.string.no_active_subscription));
                return;
            }
            // The controller starts enabled only for catch-up; live playback turns it back on
            // below once the source is set.
            playerView.setUseController(selectedEvent != null);
            if (retryTimer != null) {
                retryTimer.cancel();
            }
            current_position = 0;
            // An explicit non-empty link wins; otherwise a signed link is built for the event and
            // channel.
            final String mMovieLink = selectedMovieLink != null && !selectedMovieLink.isEmpty()
                    ? selectedMovieLink
                    : getMovieLink(event, selectedChannel);
            // currentChannel still holds the previous channel here, since it is reassigned only
            // below.
            if (event != null && event.isPast() && currentChannel != null && currentChannel.hasCodProgram()) {
                layoutTvCatchupIcon.setVisibility(View.VISIBLE);
            } else {
                layoutTvCatchupIcon.setVisibility(View.GONE);
            }

            try {
                // Commits the channel (the list instance when found) and the event; currentEvent
                // stays null for live.
                currentChannel = list != null && selectedChannel != null && idx > -1 && list.get(idx) != null ? list.get(idx) : selectedChannel;
                currentEvent = (isLive || event == null || (event != null && event.isCurrent() && event.getDate().equals(MainActivity.keyFormatter.format(new Date())))) ? null : event;
                changeSourceHLS(mMovieLink);
                // Live: the controller is enabled and the channel overlay is shown for 6 seconds.
                if (isLive) {
                    if(playerView != null){
                        playerView.setUseController(true);
                    }
                    layoutOnChannelChange.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (layoutOnChannelChange.getVisibility() == View.VISIBLE) {
                                layoutOnChannelChange.setVisibility(View.GONE);
                            }
                        }
                    }, 6000);
                }
                // Catch-up: the controller is shown at once, and when it later hides, focus
                // returns to root so the key map works.
                if (selectedEvent != null) {
                    playerView.setUseController(true);
                    playerView.showController();
                    showControls = 1;
                    playerView.setControllerVisibilityListener(new CustomPlayerControlView.VisibilityListener() {
                        @Override
                        public void onVisibilityChange(int visibility) {
                            if (visibility == View.GONE) {
                                root.requestFocus();
                            }
                        }
                    });
                }
                layoutTimeShiftButtonOnChannelChange.setVisibility(View.VISIBLE);
                layoutTimeShiftButton.setVisibility(View.VISIBLE);

                // A channel whose image id equals R.drawable.stop has its logo loaded from the
                // thumb URL into all three logo views; other channels use the drawable directly.
                if (selectedChannel.getImageId() == R.drawable.stop) {
                    ImageView imageViews[] = {logo, logoOnChannelChange, logoProgramDescription};
                    customImageLoader.loadImage(selectedChannel.getThumb(), imageViews);
                } else {
                    logo.setImageResource(selectedChannel.getImageId());
                    logoOnChannelChange.setImageResource(selectedChannel.getImageId());
                    logoProgramDescription.setImageResource(selectedChannel.getImageId());
                }

                // Tapping a title toggles its expanded state; the listeners are set anew on each
                // tune.
                eventTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (eventTitle.isExpanded()) {
                            eventTitle.collapse();
                        } else {
                            eventTitle.expand();
                        }
                    }
                });
                eventTitleOnChannelChange.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (eventTitleOnChannelChange.isExpanded()) {
                            eventTitleOnChannelChange.collapse();
                        } else {
                            eventTitleOnChannelChange.expand();
                        }
                    }
                });
                eventTitleProgramDescription.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (eventTitleProgramDescription.isExpanded()) {
                            eventTitleProgramDescription.collapse();
                        } else {
                            eventTitleProgramDescription.expand();
                        }
                    }
                });

                if (event == null) {
                    eventTitle.setText(selectedChannel.getName());
                    eventTitleOnChannelChange.setText(selectedChannel.getName());
                    eventTimeOnChannelChange.setText("");
                    eventTitleProgramDescription.setText(selectedChannel.getName());
                } else {
                    eventTitle.setText(event.getFullTitle());
                    eventTitleOnChannelChange.setText(event.getTitle());
                    eventTimeOnChannelChange.setText(event.getTimeEvent());
                    eventTitleProgramDescription.setText(event.getFullTitle());
                }

                textViewOnChannelChange.setText(selectedChannel.getName());

                MainActivity.epg.setCurrentChannel(currentChannel);
                MainActivity.epg.setCurrentEvent(currentEvent);
                MainActivity.epg.setLastCurrentChanel(currentChannel);
                MainActivity.epg.setLastCurrentEvent(event);
                // Re-derives index from the committed channel, keeping the old value when the
                // channel is not in list.
                if (index != -1) {
                    idx = searchChannelPositionInList(currentChannel);
                    index = idx == -1 ? index : idx;
                    if (tvList != null && tvList.getSelectedItem() == null) {
                        tvList.setSelectionPos(index);
                    }
                }

                // Shows the 1-based number padded to three digits: index 4 gives 005 and index 122
                // gives 123. From 1000 on, only the last three digits remain.
                if (index >= 0) {
                    String indexAsString = "00" + String.valueOf(index + 1);
                    indexAsString = indexAsString.substring(indexAsString.length() - 3, indexAsString.length());
                    numberOnChannelChange.setText(indexAsString);
                } else {
                    numberOnChannelChange.setText("");
                }
                if (programDescriptionTimer != null) {
                    programDescriptionTimer.cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the track selector, load control and renderers, and builds the shared player only
     * when none exists. It registers the listener that drives retries, statistics and playlist
     * advance, then attaches the player, timebar and touch handling to the views.
     */
    public void initPlayer() {
        BANDWIDTH_METER = new DefaultBandwidthMeter.Builder(this).build();
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);
        parametersBuilder = new DefaultTrackSelector.ParametersBuilder(this);
        // Prefers audio and text tracks tagged with the ISO 639-2 code bul.
        parametersBuilder.setPreferredTextLanguage("bul");
        parametersBuilder.setPreferredAudioLanguage("bul");
        trackSelector.setParameters(parametersBuilder);
        // Arrow keys on the timebar seek by 10 seconds.
        dTimebar.setKeyTimeIncrement(10000);
        // Buffer limits on playback time take priority over limits on byte size.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setPrioritizeTimeOverSizeThresholds(true).build();
        // Extension decoders are preferred over platform decoders when both are available.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

        // The player is reused when one already exists in the static field.
        if (player == null) {
            player = new SimpleExoPlayer.Builder(this, renderersFactory)
                    .setTrackSelector(trackSelector)
                    .setLoadControl(loadControl)
                    .setBandwidthMeter(BANDWIDTH_METER)
                    .build();
        }

        player.addListener(new Player.EventListener() {
            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }


            // Pausing closes the open statistics record through updateLastStatictics. Resuming
            // play, when the stored record has an event start, looks up that event (currentEvent
            // or an EPG lookup by start time). It checks the event's title against the stored name
            // before persisting the watch time and opening a new record.
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (!isPlaying && lastEventStats != null && lastEventStats.length() > 0) {
                    updateLastStatictics();
                }
                else if (isPlaying) {
                    try {
                        String ev_name = "";
                        long eventStart = 0;
                        if (lastEventStats != null && lastEventStats.length() > 0) {
                            ev_name = lastEventStats.getString("ev_name");
                            eventStart = lastEventStats.getLong("event_start");
                        }
                        if (eventStart > 0 && lastEventStats != null && lastEventStats.length() > 0) {
                            EPGEvent lastEvent = currentEvent;
                            if (lastEvent == null && currentChannel != null && MainActivity.epgController != null) {
                                lastEvent = MainActivity.epgController.getEvent(currentChannel.getId(), eventStart);
                            }
                            if (lastEvent != null && ev_name == lastEvent.getTitle()) {
                                updateStatsTime();
                                lastEventStatsOld = lastEvent != null ? lastEvent.getTitle() : null;
                                updateDataStatictics(lastEvent, currentChannel, isLive);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            // STATE_READY clears the error and retry state: isLoop, lastBreakMs, current_position,
            // the retry count and the link-refresh timer. It also hides the spinner and the
            // connection dialog and sets up the splash for streams without video.
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                switch (playbackState) {
                    case Player.STATE_READY:
                        isLoop = false;
                        isTransactionSafe = true;
                        spinner1.setVisibility(View.GONE);
                        lastBreakMs = 0;
                        if (dialogNoInternet != null && dialogNoInternet.isShowing()) {
                            if (playerNeedsPrepare) {
                                hideNetworkConnectionDialog();
                            } else {
                                dialogNoInternet.dismiss();
                            }
                        }
                        // Resets MainActivity's retry count, so a later failure gets fresh
                        // startTimer rounds.
                        MainActivity.setTimerCount(0);
                        if (MainActivity.getTimerUpdateMovieLink() != null) {
                            MainActivity.getTimerUpdateMovieLink().cancel();
                        }
                        current_position = 0;
                        // setRadioBg shows the channel splash when the ready stream has no video
                        // track.
                        if (playbackState == Player.STATE_READY) {
                            setRadioBg();
                        }
                        break;
                    case Player.STATE_ENDED:
                        // At the end of the last window, the following EPG event is played on the
                        // same channel.
                        if (player != null && player.getNextWindowIndex() == C.INDEX_UNSET) {
                            // Initiate re-prepare process.
                            changeChannelByPin(currentChannel, next_event, 1, true, null);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            // Each timeline change persists the watch time of the tracked event.
            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                updateStatsTime();
            }

            // When the playing window index rises above 0 and differs from the last one seen,
            // playback has moved to a later playlist item, such as one appended by
            // changeNextEvent. The UI then switches to next_event.
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                if (player != null && player.getCurrentWindowIndex() > 0 && lastCurrentIndex != player.getCurrentWindowIndex()) {
                    lastCurrentIndex = player.getCurrentWindowIndex();
                    if (next_event != null) {
                        updateCurrent(next_event);
                    }
                }
            }

            // On a playback error the controller is turned off, the spinner is shown and fragment
            // transactions pause. When online, the connection dialog is dismissed and startTimer
            // schedules a retune; when offline, the no-network dialog opens and connectivity
            // polling starts.
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                isTransactionSafe = false;
                if (playerView != null) {
                    playerView.setUseController(false);
                    playerView.hideController();
                }
                spinner1.setVisibility(View.VISIBLE);
                if (isConnected()) {
                    if (dialogNoInternet != null && dialogNoInternet.isShowing()) {
                        if (playerNeedsPrepare) {
                            hideNetworkConnectionDialog();
                        } else {
                            dialogNoInternet.dismiss();
                        }
                    }
                    startTimer();
                } else {
                    if (dialogNoInternet == null || (dialogNoInternet != null && !dialogNoInternet.isShowing())) {
                        openNetworkConnectionDialog();
                    }
                    runCheckConnection();
                }
                // Only the first error since the ready state records the break position, so
                // repeated errors keep the original spot.
                if (lastBreakMs == 0) {
                    lastBreakMs = player.getCurrentPosition();

                    // When currentEvent is null on a hasCodProgram channel, the controller's event
                    // is adopted so the break can be tied to it.
                    if (channel != null && channel.hasCodProgram() && currentEvent == null && playerView != null && playerView.getController() != null && playerView.getController().getEpgEvent() != null) {
                        currentEvent = playerView.getController().getEpgEvent();
                    }

                    // For a past event on an unlocked hasCodProgram channel, the break position
                    // becomes the catalog progress and playback is marked non-live. A channel
                    // without hasCodProgram drops the break position instead.
                    if (channel != null && channel.hasCodProgram() && currentEvent != null && currentEvent.isPast() && (channel.isLocked() == false || Util.isUnLockedAllChannel(MainExoPlayerActivity.this))) {
                        lastCatalogData = catalogAdapter.addItemLastWatched(channel, currentEvent);
                        lastCatalogData.setProgressLastWatchedMs(lastBreakMs);
                        lastMs = lastCatalogData.getProgressLastWatchedMs();
                        isLive = false;
                    } else if (channel != null && !channel.hasCodProgram()) {
                        lastMs = 0;
                        lastBreakMs = 0;
                    }
                }
            }
        });
        playerView.setPlayer(player);
        // RESIZE_MODE_FILL stretches the video to the view, ignoring its aspect ratio.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        if (playerView != null) {
            if (playerView.getController() != null)
                playerView.getController().setTrackSelector(trackSelector);
        }
        // Hides the controller when the player view's width changes to at most a third of the
        // screen width minus 150 px: on a 1920 px screen, 590 px or less.
        playerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                boolean layoutHasChanged = right - left != oldRight - oldLeft;
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                if (layoutHasChanged) {
                    if (right - left <= (screenWidth - 150) / 3) {
                        if (playerView.isControllerVisible())
                            playerView.hideController();
                    }
                }

            }
        });

        // Touches on the player, the spinner and root go to the gesture detector, whose result
        // decides whether the touch is consumed.
        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        spinner1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });

        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    /**
     * HTTP source with the app label in the user agent, default timeouts, and redirects between
     * http and https allowed.
     */
    private DataSource.Factory buildDataSourceFactory() {
        String userAgent = com.google.android.exoplayer2.util.Util.getUserAgent(this, getApplicationInfo().loadLabel(getPackageManager()).toString());
        return new DefaultHttpDataSourceFactory(userAgent, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
    }

    /**
     * Builds an HLS source for any item. TS extraction accepts non-IDR keyframes, CEA-608 captions
     * are exposed even when the playlist declares none, and CustomPolicy handles load errors.
     */
    public MediaSource prepareMediaSource(MediaItem mediaItem) {
        // Produces Extractor instances for parsing the media data.
        DefaultHlsExtractorFactory extractorsFactory = new DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES, true);
        // The error policy receives this activity.
        CustomPolicy customPolicy = new CustomPolicy(MainExoPlayerActivity.this);
        HlsMediaSource.Factory mediaSourceFactory = new HlsMediaSource.Factory(buildDataSourceFactory())
                .setPlaylistParserFactory(new DefaultHlsPlaylistParserFactory())
                .setExtractorFactory(extractorsFactory)
                .setLoadErrorHandlingPolicy(customPolicy);

        return mediaSourceFactory.createMediaSource(mediaItem);
    }

    /**
     * Builds the media item and HLS source for movie_link and prepares the shared player. A past
     * event is clipped to its EPG length and queues next_event, and a 403 on the previous attempt
     * makes this source a LoopingMediaSource. A break position resumes there; a catch-up resume
     * point above Constants.MIN_LAST_MS starts paused behind the resume dialog.
     */
    public void getExoPlayer(String movie_link, EPGEvent event) {
        // While the no-network state holds the player, no source is built.
        if(playerNeedsPrepare){
            return;
        }
        try {
            // The event falls back to currentEvent, then to the event airing now.
            event = event != null ? event : (currentEvent != null ? currentEvent : ((currentChannel != null && MainActivity.epgController != null) ? MainActivity.epgController.getCurrentEventToday(currentChannel) : null));

            // This is the MediaSource representing the media to be played.
            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
            // The clip ends at the EPG duration: a 90-minute event ends at 5,400,000 ms.
            if (event != null && event.isPast()) {
                mediaItemBuilder.setClipStartPositionMs(0L).setClipEndPositionMs(event.getDuration() * 60L * 1000L);
                next_event = (currentChannel != null && event != null && MainActivity.epgController != null) ? MainActivity.epgController.getNextEvent(currentChannel, event) : null;
            }

            // The MIME type is inferred from the URL's extension; a .m3u8 URL maps to the HLS
            // type.
            String mimeType = com.google.android.exoplayer2.util.Util.getAdaptiveMimeTypeForContentType(com.google.android.exoplayer2.util.Util.inferContentType(Uri.parse(movie_link), null));
            mediaItemBuilder
                    .setMediaMetadata(new MediaMetadata.Builder().setTitle(event != null ? event.getFullTitle() : "Provider TV ").build())
                    .setMimeType(mimeType);


            MediaItem mediaItem = mediaItemBuilder.setUri(movie_link).build();
            MediaSourceEventListener mediaSourceEventListener = new MediaSourceEventListener() {
                @Override
                public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                }

                // A completed load marks movie_link as the last working link and clears the error
                // and connection dialogs.
                @Override
                public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                    isLoop = false;
                    lastPlayerLink = movie_link;
                    if (dialogError != null && dialogError.isShowing()) {
                        hideDialogError();
                    }

                    if (dialogNoInternet != null && dialogNoInternet.isShowing()) {
                        if (playerNeedsPrepare) {
                            hideNetworkConnectionDialog();
                        } else {
                            dialogNoInternet.dismiss();
                        }
                    }
                }

                @Override
                public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                }

                // Reacts only to errors whose message contains Response code:, reading the number
                // that follows.
                @Override
                public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
                    if (error != null && error.getMessage() != null && !error.getMessage().isEmpty() && error.getMessage().contains("Response code:")) {
                        // substring(15) skips 15 characters, which for the message Response code:
                        // 403 leaves 403.
                        int code = Integer.valueOf(error.getMessage().substring(15, error.getMessage().length()));
                        if (lastPlayerLink != null && !lastPlayerLink.isEmpty() && movie_link != null && !movie_link.isEmpty()) {
                            // Compares the directories of the last working link and the failing
                            // link, ignoring case. .../ch1/index.m3u8 and .../ch2/index.m3u8
                            // differ, so a 403 there opens the coded-channel dialog.
                            String lPL = lastPlayerLink.substring(0, lastPlayerLink.lastIndexOf("/"));
                            String mL = movie_link.substring(0, movie_link.lastIndexOf("/"));
                            if (lPL.toLowerCase().trim().compareTo(mL.toLowerCase().trim()) != 0) {
                                if (code == 403) {
                                    openDialogError();
                                    isLoop = true;
                                }
                            }
                        }
                        // Any 403 makes the next getExoPlayer call wrap its source in a
                        // LoopingMediaSource.
                        if (code == 403) {
                            isLoop = true;
                        }
                    }
                }

                @Override
                public void onUpstreamDiscarded(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
                }

                @Override
                public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
                }
            };

            MediaSource mediaSource = prepareMediaSource(mediaItem);

            // A LoopingMediaSource with a count of 1 plays the source once, and the flag is
            // consumed here.
            if (isLoop) {
                mediaSource = new LoopingMediaSource(mediaSource, 1);
                isLoop = false;
            }

            // The listener's callbacks arrive through a Handler created on the calling thread.
            mediaSource.addEventListener(new Handler(), mediaSourceEventListener);

            // Posts statistics for the event about to play.
            updateStatictics(event, currentChannel, isLive);

            if (splashLayout != null) {
                splashLayout.setVisibility(View.GONE);
                if (splashAnimation != null && !splashAnimation.hasEnded()) {
                    splashText.clearAnimation();
                    splashImage.clearAnimation();
                }
            }
            playerView.setPlayer(player);
            // A recorded break position starts the new source at that position and plays at once.
            if (lastBreakMs > 0) {
                player.setMediaSource(mediaSource, lastBreakMs);
                player.prepare();
                player.setPlayWhenReady(true);
            } else {
                // A saved catch-up position beyond the minimum offers resume or restart, and
                // playback waits paused for that choice.
                if(lastMs > Constants.MIN_LAST_MS){
                    showDialogLastWatchedEvent();
                }
                // Live sources start at their default position (C.TIME_UNSET); catch-up sources
                // reset to the start of the clip.
                if (isLive) {
                    player.setMediaSource(mediaSource, C.TIME_UNSET);
                } else {
                    player.setMediaSource(mediaSource);
                }
                player.prepare();
                player.setPlayWhenReady(lastMs > Constants.MIN_LAST_MS ? false : true);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * Recreates the activity, then tunes list entry 0 when index is the last position, or
     * otherwise the entry at index itself, and resumes playback.
     */
    public void resetPlayer() {
        this.recreate();
        if (index == list.size() - 1) {
            changeChannelByPin(list.get(0),null,0, true, null);
        } else {
            changeChannelByPin(list.get(index),null,0, true, null);
        }
        player.setPlayWhenReady(true);

    }

    /**
     * Schedules a retune 9 seconds after an error while MainActivity's retry count is below 2. The
     * count rises after each retune runs, and STATE_READY resets it. The first round creates the
     * link-refresh timer; the second also starts a channel EPG refresh on that timer.
     */
    private void startTimer() {
        if (MainActivity.getTimerCount() < 2) {
            retryTimer = new Timer();
            channel = currentChannel == null ? channel : currentChannel;
            final Runnable mainRunnable = new Runnable() {
                @Override
                public void run() {
                    if (playerView != null) {
                        if (player != null && player.getPlayWhenReady() == false) {
                            player.setPlayWhenReady(true);
                        }
                        playerView.setVisibility(View.VISIBLE);
                        playerView.setPlayer(player);
                        String movie_link = null;
                        // Only the first round precomputes the link here; later rounds pass null
                        // and changeChannelByPin builds it itself.
                        if (MainActivity.getTimerCount() == 0 && channel != null) {
                            movie_link = getMovieLink(currentEvent, channel);
                        }
                        changeChannelByPin(channel, currentEvent != null && !currentEvent.isCurrent() ? currentEvent : null, 1, true, movie_link);
                        onOrientationChanged();
                    }
                    MainActivity.setTimerCount(MainActivity.getTimerCount() + 1);
                }
            };

            // The TimerTask runs on the timer's own thread, so the retune is handed to the UI
            // thread.
            retryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(mainRunnable);
                }
            }, 9000);

            if (MainActivity.getTimerCount() == 0) {
                MainActivity.setTimerUpdateMovieLink(new Timer());
            }
            if (MainActivity.getTimerCount() == 1) {
                final Handler handler = new Handler();
                final TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    GetEPG getEPG = new GetEPG(MainActivity.activity, true, channel.getId());
                                    getEPG.execute("https://api.provider-tv.example/" + "?token=" + (DemoUtil.TOKEN == null ? "" : DemoUtil.TOKEN) + "&device_uuid=" + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME + "&cmd=" + "tv");
                                } catch (Exception e) {

                                }
                            }
                        });
                    }
                };
                // Runs at once and then every 300,000 ms (5 minutes) until STATE_READY cancels the
                // timer.
                MainActivity.getTimerUpdateMovieLink().schedule(timerTask, 0, 300000);
            }
        }
    }

    /**
     * When the stored EPG date in MainActivity.isUpdateEpg differs from today, it re-checks the
     * login and waits for CheckActiveUser's result on this thread. A valid login fetches 7 days of
     * EPG; otherwise MainActivity is started and this activity finishes. Any exception also
     * finishes it.
     */
    private void updateEPG() {
        if (MainActivity.isUpdateEpg != null && !MainActivity.isUpdateEpg.equals(MainActivity.keyFormatter.format(new Date()))) {
            try {
                // Check login
                CheckActiveUser checkActiveUser = new CheckActiveUser(MainActivity.activity);
                // execute(...).get() blocks until the login task returns its Boolean.
                Boolean isUserLogin = (Boolean) checkActiveUser.execute("https://api.provider-tv.example/" + "?token=" + DemoUtil.TOKEN + "&user=" + MainActivity.DEVICE_UUID + "@provider-tv.example&password=" + MD5.getPasswort() + "&device_uuid=" + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME + "&mac=" + new LoginActivity().getMacAddress() + "&cmd=" + "login").get();
                if (isUserLogin) {
                    GetEPG getEPG = new GetEPG(MainActivity.activity, true, -1);
                    getEPG.execute("https://api.provider-tv.example/" + "?token=" + DemoUtil.TOKEN + "&device_uuid=" + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME + "&cmd=" + "tv" + "&vendor=" + "gnt" + "&prog_days=" + 7);
                } else {
                    MainExoPlayerActivity.this.startActivity(new Intent(MainExoPlayerActivity.this, MainActivity.class));
                    finish();
                }
            } catch (Exception e) {
                finish();
                e.printStackTrace();
            }
        }
    }


    /**
     * True when the package is installed and declares at least one exported activity; a missing
     * package gives false.
     */
    private boolean hasExportedActivity(String pack) {
        PackageManager PM = getBaseContext().getPackageManager();

        try {
            PackageInfo PI = PM.getPackageInfo(pack, PackageManager.GET_ACTIVITIES);

            ActivityInfo AI[] = PI.activities;

            for (ActivityInfo anAI : AI) {
                if (anAI.exported) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Opens the program guide. During catch-up it does nothing, and a locked channel with a listed
     * event and a visible list goes through the PIN dialog first. Returns true on every path.
     */
    public boolean clickShowTvProgram() {
        if (currentEvent != null && !isLive) {
            return true;
        } else {
            // Looks up the event airing now on the channel at index in list.
            EPGEvent event_tmp = (MainActivity.epgController != null && list != null && list.size() > 0) ? MainActivity.epgController.getCurrentEventToday(list.get(index)) : null;
            if (event_tmp != null && tvList.getVisibility() == View.VISIBLE) {

                if (list.get(MainExoPlayerActivity.index).isLocked() && !Util.isUnLockedAllChannel(MainExoPlayerActivity.this)) {
                    getUnlockChannelDialog(list.get(MainExoPlayerActivity.index), true, currentEvent);
                } else {
                    replaceFragment(tvProgramFragment);
                }

            } else {
                if (isTransactionSafe) {
                    replaceFragment(tvProgramFragment);
                }
            }
            return true;
        }
    }

    /**
     * Rebuilds list from today's EPG, filtered by genre when one is selected, and re-finds the
     * playing channel by id. It installs a new adapter and recomputes index, event and link. It
     * then re-arms future reminders, drops past ones, tracks the visible fragment and restores
     * focus.
     */
    public void updateDate() {
        int lastIndex = 0;
        if (tvList != null) {
            tvList.getSelectedItemId();
        }
        // Keeps the channel from before the rebuild for checkCurrentChannelChanging.
        EPGChannel channel = currentChannel;

        list = new ArrayList<EPGChannel>();

        try {
            if (tvList != null) {
                tvList.removeDragView();
            }
            if (MainActivity.epgDataToday != null && MainActivity.epgDataToday.size() > 0) {
                // A genre keeps only channels whose first type entry equals the genre name.
                if (selectedGenre > 0) {
                    Genres genre = MainActivity.genres.get(selectedGenre);
                    Set<EPGChannel> selectedChannels = MainActivity.epgDataToday.keySet();
                    for (EPGChannel channels : selectedChannels) {
                        if (channels.getType()[0].equals(genre.getName())) {
                            list.add(channels);
                        }
                    }
                } else {
                    list.addAll(MainActivity.epgDataToday.keySet());
                }

                // The previously playing channel is looked up in the new list by id. Under a genre
                // filter a miss gives -1, and the genre's first channel is taken instead.
                lastIndex = currentChannel != null ? Math.max(searchChannelPositionInList(currentChannel), 0) : 0;
                // An empty filtered list makes list.get throw; the outer catch then leaves the old
                // adapter and currentChannel in place.
                currentChannel = currentChannel != null ? list.get(lastIndex) : null;
                this.channel = currentChannel != null ? currentChannel : list.get(0);

                tvList.invalidate();
                // A fresh adapter is bound to the rebuilt list.
                ExoPlayerListAdapter listAdapter = new ExoPlayerListAdapter(this, MainExoPlayerActivity.this, R.layout.exoplayer_list_item_layout, list, eventTitle, logo, textViewOnChannelChange, eventTitleOnChannelChange, eventTimeOnChannelChange, logoOnChannelChange, eventTitleProgramDescription, logoProgramDescription, numberOnChannelChange, controlls);
                try {
                    adapter = listAdapter;
                    tvList.setAdapter(adapter);
                    tvList.setItemsCanFocus(true);
                    tvList.setFastScrollEnabled(true);
                    tvList.setFastScrollAlwaysVisible(true);
                    tvList.setDragEnabled(false);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        if (this.channel != null) {
            index = searchChannelPositionInList(this.channel);
            if (MainActivity.epgController != null) {
                // A catch-up event is looked up again by title in the refreshed EPG; a live one
                // stays null.
                currentEvent = currentEvent != null ? MainActivity.epgController.searchEventByTitle(this.channel, currentEvent) : null;
                EPGEvent event = (currentEvent != null && !isLive) ? currentEvent : MainActivity.epgController.getCurrentEventToday(currentChannel);
                // isLive follows the chosen event, defaulting to live when there is none, and the
                // link is rebuilt for that event.
                isLive = event != null ? event.isCurrent() : true;
                currentMovieLink = getMovieLink(event, this.channel);
                if (playerView != null) {
                    playerView.getController().setEpgChannel(currentChannel);
                }
                if (MainActivity.epg != null) {
                    MainActivity.epg.setLastCurrentEvent(event);
                    MainActivity.epg.setLastCurrentChanel(currentChannel);
                }
            }
        }
        activity = this;

        // Retunes when the previously playing channel is missing from the rebuilt list.
        checkCurrentChannelChanging(channel);

        // MainActivity.reminders is a ;-separated list whose entries split on _ into a channel id
        // and a start time in ms. Future entries get an RTC alarm; past ones are removed from the
        // string and from PREF_REMINDERS.
        if (MainActivity.reminders != null && !MainActivity.reminders.isEmpty() && MainActivity.reminders.length() > 0) {
            List<String> reminders = Arrays.asList(MainActivity.reminders.split(";"));
            List<String> listToModify = new ArrayList<>(reminders);
            for (String element : listToModify) {
                String[] evData = element.split("_", 0);
                long start = Long.valueOf(evData[1]);
                int requestCode = listToModify.indexOf(element);
                EPGChannel chnl = MainActivity.epg.getChannel(Long.valueOf(evData[0]));
                EPGEvent ev = MainActivity.epg.getEvent(Long.valueOf(evData[0]), start);
                if (chnl != null && ev != null) {
                    if (start > System.currentTimeMillis()) {
                        Intent intent = new Intent(activity, ReminderReceiver.class).setAction(element).putExtra("id", Integer.valueOf(requestCode)).putExtra("title", String.valueOf(ev.getFullTitle())).putExtra("channel_id", Long.valueOf(chnl.getId())).putExtra("start", Long.valueOf(ev.getStart()));
                        // The PendingIntent request code is the start time truncated to int; the
                        // action keeps two reminders with the same start time on separate alarms.
                        PendingIntent pendingIntent = Reminder.createPendingIntentGetBroadCast(activity, (int) ev.getStart(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager manager = (AlarmManager) activity.getSystemService(ALARM_SERVICE);
                        manager.set(AlarmManager.RTC, ev.getStart(), pendingIntent);
                    } else {
                        String reminderData = MainActivity.reminders.replace(element + ";", "");
                        prefs.edit().putString("PREF_REMINDERS", reminderData).apply();
                        MainActivity.reminders = reminderData;
                    }
                }
            }
        }


        // Only the first attached fragment is examined, and any attached fragment ends the method
        // before focus is restored. A visible program guide also gets epg.checkForNextDay() and
        // clears currentEvent.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TvProgramFragment && fragment.isVisible()) {//if fragment state is visible within activity
                if (fragment != tvProgramFragment) {
                    tvProgramFragment = (TvProgramFragment) fragment; // updates activity instance
                }
                epg = MainActivity.epg;
                epg.checkForNextDay();
                currentEvent = null;

            } else if (fragment instanceof MenuFragment && fragment.isVisible()) {
                if (fragment != menuFragment) {
                    menuFragment = (MenuFragment) fragment;
                }
            } else if (fragment instanceof CatalogFragment && fragment.isVisible()) {
                if (fragment != catalogFragment) {
                    catalogFragment = (CatalogFragment) fragment;
                }
            }
            return;
        }

        // Focus goes to the open channel list, then to a visible controller, otherwise to root.
        if(tvList != null && controlls.getVisibility() == View.VISIBLE){
            tvList.requestFocus();
            tvList.setSelectionPos(index);
        }
        else if(playerView != null && playerView.isControllerVisible()){
            playerView.requestFocus();
        }else{
            root.requestFocus();
        }

        // While the spinner shows with no fragment, no open list and no visible controller, focus
        // is forced onto root so keys still reach its listener.
        if (spinner1 != null && spinner1.getVisibility() == View.VISIBLE &&
                root != null && getSupportFragmentManager().getFragments().size() == 0 &&
                (tvList == null || controlls.getVisibility() != View.VISIBLE)
        ) {
            if ((playerView == null || !playerView.isControllerVisible())) {
                root.requestFocus();
            }
        }
    }

    /**
     * The fallback channel is tuned with disconnected = 1, so its stream is rebuilt; channels with
     * an id of 0 or below, or an empty list, are left alone.
     */
    private void checkCurrentChannelChanging(EPGChannel chnl) {
        // If the playing channel is no longer in the rebuilt list, tuning falls back to the
        // position search, which gives entry 0 (the -1 of a genre filter counts as 0).
        if (chnl != null && chnl.getId() > 0 && list != null && list.size() > 0) {
            EPGChannel chnlInList = checkCurrentChannelInList(chnl.getId());
            if (chnlInList == null) {
                int idx = chnl != null ? Math.max(searchChannelPositionInList(chnl), 0) : 0;
                changeChannelByPin(list.get(idx),null,1, true, null);
            }
        }
    }

    /**
     * Linear scan for a channel with the given id; returns null when absent, when list is empty,
     * or when id is not positive.
     */
    private EPGChannel checkCurrentChannelInList(long id) {
        EPGChannel result = null;
        if (list != null && list.size() > 0 && id > 0) {
            for (EPGChannel c : list) {
                if (c.getId() == id) {
                    return c;
                }
            }
        }
        return result;
    }


    /**
     * Drag-reorder callback: keeps index on the playing entry and saves the new order as ids in
     * PREF_CHANNELS_LIST.
     */
    public void swapList(int srcPosition, int dstPosition) {
        if (MainExoPlayerActivity.list != null) {
            if (prefs == null) {
                try {
                    prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                } catch (Exception e) {
                }
            }

            /* To check if this moving involves the currently selected item and if so,
             * change the selected item to wherever it got moved too*/
            if (MainExoPlayerActivity.index == srcPosition || MainExoPlayerActivity.index == dstPosition) {
                // Follows the moved entry: with index 3, moving 3 to 7 sets index 7, and moving 7
                // to 3 also sets index 7.
                MainExoPlayerActivity.index = MainExoPlayerActivity.index == srcPosition ? dstPosition : MainExoPlayerActivity.index == dstPosition ? srcPosition : MainExoPlayerActivity.index;
                MainExoPlayerActivity.currentChannel = channel = list.get(MainExoPlayerActivity.index);
            }
            // The saved string is written with commit only when non-empty.
            String listChannels = joinStringArray(MainExoPlayerActivity.list);
            if (listChannels != "" && !listChannels.isEmpty()) {
                prefs.edit().putString("PREF_CHANNELS_LIST", listChannels).commit();
            }
        }
    }

    /**
     * Joins channel ids with ;, so ids 12, 7 and 30 give 12;7;30; an empty or null list gives an
     * empty string.
     */
    private String joinStringArray(ArrayList<EPGChannel> list) {
        String listString = "";
        if (list != null && list.size() > 0) {
            for (EPGChannel s : list) {
                listString += s.getId() + ";";
            }

            if (listString != null && listString != "" && !listString.isEmpty() && String.valueOf(listString.charAt(listString.length() - 1)).equals(";")) {
                listString = listString.substring(0, listString.length() - 1);
            }
        }
        return listString;
    }

    /**
     * Puts focus on root when neither root nor a descendant holds it.
     */
    private void setRootRequestFocus() {
        if(root != null && !root.hasFocus()){
            root.requestFocus();
        }

        if (spinner1 != null && spinner1.getVisibility() == View.VISIBLE &&
                root != null && getSupportFragmentManager().getFragments().size() == 0 &&
                (tvList == null || controlls.getVisibility() != View.VISIBLE)
        ) {
            if ((playerView == null || !playerView.isControllerVisible())) {
                root.requestFocus();
            }
        }
    }

    /**
     * Uses the event's own date when set, otherwise the EPG's dateBack when available, else today,
     * formatted with MainActivity.keyFormatter.
     */
    private String getEventDate(EPGEvent event) {
        return event != null && event.getDate() != null ? event.getDate() : (MainActivity.keyFormatter.format(MainActivity.epg != null && EPG.dateBack != null ? MainActivity.getDateStringPatternFormat(EPG.dateBack, "yyyyMMdd") : new Date()));
    }

    /**
     * Builds the stream URL for the event, or for the event airing now, on chnl and signs it. Live
     * uses the channel link, and past events on hasCodProgram channels get a time-window link. It
     * also sets the splash to the channel name and loads the channel thumbnail into it.
     */
    private String getMovieLink(EPGEvent event, EPGChannel chnl) {
        event = event == null && MainActivity.epgController != null && chnl != null ? MainActivity.epgController.getCurrentEventToday(chnl) : event;
        boolean now = false;
        String movie_link = "";
        if (event != null) {
            String date = getEventDate(event);
            // now is true for events not yet past, which leaves the window open-ended.
            now = event != null && !event.isPast();
            String movie_link_old = chnl != null ? chnl.getMovieLink() : null;
            Date start_time = MainActivity.getDateStringPatternFormat(date + " " + event.getStartAsString(), "yyyyMMdd HH:mm");
            // Only hasCodProgram channels get a time-window link; others play the plain channel
            // link.
            if (chnl != null && chnl.hasCodProgram()) {
                try {
                    Date end_time = MainActivity.getDateStringPatternFormat(event.getDate() + " " + event.getEndAsString(), "yyyyMMdd HH:mm");
                    long duration_time = event.getDuration();
                    if (event.isFirst() && date != event.getDate() && start_time.getTime() < end_time.getTime()) {
                        duration_time = TimeUnit.MINUTES.convert(end_time.getTime() - start_time.getTime(), TimeUnit.MILLISECONDS);
                    }

                    if (chnl != null && chnl.getMovieLink() != "") {
                        // Drops the last 5 characters (.m3u8) and appends -start-length.m3u8.
                        // start is the event start minus Constants.BACK_LINK_MS, in seconds;
                        // length is now, or the duration in seconds minus 6. A 60-minute past
                        // event ends in -<start>-3594.m3u8.
                        movie_link =
                                chnl.getMovieLink()
                                        .substring(0, chnl.getMovieLink().length() - 5) +
                                        "-" + ((start_time.getTime() - Constants.BACK_LINK_MS) / 1000) + "-" + (now ? "now" : duration_time * 60 - 6) + ".m3u8";

                    }
                } catch (Exception e) {
                    // Any parsing failure falls back to the plain channel link.
                    movie_link = movie_link_old;
                }
            } else {
                movie_link = movie_link_old;
            }

        } else if (chnl != null) {
            movie_link = chnl.getMovieLink();
        }

        // Signing runs on live and catch-up links alike.
        movie_link = generateSecretMovieLink(movie_link);

        // The splash shows the thumbnail when Picasso loads it and the channel name when loading
        // fails.
        splashText.setText(chnl.getName());
        Picasso.with(getBaseContext()).load(chnl.getThumb()).into(splashImage, new Callback() {
            @Override
            public void onSuccess() {
                splashImage.setVisibility(View.VISIBLE);
                splashText.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                splashImage.setVisibility(View.GONE);
                splashText.setVisibility(View.VISIBLE);
            }
        });

        return movie_link;
    }

    /**
     * Appends a signed token to the URL. The last two path segments are kept as line and filename,
     * and a window from start to end seconds is set. A SHA-1 is taken over the segment, node IP,
     * window, key and a random nonce, and sent with the nonce and window. Any failure returns the
     * URL unchanged.
     */
    private String generateSecretMovieLink(String movie_link) {
        String result = movie_link;
        if (movie_link != null && !movie_link.isEmpty() && movie_link != "") {
            try {
                String[] urlLink = movie_link.split("/");
                if (urlLink != null && urlLink.length > 1) {
                    String filename = urlLink[urlLink.length - 1];
                    String line = urlLink[urlLink.length - 2];
                    // httpLink is everything before /line, located by the last occurrence of line
                    // in the URL.
                    String httpLink = movie_link.substring(0, movie_link.lastIndexOf(line) - 1);

                    String TS = DemoUtil.MOVIELINK_KEY;

                    long maxtime_segments = DemoUtil.MOVIELINK_HOURS;
                    String Node_Ip = DemoUtil.MOVIELINK_IP;
                    long diff = DemoUtil.MOVIELINK_SYNC;

                    // start is now in seconds minus DemoUtil.MOVIELINK_SYNC; end adds
                    // DemoUtil.MOVIELINK_HOURS to it as it stands.
                    long start = (new Date().getTime()) / 1000 - diff;
                    long end = maxtime_segments + start;
                    // A fresh 32-hex-character nonce is made for each signed link.
                    String imday = encrypt();

                    String to_crypt = line + Node_Ip + start + end + TS + imday;
                    // Token layout: the 40 hex characters of the SHA-1, then the nonce, end and
                    // start, joined by -.
                    to_crypt = new String(Hex.encodeHex(DigestUtils.sha1(to_crypt))) + "-" + imday + "-" + end + "-" + start;

                    // Result is httpLink/line/filename?token=...&remote= followed by the node IP;
                    // a URL with fewer than two segments is returned unchanged.
                    result = httpLink + "/" + line + "/" + filename + "?token=" + to_crypt + "&remote=" + Node_Ip;
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Returns 16 bytes from SecureRandom as 32 lowercase hex characters, or null if that throws.
     */
    public static String encrypt() {
        try {
            SecureRandom secureRandom = new SecureRandom();
            byte[] key = new byte[16];
            secureRandom.nextBytes(key);
            String decrypted = MainExoPlayerActivity.bytesToHex(key).toLowerCase();
            return decrypted;
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
    }

    /**
     * Two hex digits per byte, high nibble first: {0x0F, 0xA3} gives 0FA3, since 0xA3 >>> 4 is 10
     * (A) and 0xA3 & 0x0F is 3.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // & 0xFF turns the signed byte into 0..255, so 0xA3 gives 163 instead of -93.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Replaces the player's source with the event's stream starting at lastBreakMs, clipped to its
     * EPG length when past, then updates the UI through updateCurrent. Events that are neither
     * current nor past are ignored, and the player is not re-prepared here.
     */
    public void setMediaSource(EPGEvent event, long lastBreakMs) {
        if (event != null && (event.isCurrent() || event.isPast())) {
            String movie_link = getMovieLink(event, currentChannel);
            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
            if (event.isPast()) {
                mediaItemBuilder.setClipStartPositionMs(0);
                mediaItemBuilder.setClipEndPositionMs(event.getDuration() * 60L * 1000L);
            }
            MediaItem mediaItem = mediaItemBuilder.setUri(movie_link).build();
            MediaSource mediaSource = prepareMediaSource(mediaItem);
            player.setMediaSource(mediaSource, lastBreakMs);
            updateCurrent(event);
        }
    }

    /**
     * Appends the event's stream to the playlist, clipped when past, unless an item with the same
     * mediaId is already there, then posts statistics. onTracksChanged switches the UI once
     * playback reaches the new item.
     */
    public void changeNextEvent(EPGEvent event) {
        if (event != null && (event.isCurrent() || event.isPast())) {
            String movie_link = getMovieLink(event, currentChannel);

            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
            // A past follow-up event is clipped to its EPG length.
            if (event.isPast()) {
                mediaItemBuilder.setClipStartPositionMs(0);
                mediaItemBuilder.setClipEndPositionMs(event.getDuration() * 60L * 1000L);
            }

            MediaItem mediaItem = mediaItemBuilder.setUri(movie_link).build();


            if (!checkItemInPlaylist(mediaItem)) {
                player.addMediaSource(prepareMediaSource(mediaItem));
            }
            updateStatictics(event, currentChannel, isLive);
        }
    }

    /**
     * Scans the playlist for an item whose mediaId equals item's.
     */
    private boolean checkItemInPlaylist(MediaItem item) {
        if (player != null && player.getMediaItemCount() > 0 && item != null) {
            for (int i = 0; i < player.getMediaItemCount(); i++) {
                if (player.getMediaItemAt(i) != null && player.getMediaItemAt(i).mediaId.equals(item.mediaId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the channel list through the root click handler and allows drag reordering only
     * without a genre filter.
     */
    public void tvListShow() {
        onOrientationChanged();
        root.performClick();
        tvList.setDragEnabled(selectedGenre <= 0);
    }

    /**
     * Index of the channel with the same id in list. A miss, a null channel or an empty list gives
     * 0 without a genre filter and -1 with one.
     */
    private int searchChannelPositionInList(EPGChannel chnl) {
        int result = 0;
        if (list != null && list.size() > 0 && chnl != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId() == chnl.getId()) {
                    return i;
                }
            }
        }
        // The -1 case is why callers test idx > -1 before indexing list.
        return selectedGenre > 0 ? -1 : result; //default
    }


    /**
     * Binds the first adapter over list.
     */
    public void intiDraggable() {
        final ExoPlayerListAdapter listAdapter = new ExoPlayerListAdapter(this, MainExoPlayerActivity.this, R.layout.exoplayer_list_item_layout, list, eventTitle, logo, textViewOnChannelChange, eventTitleOnChannelChange, eventTimeOnChannelChange, logoOnChannelChange, eventTitleProgramDescription, logoProgramDescription, numberOnChannelChange, controlls);
        adapter = listAdapter;
        tvList.setAdapter(listAdapter);
        tvList.setItemsCanFocus(true);
        tvList.setFastScrollEnabled(true);
        tvList.setFastScrollAlwaysVisible(true);
    }

    /**
     * stop(true) also clears the playlist, unlike pause.
     */
    public void stopPlayer() {
        if (player != null) {
            player.stop(true);
        }
    }

    public void pausePlayer() {
        if (player != null) {
            player.pause();
        }
    }

    public void playPlayer() {
        if (player != null) {
            player.play();
        }
    }

    /**
     * Replaces the no-network dialog on the UI thread with a header-only dialog that has no
     * button.
     */
    private void openDialogNoInternet() {
        MainExoPlayerActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialogNoInternet != null) {
                    dialogNoInternet.dismiss();
                }
                dialogNoInternet = new Dialog(MainExoPlayerActivity.this);
                dialogNoInternet.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogNoInternet.setContentView(R.layout.ok_dialog);
                dialogNoInternet.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                dialogNoInternet.getWindow().setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                dialogNoInternet.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView dialogHeader = (TextView) dialogNoInternet.findViewById(R.id.header);
                TextView dialogBody = (TextView) dialogNoInternet.findViewById(R.id.body);

                dialogBody.setVisibility(View.GONE);
                dialogHeader.setText(R.string.device_not_connect);

                Button dialogButtonOk = (Button) dialogNoInternet.findViewById(R.id.ok);
                dialogButtonOk.setVisibility(View.GONE);
                if (dialogNoInternet != null && !isFinishing()) {
                    dialogNoInternet.show();
                }
            }
        });
    }


    /**
     * Asks whether to restart the catch-up event or continue at lastMs while the player waits
     * paused. Start over seeks to 0, Continue seeks to lastMs, and Back starts over and hides the
     * controller. Focus starts on Continue.
     */
    private void showDialogLastWatchedEvent() {
        final Dialog dialog = new Dialog(MainExoPlayerActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_ok_cancel1);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView dialogHeader = (TextView) dialog.findViewById(R.id.header);
        dialogHeader.setText("");
        dialogHeader.setVisibility(View.GONE);

        TextView dialogBody = (TextView) dialog.findViewById(R.id.body);
        dialogBody.setText("");
        dialogBody.setVisibility(View.GONE);

        LinearLayout lr = (LinearLayout) dialog.findViewById(R.id.buttons_container);
        lr.setVisibility(View.VISIBLE);

        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.67);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lr.getLayoutParams();
        params.width = width;

        lr.setLayoutParams(params);

        final Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialog_cancel);
        dialogButtonCancel.setText(getResources().getString(R.string.dialog_start_event));
        dialogButtonCancel.setVisibility(View.VISIBLE);
        dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.setPlayWhenReady(true);
                player.seekTo(0);
                dialog.dismiss();
            }
        });

        final Button dialogButtonOk = (Button) dialog.findViewById(R.id.dialog_next_event);
        dialogButtonOk.setText(getResources().getString(R.string.dialog_continue));
        dialogButtonCancel.setClickable(true);
        dialogButtonCancel.setFocusable(true);
        dialogButtonCancel.setFocusableInTouchMode(false);
        dialogButtonOk.setClickable(true);
        dialogButtonOk.setFocusable(true);
        dialogButtonOk.setFocusableInTouchMode(false);
        dialogButtonOk.setVisibility(View.VISIBLE);
        dialogButtonOk.requestFocus();
        dialogButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    player.setPlayWhenReady(true);
                    player.seekTo(lastMs);
                    dialog.dismiss();
                }
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                } else if (keyCode == KeyEvent.KEYCODE_BACK ) {
                    player.setPlayWhenReady(true);
                    player.seekTo(0);
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                    if (showControls == 1) {
                        playerView.hideController();
                        showControls = 0;
                        layoutOnChannelChange.setVisibility(View.GONE);
                    }
                    return true;
                }
                return false;
            }
        });

        // Uses the same non-focusable show sequence as open(), keeping the activity's system UI
        // flags.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        if (!isFinishing()) {
            dialog.show();
        }
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Shows the coded-channel message after 5 seconds when none is showing. A second call within
     * those 5 seconds schedules another build that dismisses the first dialog, so one dialog
     * remains.
     */
    public void openDialogError() {
        if (dialogError == null || !dialogError.isShowing()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialogError != null) {
                        dialogError.dismiss();
                    }
                    dialogError = new Dialog(MainExoPlayerActivity.this);
                    dialogError.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogError.setContentView(R.layout.ok_dialog);
                    dialogError.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    dialogError.getWindow().setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                    dialogError.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    Window window = dialogError.getWindow();
                    if (window != null) {
                        // The window stays non-focusable, so keys keep reaching the activity while
                        // the message shows.
                        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    }

                    TextView dialogHeader = (TextView) dialogError.findViewById(R.id.header);
                    TextView dialogBody = (TextView) dialogError.findViewById(R.id.body);

                    dialogBody.setVisibility(View.GONE);
                    dialogHeader.setText(R.string.channel_coded);

                    Button dialogButtonOk = (Button) dialogError.findViewById(R.id.ok);
                    dialogButtonOk.setVisibility(View.GONE);
                    if (dialogError != null && !isFinishing()) {
                        dialogError.show();
                    }
                }
            }, 5000);
        }
    }

    /**
     * Dismisses the coded-channel dialog only when it is showing.
     */
    public void hideDialogError() {
        if (dialogError != null && dialogError.isShowing()) {
            dialogError.dismiss();
        }
    }

    /**
     * Enters the offline state while the dialog is not already showing. For catch-up on a
     * hasCodProgram channel it saves the content position, never below 0. It sets
     * playerNeedsPrepare to hold getExoPlayer, pauses the player view, then shows the no-network
     * dialog.
     */
    public void openNetworkConnectionDialog() {
        if (dialogNoInternet == null || !dialogNoInternet.isShowing()) {
            if (player != null) {
                if (current_position == 0 && !isLive && currentChannel != null && currentChannel != null && currentChannel.hasCodProgram()) {
                    if(player != null) {
                        current_position = Math.max(0, player.getContentPosition());
                    }
                }
                playerNeedsPrepare = true;
                if (playerView != null) {
                    playerView.onPause();
                }
            }
            openDialogNoInternet();
        }
    }

    /**
     * Leaves the offline state by closing the dialog. While live with a recorded break position,
     * it retunes the channel with the controller's event, so playback resumes at the break.
     * playerNeedsPrepare and current_position are cleared at the end.
     */
    public void hideNetworkConnectionDialog() {
        if (dialogNoInternet != null && dialogNoInternet.isShowing()) {
            dialogNoInternet.dismiss();
            if (isLive) {
                playerNeedsPrepare = false;
                setFlagTrackChanged(false);

                if (lastBreakMs > 0) {
                    if (currentChannel != null && currentChannel.hasCodProgram()) {
                        if (playerView != null && playerView.getController() != null && playerView.getController().getEpgEvent() != null) {
                            currentEvent = playerView.getController().getEpgEvent();
                        }
                    }
                    String movie_link = null;
                    // Only the first retry round precomputes a catch-up link here; otherwise
                    // changeChannelByPin builds one.
                    if (MainActivity.getTimerCount() == 0 && currentChannel != null && currentChannel.hasCodProgram() && currentEvent != null) {
                        movie_link = getMovieLink(currentEvent, currentChannel);
                    }
                    changeChannelByPin(currentChannel, currentEvent, 1, true, movie_link);
                }
            }
            playerNeedsPrepare = false;
            current_position = 0;
        }
    }

    /**
     * Finishes the task's activities, then kills this process and exits.
     */
    private void exit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        } else {
            finish();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }


    /**
     * True for touch devices with telephony that report neither the TV nor the leanback feature.
     */
    public boolean checkDeviceIsMobile() {
        return this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) &&
                this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) &&
                !this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                &&
                !this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);

    }

    /**
     * Persists the watch time of the tracked event and remembers the title of the event now shown.
     * After Constants.STATS_TIME_MS it posts a statistics record for event, provided
     * lastEventStatsOld still holds that title, so an event left before the delay is not reported.
     */
    public void updateStatictics(EPGEvent event, EPGChannel chnl, boolean eventIsLive) {
        EPGEvent evP = currentEvent == null && chnl != null && MainActivity.epgController != null ? MainActivity.epgController.getCurrentEventToday(chnl) : currentEvent;
        final EPGEvent tmpEvent = evP;
        final EPGEvent finalEvent = event;
        final EPGChannel finalChannel = chnl;
        final boolean finalEventIsLive = eventIsLive;

        // The previous record's watch time is saved before the tracked title changes.
        updateStatsTime();
        lastEventStatsOld = evP != null ? evP.getTitle() : null;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    String ev_name1 = lastEventStats != null && lastEventStats.length() > 0 ? lastEventStats.getString("ev_name") : null;
                    if ((tmpEvent != null && ev_name1 != finalEvent.getTitle()) && lastEventStatsOld == finalEvent.getTitle()) {
                        updateDataStatictics(finalEvent, finalChannel, finalEventIsLive);
                    }
                } catch (Exception e) {
                }
            }
        }, Constants.STATS_TIME_MS);
    }

    /**
     * Posts a statistics record for event on chnl. start_watching is backdated by
     * Constants.STATS_TIME_MS, the delay after which records are posted. The previous record's id
     * and end time are sent as update_event and end_watching, and lastEventStats is then reset to
     * this event's name and start.
     */
    private void updateDataStatictics(EPGEvent event, EPGChannel chnl, boolean eventIsLive) {
        long start_watching = new Date().getTime() - Constants.STATS_TIME_MS;
        long update_event = 0, end_watching = 0;
        try {
            if (lastEventStats != null && lastEventStats.length() > 0) {
                update_event = lastEventStats.getLong("eventId");
                end_watching = lastEventStats.getLong("pos_end");
            }
            if (event != null) {
                lastEventStats = new JSONObject();
                lastEventStats.put("ev_name", event.getTitle());
                lastEventStats.put("event_start", event.getStart());
            }
        } catch (Exception e) {
        }

        // The request runs on a Statistics task tied to the static activity.
        Statistics statisticsCollector = new Statistics(activity, true);
        statisticsCollector.execute("https://stats.provider-tv.example/statistics/" + "?token=" + (DemoUtil.TOKEN != null ? DemoUtil.TOKEN : "") + "&user_id=" + userId + "&client_id=" + Constants.CLIENT_ID + "&device_type=3" + "&event_name=" + event.getFullTitle() + "&category_type=" + event.getCatalogType() + "&event_start=" + (event.getStart()) + "&event_end=" + (event.getEnd()) + "&event_start_str=" + (event.getStartAsString()) + "&event_end_str=" + (event.getEndAsString()) + "&event_date=" + (event.getDate()) + "&event_islive=" + (eventIsLive) + "&start_watching=" + start_watching + "&update_event=" + update_event + "&end_watching=" + end_watching + "&channel_id=" + chnl.getId() + "&channel_name=" + chnl.getName() + "&cmd=" + "statistics");
    }

    /**
     * When playback pauses, closes the open record with end_watching set to now, only if it has an
     * eventId above 0, then starts tracking the current or live event again.
     */
    private void updateLastStatictics() {
        long time = new Date().getTime();
        long update_event = 0;
        try {
            if (lastEventStats != null && lastEventStats.length() > 0) {
                update_event = lastEventStats.getLong("eventId");
            }
        } catch (Exception e) {
        }

        if (update_event > 0) {
            Statistics statisticsCollector = new Statistics(activity, true);
            statisticsCollector.execute("https://stats.provider-tv.example/statistics/" + "?token=" + DemoUtil.TOKEN + "&user_id=" + userId + "&client_id=" + Constants.CLIENT_ID + "&device_type=3" + "&update_event=" + update_event + "&end_watching=" + time + "&cmd=" + "update_statistics");
        }

        try {
            EPGEvent evP = currentEvent == null && currentChannel != null && MainActivity.epgController != null ? MainActivity.epgController.getCurrentEventToday(currentChannel) : currentEvent;
            if (evP != null) {
                lastEventStats = new JSONObject();
                lastEventStats.put("ev_name", evP.getTitle());
                lastEventStats.put("event_start", evP.getStart());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes now minus Constants.STATS_TIME_MS as pos_end into lastEventStats and saves it to
     * PREF_LAST_WATCHING_EV_STATS, which the next onCreate reports. This happens only after
     * lastEventStatsOld is compared with the stored event name; the time is returned either way.
     */
    private long updateStatsTime() {
        long time = new Date().getTime() - Constants.STATS_TIME_MS;

        if (lastEventStats != null && lastEventStats.length() > 0) {
            try {
                if (lastEventStatsOld == lastEventStats.getString("ev_name")) {
                    if (prefs == null) {
                        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    }

                    lastEventStats.put("pos_end", time);
                    prefs.edit().putString("PREF_LAST_WATCHING_EV_STATS", lastEventStats.toString()).apply();
                }
            } catch (Exception e) {
            }
        }
        return time;
    }

    /**
     * Builds a string of the form name/versionName (Linux;Android release) ExoPlayerLib/2.12.3,
     * with ? as the version when the package lookup fails.
     */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") " + "ExoPlayerLib/2.12.3";
    }

    /**
     * Shows the splash over a stream without video while its animation has not ended.
     */
    public void showSplashAnimation() {
        if(!checkVideo()) {
            if (splashLayout != null && splashLayout.getVisibility() == View.GONE && splashAnimation != null && !splashAnimation.hasEnded()) {
                splashLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True when the first format of any current track group has a MIME type containing video;
     * false for audio-only streams or when there is no player.
     */
    public boolean checkVideo(){
        if (player != null && player.getCurrentTrackGroups() != null) {
            for (int i = 0; i < player.getCurrentTrackGroups().length; i++) {
                Format format = player.getCurrentTrackGroups().get(i).getFormat(0);
                if (format != null && format.sampleMimeType != null && format.sampleMimeType != "" && !format.sampleMimeType.isEmpty() &&
                        format.sampleMimeType.contains("video")) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * For streams without video, shows the splash 250 ms later and animates whichever of the logo
     * or the name is visible. With video, it hides the splash and stops its animations.
     */
    private void setRadioBg() {
        if(!checkVideo()){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    splashLayout.setVisibility(View.VISIBLE);
                    if (splashImage.getVisibility() == View.GONE) {
                        splashText.startAnimation(splashAnimation);
                        splashImage.setVisibility(View.GONE);
                        splashImage.clearAnimation();
                    } else {
                        splashImage.startAnimation(splashAnimation);
                        splashText.setVisibility(View.GONE);
                        splashText.clearAnimation();
                    }
                }
            }, 250);

        } else {
            splashLayout.setVisibility(View.GONE);
            if (splashAnimation != null && !splashAnimation.hasEnded()) {
                splashText.clearAnimation();
                splashImage.clearAnimation();
            }
        }
    }
}
