/*
 * Shows the TV program guide over the player: a shared EPG grid, a details panel for the focused
 * event, a row of day tabs and a progress overlay. onCreateView wires the EPG callbacks, the tab
 * row and the focus rules. The EPG reports day changes, event focus and clicks back through
 * EPGClickListener; the fragment then moves currentDate, scrolls and redraws the grid, and keeps
 * the selected tab in step. The flagTabSelected guard stops tabs selected from code from starting
 * another day change. Clicking a playable event hands it to MainExoPlayerActivity and removes the
 * fragment. Reminders are toggled in a shared string and kept as alarms.
 */
package tv.gallelin.ott.fragments;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.activities.login.AppStatus;
import tv.gallelin.ott.activities.login.MainActivity;
import tv.gallelin.ott.epg.EPG;
import tv.gallelin.ott.epg.EPGClickListener;
import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;
import tv.gallelin.ott.models.ConvertDay;
import tv.gallelin.ott.services.Reminder;
import tv.gallelin.ott.services.ReminderReceiver;

public class TvProgramFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Created in onResume and cancelled in onPause and onDestroy, so a paused fragment runs no
     * redraw ticks.
     */
    Timer timer;
    EPG epg;
    TextView title, description, time_text, reminder_event;
    LinearLayout clock_lay;
    /**
     * 1 while the fragment is resumed and 0 once it has handed control back to the player; the EPG
     * focus-loss handler tears fragments down only while it is 1.
     */
    private int visible=0;
    private SharedPreferences prefs;
    /**
     * Period of the onResume timer, in milliseconds: 30 * 1000 is 30 seconds between redraw ticks.
     */
    public static final long REDRAW_INTERVAL = 30 * 1000;
    Dialog dialog;
    /**
     * The event last shown in the details panel; onChangeCurrentEvent compares its date with the
     * next event's date to tell when the grid has crossed into another day.
     */
    private EPGEvent currentEpgEvent;
    /**
     * The day the grid is showing; day changes move it by whole days and onResume resets it to
     * now.
     */
    private Date currentDate = new Date();
    private LinearLayout progressbar;
    TabLayout tabs;
    LinearLayout data_lay;
    /**
     * Set to true around every select() made from code, so the tab listener ignores that selection
     * and starts no second day change.
     */
    private boolean flagTabSelected;
    /**
     * Maps a day key (the ddMMyyyy text parsed as an Integer) to its tab index, 0 to 7; built by
     * initDates.
     */
    private Map<Integer, Integer> dates;

    /**
     * Inflates the layout, takes the shared EPG view, fills the panel with its current event,
     * builds the day tabs and installs the focus and click listeners before attaching the EPG to
     * this layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root_view = inflater.inflate(R.layout.fragment_tv_program, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        progressbar = root_view.findViewById(R.id.progressBarTv);
        description = root_view.findViewById(R.id.description);
        title = root_view.findViewById(R.id.title);
        time_text = root_view.findViewById(R.id.time_event);
        reminder_event = root_view.findViewById(R.id.reminder_event);
        reminder_event.setVisibility(View.GONE);
        data_lay = root_view.findViewById(R.id.date_layout);
        currentDate = new Date();
        // The EPG view is shared through MainActivity so its state survives between openings; a
        // new one is made only when none exists yet.
        epg =  MainActivity.epg;

        if(epg==null){
            epg = new EPG(getActivity());
        }
       // Today's running event on the EPG's current channel, or null when no controller is set.
       if(MainActivity.epgController!=null){
           currentEpgEvent = MainActivity.epgController.getCurrentEventToday(epg.getCurrentChannel());
       }else
           currentEpgEvent = null;


        // An EPG without a current event is seeded with today's event for its channel, so the
        // panel below has something to show.
        if(epg.getCurrentEvent() == null) {
            epg.setCurrentEvent(currentEpgEvent);
            epg.setFirstVerticalEvent(currentEpgEvent);
        }
        if(epg.getCurrentEvent() != null) {
            description.setText(epg.getCurrentEvent().getSubTitle());
            time_text.setText(epg.getCurrentEvent().getStartAsString() + " - " + epg.getCurrentEvent().getEndAsString());
            title.setText(epg.getCurrentEvent().getTitle());
            epg.setFirstVerticalEvent(currentEpgEvent);
        }
        // The current event is cleared after the panel is filled; onResume and the day-change
        // handlers set it again.
        epg.setCurrentEvent(null);
        tabs = data_lay.findViewById(R.id.tab_layout);
        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        // The tabs scroll sideways only when MainExoPlayerActivity has an activity set; otherwise
        // they fill the row.
        if(MainExoPlayerActivity.activity != null){
            tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only selections made by the user reach the EPG; selections made from code set
                // flagTabSelected first and are skipped here.
                if(epg != null && !flagTabSelected) {
                    // The tab position becomes a day offset from today: tab 0 gives -6, tab 6
                    // gives 0 and tab 7 gives +1.
                    int dateDifference = getOffsetDateByTabIndex(tab.getPosition());
                    epg.onChangeDayByOffset(dateDifference, tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Builds the day tabs on the first call and selects today's tab without starting a day
        // change.
        initDates();
        epg.setFocusable(true);
        epg.setFocusableInTouchMode(true);
        // Pointing focus up and down at the EPG itself keeps D-pad up/down inside the grid instead
        // of moving focus to other views.
        epg.setNextFocusUpId(epg.getId());
        epg.setNextFocusDownId(epg.getId());

        epg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    epg.setBackgroundResource(android.R.color.transparent);
                    // On gaining focus the grid scrolls so the current channel's row is in view:
                    // rows after position 1 are placed EPG.diff pixels below the top, and earlier
                    // rows scroll to 0.
                    if(epg!=null&&epg.getCurrentChannel()!=null){
                    if(epg.getCurrentChannel().getPosition()>1){
                        int diff = EPG.diff;
                        epg.scrollTo(0, epg.getTopFrom(epg.getCurrentChannel().getPosition()) - diff);
                    } else
                        epg.scrollTo(0, 0);}
                } else {
                    // Losing focus while resumed hands control back to the player: showTV is
                    // called and every fragment in the manager is removed, with visible reset so
                    // this runs only once.
                    if(visible==1) {
                        List<Fragment> fragmentList = getActivity().getSupportFragmentManager().getFragments();
                        for (Fragment fragment : fragmentList) {
                            if (fragment != null) {
                                visible=0;
                                ((MainExoPlayerActivity) getActivity()).showTV();
                                getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();

                            }
                        }
                    }
                }
            }

        });

        LinearLayout container_epg = root_view.findViewById(R.id.linear);
        // A view can have only one parent, so the shared EPG is detached from any earlier
        // container before it is added here.
        if (epg.getParent() != null)
            ((ViewGroup)epg.getParent()).removeView(epg);
        container_epg.addView(epg);
        epg.setEPGClickListener(new EPGClickListener() {
            @Override
            public void onChangeDayToToday() {
                // Keys are blocked and the progress bar shown until the delayed runnable below
                // undoes both, so input cannot start another day change mid-way.
                epg.setBlockKey(true);
                progressbar.setVisibility(View.VISIBLE);
                // Posting the work defers it to a later main-thread message, after this callback
                // has returned and the progress bar has been made visible.
                new android.os.Handler().post(
                        new Runnable() {
                            public void run() {
                                currentDate = new Date();
                                if(isExistDate(currentDate, 0)) {
                                    tabs.invalidate();
                                    // removeAllTabs leaves the tab count at 0, so the initDates
                                    // call after it rebuilds the eight tabs from the new today;
                                    // this matters when the day has rolled over since the tabs
                                    // were built.
                                    tabs.removeAllTabs();
                                    initDates();
                                    if(dates != null && dates.containsKey(Integer.valueOf(MainActivity.getDateFormat(currentDate, "ddMMyyyy")))){
                                        flagTabSelected = true;
                                        tabs.getTabAt(dates.get(Integer.valueOf(MainActivity.getDateFormat(currentDate, "ddMMyyyy")))).select();
                                        flagTabSelected = false;
                                    }
                                    // Returns the grid to the channel last marked current, clears
                                    // the focused event and sets EPG.dateBack to today's key
                                    // before scrolling to the running event.
                                    epg.setCurrentChannel(epg.getLastCurrentChanel());
                                    epg.setCurrentEvent(null);
                                    EPG.dateBack = MainActivity.keyFormatter.format(new Date());
                                    if(epg!=null)
                                        epg.scrollCurrentEvent();
                                    epg.recalculateAndRedraw(false);
                                }
                                // Runs after the EPG has handled the messages queued before it, so
                                // the current event set by the scroll is the one passed to the
                                // panel.
                                epg.post(
                                        new Runnable() {
                                            public void run() {
                                                if(epg.getCurrentEvent()!=null)
                                                    onChangeCurrentEvent(epg.getCurrentChannel(), epg.getCurrentEvent());
                                                final android.os.Handler handler = new android.os.Handler();
                                                // Keys stay blocked and the spinner stays visible
                                                // for one more second, 1000 ms, after the redraw has
                                                // been queued.
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressbar.setVisibility(View.GONE);
                                                        epg.setBlockKey(false);
                                                    }
                                                }, 1000);
                                            }
                                        }
                                );
                            }
                        }
                );
            }

            @Override
            public void onChangeCurrentEvent(EPGChannel channel, EPGEvent event) {
                if(event != null) {
                    description.setText(event.getSubTitle());
                    time_text.setText(event.getStartAsString() + " - " + event.getEndAsString());
                    title.setText(event.getTitle());
                    // A change of day between the previous and the new event moves currentDate and
                    // EPG.dateBack to the new event's yyyyMMdd day and selects that day's tab
                    // without starting a day change.
                    if(currentEpgEvent != null && event != null && !currentEpgEvent.getDate().equals(event.getDate())){
                        if(MainActivity.epg!=null) {
                            EPG.dateBack = event.getDate();
                            currentDate = MainActivity.getDateStringPatternFormat(event.getDate(), "yyyyMMdd");
                        }
                        Date date = MainActivity.getDateStringPatternFormat(event.getDate(), "yyyyMMdd");
                        if(dates != null && dates.containsKey(Integer.valueOf(MainActivity.getDateFormat(date, "ddMMyyyy")))){
                            flagTabSelected = true;
                            tabs.getTabAt(dates.get(Integer.valueOf(MainActivity.getDateFormat(date, "ddMMyyyy")))).select();
                            flagTabSelected = false;
                        }
                    }
                    // The reminder mark shows when the event is flagged as a reminder and its key,
                    // channel id, "_" and start, followed by ";", is in the stored reminders; with
                    // no stored reminders the mark is left as it was.
                    if (MainActivity.reminders != null && (MainActivity.reminders != "") && !MainActivity.reminders.isEmpty()) {
                        if(event != null && event.isReminder() && (MainActivity.reminders.contains(
                                String.valueOf(channel.getId()).concat("_").concat(String.valueOf(event.getStart())).concat(";")))) {
                            reminder_event.setVisibility(View.VISIBLE);
                        } else {
                            reminder_event.setVisibility(View.GONE);
                        }
                    }
                    // Remembered so the next call can detect a change of day.
                    currentEpgEvent =  event;
                    if(event == null){
                        if(MainActivity.epgController != null)
                            currentEpgEvent = MainActivity.epgController.getCurrentEventToday(MainActivity.epg.getCurrentChannel());
                    }
                }
            }

            @Override
            public void onChangeDay(String where) {
                // Without EPG data no day change is made; keys are released and the user is asked
                // to update the program.
                if(!MainActivity.epg.hasEPGData()){
                    epg.setBlockKey(false);
                    Toast.makeText(getContext(), R.string.please_update_tv_program, Toast.LENGTH_LONG).show();
                    return;
                }
                epg.setBlockKey(true);
                progressbar.setVisibility(View.VISIBLE);
                new android.os.Handler().post(
                        new Runnable() {
                            public void run() {
                                String date = MainActivity.keyFormatter.format(currentDate);
                                if(currentDate == null)
                                    currentDate = new Date();
                                // "left" steps one day back and anything else one day forward.
                                int dateDifference = (where == "left") ? -1: 1;
                                if(isExistDate(currentDate, dateDifference)) {
                                    if(MainActivity.epg.hasEPGData()) {
                                        // The shift is one day of milliseconds, 24 * 60 * 60 *
                                        // 1000 = 86,400,000, added to currentDate; isExistDate has
                                        // already checked that the target day is among the program
                                        // days.
                                        Date newDate = new Date(currentDate.getTime() + (dateDifference * 24 * 60 * 60 * 1000));
                                        if (date != MainActivity.keyFormatter.format(newDate)) {
                                            currentDate = newDate;
                                            epg.setCurrentEvent(null);
                                            EPG.dateBack = MainActivity.keyFormatter.format(currentDate);
                                            if (epg != null)
                                                epg.scrollByOneDay(dateDifference);
                                            epg.recalculateAndRedraw(false);
                                        }
                                    }
                                }
                                // After the redraw the first event on screen becomes the focused
                                // one, the panel is refreshed and the tab for the new currentDate
                                // is selected without starting another change.
                                epg.post(
                                    new Runnable() {
                                        public void run() {
                                            if(epg.getCurrentEvent() != null) {
                                                epg.setFirstVerticalEvent(epg.getCurrentEvent());
                                                onChangeCurrentEvent(epg.getCurrentChannel(), epg.getCurrentEvent());
                                            }
                                            if(currentDate != null && dates != null && dates.containsKey(Integer.valueOf(MainActivity.getDateFormat(currentDate, "ddMMyyyy")))){
                                                flagTabSelected = true;
                                                tabs.getTabAt(dates.get(Integer.valueOf(MainActivity.getDateFormat(currentDate, "ddMMyyyy")))).select();
                                                flagTabSelected = false;
                                            }
                                            final android.os.Handler handler = new android.os.Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressbar.setVisibility(View.GONE);
                                                    epg.setBlockKey(false);
                                                }
                                            }, 1000);
                                        }

                                    }
                                );
                            }
                        }
                );
            }

            @Override
            public void onChangeDayByOffset(int diff_date, int tabPos) {
                // Same guard as onChangeDay: without EPG data the keys are released and no offset
                // is applied.
                if(!MainActivity.epg.hasEPGData()){
                    epg.setBlockKey(false);
                    Toast.makeText(getContext(), R.string.please_update_tv_program, Toast.LENGTH_LONG).show();
                    return;
                }
                epg.setBlockKey(true);
                progressbar.setVisibility(View.VISIBLE);
                new android.os.Handler().post(
                        new Runnable() {
                            public void run() {
                                String date = MainActivity.keyFormatter.format(currentDate);
                                if(currentDate == null)
                                    currentDate = new Date();
                                // diff_date is the offset from today given by the tab, so it is
                                // added to today, whichever day currentDate holds.
                                if(isExistDate(new Date(), diff_date)) {
                                    if(MainActivity.epg.hasEPGData()) {
                                        // The offset is applied to the current time: for tab 0,
                                        // diff_date -6 gives now minus 518,400,000 ms, six days
                                        // back.
                                        Date newDate = new Date(new Date().getTime() + (diff_date * 24 * 60 * 60 * 1000));
                                        if (date != MainActivity.keyFormatter.format(newDate)) {
                                            currentDate = newDate;
                                            epg.setCurrentEvent(null);
                                            EPG.dateBack = MainActivity.keyFormatter.format(currentDate);
                                            if (epg != null)
                                                epg.scrollByOneDay(diff_date);
                                            epg.recalculateAndRedraw(false);
                                        }
                                    }
                                }
                                epg.post(
                                        new Runnable() {
                                            public void run() {
                                                if(epg.getCurrentEvent() != null) {
                                                    epg.setFirstVerticalEvent(epg.getCurrentEvent());
                                                    onChangeCurrentEvent(epg.getCurrentChannel(), epg.getCurrentEvent());
                                                }
                                                // The requested tab is re-selected, without starting
                                                // another change, only when it is not selected yet
                                                // and the new currentDate has a tab.
                                                if(tabs.getSelectedTabPosition() != tabPos && currentDate != null && dates != null && dates.containsKey(Integer.valueOf(MainActivity.getDateFormat(currentDate, "ddMMyyyy")))){
                                                    flagTabSelected = true;
                                                    tabs.getTabAt(tabPos).select();
                                                    flagTabSelected = false;
                                                }
                                                final android.os.Handler handler = new android.os.Handler();
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressbar.setVisibility(View.GONE);
                                                        epg.setBlockKey(false);
                                                    }
                                                }, 1000);
                                            }

                                        }
                                );
                            }
                        }
                );
            }

            @Override
            public void onChannelClicked(int pos, EPGChannel channel) {
                // Clicking a channel plays its event running today: with no connection a toast is
                // shown, with no movie link an OK dialog with only a header appears, and otherwise
                // the click is passed to onEventClicked; a channel with no current event does
                // nothing.
                EPGEvent currentEvent = null;
                if(MainActivity.epgController != null)
                    currentEvent = MainActivity.epgController.getCurrentEventToday(channel);
                if(!isConnected()){
                    Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_LONG).show();
                } else {
                    if (channel.getMovieLink() == null) {
                        getOkDialog(null, "Нямате активен абонамент!");
                    } else {
                        if (currentEvent != null)
                            onEventClicked(channel, currentEvent);
                    }
                }
            }
            @Override
            public void onEventClicked(EPGChannel channel, EPGEvent event) {
                // An event flagged as a reminder toggles its alarm instead of playing anything.
                if (event != null && event.isReminder()){
                    setReminders(channel, event);
                }

                if (event != null && !event.isReminder()) {
                    List<Fragment> fragmentList = getActivity().getSupportFragmentManager().getFragments();
                    for (Fragment fragment : fragmentList) {
                        // Only the visible program guide acts. An event plays when it is running
                        // today or the channel has a COD program; any other event ends the handler
                        // without change.
                        if (fragment != null && fragment.isVisible() && fragment instanceof TvProgramFragment){
                            if((event != null && event.isCurrent() && event.getDate().equals(MainActivity.keyFormatter.format(new Date()))) || channel.hasCodProgram()) {
                                ((MainExoPlayerActivity) getActivity()).showTV();
                                // visible is reset before the fragment is removed, so the EPG
                                // focus-loss handler does not also call showTV and remove
                                // fragments.
                                visible = 0;
                                // A live event on today's date is played as the live channel
                                if(event != null && event.isCurrent() && event.getDate().equals(MainActivity.keyFormatter.format(new Date())))
                                    event = null;
                                ((MainExoPlayerActivity) getContext()).changeChannelByPin(channel, event, 0, true, null);
                                // commitAllowingStateLoss lets the removal go ahead even after the
                                // activity has saved its state.
                                getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                            }
                        else
                            return;
                        }
                    }
                }
            }

            @Override
            public void onEventLongClicked(EPGChannel channel, int pos, EPGEvent event) {
            }

            @Override
            public void onChangeDayLongPress() {
                // Opens a full-screen dialog with previous and next day buttons that call
                // onChangeDay; a missing currentDate is set to now first.
                if(currentDate == null)
                    currentDate = new Date();
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.change_day_dialog);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.buttons_container);
                ll.setVisibility(View.VISIBLE);
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int width = (int) (displayMetrics.widthPixels * 0.67);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ll.getLayoutParams();
                lp.width = width;
                ll.setLayoutParams(lp);
                final Button prev_day = (Button) dialog.findViewById(R.id.prev_day_action);
                // No earlier day is offered when currentDate is on the same day as
                // MainActivity.lastDate.
                if(MainActivity.keyFormatter.format(currentDate).equals(MainActivity.keyFormatter.format(MainActivity.lastDate)))
                    prev_day.setVisibility(View.GONE);
                prev_day.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        onChangeDay("left");
                    }
                });

                final Button next_day = (Button) dialog.findViewById(R.id.next_day_action);
                // No later day is offered when currentDate is on the same day as
                // MainActivity.dateTomorrow; the previous button's margins are set to zero so it
                // stands alone in the row.
                if(MainActivity.keyFormatter.format(currentDate).equals(MainActivity.keyFormatter.format(MainActivity.dateTomorrow))) {
                    next_day.setVisibility(View.GONE);
                    LinearLayout.LayoutParams bs = (LinearLayout.LayoutParams) prev_day.getLayoutParams();
                    bs.setMargins(0, 0, 0, 0);
                    prev_day.setLayoutParams(bs);
                }
                next_day.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        onChangeDay("right");
                    }
                });

                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                // The window is kept unfocusable while it is shown, so the activity's system UI
                // visibility can be copied onto the dialog; clearing the flag afterwards lets the
                // buttons take key focus.
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.show();
                dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        });
        return root_view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the fragment as resumed, which lets the EPG focus-loss handler close it.
        visible=1;
        epg.requestFocus();
        timer = new Timer();
        // The task starts at once and repeats every REDRAW_INTERVAL. It runs on the Timer's own
        // thread, so all view work is moved to the UI thread, and it is skipped when the fragment
        // has no activity.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(getActivity()!=null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // While live playback is on and the last current event has ended, the
                            // grid advances to the event now running on that channel; otherwise it
                            // is only redrawn so time-dependent drawing stays current.
                            if(epg!=null && epg.getLastCurrentChanel()!=null && epg.getLastCurrentEvent()!=null && epg.getLastCurrentEvent().isPast() && ((MainExoPlayerActivity)getActivity()).getIsLive()) {
                                epg.setCurrentEvent(null);
                                final EPGEvent currEvent;
                                if(MainActivity.epgController != null)
                                    currEvent = MainActivity.epgController.getCurrentEventToday(epg.getLastCurrentChanel());
                                else
                                    currEvent = null;
                                if (currEvent != null) {
                                    epg.setLastCurrentEvent(currEvent);
                                    epg.setCurrentChannel(epg.getLastCurrentChanel());
                                    epg.setFirstVerticalEvent(currEvent);
                                }
                                // Called even when no current event was found, passing null for
                                // the event.
                                epg.changeCurrentEvent(epg.getLastCurrentChanel(), currEvent);
                            }
                            else{
                                epg.redraw();
                            }
                        }
                    });
                }
            }
        }, 0, REDRAW_INTERVAL);
        // The shared EPG gets today's event for its channel and then has its current event cleared
        // again, with EPG.dateBack set to today's key before the grid is recalculated.
        if (MainActivity.epg != null) {
            EPGChannel currChannel = MainActivity.epg.getCurrentChannel();
            EPGEvent currentEvent = null;
            if(MainActivity.epgController != null)
                currentEvent = MainActivity.epgController.getCurrentEventToday(currChannel);

            MainActivity.epg.setCurrentEvent(currentEvent);
            EPG.dateBack = MainActivity.keyFormatter.format(new Date());
            MainActivity.epg.setCurrentEvent(null);
        }
        epg.recalculateAndRedraw(false);
        currentDate = new Date();
        flagTabSelected = true;
        // Index 6 is today's tab; it is selected without starting a day change, to match
        // currentDate being reset to now.
        tabs.getTabAt(6).select();
        flagTabSelected = false;
        MainExoPlayerActivity.getSplashLayout().setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer may already be cancelled by onPause; cancelling it again does nothing.
        if (timer != null) {
            timer.cancel();
        }
        if(dialog != null && dialog.isShowing())
            dialog.dismiss();

        // The player view is left without outline clipping once the guide is gone.
        if(MainExoPlayerActivity.playerView != null){
            MainExoPlayerActivity.playerView.setClipToOutline(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The redraw timer stops while the fragment is paused; onResume starts a new one.
        if (timer != null) {
            timer.cancel();
        }
    }

    private boolean isConnected() {
        return AppStatus.getInstance(getActivity()).isConnected();
    }

    /**
     * Shows a full-screen OK dialog: the header always, the body only when text is non-null and
     * non-empty; the button box is 67% of the screen width, for example 1280 of 1920 pixels, and
     * OK just dismisses.
     */
    public void getOkDialog(String text, String headerText) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ok_dialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView header = (TextView)dialog.findViewById(R.id.header);
        TextView body = (TextView)dialog.findViewById(R.id.body);
        LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.buttos_container);
        ll.setVisibility(View.VISIBLE);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = (int) (displayMetrics.widthPixels * 0.67);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ll.getLayoutParams();
        lp.width = width;
        ll.setLayoutParams(lp);
        if(text!=null && !text.equals(""))
            body.setText(text);
        else
            body.setVisibility(View.GONE);
        header.setText(headerText);
        final Button ok = (Button) dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new  View.OnClickListener(){
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        // Same focus sequence as the day dialog: unfocusable while shown, system UI visibility
        // copied from the activity, then focusable again.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * The view this listener is set on takes focus back each time it loses it.
     */
    @Override
    public void onFocusChange(View view, boolean b) {
        if(!b)
            view.requestFocus();
    }

    // Tabs run from six days back through tomorrow; index 6 is today
    private void initDates(){
        // Tabs are built only when none exist, so repeated calls do not add duplicates; the final
        // select runs on every call.
        if(tabs!=null && tabs.getTabCount() == 0){
            dates = new HashMap<>();
            for(int i = 0, d = 6; d >= -1; d--, i++){
                // d counts down from 6 to -1, so i = 0 gives six days back, i = 6 gives today and
                // i = 7 gives tomorrow; a day is 86,400,000 ms.
                Date date = new Date(new Date().getTime() - (d * 24 * 60 * 60 * 1000));
                String short_day = MainActivity.getDateFormat(date,"EEEE");
                // Today's tab reads the "today" string and the others show the weekday name
                // through ConvertDay; only tab 6 is added as selected.
                tabs.addTab(tabs.newTab().setText((d == 0) ? getResources().getString(R.string.today) : ConvertDay.printDay(short_day, getContext())), i, i == 6);
                // Parsing ddMMyyyy as an Integer drops any leading zero, which is harmless because
                // every lookup builds its key the same way.
                dates.put(Integer.valueOf(MainActivity.getDateFormat(date, "ddMMyyyy")), i);
            }
        }
        // Selecting tab 6 under the flag keeps the tab listener from starting a day change.
        flagTabSelected = true;
        tabs.getTabAt(6).select();
        flagTabSelected = false;
    }

    /**
     * Toggles a reminder for an event. The reminders are one string of "channelId_start;" entries,
     * held in MainActivity.reminders and saved under PREF_REMINDERS. Adding one sets an alarm at
     * the event start and shows the mark; removing one cancels the alarm and hides the mark. Null
     * channel or event does nothing.
     */
    private void setReminders(EPGChannel channel, EPGEvent event) {
        if(channel != null && event != null) {
            if(prefs == null)
                prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String stored_reminders = MainActivity.reminders;
            // For channel 12 and start S the key is "12_S"; the ";" added when matching keeps
            // "12_S" from also matching inside a longer entry such as "112_S".
            String reminder = String.valueOf(channel.getId()).trim().concat("_").concat(String.valueOf(event.getStart()));
            // A key not yet stored is appended, saved and mirrored in MainActivity.reminders
            // before the alarm is set.
            if (!stored_reminders.contains(reminder.concat(";"))) {
                stored_reminders += reminder.concat(";");
                prefs.edit().putString("PREF_REMINDERS", stored_reminders).apply();

                MainActivity.reminders = stored_reminders;
                // The "id" extra is the entry's position in the list, after splitting on ";".
                ArrayList<String> item_rem = new ArrayList<>(Arrays.asList(MainActivity.reminders.split(";")));
                int index = item_rem.indexOf(reminder);
                Intent alarmIntent = new Intent(getActivity(), ReminderReceiver.class)
                        .setAction(reminder)
                        .putExtra("id", index)
                        .putExtra("title", String.valueOf(event.getFullTitle()))
                        .putExtra("channel_id", channel.getId())
                        .putExtra("start", event.getStart());
                // The broadcast request code is the event start cut to int, so reminders with the
                // same start share a request code; the action, the entry's key, keeps their
                // PendingIntents apart. The flags are those of Reminder.setAllReminders.
                PendingIntent pendingIntent = Reminder.createPendingIntentGetBroadCast(getActivity(), (event != null) ? (int) event.getStart() : 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager manager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                // RTC fires at wall-clock time in milliseconds without waking the device;
                // event.getStart() is used as that time.
                manager.set(AlarmManager.RTC, event.getStart(), pendingIntent);
                MainActivity.epg.redraw();
                reminder_event.setVisibility(View.VISIBLE);
            } else if (stored_reminders != null && stored_reminders.contains(reminder.concat(";"))){
                ArrayList<String> item_rem = new ArrayList<>(Arrays.asList(MainActivity.reminders.split(";")));
                int index = item_rem.indexOf(reminder);
                stored_reminders = stored_reminders.replace(reminder.concat(";"), "");
                AlarmManager manager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                // Cancelling matches on the same request code and the action set to the key, so it
                // finds the PendingIntent set for this entry; extras play no part in the match.
                manager.cancel(Reminder.createPendingIntentGetBroadCast(getActivity(), (int) event.getStart(), new Intent(getActivity(), ReminderReceiver.class).setAction(reminder), 0));
                prefs.edit().putString("PREF_REMINDERS", stored_reminders).apply();
                MainActivity.reminders = stored_reminders;
                MainActivity.epg.redraw();
                reminder_event.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the day date_difference days after date, formatted with keyFormatter, is among the
     * controller's program days; a null date gives false. Needs MainActivity.epgController to be
     * set.
     */
    private boolean isExistDate(Date date, int date_difference) {
        if(date != null) {
            String[] set_of_dates = MainActivity.epgController.getProgramDays();
            Date newDate = new Date(date.getTime() + (date_difference * 24 * 60 * 60 * 1000));
            return Arrays.asList(set_of_dates).contains(MainActivity.keyFormatter.format(newDate));
        }
        return false;
    }

    /**
     * Tab 6 is today, so for example tab 2 maps to -4 and tab 7 to +1.
     */
    private int getOffsetDateByTabIndex(int index){
        return index-6;
    }
}
