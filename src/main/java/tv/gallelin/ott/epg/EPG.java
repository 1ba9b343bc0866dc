/*
 * Draws a scrollable TV guide grid on its own canvas: a fixed channel column with numbers and
 * logos, one row of timed event boxes per channel, a time bar with hour labels and a day name, and
 * a marker at the current time. Times map to x through mTimeOffset (now minus DAYS_BACK_MILLIS)
 * and mMillisPerPixel (four hours across the screen minus the channel column). Rows map to y
 * through a fixed pitch of row height plus margin, and getXFrom, getTimeFrom, getTopFrom and
 * getChannelPosition convert between these. The View scroll offset is moved by touch gestures,
 * DPAD keys and a Scroller whose position onDraw applies on each frame. Keys move a selection held
 * in currentChannel and currentEvent, whose neighbours are captured while events are drawn, and
 * selection changes, clicks and day changes are reported to an EPGClickListener. State is shared
 * with MainActivity through its statics, such as the selected day key, the reminders string and
 * the saved selection.
 */
package tv.gallelin.ott.epg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Scroller;

import androidx.core.content.ContextCompat;

import com.google.common.collect.Maps;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.login.MainActivity;
import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;
import tv.gallelin.ott.epg.misc.EPGUtil;
import tv.gallelin.ott.models.Constants;
import tv.gallelin.ott.services.CustomImageLoader;

public class EPG extends ViewGroup {

    public int getMTimeBarHeight() {
        return mTimeBarHeight;
    }

    /**
     * Delay in milliseconds before a held DPAD left or right fires mLongPressed; onKeyUp removes
     * the pending callback if the key comes up sooner.
     */
    private static final int DEFAULT_LONG_PRESS_TIMEOUT = 500;

    /**
     * Static, so shared by every instance. The constructor sets it to the time bar height in
     * pixels. getCurrentScrollY subtracts it from a row top so the selected row sits just under
     * the time bar, and DPAD right subtracts it from an event's x when scrolling.
     */
    public static int diff;

    public EPGEvent getCurrentEvent() {
        return currentEvent;
    }

    public EPGEvent getFirstVerticalEvent() {
        return firstVerticalEvent;
    }

    public void setCurrentEvent(EPGEvent currentEvent) {
        this.currentEvent = currentEvent;
    }

    public void setFirstVerticalEvent(EPGEvent firstVerticalEvent) {
        this.firstVerticalEvent = firstVerticalEvent;
    }

