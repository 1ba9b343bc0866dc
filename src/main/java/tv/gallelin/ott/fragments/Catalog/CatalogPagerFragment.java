/*
 * Shows the Film catalog as a D-pad list with a column of index letters, and plays the chosen
 * entry or sets a reminder for it. The constructor restores the last selected row from the
 * activity's saved catalog selection and queues the data load on the current thread's looper.
 * onCreateView queues a second task that builds the list from that data. Choosing an entry writes
 * the selection back to the activity and switches the player to it. It then calls onBack, which
 * removes every fragment in the activity's fragment manager. Tapping a letter view moves the list
 * to the row mapped to that letter.
 */
package tv.gallelin.ott.fragments.Catalog;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.adapters.CatalogAdapter;
import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;
import tv.gallelin.ott.models.CatalogData;
import tv.gallelin.ott.models.CatalogType;
import tv.gallelin.ott.services.Reminder;

/**
 * Extends ListFragment, so getListView and getSelectedItemPosition refer to the fragment's own
 * list rather than to the listView field.
 */
public class CatalogPagerFragment extends ListFragment {


    /**
     * Film entries for the active catalog mode, which the list adapter reads; null until the
     * constructor's queued task has run.
     */
    List<CatalogData> catalogs;
    MainExoPlayerActivity context;
    CatalogAdapter catalogAdapter;
    int position;
    /**
     * Row selected when the list is built: 0, or the saved pos_parent when the saved selection's
     * type is Film.
     */
    int currentPos;
    ProgressBar progressBar;
    private Reminder reminder;
    private LinearLayout indexLayout;
    private ListView listView;
    /**
     * Maps each index letter to a list row; it stays null when catalogs is null, and then
     * displayIndex adds no letters.
     */
    private Map<String, Integer> mapIndex;


    /**
     * Used by the system when it rebuilds the page with its activity; onCreateView then takes
     * the activity.
     */
    public CatalogPagerFragment() {
        // The fresh CatalogFragment is used only to read its adapter; with a null activity no
        // Reminder is created here, so onCreateView creates one.
        this(null, 0, new CatalogFragment());
    }

    public CatalogPagerFragment(MainExoPlayerActivity context, int position, CatalogFragment catalogFragment) {
        this.context = context;
        this.catalogAdapter = catalogFragment.adapter;
        this.position = position;
        this.currentPos = 0;
        if (this.context != null)
            this.reminder = new Reminder(this.context);

        // Example: a saved selection {"type":"Film","pos_parent":7} opens the list with row 7
        // selected, while a selection of any other type keeps row 0; a missing key throws
        // JSONException, which is printed and leaves currentPos at 0.
        try {
            if (this.context != null && this.context.getLastSelectCatalog() != null) {
                JSONObject lastSelectCatalog = this.context.getLastSelectCatalog();
                if (lastSelectCatalog.getString("type").equals(CatalogType.Film.name()))
                    currentPos = lastSelectCatalog.getInt("pos_parent");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // new Handler() binds to the calling thread's looper, so the load runs after the
        // constructor returns; catalogItem selects the catalog mode the adapter returns, and is 0
        // when no activity is attached yet.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                int catalogItem = 0;

                if (context != null)
                    catalogItem = context.getCatalogItem();

                catalogs = catalogAdapter.getAllEvents(CatalogType.Film, catalogItem);

                if (catalogs != null)
                    mapIndex = catalogAdapter.getIndexList(catalogs);


            }
        });


    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_catalog, container, false);

        indexLayout = (LinearLayout) view.findViewById(R.id.list_index);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        // After system re-creation the fields were built with a null activity, so the activity and
        // the Reminder are attached here.
        if (context == null) {
            context = (MainExoPlayerActivity) getActivity();
            reminder = new Reminder(context);
        }

        int catalogItem = 0;

        if (context != null)
            catalogItem = context.getCatalogItem();


        // Copied to a final local so the listeners can read it: 0 plays entries, 1 sets reminders,
        // and any other value makes a click do nothing.
        final int finalCatalogItem = catalogItem;
        // When the constructor ran on this thread its load task was queued first, so catalogs and
        // mapIndex are already set by the time the adapter and the index are built here.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                listView = (ListView) view.findViewById(android.R.id.list);

                CatalogBaseAdapter adapter = new CatalogBaseAdapter(context, catalogs, CatalogType.Film, null);
                listView.setAdapter(adapter);
                // Pointing up and down focus at the list itself keeps the D-pad from leaving the
                // list at its first or last row.
                listView.setNextFocusUpId(listView.getId());
                listView.setNextFocusDownId(listView.getId());
                listView.requestFocus();
                listView.setSelection(currentPos);

                displayIndex();

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Any exception here, for instance when catalogs is null or has no entry
                        // at position, ends the click with no effect.
                        try {

                            CatalogData catalogData = catalogs.get(position);
                            EPGEvent event = catalogData.getEvent();
                            EPGChannel channel = catalogData.getChannel();

                            // In mode 0 the choice is stored, played through the activity, and the
                            // fragments are closed with allowCatalogFragment true; in mode 1 the
                            // row's reminder label goes to Reminder.setReminders, but only for
                            // events marked as reminders.
                            if (catalogs.size() > 0 && finalCatalogItem == 0) {

                                try {
                                    JSONObject lastSelectCatalog = new JSONObject();
                                    lastSelectCatalog.put("type", CatalogType.Film.name());
                                    // Saves the clicked position, which the constructor reads
                                    // back as currentPos next time.
                                    lastSelectCatalog.put("pos_parent", position);
                                    // pos 0, catalog_id -1 and an empty title fill the remaining
                                    // keys; this class reads back only type and pos_parent.
                                    lastSelectCatalog.put("pos", 0);
                                    lastSelectCatalog.put("catalog_id", -1);
                                    lastSelectCatalog.put("title","");

                                    context.setLastSelectCatalog(lastSelectCatalog);

                                } catch (JSONException e) {
                                }

                                // The channel and event were taken from the clicked entry before
                                // onBack removes the fragments.
                                context.changeChannelByPin(channel, event, 0, true, null);

                                onBack(true);

                            } else if (catalogs.size() > 0 && finalCatalogItem == 1) {

                                if (event != null && event.isReminder()) {
                                    TextView reminderTitle = (TextView) v.findViewById(R.id.reminder_event);
                                    reminder.setReminders(channel, event, reminderTitle, false);
                                }
                            }


                        } catch (Exception e) {

                        }

                    }
                });

                listView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only key-down is handled; key-up events return false untouched.
                        if (event.getAction() != KeyEvent.ACTION_DOWN)
                            return false;

                        switch (event.getKeyCode()) {

                            case KeyEvent.KEYCODE_BACK:

                                onBack(false);

                                return true;

                            case KeyEvent.KEYCODE_DPAD_CENTER:
                            case KeyEvent.KEYCODE_ENTER:

                                // A negative selected position means no row is selected, so row 0
                                // is used instead; for example, Enter with nothing selected plays
                                // the first entry.
                                int selectedItemPosition = 0;

                                if (listView != null && listView.getSelectedItemPosition() >= 0)
                                    selectedItemPosition = listView.getSelectedItemPosition();

                                try {
                                    // In mode 1, or when the list is empty, this block is skipped
                                    // and the break returns false, which leaves Enter to the
                                    // list's own key handling.
                                    if (catalogs.size() > 0 && finalCatalogItem == 0) {
                                        CatalogData catalogData = catalogs.get(selectedItemPosition);
                                        EPGEvent epgEvent = catalogData.getEvent();
                                        EPGChannel channel = catalogData.getChannel();

                                        try {
                                            JSONObject lastSelectCatalog = new JSONObject();
                                            lastSelectCatalog.put("type", CatalogType.Film.name());
                                            // pos_parent is taken from the ListFragment's
                                            // selection here, not from selectedItemPosition
                                            // computed above.
                                            lastSelectCatalog.put("pos_parent", getSelectedItemPosition());
                                            lastSelectCatalog.put("pos", 0);
                                            lastSelectCatalog.put("catalog_id", -1);
                                            lastSelectCatalog.put("title","");

                                            context.setLastSelectCatalog(lastSelectCatalog);

                                        } catch (JSONException e) {
                                        }

                                        context.changeChannelByPin(channel, epgEvent, 0, true, null);

                                        onBack(true);

                                        return true;
                                    }
                                } catch (Exception e) {

                                }

                                break;

                            case KeyEvent.KEYCODE_HOME:
                            case KeyEvent.KEYCODE_HELP:
                            case KeyEvent.KEYCODE_TV:
                            // These keys are consumed, so they go no further while the list has
                            // focus.
                            case KeyEvent.KEYCODE_GUIDE:

                                return true;
                        }

                        return false;
                    }
                });

                // hide progress
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });

        return view;
    }

    /**
     * Removes every non-null fragment in the activity's support fragment manager, this one
     * included, and sets allowCatalogFragment to the flag before each removal: true after an entry
     * is played, false on Back. commitAllowingStateLoss lets the removal go through even after the
     * activity has saved its state, and any exception stops the loop silently.
     */
    private void onBack(boolean catalog) {
        try {
            List<Fragment> fragments = context.getSupportFragmentManager().getFragments();
            for (Fragment f : fragments) {
                if (f != null) {
                    context.setAllowCatalogFragment(catalog);

                    context.getSupportFragmentManager()
                            .beginTransaction()
                            .remove(f)
                            .commitAllowingStateLoss();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Adds one letter view per mapIndex key to the index column, in the map's key order, and
     * returns at once when there is no index.
     */
    private void displayIndex() {
        if (mapIndex == null || mapIndex.isEmpty())
            return;

        ArrayList<String> indexList = new ArrayList<String>(mapIndex.keySet());
        for (String index : indexList) {
            TextView textView = (TextView) getLayoutInflater().inflate(R.layout.fragment_catalog_alphabet_indicator, null);

            textView.setText(index);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TextView selectedIndex = (TextView) view;
                    if (selectedIndex != null) {
                        // Moves the list to the row stored for this letter while focus stays on
                        // the letter.
                        getListView().setSelection(mapIndex.get(selectedIndex.getText()));
                        selectedIndex.requestFocus();
                    }
                }
            });

            textView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return false;

                    switch (event.getKeyCode()) {

                        // Up and Down return false so the default focus search moves between
                        // letters; Right hands focus to the list, and Left is left to default
                        // handling.
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_DPAD_UP:

                            return false;

                        case KeyEvent.KEYCODE_DPAD_RIGHT:

                            listView.requestFocus();

                            return true;

                        case KeyEvent.KEYCODE_DPAD_LEFT:

                            return false;

                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:

                            TextView selectedIndex = (TextView) v;
                            getListView().setSelection(mapIndex.get(selectedIndex.getText()));

                            return true;

                        case KeyEvent.KEYCODE_BACK:

                            onBack(false);

                            return true;

                        case KeyEvent.KEYCODE_HOME:
                        case KeyEvent.KEYCODE_HELP:
                        case KeyEvent.KEYCODE_TV:
                        case KeyEvent.KEYCODE_GUIDE:
                        // Every other key is consumed, so a letter reacts only to the keys listed
                        // above.
                        default:

                            return true;
                    }
                }
            });

            indexLayout.addView(textView);
        }

        // The column container keeps up and down focus on itself and consumes every key-down event
        // it receives directly; each letter handles its own keys.
        indexLayout.setNextFocusDownId(indexLayout.getId());
        indexLayout.setNextFocusUpId(indexLayout.getId());
        indexLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;

                switch (event.getKeyCode()) {

                    case KeyEvent.KEYCODE_DPAD_DOWN:

                        return true;

                    case KeyEvent.KEYCODE_DPAD_UP:

                        return true;

                    case KeyEvent.KEYCODE_DPAD_RIGHT:

                        return true;

                    case KeyEvent.KEYCODE_DPAD_LEFT:

                        return true;

                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:

                        return true;

                    case KeyEvent.KEYCODE_BACK:

                        return true;

                    case KeyEvent.KEYCODE_HOME:
                    case KeyEvent.KEYCODE_HELP:
                    case KeyEvent.KEYCODE_TV:
                    case KeyEvent.KEYCODE_GUIDE:
                    default:

                        return true;
                }
            }
        });
    }
}