    public void setCurrentChannel(EPGChannel currentChannel) {
        this.currentChannel = currentChannel;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    private long lastTime;

    /**
     * Event whose middle time is carried into vertical DPAD moves, so moving up or down picks the
     * event on the new row that overlaps that time. Horizontal moves reset it to the new
     * selection, and up/down seed it from currentEvent when it is null.
     */
    private EPGEvent firstVerticalEvent;

    /**
     * Spacing of the time bar labels: one hour. These statics are public and mutable, so a change
     * reaches every instance and the scroll maths.
     */
    public static int TIME_LABEL_SPACING_MILLIS = 1000 * 60 * 60;
    /**
     * Amount of time that fits across the grid area: four hours. calculateMillisPerPixel divides
     * it by the screen width minus the channel column, and several scroll targets step back by it
     * or by half of it.
     */
    public static int HOURS_IN_VIEWPORT_MILLIS = 1000 * 60 * 60 * 4;
    public static int BOTTOM_PADDING = 30;

    /**
     * Minutes correction from the default time zone. The offset in whole hours (integer division)
     * is compared with 2. An offset of 3 hours gives (-62 * 60 + 60) * 1000 = -3,660,000 ms. An
     * offset of 1 or 2.5 hours gives 60,000 ms. It is evaluated once, when the class is loaded.
     */
    public static int back_millis = (MainActivity.default_timezone.getOffset(new Date().getTime()) / (60*60*1000) > 2 ? -62 : 0) * 60 * 1000 + 60 * 1000;
    /**
     * Span of the grid before now: six days (518,400,000 ms), plus MainActivity.getBack_millis(),
     * plus back_millis. calculatedBaseLine subtracts it from now to get the time at x = 0.
     * recalculateAndRedraw recomputes it.
     */
    public static long DAYS_BACK_MILLIS = ((60 * 60 * 24 * 6) * 1000L) + MainActivity.getBack_millis() + back_millis;
    /**
     * Span ahead: eight days minus DAYS_BACK_MILLIS plus back_millis. The two spans therefore add
     * to eight days plus back_millis, and MainActivity.getBack_millis() cancels out of the total.
     * The eight-day product is int arithmetic; 691,200,000 fits.
     */
    public static long DAYS_FORWARD_MILLIS = ((60 * 60 * 24 * 8) * 1000) - DAYS_BACK_MILLIS + back_millis;

    /**
     * Static, and lowered to 0 by the constructor on displays whose densityDpi equals
     * DENSITY_DEFAULT, which then applies to every instance.
     */
    private static int CHANNEL_BOTTOM_LINE_HEIGTH = 1;

    private EPGClickListener mClickListener;
    private EPGData epgData = null;
    private Bitmap epgPlay;

    private final Rect mDrawingRect;
    private final Rect mMeasuringRect;
    private final Rect mClipRect;
    private final Paint mPaint;
    private final Paint paint;
    private Paint paintFontIcon;
    private final GestureDetector mGestureDetector;
    /**
     * Static key of the selected day, parsed elsewhere with the pattern yyyyMMdd and set to today
     * in the constructor. drawEvents uses it to pick an initial currentEvent. getXPositionStart
     * compares it with today's key to choose where to scroll.
     */
    public static String dateBack;

    /**
     * Bitmap caches keyed by name or by resource id. drawChannelItem fills only the Integer map,
     * and clearEPGImageCache empties only the String map.
     */
    private final Map<String, Bitmap> mChannelImageCache;
    private final Map<Integer, Bitmap> mChannelImageCacheInt;
    /**
     * Picasso Targets still waiting for a bitmap, keyed like the caches. Holding them in a map
     * keeps them strongly reachable, since Picasso keeps only a weak reference to a Target.
     */
    private final Map<String, Target> mChannelImageTargetCache;
    private final Map<Integer, Target> mChannelImageTargetCacheInt;
    /**
     * Drives both flings and the programmatic scroll of recalculateAndRedraw; onDraw reads its
     * position each frame and applies it with scrollTo.
     */
    private final Scroller mScroller;

    private final int mEPGBackground;
    private final int mChannelLayoutMargin;
    private final int mChannelLayoutPadding;
    private final int mChannelLayoutHeight;
    private final int mChannelLayoutWidth;
    private final int mEpgLayoutBackground;
    private final int mChannelLayoutBackground;
    private final int mEventLayoutBackground;
    private final int mEventLayoutBackground1;
    private final int mEventLayoutBackground2;
    private final int mEventLayoutBackgroundCurrent;
    private final int mEventLayoutBackgroundCurrent1;
    private final int mEventLayoutBackgroundCurrent2;
    private final int mEventLayoutTextColor;
    private final int mEventLayoutTextColorCurrent;
    private Drawable drawableEventBg ;
    private Drawable drawableEpgBg ;
    private Drawable drawableChannelEpgBg ;
    private Drawable drawableEventCurrentBg ;
    private Drawable drawableEventChannelCurrentBg ;
    private Drawable drawableEpgTimebarDay ;

    /**
     * Colour of the thin trailing line drawn beside the now-marker.
     */
    private final int colorOpacity;
    private final int mEventLayoutTextSize;
    private final int mEventLayoutTimeSize;
    public final int mTimeBarHeight;
    private final int mTimeBarTextSize;
    private final int mTimeBarLineWidth;
    private final int channelCodeTextSize;
    private final boolean isAllowTimeBar;
    private final Paint fgPaintSel;
    private final Paint fgPaintSelBottom;
    private final Paint fgPaintSelBottomFull;

    /**
     * Size and margin, in pixels, of the square tested by calculateResetButtonHitArea.
     */
    private final int mResetButtonSize;
    private final int mResetButtonMargin;

    /**
     * Selected row and event for keyboard navigation. drawEvent highlights both, and
     * getCurrentChannel falls back to row 0 when no row is set.
     */
    private EPGChannel currentChannel;
    /**
     * Saved selection. A back or menu-style key copies it into currentChannel and currentEvent,
     * read through MainActivity.epg's getters.
     */
    private EPGChannel lastCurrentChanel;
    private EPGEvent currentEvent;
    private EPGEvent lastCurrentEvent;

    /**
     * Horizontal scale from calculateMillisPerPixel. Every time/x conversion divides or multiplies
     * by it, so it must be non-zero before any draw.
     */
    private long mMillisPerPixel;
    /**
     * Time at content x = 0, from calculatedBaseLine.
     */
    private long mTimeOffset;
    private int mMaxHorizontalScroll;
    private int mMaxVerticalScroll;

    /**
     * Time range at the left and right edges of the visible area. It is refreshed at the start of
     * each onDraw and read by the visibility checks and the time bar.
     */
    private long mTimeLowerBoundary;
    private long mTimeUpperBoundary;

    /**
     * Last x at which the now-marker was drawn.
     */
    private int lastTimeLinePos;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
    /**
     * Neighbours of currentEvent, captured while drawEvents walks the events. lastEvent is the
     * event visited just before, and as a field it carries over between rows and frames. DPAD left
     * and right move the selection to previousEvent and nextEvent.
     */
    private EPGEvent previousEvent;
    private EPGEvent lastEvent;
    private EPGEvent nextEvent;
    private CustomImageLoader customImageLoader;
    /**
     * Set when a day change is requested by a media key or a long press. While it is set, further
     * media rewind, previous, fast-forward and next keys are swallowed. Within this view only the
     * long-press runnable and the media keys set it, and only setBlockKey can clear it.
     */
    private boolean blockKey;
    private final int timeLineWidth;
    /**
     * Created with no looper argument, so it posts mLongPressed to the thread that built the view.
     */
    private Handler handlerLongPress;
    private Runnable mLongPressed;
    /**
     * Key code of the last key that onKeyDown acted on.
     */
    int lastKey;

    /**
     * Chains to the three-argument constructor, which already sets the time zone and the image
     * loader.
     */
    public EPG(Context context) {
        this(context, null);
        dateFormat.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
        customImageLoader = new CustomImageLoader(context);
    }

    public EPG(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        dateFormat.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
        customImageLoader = new CustomImageLoader(context);
    }

    public EPG(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dateFormat.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
        epgPlay = BitmapFactory.decodeResource(getResources(), R.drawable.epg_play);
        // ViewGroup skips onDraw by default; clearing this flag lets the grid paint itself.
        setWillNotDraw(false);
        // Runs before mChannelLayoutWidth is assigned, so this first scale divides by the full
        // screen width. getWidth() is still 0, so both boundaries equal mTimeOffset.
        // recalculateAndRedraw recomputes all of this once size and data are known.
        resetBoundaries();
        mDrawingRect = new Rect();
        mClipRect = new Rect();
        mMeasuringRect = new Rect();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timeLineWidth = getContext().getResources().getDimensionPixelSize(R.dimen.epg_time_line_width);
        // DENSITY_DEFAULT is 160 dpi.
        if ((getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_DEFAULT))
            CHANNEL_BOTTOM_LINE_HEIGTH = 0;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(timeLineWidth);
        paint.setColor(ContextCompat.getColor(context, R.color.time_lineColor_bottom));
        // Icon font for the catch-up and reminder glyphs. paintFontIcon is right-aligned, so the x
        // passed to drawText marks the glyph's right edge.
        Typeface font_awesome = Typeface.createFromAsset(getContext().getAssets(), "font/font_awesome.ttf");
        paintFontIcon = new Paint(mPaint);
        paintFontIcon.setTypeface(font_awesome);
        paintFontIcon.setColor(mPaint.getColor());
        paintFontIcon.setTextSize(getResources().getDimensionPixelSize(R.dimen.epg_event_layout_icon_text));
        paintFontIcon.setTextAlign(Paint.Align.RIGHT);
        // Touch input goes through OnGestureListener for taps, long presses, drags and flings.
        mGestureDetector = new GestureDetector(context, new OnGestureListener());
        mChannelImageCache = Maps.newHashMap();
        mChannelImageCacheInt = Maps.newHashMap();
        mChannelImageTargetCache = Maps.newHashMap();
        mChannelImageTargetCacheInt = Maps.newHashMap();
        mScroller = new Scroller(context);
        // A friction of 0.2 is well above the platform default, so flings slow down and stop
        // sooner.
        mScroller.setFriction(0.2f);
        mEPGBackground = ContextCompat.getColor(context, R.color.epg_background);
        mChannelLayoutMargin = getResources().getDimensionPixelSize(R.dimen.epg_channel_layout_margin);
        mChannelLayoutPadding = getResources().getDimensionPixelSize(R.dimen.epg_channel_layout_padding);
        mChannelLayoutHeight = getResources().getDimensionPixelSize(R.dimen.epg_channel_layout_height);
        mChannelLayoutWidth = getResources().getDimensionPixelSize(R.dimen.epg_channel_layout_width);
        mEpgLayoutBackground = ContextCompat.getColor(context, R.color.epg_background);
        mChannelLayoutBackground = ContextCompat.getColor(context, R.color.epg_channel_layout_background);
        mEventLayoutBackground = ContextCompat.getColor(context, R.color.epg_event_layout_background);
        mEventLayoutBackground1 = ContextCompat.getColor(context, R.color.epg_event_layout_background_1);
        mEventLayoutBackground2 = ContextCompat.getColor(context, R.color.epg_event_layout_background_2);
        mEventLayoutBackgroundCurrent = ContextCompat.getColor(context, R.color.epg_event_layout_background_current);
        mEventLayoutBackgroundCurrent1 = ContextCompat.getColor(context, R.color.epg_event_layout_background_current1);
        mEventLayoutBackgroundCurrent2 = ContextCompat.getColor(context, R.color.epg_event_layout_background_current2);
        mEventLayoutTextColor = ContextCompat.getColor(context, R.color.epg_event_layout_text);
        mEventLayoutTextColorCurrent = ContextCompat.getColor(context, R.color.epg_event_layout_text_current);
        drawableEventBg = ContextCompat.getDrawable(context, R.drawable.epg_gradient_box);
        drawableEpgBg = ContextCompat.getDrawable(context, R.drawable.epg_timebar);
        drawableChannelEpgBg = ContextCompat.getDrawable(context, R.drawable.epg_channel);
        drawableEventCurrentBg = ContextCompat.getDrawable(context, R.drawable.epg_gradient_current_box);
        drawableEventChannelCurrentBg= ContextCompat.getDrawable(context, R.drawable.epg_gradient_channel_current_box);
        drawableEpgTimebarDay = ContextCompat.getDrawable(context, R.drawable.epg_timebar_day);
        colorOpacity = getResources().getColor(R.color.colorOpacityPrimaryActive20);
        mEventLayoutTextSize = getResources().getDimensionPixelSize(R.dimen.epg_event_layout_text);
        mEventLayoutTimeSize = getResources().getDimensionPixelSize(R.dimen.epg_event_layout_time_text);
        mTimeBarHeight = getResources().getDimensionPixelSize(R.dimen.epg_time_bar_height);
        mTimeBarTextSize = getResources().getDimensionPixelSize(R.dimen.epg_time_bar_text);
        mTimeBarLineWidth = getResources().getDimensionPixelSize(R.dimen.epg_time_bar_line_width);
        channelCodeTextSize= getResources().getDimensionPixelSize(R.dimen.codeSize);
        isAllowTimeBar = false;
        fgPaintSel = new Paint();
        fgPaintSel.setColor(ContextCompat.getColor(context, R.color.time_lineColor));
        fgPaintSel.setStyle(Paint.Style.STROKE);
        fgPaintSel.setStrokeWidth(1.0f);

        fgPaintSelBottom = new Paint();
        fgPaintSelBottom.setColor(ContextCompat.getColor(context, R.color.time_lineColor_bottom1));
        fgPaintSelBottom.setStyle(Paint.Style.STROKE);
        fgPaintSelBottom.setStrokeWidth(5.0f);

        fgPaintSelBottomFull = new Paint();
        fgPaintSelBottomFull.setColor(ContextCompat.getColor(context, R.color.time_lineColor_bottom_full));
        fgPaintSelBottomFull.setStyle(Paint.Style.STROKE);
        fgPaintSelBottomFull.setStrokeWidth(5.0f);
        mResetButtonSize = getResources().getDimensionPixelSize(R.dimen.epg_reset_button_size);
        mResetButtonMargin = getResources().getDimensionPixelSize(R.dimen.epg_reset_button_margin);
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.outWidth = mResetButtonSize;
        bitmapOptions.outHeight = mResetButtonSize;
        customImageLoader = new CustomImageLoader(context);
        // Time bar height in pixels, truncated to int and stored in the static diff.
        diff = (int)getResources().getDimension(R.dimen.epg_time_bar_height);
        // The selected day starts as today.
        dateBack = MainActivity.keyFormatter.format(new Date());
        // currentEvent is still null here, so firstVerticalEvent stays null.
        firstVerticalEvent = currentEvent;
        setBlockKey(false);
        handlerLongPress = new Handler();
        // Fires DEFAULT_LONG_PRESS_TIMEOUT ms after a first DPAD left or right press unless
        // onKeyUp removes it. It then blocks the media day keys and asks the listener for a day
        // change.
        mLongPressed = new Runnable() {
            public void run() {
                if (mClickListener != null) {
                    setBlockKey(true);
                    mClickListener.onChangeDayLongPress();
                }
            }
        };
    }

    public EPGData getEpgData() {
        return epgData;
    }

    public EPGChannel getLastCurrentChanel() {
        return lastCurrentChanel;
    }

    public void setLastCurrentChanel(EPGChannel lastCurrentChanel) {
        this.lastCurrentChanel = lastCurrentChanel;
    }

    public EPGEvent getLastCurrentEvent() {
        return lastCurrentEvent;
    }

    public void setLastCurrentEvent(EPGEvent lastCurrentEvent) {
        this.lastCurrentEvent = lastCurrentEvent;
    }

    public boolean isBlockKey() {
        return blockKey;
    }

    public void setBlockKey(boolean blockKey) {
        this.blockKey = blockKey;
    }

    /**
     * There are no child views; everything is painted in onDraw, so there is nothing to place.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without data nothing is painted, not even the time bar.
        if (epgData == null || !epgData.hasData()) return;
        // Boundaries come first because drawEvents, drawTimebar and drawTimeLine test times
        // against them.
        mTimeLowerBoundary = getTimeFrom(getScrollX());
        mTimeUpperBoundary = getTimeFrom(getScrollX() + getWidth());
        final Rect drawingRect = mDrawingRect;
        drawingRect.left = getScrollX();
        drawingRect.top = getScrollY();
        drawingRect.right = drawingRect.left + getWidth();
        drawingRect.bottom = drawingRect.top + getHeight();
        // Layers are painted in order, so the time bar covers events scrolled under it and the
        // now-marker sits on top. The shared drawingRect is overwritten by each step, and each
        // step sets the fields it needs.
        drawChannelListItems(canvas, drawingRect);
        drawEvents(canvas, drawingRect);
        drawTimebar(canvas, drawingRect);
        drawTimeLine(canvas, drawingRect);
        // Advances an active fling or programmatic scroll. scrollTo invalidates the view when the
        // offset changes, which brings the next onDraw and the next step.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Width and height are only known now, so the scale, the limits and the start position are
        // recomputed.
        recalculateAndRedraw(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // All touch handling goes to the gesture detector, and its result decides whether the
        // event counts as handled.
        return mGestureDetector.onTouchEvent(ev);
    }

    /**
     * Strip of mChannelLayoutMargin − 1 pixels directly under the time bar, across the visible
     * width, in the bottom time line colour.
     */
    private void drawTimebarBottomStroke(Canvas canvas, Rect drawingRect) {
        drawingRect.left = getScrollX();
        drawingRect.top = getScrollY() + mTimeBarHeight;
        drawingRect.right = drawingRect.left + getWidth();
        drawingRect.bottom = drawingRect.top + mChannelLayoutMargin - 1;
        mPaint.setColor(fgPaintSelBottom.getColor());
        canvas.drawRect(drawingRect, mPaint);
    }

    /**
     * Time bar across the top of the visible area. It draws a background, hour labels and
     * hour/half-hour ticks clipped to the bar, then the day name over the channel column and a
     * stroke under the bar. Every coordinate is offset by the scroll, so the bar stays fixed while
     * the content moves.
     */
    private void drawTimebar(final Canvas canvas, final Rect drawingRect) {
        drawingRect.left = getScrollX();
        drawingRect.top = getScrollY();
        drawingRect.right = drawingRect.left + getWidth();
        drawingRect.bottom = drawingRect.top + mTimeBarHeight;
        mClipRect.left = getScrollX();
        mClipRect.top = getScrollY();
        mClipRect.right = getScrollX() + getWidth();
        mClipRect.bottom = mClipRect.top + mTimeBarHeight;
        // The clip keeps labels and ticks inside the bar; the restore below frees it before the
        // day indicator is drawn.
        canvas.save();
        canvas.clipRect(mClipRect);
        drawableEpgBg.setBounds(drawingRect.left, drawingRect.top, drawingRect.right, drawingRect.bottom);
        drawableEpgBg.draw(canvas);
        drawingRect.left = getScrollX() + mChannelLayoutWidth + mChannelLayoutMargin * 2;
        mPaint.setColor(mEventLayoutTextColor);
        mPaint.setTextSize(mTimeBarTextSize);
        final int halfHourMillis = TIME_LABEL_SPACING_MILLIS / 2;
        // Rounds the left-edge time to the nearest whole hour of epoch time by adding half an
        // hour, then dividing and multiplying by one hour. In a zone with a whole-hour offset,
        // 10:40 gives 11:00 and 10:20 gives 10:00. time1 does the same four hours later and bounds
        // the labels on the right.
        long time = (((mTimeLowerBoundary + halfHourMillis ) / TIME_LABEL_SPACING_MILLIS ) ) * TIME_LABEL_SPACING_MILLIS;
        long time1 = ( ((mTimeLowerBoundary + halfHourMillis + TIME_LABEL_SPACING_MILLIS*4) / TIME_LABEL_SPACING_MILLIS ) ) * TIME_LABEL_SPACING_MILLIS;
        // Five passes (4 h / 1 h + 1). Each label is drawn only when its x lies strictly after
        // time's x and more than 10 px before time1's x. For i = 0, time2 equals time, so that
        // pass draws nothing.
        for (int i = 0; i < (HOURS_IN_VIEWPORT_MILLIS / TIME_LABEL_SPACING_MILLIS) + 1; i++) {
            long time2 = ((mTimeLowerBoundary + TIME_LABEL_SPACING_MILLIS*i + halfHourMillis ) / TIME_LABEL_SPACING_MILLIS) * TIME_LABEL_SPACING_MILLIS;
            if (getXFrom(time) < getXFrom(time2) && getXFrom(time1) > getXFrom(time2) + 10)
                canvas.drawText(EPGUtil.getShortTime(time2), getXFrom(time2) + mChannelLayoutPadding / 2, drawingRect.top +
                        (drawingRect.bottom-drawingRect.top) / 2 + 5, mPaint);
        }
        // Ticks for each of four hours: a '|' at the hour and another at the midpoint to the next
        // hour. Each is shifted left by twice timeLineWidth, placed on the bar's bottom edge, and
        // subject to the same range tests as the labels.
        for (int i = 0; i < 4; i++) {
            long time2 = ((mTimeLowerBoundary + TIME_LABEL_SPACING_MILLIS*i + halfHourMillis ) / TIME_LABEL_SPACING_MILLIS) * TIME_LABEL_SPACING_MILLIS;
            long time3 = ((mTimeLowerBoundary + TIME_LABEL_SPACING_MILLIS*(i+1) + halfHourMillis ) / TIME_LABEL_SPACING_MILLIS) * TIME_LABEL_SPACING_MILLIS;
            mPaint.setColor(fgPaintSelBottom.getColor());
            if (getXFrom(time) < getXFrom(time2) - (timeLineWidth*2) && getXFrom(time1) > getXFrom(time2) + 10)
                canvas.drawText("|", getXFrom(time2) - (timeLineWidth*2), drawingRect.top + (drawingRect.bottom-drawingRect.top), mPaint);
            if (getXFrom(time) < getXFrom(time2) + ((getXFrom(time3)-getXFrom(time2))/2) - (timeLineWidth*2) && getXFrom(time1) > getXFrom(time2) + 10)
                canvas.drawText("|", getXFrom(time2) + ((getXFrom(time3)-getXFrom(time2))/2) - (timeLineWidth*2), drawingRect.top +
                        (drawingRect.bottom-drawingRect.top), mPaint);
        }
        // Both helpers reset drawingRect themselves, so the values the bar left in it do not
        // matter.
        canvas.restore();
        drawTimebarDayIndicator(canvas, drawingRect);
        drawTimebarBottomStroke(canvas, drawingRect);
    }

    /**
     * Box over the channel column of the time bar, holding the centred weekday name of the
     * left-edge time. The text baseline is the box centre plus half the text size.
     */
    private void drawTimebarDayIndicator(final Canvas canvas, final Rect drawingRect) {
        drawingRect.left = getScrollX();
        drawingRect.top = getScrollY();
        drawingRect.right = drawingRect.left + mChannelLayoutWidth;
        drawingRect.bottom = drawingRect.top + mTimeBarHeight;
        drawableEpgTimebarDay.setBounds(drawingRect.left, drawingRect.top, drawingRect.right, drawingRect.bottom);
        drawableEpgTimebarDay.draw(canvas);
        mPaint.setColor(mEventLayoutTextColor);
        mPaint.setTextSize(mTimeBarTextSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(EPGUtil.getWeekdayName(getContext(), mTimeLowerBoundary), drawingRect.left + (drawingRect.right - drawingRect.left) / 2,
                drawingRect.top + ((drawingRect.bottom - drawingRect.top) / 2) + mTimeBarTextSize/2, mPaint);
        // mPaint is shared, so the default left alignment is put back for later text.
        mPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Only forwards to the listener; nothing happens without one.
     */
    public void checkForNextDay() {
        if (mClickListener != null)
            mClickListener.onChangeDayToToday();
    }

    /**
     * Passes the day offset and tab position to the listener when one is set.
     */
    public void onChangeDayByOffset(final int daysOffset, final int tabPosition) {
        if (mClickListener != null)
            mClickListener.onChangeDayByOffset(daysOffset, tabPosition);
    }

    /**
     * Now-marker, drawn only while now lies in the visible time range. Its x is capped so it stays
     * left of the right edge by the channel column width, the padding and two margins.
     */
    private void drawTimeLine(Canvas canvas, Rect drawingRect) {
        final long now = System.currentTimeMillis();
        if (shouldDrawTimeLine(now)) {
            if (getXFrom(now) > (getXFrom(mTimeUpperBoundary) - mChannelLayoutWidth - mChannelLayoutPadding - mChannelLayoutMargin * 2)) {
                lastTimeLinePos = getXFrom(mTimeUpperBoundary) - mChannelLayoutWidth - mChannelLayoutPadding - mChannelLayoutMargin * 2;
            } else {
                lastTimeLinePos = getXFrom(now);
            }
            drawingRect.left = lastTimeLinePos;
            // Starts 15 px above the bottom of the time bar, so the triangle head overlaps it.
            drawingRect.top = getScrollY() + mTimeBarHeight - 15;
            drawingRect.right = drawingRect.left;
            drawingRect.bottom = drawingRect.top + getHeight();
            // Triangle head 16 px wide and 10 px tall, filled with the marker colour through
            // mPaint.
            Path p = new Path();
            p.moveTo(drawingRect.left - 1.1f, drawingRect.top + 10);
            p.lineTo(drawingRect.left - 8, drawingRect.top);
            p.lineTo(drawingRect.left + 8, drawingRect.top);
            p.lineTo(drawingRect.left + 1, drawingRect.top + 10);
            p.lineTo(drawingRect.left - 1.1f, drawingRect.top + 10);
            int color = fgPaintSel.getColor();
            mPaint.setColor(color);
            canvas.drawPath(p, mPaint);
            p = new Path();
            p.moveTo(drawingRect.left, drawingRect.top + 10);
            p.lineTo(drawingRect.left, drawingRect.bottom);
            fgPaintSel.setColor(color);
            fgPaintSel.setStrokeWidth(2.0f);
            canvas.drawPath(p, fgPaintSel);
            // Second line, 1 px wide and 1 px to the right, in colorOpacity, running from the
            // head's right corner down.
            p = new Path();
            p.moveTo(drawingRect.left + 9, drawingRect.top);
            p.lineTo(drawingRect.left + 1, drawingRect.top + 10);
            p.lineTo(drawingRect.left + 1, drawingRect.bottom);
            fgPaintSel.setColor(colorOpacity);
            fgPaintSel.setStrokeWidth(1.0f);
            canvas.drawPath(p, fgPaintSel);
            // fgPaintSel is shared state, so its colour is set back for the next frame; its stroke
            // width stays 1.
            fgPaintSel.setColor(color);
        }
    }

    /**
     * Draws each visible row's events inside a per-row clip and generates placeholder events for
     * rows that have none. The same walk keeps previousEvent and nextEvent in step with
     * currentEvent, so keyboard navigation depends on events having been drawn.
     */
    private void drawEvents(Canvas canvas, Rect drawingRect) {
        final int firstChannelPosition = getFirstVisibleChannelPosition();
        final int lastChannelPosition = getLastVisibleChannelPosition();
        for (int i = firstChannelPosition; i <= lastChannelPosition; i++) {
            // The clip excludes the channel column and 10 px at the right, and covers the row plus
            // both margins.
            mClipRect.left = getScrollX() + mChannelLayoutWidth;
            mClipRect.top = getTopFrom(i);
            mClipRect.right = getScrollX() + getWidth() - 10;
            mClipRect.bottom = mClipRect.top + mChannelLayoutHeight + mChannelLayoutMargin * 2;
            canvas.save();
            canvas.clipRect(mClipRect);
            List<EPGEvent> eventList = epgData.getEvents(i);
            // generateEPGData posts its work to run later, so the new events show up on a later
            // frame.
            if (eventList == null || eventList.size() == 0) {
                generateEPGData(i);
                eventList = epgData.getEvents(i);
            }
            if (eventList != null && eventList.size() > 0) {
                boolean hasVisibleEvent = false;
                for (EPGEvent event : eventList) {
                    // With no selection yet, the first event on the current row that isCurrentDate
                    // matches against the selected day becomes currentEvent.
                    if(i == getCurrentChannel().getPosition() && event.isCurrentDate(dateBack) && currentEvent == null) {
                        previousEvent = lastEvent;
                        currentEvent = event;
                    }
                    // lastEvent holds the event walked just before, so these two steps record the
                    // neighbours of currentEvent as the loop passes it.
                    if (currentEvent == event)
                        previousEvent = lastEvent;
                    if (lastEvent == currentEvent)
                        nextEvent = event;
                    lastEvent = event;
                    // Events are taken as time-ordered: once a visible event has been drawn, the
                    // first invisible one ends the row.
                    if (isEventVisible(event.getStart(), event.getEnd())) {
                        drawEvent(canvas, i, epgData.getChannel(i), event, drawingRect);
                        hasVisibleEvent = true;
                    } else if (hasVisibleEvent == true) {
                        break;
                    }
                }
            }
            canvas.restore();
        }
    }

    /**
     * One event box: a background chosen by selection, then a time range line and a title line,
     * with an optional right-aligned catch-up or reminder icon.
     */
    private void drawEvent(Canvas canvas, int position, EPGChannel channel, EPGEvent event, Rect drawingRect) {
        drawingRect = setEventDrawingRectangle(position, event.getStart(), event.getEnd(), drawingRect);
        final int eventTextColor = event == currentEvent ? mEventLayoutTextColorCurrent : mEventLayoutTextColor;
        // The selected event comes first, then other events on the selected row, then the plain
        // style.
        if (event == currentEvent) {
            drawableEventCurrentBg.setBounds(drawingRect.left, drawingRect.top, drawingRect.right, drawingRect.bottom);
            drawableEventCurrentBg.draw(canvas);
        } else if (position == currentChannel.getPosition()) {
            drawableEventChannelCurrentBg.setBounds(drawingRect.left, drawingRect.top, drawingRect.right, drawingRect.bottom);
            drawableEventChannelCurrentBg.draw(canvas);
        } else {
            drawableEventBg.setBounds(drawingRect.left, drawingRect.top, drawingRect.right, drawingRect.bottom);
            drawableEventBg.draw(canvas);
        }
        // Padding is taken off all four sides to form the text area.
        drawingRect.left += mChannelLayoutPadding;
        drawingRect.right -= mChannelLayoutPadding;
        drawingRect.top += mChannelLayoutPadding;
        drawingRect.bottom -= mChannelLayoutPadding;
        mPaint.setColor(eventTextColor);
        mPaint.setTextSize(mEventLayoutTextSize);
        mPaint.getTextBounds(event.getFullTitle(), 0, event.getFullTitle().length(), mMeasuringRect);
        // Lowers the text block to centre two lines: (H − 2T − P + 2P) / 2 with row height H, text
        // size T and padding P. With H = 100, T = 20 and P = 10 the offset is 35 px.
        drawingRect.top += (((mChannelLayoutHeight - (mEventLayoutTextSize * 2)) - mChannelLayoutPadding) + mChannelLayoutPadding*2)/2;

        int x = 0;
        boolean isPast = (event != null && event.isPast());
        // The catch-up glyph appears only for past events on channels with hasCodProgram, and only
        // when the text area is wider than 70 px. x reserves the glyph width plus three paddings,
        // so the time line ellipsizes before the glyph.
        if(isPast && channel.hasCodProgram() && drawingRect.width() > 70) {
            paintFontIcon.setColor(mPaint.getColor());
            canvas.drawText(getContext().getString(R.string.fa_catchup),drawingRect.right - paintFontIcon.getTextSize(),
                    drawingRect.top, paintFontIcon);
            x = (int)paintFontIcon.getTextSize() + mChannelLayoutPadding* 3;
        }

        // The reminder glyph appears when the shared MainActivity.reminders string contains this
        // event's key: channel id, underscore, start, semicolon, e.g. "42_3600;". It is drawn at
        // the same spot as the catch-up glyph and sets the same x.
        if( MainActivity.reminders != null && MainActivity.reminders != "" && !MainActivity.reminders.isEmpty() &&
                event != null && event.isReminder() && MainActivity.reminders.contains(String.valueOf(channel.getId()).concat("_").concat(String.valueOf(event.getStart())).concat(";"))
                && drawingRect.width() > 70 ) {
            paintFontIcon.setColor(mPaint.getColor());
            canvas.drawText(getContext().getString(R.string.fa_reminder),drawingRect.right - paintFontIcon.getTextSize(),
                    drawingRect.top, paintFontIcon);
            x = (int)paintFontIcon.getTextSize() + mChannelLayoutPadding* 3;
        }

        // The time range is ellipsized to the text width minus the reserved icon space and drawn
        // mChannelLayoutMargin below the adjusted top.
        canvas.drawText(TextUtils.ellipsize(event.getStartAsString() + " - " + event.getEndAsString(), new TextPaint(mPaint),
                drawingRect.width() - x, TextUtils.TruncateAt.END).toString(), drawingRect.left, drawingRect.top + mChannelLayoutMargin, mPaint);

        String title = event.getTitle();
        // The second line holds the title, one text size plus padding lower, ellipsized to the
        // full text width.
        drawingRect.top += mEventLayoutTextSize + mChannelLayoutPadding;
        canvas.drawText(TextUtils.ellipsize(title, new TextPaint(mPaint), drawingRect.width(),
                TextUtils.TruncateAt.END).toString(), drawingRect.left, drawingRect.top, mPaint);

    }

    /**
     * Selects row 0 on first use when nothing is selected; requires epgData to be set.
     */
    public EPGChannel getCurrentChannel() {
        if(currentChannel == null)
            currentChannel = epgData.getChannel(0);
        return  currentChannel;
    }

    /**
     * Box from start x to end x, 2 px short on the right and bottom so neighbouring boxes show a
     * gap. Its height is the row height plus one margin.
     */
    private Rect setEventDrawingRectangle(int position, long start, long end, Rect drawingRect) {
        drawingRect.left = getXFrom(start);
        drawingRect.top = getTopFrom(position);
        drawingRect.right = getXFrom(end) - 2;
        drawingRect.bottom = drawingRect.top + mChannelLayoutHeight + mChannelLayoutMargin - 2;
        return drawingRect;
    }

    /**
     * Covers the channel column with a fill, then draws each visible row's channel cell.
     */
    private void drawChannelListItems(Canvas canvas, Rect drawingRect) {
        mMeasuringRect.left = getScrollX();
        mMeasuringRect.top = getScrollY() + mTimeBarHeight;
        // drawingRect.left equals getScrollX() here, because onDraw set it just before.
        mMeasuringRect.right = drawingRect.left + mChannelLayoutWidth;
        mMeasuringRect.bottom = mMeasuringRect.top + getHeight();
        // A transparent fill with the default paint transfer mode leaves the pixels unchanged.
        mPaint.setColor(Color.TRANSPARENT);
        canvas.drawRect(mMeasuringRect, mPaint);
        final int firstChannelPosition = getFirstVisibleChannelPosition();
        final int lastChannelPosition = getLastVisibleChannelPosition();
        for (int i = firstChannelPosition; i <= lastChannelPosition; i++) {
            drawChannelItem(canvas, i, drawingRect);
        }
    }

    /**
     * Channel cell: a background drawable, an outline, a three-digit number and the logo.
     */
    private void drawChannelItem(Canvas canvas, int position, Rect drawingRect) {
        drawingRect.left = getScrollX();
        drawingRect.top = getTopFrom(position);
        drawingRect.right = drawingRect.left + mChannelLayoutWidth;
        drawingRect.bottom = drawingRect.top + mChannelLayoutHeight + mChannelLayoutMargin * 2;
        drawableChannelEpgBg.setBounds(drawingRect.left, drawingRect.top, drawingRect.right, drawingRect.bottom);
        drawableChannelEpgBg.draw(canvas);
        // paint is a stroke paint, so this draws the cell outline in the bottom time line colour.
        canvas.drawRect(drawingRect, paint);
        mPaint.setColor(mEventLayoutTextColor);
        mPaint.setTextSize(channelCodeTextSize);
        drawingRect.left += 35;
        drawingRect.top += mChannelLayoutPadding;
        drawingRect.right -= mChannelLayoutPadding + 20;
        drawingRect.bottom -= mChannelLayoutPadding;
        // Zero-pads to three digits by prefixing "00" and keeping the last three characters:
        // position 4 gives "005" and position 122 gives "123". From position 999 on, only the last
        // three digits show.
        String chNumber = "00" +  (position + 1);
        canvas.drawText(chNumber.substring(chNumber.length() - 3, chNumber.length()), drawingRect.left,
                drawingRect.top + mChannelLayoutPadding, mPaint);



        // Centre the channel logo horizontally below the channel number
        Bitmap channelImage = BitmapFactory.decodeResource(getResources(), epgData.getChannel(position).getImageId());
        // The logo goes one code text size plus a margin below the number's top, centred
        // horizontally: with a 200 px wide area and a 120 px image, left moves by 40. The bitmap
        // decoded just above is read here for its size and below as the requested load size.
        drawingRect.top += channelCodeTextSize + mChannelLayoutMargin;
        drawingRect.left += (drawingRect.width() - channelImage.getWidth()) / 2;
        drawingRect.right = drawingRect.left + channelImage.getWidth();


        // A cached bitmap is drawn at once; otherwise a load is started and this frame shows no
        // logo.
        if (mChannelImageCacheInt.containsKey(epgData.getChannel(position).getImageId())) {
            File file = new File(epgData.getChannel(position).getThumb());
            // For the R.drawable.stop id with a thumb whose file name is not "img", the thumb is
            // drawn through customImageLoader. If that throws, the cached bitmap is drawn instead.
            if(epgData.getChannel(position).getImageId() == R.drawable.stop && !file.getName().equals("img")) {
                try {
                    customImageLoader.loadImage(epgData.getChannel(position).getThumb(), canvas, drawingRect);
                } catch (Exception e) {
                    canvas.drawBitmap(mChannelImageCacheInt.get(epgData.getChannel(position).getImageId()), null, drawingRect, null);
                    e.printStackTrace();
                }
            } else {
                canvas.drawBitmap(mChannelImageCacheInt.get(epgData.getChannel(position).getImageId()), null, drawingRect, null);
            }
        } else {
            // At most one Target per image id is pending, and the map entry keeps it reachable
            // while Picasso loads.
            if (!mChannelImageTargetCacheInt.containsKey(epgData.getChannel(position).getImageId())) {
                mChannelImageTargetCacheInt.put(epgData.getChannel(position).getImageId(),
                        new Target() {
                            public void onBitmapFailed(Drawable errorDrawable) { }
                            public void onPrepareLoad(Drawable placeHolderDrawable) {}

                            // On load the bitmap is cached by image id, the view is redrawn so the
                            // logo appears, and the pending Target is dropped so a later miss can
                            // load again.
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                mChannelImageCacheInt.put(epgData.getChannel(position).getImageId(), bitmap);
                                redraw();
                                mChannelImageTargetCacheInt.remove(epgData.getChannel(position).getImageId());
                            }
                        });
                // Requests the bitmap at the decoded resource's size, or 0 × 0 if none was
                // decoded.
                int width = channelImage != null ? channelImage.getWidth() : 0;
                int height = channelImage != null ? channelImage.getHeight() : 0;
                EPGUtil.loadImageInto(getContext(), epgData.getChannel(position).getImageId(), width, height,
                        mChannelImageTargetCacheInt.get(epgData.getChannel(position).getImageId())
                );
            }
        }
    }

    /**
     * A half-open range: a now exactly at the right edge counts as outside.
     */
    private boolean shouldDrawTimeLine(long now) {
        return now >= mTimeLowerBoundary && now < mTimeUpperBoundary;
    }

    /**
     * True when the event overlaps the visible range, edges included: it starts inside, ends
     * inside, or spans the whole range.
     */
    private boolean isEventVisible(final long start, final long end) {
        return (start >= mTimeLowerBoundary && start <= mTimeUpperBoundary)
                || (end >= mTimeLowerBoundary && end <= mTimeUpperBoundary)
                || (start <= mTimeLowerBoundary && end >= mTimeUpperBoundary);
    }

    /**
     * Time at x = 0: now in the default zone minus DAYS_BACK_MILLIS. The int cast relies on that
     * span staying under about 24.8 days.
     */
    private long calculatedBaseLine() {
        return (LocalDateTime.now().toDateTime().minusMillis((int)DAYS_BACK_MILLIS).getMillis());
    }

    /**
     * Row at the top edge. With scrollY 220, margin 10, time bar 60 and a row pitch of 100 + 10,
     * (220 + 10 + 60) / 110 = 2. Negative results become 0.
     */
    private int getFirstVisibleChannelPosition() {
        int position = (getScrollY() + mChannelLayoutMargin + mTimeBarHeight)
                / (mChannelLayoutHeight + mChannelLayoutMargin);
        return position < 0 ? 0 : position;
    }

    /**
     * Adds the number of row pitches that fit in the height plus the time bar, then caps at the
     * last row. With no channels the result is -1, and the draw loops do nothing.
     */
    private int getLastVisibleChannelPosition() {
        final int channelCount = epgData.getChannelCount();
        final int screenHeight = getHeight();
        final int lastPosition = getFirstVisibleChannelPosition()
                + ((screenHeight + mTimeBarHeight) / (mChannelLayoutHeight + mChannelLayoutMargin));
        return lastPosition > channelCount - 1 ? channelCount - 1 : lastPosition;
    }

    /**
     * Scrollable width: the total span minus one viewport, in pixels. The two spans add to eight
     * days plus back_millis, so with back_millis = 60,000 and 9000 ms per pixel this is
     * (691,260,000 − 14,400,000) / 9000 = 75,206.
     */
    private void calculateMaxHorizontalScroll() {
        mMaxHorizontalScroll = (int) ((DAYS_BACK_MILLIS + DAYS_FORWARD_MILLIS - HOURS_IN_VIEWPORT_MILLIS) / mMillisPerPixel);
    }

    /**
     * Bottom of the last row minus the view height, or 0 when all rows fit.
     */
    private void calculateMaxVerticalScroll() {
        int max = getTopFrom(epgData.getChannelCount() - 1) + mChannelLayoutHeight;
        mMaxVerticalScroll = max < getHeight() ? 0 : max - getHeight();
    }

    /**
     * Content x of a time: pixels since mTimeOffset, plus the channel column and two margins. At
     * 9000 ms per pixel, a time 900,000 ms after the offset lands 100 px past that column.
     */
    public int getXFrom(long time) {
        return (int) ((time - mTimeOffset) / mMillisPerPixel) + mChannelLayoutMargin
                + mChannelLayoutWidth + mChannelLayoutMargin;
    }

    /**
     * Row top: one margin, then position row pitches of height plus margin, all below the time
     * bar.
     */
    public int getTopFrom(int position) {
        return mChannelLayoutMargin + (position * (mChannelLayoutHeight + mChannelLayoutMargin))
                + mTimeBarHeight;
    }

    /**
     * Time at content x. There is no channel column or margin term, so this is not the exact
     * inverse of getXFrom.
     */
    private long getTimeFrom(int x) {
        return x * mMillisPerPixel + mTimeOffset;
    }

    /**
     * Row under content y. With time bar 60, margin 10 and row pitch 110, y = 290 gives (290 − 60
     * + 10) / 110 = 2. It returns -1 only when there are no channels, and no upper bound is
     * applied.
     */
    private int getChannelPosition(int y) {
        int channelPosition = (y - mTimeBarHeight + mChannelLayoutMargin) / (mChannelLayoutHeight + mChannelLayoutMargin);
        return epgData.getChannelCount() == 0 ? -1 : channelPosition;
    }

    /**
     * Index of the first event whose start..end range, both ends inclusive, contains time, or -1.
     * At a boundary shared by two events, the earlier one wins.
     */
    public int getProgramPosition(int channelPosition, long time) {
        List<EPGEvent> events = epgData.getEvents(channelPosition);
        if (events != null) {
            for (int i = 0; i < events.size(); i++) {
                EPGEvent event = events.get(i);
                if (event.getStart() <= time && event.getEnd() >= time) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same search as getProgramPosition over a list the caller supplies.
     */
    public int getProgramPositionInArray(ArrayList<EPGEvent> events, long time) {
        if (events != null) {
            for (int i = 0; i < events.size(); i++) {
                EPGEvent event = events.get(i);
                if (event.getStart() <= time && event.getEnd() >= time) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Four hours over the screen width minus the channel column, by integer division: 14,400,000 /
     * (1920 − 320) = 9000 ms per pixel. It uses the display width, not the view's width.
     */
    private long calculateMillisPerPixel() {
        return HOURS_IN_VIEWPORT_MILLIS
                / (getResources().getDisplayMetrics().widthPixels - mChannelLayoutWidth);
    }

    /**
     * Initial scroll x: the current clock time on the selected day, then 590 px to its left,
     * clamped.
     */
    private int getXPositionStart() {
        long dateStart = 0L;
        long dateToday = 0L;
        // If either parse fails, the values not yet set stay 0.
        try {
            dateStart = MainActivity.getDateStringPatternFormat(dateBack, "yyyyMMdd").getTime();
            dateToday = MainActivity.keyFormatter.parse(MainActivity.keyFormatter.format(new Date())).getTime();
        }catch (Exception e){

        }
        // When dateBack is set and is not today's key, the target is the start of the dateBack day
        // plus (now floored to the minute − the start of today as keyFormatter parses it), i.e.
        // the same clock time on that day. Otherwise the target is now.
        final int xPosition = getXFrom(dateBack != null && ( dateBack == null || ! dateBack.equals(MainActivity.keyFormatter.format(new Date()))) ?
                dateStart + (DateTime.now().minuteOfDay().roundFloorCopy().getMillis()) - dateToday : System.currentTimeMillis());
        // With a maximum of 75,206: x = 3000 gives 2410, x = 400 gives 590, and x = 75,000 gives
        // the maximum.
        if (xPosition >= 590 && xPosition < mMaxHorizontalScroll - 590)
            return xPosition - 590;
        else if(mMaxHorizontalScroll - 590 <= xPosition)
            return mMaxHorizontalScroll;
        else
            return 590;
    }

    /**
     * mMillisPerPixel is set first because getTimeFrom uses it. onDraw refreshes the boundaries
     * again.
     */
    private void resetBoundaries() {
        mMillisPerPixel = calculateMillisPerPixel();
        mTimeOffset = calculatedBaseLine();
        mTimeLowerBoundary = getTimeFrom(0);
        mTimeUpperBoundary = getTimeFrom(getWidth());
    }

    /**
     * Grid area in unscrolled view coordinates: right of the channel column, below the time bar,
     * down to the lesser of the view height and the total row height. It returns the shared
     * mMeasuringRect, so the next hit-area call overwrites it.
     */
    private Rect calculateProgramsHitArea() {
        final int channels = epgData.getChannelCount() * (mChannelLayoutHeight + mChannelLayoutMargin);
        mMeasuringRect.top = mTimeBarHeight;
        mMeasuringRect.bottom = channels >= getHeight() ? getHeight() : channels;
        mMeasuringRect.left = mChannelLayoutWidth;
        mMeasuringRect.right = getWidth();
        return mMeasuringRect;
    }

    /**
     * Channel column counterpart of calculateProgramsHitArea, also returning the shared
     * mMeasuringRect.
     */
    private Rect calculateChannelsHitArea() {
        final int channels = epgData.getChannelCount() * (mChannelLayoutHeight + mChannelLayoutMargin);
        mMeasuringRect.top = mTimeBarHeight;
        mMeasuringRect.bottom = channels >= getHeight() ? getHeight() : channels;
        mMeasuringRect.left = 0;
        mMeasuringRect.right = mChannelLayoutWidth;
        return mMeasuringRect;
    }

    /**
     * Square in the bottom-right corner of the visible area, in scrolled content coordinates,
     * inset by the margin.
     */
    private Rect calculateResetButtonHitArea() {
        // The top and the left are set relative to the current navigation position
        mMeasuringRect.top = getScrollY() + getHeight() - mResetButtonSize - mResetButtonMargin;
        mMeasuringRect.bottom = mMeasuringRect.top + mResetButtonSize;
        mMeasuringRect.left = getScrollX() + getWidth() - mResetButtonSize - mResetButtonMargin;
        mMeasuringRect.right = mMeasuringRect.left + mResetButtonSize;
        return mMeasuringRect;
    }

    public void setEPGClickListener(EPGClickListener epgClickListener) {
        mClickListener = epgClickListener;
    }

    /**
     * Storing data redraws but does not recompute the scale or the scroll; recalculateAndRedraw
     * does that.
     */
    public void setEPGData(EPGData epgData) {
        this.epgData = epgData;
        redraw();
    }

    /**
     * Recomputes the day spans, scale, scroll limits and a target x, then starts a scroll there.
     * forceScrollToBaseLine makes it a 600 ms animation instead of a jump at the next draw.
     */
    public void recalculateAndRedraw(boolean forceScrollToBaseLine) {
        // The spans are refreshed before the data check, so they change even when there is nothing
        // to draw.
        DAYS_BACK_MILLIS = ((60 * 60 * 24 * 6) * 1000L) + MainActivity.getBack_millis() + back_millis;
        DAYS_FORWARD_MILLIS = ((60 * 60 * 24 * 8) * 1000) - DAYS_BACK_MILLIS + back_millis;
        if (epgData == null || !epgData.hasData()) return;
        resetBoundaries();
        calculateMaxVerticalScroll();
        calculateMaxHorizontalScroll();
        int scrollToX = getXPositionStart();
        // When isUpdateEpg is not today's key, an x below 590 or at or past the maximum snaps to 0
        // or to the maximum. The view also jumps to the selected event through scrollCurrentEvent.
        if (MainActivity.isUpdateEpg == null || !MainActivity.isUpdateEpg.equals(MainActivity.keyFormatter.format(new Date()))) {
            if (scrollToX < 590 || scrollToX >= mMaxHorizontalScroll)
                scrollToX = mMaxHorizontalScroll <= scrollToX ? mMaxHorizontalScroll : 0;
            scrollCurrentEvent();
        }
        int current = getScrollY();
        // Keeps the current vertical offset, except that within about a row of the bottom it snaps
        // to mMaxVerticalScroll.
        int scrollToY =  mMaxVerticalScroll <= getScrollY() + (mChannelLayoutHeight - mChannelLayoutMargin) ? mMaxVerticalScroll : current;
        // The scroller's y starts at scrollToY with no vertical delta, so y moves there at the
        // next draw, while x goes from the current offset to scrollToX. With duration 0, the first
        // computeScrollOffset already lands on the target.
        mScroller.startScroll(getScrollX(), scrollToY,
                scrollToX - getScrollX(), 0, forceScrollToBaseLine ? 600 : 0);
        redraw();
    }

    /**
     * invalidate repaints; requestLayout is also issued, though onLayout places nothing.
     */
    public void redraw() {
        invalidate();
        requestLayout();
    }

    /**
     * Clears only the String-keyed bitmap cache.
     */
    public void clearEPGImageCache() {
        mChannelImageCache.clear();
    }

    /**
     * Returns the event on row position that overlaps time, or null. When one is found, that row
     * also becomes currentChannel. Nothing happens without a listener or for position -1.
     */
    public  EPGEvent getVerticalEvent(long time, int  scroll, int position ) {
        EPGEvent event = null;
        if (position != -1 && mClickListener != null) {
            int programPosition = getProgramPosition(position, time);
            if (programPosition != -1) {
                currentChannel = epgData.getChannel(position);
                event = epgData.getEvent(position, programPosition);
            }
        }
        return event;
    }

    /**
     * Releasing DPAD left or right before the timeout cancels the pending long-press day change.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ||
                event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if(handlerLongPress != null) {
                handlerLongPress.removeCallbacks(mLongPressed);
            }
        }
        return super.onKeyUp(keyCode, event);
    }
    /**
     * Key navigation. Media keys change the day, DPAD left/right move along the selected row, DPAD
     * up/down move between rows at the anchor time, and centre opens the selected event. Back and
     * menu-style keys restore the saved selection and release focus. Several branches call
     * mClickListener without a null check, so a listener must be set.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While blockKey is set, the media day keys are consumed without effect.
        if (blockKey && (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT))
            return true;
        // Rewind or previous asks for the previous day; fast-forward or next asks for the
        // following day. Both set blockKey first.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            setBlockKey(true);
            mClickListener.onChangeDay("left");
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
            setBlockKey(true);
            mClickListener.onChangeDay("right");
        }
        if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ||
                event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // A held DPAD left/right arms the long-press day change only when isUpdateEpg equals
            // today's key, once per press (not on its key repeats). onKeyUp cancels it if the key
            // is released within DEFAULT_LONG_PRESS_TIMEOUT.
            if(event.getRepeatCount() == 0 && MainActivity.isUpdateEpg != null && MainActivity.isUpdateEpg.equals(MainActivity.keyFormatter.format(new Date()))) {
                handlerLongPress.postDelayed(mLongPressed, DEFAULT_LONG_PRESS_TIMEOUT);
            }
            // Requires the selected row to have at least one event; its first and last events mark
            // the edges of movement.
            List<EPGEvent> eventList = epgData.getEvents(currentChannel.getPosition());
            EPGEvent firstChannelEvent = eventList.get(0);
            EPGEvent lastChannelEvent = eventList.get(eventList.size() - 1);
            if (currentEvent != null) {
                if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // At the row's first event, or without a known neighbour, the key is returned
                    // unhandled.
                    if (currentEvent == firstChannelEvent)
                        return false;
                    if (previousEvent == null)
                        return false;
                    currentEvent = previousEvent;
                    // currentEvent now equals previousEvent, so this checks whether the new
                    // selection is visible. If it is not, the view scrolls to put its start 590 px
                    // from the left, or to 0 when its start minus two hours falls left of x = 590.
                    // If it is visible, only that second case scrolls.
                    if(currentEvent != null && !isEventVisible(previousEvent.getStart(), currentEvent.getEnd())) {
                        if (getXFrom(currentEvent.getStart() - HOURS_IN_VIEWPORT_MILLIS/2) < 590)
                            scrollTo(0, getScrollY());
                        else
                            scrollTo(getXFrom(currentEvent.getStart()) - 590, getScrollY());
                    } else if (currentEvent != null && isEventVisible(currentEvent.getStart(), currentEvent.getEnd())) {
                        if (getXFrom(currentEvent.getStart() - HOURS_IN_VIEWPORT_MILLIS / 2) < 590)
                            scrollTo(0, getScrollY());
                    }
                    redraw();
                    // Horizontal moves reset the vertical anchor to the new selection and notify
                    // the listener.
                    firstVerticalEvent = currentEvent;
                    mClickListener.onChangeCurrentEvent(currentChannel,firstVerticalEvent);
                } else {
                    // At the row's last event the key is returned unhandled; otherwise nextEvent
                    // from the last draw becomes the selection.
                    if(currentEvent == lastChannelEvent)
                        return false;
                    currentEvent = nextEvent;
                    if(currentEvent != null) {
                        // If the new selection is not visible, the view scrolls to the maximum
                        // when its end is at or beyond it, and otherwise puts its start diff px
                        // from the left. If it is visible, the view scrolls back to 0 for the
                        // row's first event, or to the maximum when its end reaches it.
                        if(currentEvent != null && !isEventVisible(nextEvent.getStart(), currentEvent.getEnd())) {
                            if (mMaxHorizontalScroll <= getXFrom(currentEvent.getEnd()))
                                scrollTo(mMaxHorizontalScroll, getScrollY());
                            else
                                scrollTo(getXFrom(currentEvent.getStart()) - diff, getScrollY());
                        }
                        else if(currentEvent != null && isEventVisible(currentEvent.getStart(), currentEvent.getEnd()))
                            if(getScrollX() > 0 && currentEvent.isFirst())
                                scrollTo(0, getScrollY());
                            else if (mMaxHorizontalScroll <= getXFrom(currentEvent.getEnd()))
                                scrollTo(mMaxHorizontalScroll, getScrollY());
                        redraw();
                        firstVerticalEvent = currentEvent;
                        mClickListener.onChangeCurrentEvent(currentChannel,firstVerticalEvent);
                    }
                }
            }
        }
        else if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                // The anchor time is the middle of firstVerticalEvent: an event from 20:00 to
                // 21:00 gives 20:30. It stays fixed across repeated up/down moves, so the column
                // does not drift. Without an anchor event, scrollX + 590 is used.
                firstVerticalEvent = firstVerticalEvent != null ? firstVerticalEvent : currentEvent;
                long time = 0;
                if (firstVerticalEvent != null)
                    time = firstVerticalEvent.getStart() + ((firstVerticalEvent.getEnd() - firstVerticalEvent.getStart())/2);
                else
                    time = getScrollX() + 590;
                // Moves down only if a row exists below.
                if(currentChannel.getPosition() < epgData.getChannelCount() -1) {
                    // From rows 0 and 1 the selection moves without scrolling. From row 2 on, the
                    // view scrolls one row pitch, or only the rest of the way when near the
                    // bottom.
                    int lastPosition = (currentChannel.getPosition() > 1 ? 1 : 0);
                    int channelPosition = currentChannel.getPosition() + 1;
                    if (lastPosition > 0) {
                        int height = (mMaxVerticalScroll < getScrollY() + (mChannelLayoutHeight -mChannelLayoutMargin) ?
                                (mMaxVerticalScroll - getScrollY())  : (mChannelLayoutHeight + mChannelLayoutMargin));
                        scrollBy(0, height);
                        // If the new row has no event at the anchor time, currentEvent becomes
                        // null and currentChannel stays unchanged.
                        currentEvent = getVerticalEvent(time, height, channelPosition);
                    }else {
                        currentEvent = getVerticalEvent(time,  channelPosition * mChannelLayoutHeight + diff, channelPosition);
                    }
                    redraw();
                    mClickListener.onChangeCurrentEvent(currentChannel, currentEvent);
                }
        }
        else if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            firstVerticalEvent = firstVerticalEvent != null ? firstVerticalEvent : currentEvent;
            long time = 0;
            if (firstVerticalEvent != null)
                time = firstVerticalEvent.getStart() + ((firstVerticalEvent.getEnd() - firstVerticalEvent.getStart())/2);
            else
                time = getScrollX() + 590;
            // Moves to the row above, staying on row 0 at the top.
            if(currentChannel.getPosition() >= 0 && currentChannel.getPosition() <=  epgData.getChannelCount() - 1) {
                int lastPosition = 0;
                int channelPosition = currentChannel.getPosition() > lastPosition ? currentChannel.getPosition() - 1 : lastPosition;
                if (channelPosition <= epgData.getChannelCount() - 1) {
                    // Scrolls back to 0 when within one row height minus margin of the top, and
                    // otherwise up one row pitch.
                    int height = (getScrollY() <=  ((mChannelLayoutHeight -mChannelLayoutMargin)) ?
                            (-getScrollY())  : -(mChannelLayoutHeight + mChannelLayoutMargin));
                    scrollBy(0, height);
                    currentEvent = getVerticalEvent(time, height, channelPosition);
                } else {
                    currentEvent = getVerticalEvent(time, currentChannel.getPosition() * mChannelLayoutHeight + diff, channelPosition);
                }
                redraw();
                mClickListener.onChangeCurrentEvent(currentChannel, currentEvent);
            }
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK  ||
                event.getKeyCode() == KeyEvent.KEYCODE_PROG_RED  ||
                event.getKeyCode() == KeyEvent.KEYCODE_B  ||
                event.getKeyCode() == KeyEvent.KEYCODE_GUIDE  ||
                event.getKeyCode() == KeyEvent.KEYCODE_X   ||
                event.getKeyCode() == KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU   ||
                event.getKeyCode() == KeyEvent.KEYCODE_TV_CONTENTS_MENU  ||
                event.getKeyCode() == KeyEvent.KEYCODE_MENU     ||
                event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_TOP_MENU    ||
                event.getKeyCode() == KeyEvent.KEYCODE_TV_INPUT_HDMI_1  ||
                event.getKeyCode() == KeyEvent.KEYCODE_TV_TELETEXT) {

            // Restores the selection saved on MainActivity.epg, if there is one, then releases
            // focus.
            if (MainActivity.epg != null && MainActivity.epg.getLastCurrentChanel() != null) {
                currentEvent = MainActivity.epg.getLastCurrentEvent();
                currentChannel = MainActivity.epg.getLastCurrentChanel();
            }
            clearFocus();
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)
        {
           // Reports the selected row and event as clicked; either may be null.
           mClickListener.onEventClicked(currentChannel, currentEvent);
        }
        // Keys this view does not act on (volume and the like) go on to the default handling.
        else if (keyCode != KeyEvent.KEYCODE_MEDIA_REWIND && keyCode != KeyEvent.KEYCODE_MEDIA_PREVIOUS
                && keyCode != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD && keyCode != KeyEvent.KEYCODE_MEDIA_NEXT)
            return super.onKeyDown(keyCode, event);

        // Only keys that reach this point are recorded.
        lastKey = keyCode;
        // The keys acted on above are reported as handled.
        return true;
    }

    /**
     * Scroll y that puts the current row just below the time bar (row top minus diff), or
     * mMaxVerticalScroll when the view is within a row of the bottom.
     */
    private int getCurrentScrollY() {
        int scrollY = getTopFrom(getCurrentChannel().getPosition()) - diff;
        return mMaxVerticalScroll < getScrollY() + (mChannelLayoutHeight -mChannelLayoutMargin) ?
                mMaxVerticalScroll  : scrollY;
    }

    /**
     * Scrolls at once, with no animation, so the selected event and row come into view.
     */
    public void scrollCurrentEvent() {
        int scrollX =  getScrollX();
        if(currentEvent != null) {
            // The target x is the x of the event start minus four hours, and scrollXEnd is found
            // the same way from its end. If the start target is below 590, or scrollXEnd is at
            // least the maximum plus that target, x becomes 590 when the maximum exceeds
            // scrollXEnd and the maximum otherwise.
            scrollX  = getXFrom(currentEvent.getStart() - HOURS_IN_VIEWPORT_MILLIS);
            long scrollXEnd =  getXFrom(currentEvent.getEnd()-HOURS_IN_VIEWPORT_MILLIS);
            if (scrollX < 590 || mMaxHorizontalScroll + scrollX <= scrollXEnd)
                scrollX  = mMaxHorizontalScroll > scrollXEnd ? 590 : mMaxHorizontalScroll;
        }
        // Rows past 1 use getCurrentScrollY. Rows 0 and 1 go to the top, since getTopFrom(0) −
        // mTimeBarHeight equals one margin.
        scrollTo(scrollX , getCurrentChannel().getPosition() > 1 ? getCurrentScrollY() : getTopFrom(0)-mTimeBarHeight);
    }

    /**
     * Returns the first event on the current row whose date equals dateKey and that isCurrentDate
     * reports as current for it, or null.
     */
    public  EPGEvent getCurrentEventDate(String dateKey ) {
        if(epgData != null) {
           List<EPGEvent> listEvent = epgData.getEvents(getCurrentChannel().getPosition());
            if (listEvent == null || listEvent.size() <= 0) return null;
            for (EPGEvent event : listEvent) {
                if (event.getDate().equals(dateKey) && event.isCurrentDate(dateKey))
                    return event;
            }
        }
        return null;
    }

    /**
     * Looks up the channel's list in MainActivity.epgDataToday and returns its first event that
     * isCurrent reports as current, or null.
     */
    public  EPGEvent getCurrentEventDate(String dateKey, EPGChannel ch) {
        if(MainActivity.epgDataToday != null) {
            List<EPGEvent> listEvent = MainActivity.epgDataToday.get(ch);
            if (listEvent == null || listEvent.size() <= 0) return null;
            for (EPGEvent event : listEvent) {
                if (event.isCurrent())
                    return event;
            }
        }
        return null;
    }

    /**
     * Shifts x by one day in pixels, with no clamping: at 9000 ms per pixel, 86,400,000 / 9000 =
     * 9600 px. A scroll of 0 leaves x unchanged.
     */
    public void scrollByOneDay(int scroll) {
        int x = 0;
        int scrollX =  getScrollX();
        if (scroll > 0 )
            x = (int)(DateUtils.DAY_IN_MILLIS/mMillisPerPixel);
        else if (scroll < 0)
            x = (int)(-DateUtils.DAY_IN_MILLIS/mMillisPerPixel);
        scrollTo(scrollX + x, getScrollY());
    }

    /**
     * Notifies the listener first, then positions the view as scrollCurrentEvent does, but for
     * epgEvent and with rows 0 and 1 keeping the current y. recalculateAndRedraw then recomputes
     * the limits and starts its own scroll, which takes effect on the next draw.
     */
    public void changeCurrentEvent(EPGChannel epgChannel, EPGEvent epgEvent) {
        mClickListener.onChangeCurrentEvent(epgChannel, epgEvent);
        int scrollX =  getScrollX();
        if(epgEvent != null) {
            scrollX  = getXFrom(epgEvent.getStart() - HOURS_IN_VIEWPORT_MILLIS);
            long scrollXEnd =  getXFrom(epgEvent.getEnd()-HOURS_IN_VIEWPORT_MILLIS);
            if (scrollX < 590 || mMaxHorizontalScroll + scrollX <= scrollXEnd)
                scrollX  = mMaxHorizontalScroll > scrollXEnd ? 590 : mMaxHorizontalScroll;
        }
        scrollTo(scrollX , getCurrentChannel().getPosition() > 1 ? getCurrentScrollY() : getScrollY());
        recalculateAndRedraw(false);
    }

    public boolean hasEPGData() {
        return (epgData != null && epgData.hasData()) ;
    }

    /**
     * Returns the event on the given channel id that ends exactly at start, the one right before
     * it, or null.
     */
    public EPGEvent prevEvent(long idChannel, long start) {
        if (epgData != null && epgData.hasData()) {
            List<EPGEvent> events = epgData.getEvents(idChannel);
            if (events != null && events.size() > 0) {
                for (EPGEvent event : events) {
                    if (event.getEnd() == start)
                        return event;
                }
            }
        }
        return null;
    }

    /**
     * Returns the event that starts exactly at start, or null; this is the same match getEvent
     * uses.
     */
    public EPGEvent nextEvent(long idChannel, long start) {
        if (epgData != null && epgData.hasData()) {
            List<EPGEvent> events = epgData.getEvents(idChannel);
            if (events != null && events.size() > 0) {
                for (EPGEvent event : events) {
                    if (event.getStart() == start)
                        return event;
                }
            }
        }
        return null;
    }

    public EPGEvent getEvent(long idChannel, long start) {
        if (epgData != null && epgData.hasData()) {
            List<EPGEvent> events = epgData.getEvents(idChannel);
            if (events != null && events.size() > 0) {
                for (EPGEvent event : events) {
                    if (event.getStart() == start)
                        return event;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first event on the channel whose title equals the given event's title;
     * TextUtils.equals treats two nulls as equal.
     */
    public EPGEvent searchEventByTitle(EPGChannel ch, EPGEvent epgEvent) {
        if (epgData != null && epgData.hasData()) {
            List<EPGEvent> events = epgData.getEvents(ch.getId());
            if (events != null && events.size() > 0) {
                for (EPGEvent event : events) {
                    if (TextUtils.equals(event.getTitle(), epgEvent.getTitle()))
                        return event;
                }
            }
        }
        return null;
    }

    /**
     * Returns null until data with content is set.
     */
    public EPGChannel getChannel(long idChannel) {
        if (epgData != null && epgData.hasData()) {
            return epgData.getChannel(idChannel);
        }
        return null;
    }

    public static int getDiff() {
        return diff;
    }
    /**
     * Eight day keys, oldest first. i runs from 6 down to -1 into index 6 − i, so index 0 is six
     * days ago, index 6 is today and index 7 is tomorrow. Days are stepped in fixed 24-hour spans.
     */
    public String[] getProgramDays() {
        String[] events = new String[8];
        String date = "";
        for (int i = 6; i >= -1 ; i--) {
            date = MainActivity.getDateFormat(new Date(new Date().getTime() - (i *( 24*60*60*1000) )), "yyyyMMdd");
            events[Math.abs(6-i)] = date;
        }
        return events;
    }

    /**
     * Parses a day key and an HH:mm time into epoch seconds, not milliseconds. On a parse error it
     * returns 0.
     */
    private long convertTime(String date, String dateString, Long lastTime )
    {
        long timestamp = 0;
        Date currentDate = null;
        try {
            currentDate = MainActivity.getDateStringPatternFormat( dateString + " " + date,
                    "yyyyMMdd HH:mm");
            // When lastTime is given and non-negative and the parsed time is earlier than it, the
            // same clock time on the next day is used instead.
            if(lastTime != null && lastTime >= 0 && ( currentDate.getTime() < lastTime || currentDate.equals("00:00"))) {
                Date dt = new Date();
                try {
                    dt = MainActivity.getDateStringPatternFormat(dateString, "yyyyMMdd");
                }catch (Exception e){}
                dt = new Date(dt.getTime() + 24*60*60*1000);
                currentDate = MainActivity.getDateStringPatternFormat( MainActivity.keyFormatter.format(dt) + " " + date,
                        "yyyyMMdd HH:mm");
            }
            timestamp = currentDate.getTime()/1000;

        }catch (Exception e){ e.printStackTrace();}
        return timestamp;
    }

    /**
     * Fills row pos with 192 one-hour placeholder events, 24 for each of the eight getProgramDays
     * days, titled with the channel name. The work is posted to the view thread's handler and runs
     * after the current draw, so every draw that still finds the row empty posts again.
     */
    private void generateEPGData(final int pos) {
        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayList<EPGEvent> listEpgEvents = new ArrayList<EPGEvent>();
                String[] dataDates = getProgramDays();
                EPGChannel ch = epgData.getChannel(pos);
                String title = ch.getName();
                // An empty channel name is replaced by a fixed placeholder title.
                if("".equals(title))
                    title = "Няма програма";
                for (int i = 0; i < dataDates.length; i++) {
                    String date =  dataDates[i];
                    long lastTime = 0;
                    // For m = 0, convertTime gives the day's midnight in seconds; each later hour
                    // adds 3600, so start and end are in seconds too.
                    for (int m = 0; m < 24; m++) {
                        String start = new DecimalFormat("00").format(m).concat(":00");
                        String end = new DecimalFormat("00").format(m + 1);
                        // The 23:00 event ends at "00:00" rather than "24:00".
                        end = end.equals("24") ? "00:00" :  end.concat(":00");
                        if(m == 0)
                            lastTime = convertTime(start, date, null);
                        else
                            lastTime = lastTime + 60*60;
                        long end_millis = lastTime + 60*60; // plus one hour
                        EPGEvent currentEvent = new EPGEvent();
                        currentEvent.setTitle(title);
                        currentEvent.setStartAsString(start);
                        currentEvent.setEndAsString(end);
                        currentEvent.setStart(lastTime);
                        currentEvent.setEnd(end_millis);
                        currentEvent.setDate(date);
                        listEpgEvents.add(currentEvent);
                    }
                }
                // Replaces the row's events; drawEvents picks them up on a later draw.
                epgData.setEvents(ch, listEpgEvents);
            }
        });
    }

    /**
     * Turns touch gestures into clicks, long clicks and clamped scrolling.
     */
    private class OnGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * On a tap, the row comes from the scrolled y. A tap in the channel column reports
         * onChannelClicked; a tap in the grid area looks up the event at the tapped time. The hit
         * areas use unscrolled view coordinates, and the tap is always consumed.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            final int x = (int) e.getX();
            final int y = (int) e.getY();
            final int offsetY = getScrollY() + y;
            final int position = getChannelPosition(offsetY);
            if (position != -1 && mClickListener != null) {
                if (calculateChannelsHitArea().contains(x, y)) {
                    mClickListener.onChannelClicked(position, epgData.getChannel(position));
                } else if (calculateProgramsHitArea().contains(x, y)) {
                    // The time at scrollX + x − grid left is passed to getProgramPosition; nothing
                    // is reported when no event covers it.
                    final int programPosition = getProgramPosition(
                            position,
                            getTimeFrom(getScrollX()
                                    + x
                                    - calculateProgramsHitArea().left));
                    if (programPosition != -1) {
                        mClickListener.onEventClicked(epgData.getChannel(position),
                                epgData.getEvent(position, programPosition));
                    }
                }
            }
            return true;
        }

        /**
         * A long press in the grid area reports onEventLongClicked with the row, the index and the
         * event; a long press on the channel column is ignored.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            final int x = (int) e.getX();
            final int y = (int) e.getY();
            final int offsetY = getScrollY() + y;
            final int position = getChannelPosition(offsetY);
            if (position != -1 && mClickListener != null) {
                if (calculateProgramsHitArea().contains(x, y)) {
                    final int programPosition = getProgramPosition(
                            position,
                            getTimeFrom(getScrollX()
                                    + x
                                    - calculateProgramsHitArea().left));
                    if (programPosition != -1) {
                        mClickListener.onEventLongClicked(epgData.getChannel(position), position,
                                epgData.getEvent(position, programPosition));
                    }
                }
            }
        }

        /**
         * On a drag, each axis is first clamped so the offset stays within 0 and its maximum. Any
         * non-zero vertical drag then becomes one full row pitch in that direction, so rows move
         * one at a time.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            int distanceXInt = (int) distanceX;
            int distanceYInt = (int) distanceY;
            int currentX = getScrollX();
            int currentY = getScrollY();
            if (currentX + distanceXInt < 0) {
                distanceXInt = 0 - currentX;
            }
            if (currentY + distanceYInt < 0) {
                distanceYInt = 0  - currentY;
            }
            if(currentX + distanceXInt> mMaxHorizontalScroll ) {
                distanceXInt = mMaxHorizontalScroll - currentX;
            }
            if(currentY + distanceYInt> mMaxVerticalScroll ) {
                distanceYInt = mMaxVerticalScroll - currentY;
            }
            if(distanceYInt < 0)
                distanceYInt = -(mChannelLayoutHeight + mChannelLayoutMargin);
            else if (distanceYInt > 0)
                distanceYInt = mChannelLayoutHeight + mChannelLayoutMargin;

            scrollBy(distanceXInt, distanceYInt);
            return true;
        }

        /**
         * Starts a fling bounded by the scroll limits; onDraw then applies the scroller's
         * positions.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // scroll the EPG Grid
            mScroller.fling(getScrollX(), getScrollY(), -(int) velocityX, -(int) velocityY,
                    0, mMaxHorizontalScroll, 0, mMaxVerticalScroll);
            redraw();
            return true;
        }

        /**
         * Stops a running fling or scroll on touch down. Returning true keeps the view receiving
         * the rest of the gesture.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            // Stop any current scrolling
            if (!mScroller.isFinished()) {
                mScroller.forceFinished(true);
            }
            return true;
        }
    }
}
