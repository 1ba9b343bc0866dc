/*
 * Shows sport catalog entries as a list with an index column beside it, inside the main player
 * activity. The constructor restores the last chosen row from the activity's saved selection. It
 * then posts a task that loads the sport entries and their index map from the shared adapter.
 * onCreateView posts a later task that binds that list, selects the restored row, builds the index
 * column and wires click and key handling. Choosing a row either switches playback to its channel
 * and closes the catalog fragments, or sets a reminder, depending on the activity's catalog item
 * mode.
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

public class CatalogPagerFragmentSport extends ListFragment {
    /**
     * Stays null when the no-argument constructor is used, until onCreateView takes the hosting
     * activity.
     */
    MainExoPlayerActivity context;
    private LinearLayout indexLayout;
    /**
     * Maps each index label to the list row it jumps to, for example "B" to 5; null until the
     * posted load task finds entries.
     */
    private Map<String, Integer> mapIndex;
    private ListView listView;
    CatalogAdapter catalogAdapter;
    List<CatalogData> catalogs;
    int position;
    private Reminder reminder;
    /**
     * Row selected when the list first shows; 0 unless the saved selection belongs to the Sport
     * catalog.
     */
    int currentPos;
    ProgressBar progressBar;

    /**
     * Used by the system when it rebuilds the page with its activity; onCreateView then takes
     * the activity.
     */
    public CatalogPagerFragmentSport() {
        // No fragment is passed in, so the catalog adapter is taken from a freshly built
        // CatalogFragment.
        this(null, 0, new CatalogFragment());
    }

    public CatalogPagerFragmentSport(MainExoPlayerActivity context, int pos, CatalogFragment fragment) {
        this.context = context;
        this.catalogAdapter = fragment.adapter;
        this.position = pos;
        this.currentPos = 0;
        if (context != null)
            this.reminder = new Reminder(context);

        // The saved selection is only honoured when its type is Sport. For example
        // {"type":"Sport","pos_parent":3} opens the list at row 3, and a selection of any other
        // type leaves currentPos at 0.
        try {
            if (this.context != null && this.context.getLastSelectCatalog() != null) {
                JSONObject json = this.context.getLastSelectCatalog();

                if (json.getString("type").equals(CatalogType.Sport.name())) {
                    this.currentPos = json.getInt("pos_parent");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Loading is posted to this thread's looper rather than run inline. The task in
        // onCreateView is posted later to the same queue, so when both run on the main thread the
        // entries are ready before the list is bound.
        Handler catalogHandler = new Handler();
        catalogHandler.post(new Runnable() {
            @Override
            public void run() {
                int catalogItem = context != null ? context.getCatalogItem() : 0;
                catalogs = catalogAdapter.getAllEvents(CatalogType.Sport, catalogItem);
                // The index map is built only from a non-null list; displayIndex returns early
                // while the map is null or empty.
                if (catalogs != null) {
                    mapIndex = catalogAdapter.getIndexList(catalogs);
                }
            }
        });
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_catalog, container, false);
        indexLayout = view.findViewById(R.id.list_index);

        this.progressBar = view.findViewById(R.id.progressBar);
        this.progressBar.setVisibility(View.VISIBLE);

        // The fragment was built without an activity, so the activity and the reminder helper are
        // both taken here.
        if (context == null) {
            context = (MainExoPlayerActivity) getActivity();
            reminder = new Reminder(context);
        }

        int catalogItem = 0;
        if(context != null) {
            catalogItem = context.getCatalogItem();
        }

        // The mode is captured once for the listeners below: 0 starts playback on selection, 1
        // sets reminders, and any other value makes a selection do nothing.
        final int finalCatalogItem = catalogItem;
        Handler catalogHandler = new Handler();
        catalogHandler.post(new Runnable() {
            @Override
            public void run() {
                listView = view.findViewById(android.R.id.list);
                CatalogBaseAdapter adapter = new CatalogBaseAdapter(context, catalogs, CatalogType.Sport, null);
                listView.setAdapter(adapter);
                // Pointing up and down focus at the list itself keeps focus inside the list at its
                // top and bottom edges.
                listView.setNextFocusUpId(listView.getId());
                listView.setNextFocusDownId(listView.getId());
                listView.requestFocus();
                listView.setSelection(currentPos);

                displayIndex();

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            CatalogData catalogData = catalogs.get(position);
                            EPGEvent event = catalogData.getEvent();
                            EPGChannel channel = catalogData.getChannel();
                            // Mode 0 saves the choice, switches the channel, then closes the
                            // catalog fragments with onBack(true).
                            if (catalogs.size() > 0 && finalCatalogItem == 0) {
                                try {
                                    JSONObject json = new JSONObject();
                                    json.put("type", CatalogType.Sport.name());
                                    // The clicked row is written as pos_parent, the key the
                                    // constructor reads back to restore currentPos next time.
                                    json.put("pos_parent", position);
                                    json.put("pos", 0);
                                    json.put("catalog_id", -1);
                                    json.put("title", "");
                                    context.setLastSelectCatalog(json);
                                } catch (JSONException ignored) {
                                }

                                context.changeChannelByPin(channel, event, 0, true, null);
                                onBack(true);
                            } else if (catalogs.size() > 0 && finalCatalogItem == 1 && event != null && event.isReminder()) {
                                TextView event_reminder = view.findViewById(R.id.reminder_event);
                                reminder.setReminders(channel, event, event_reminder, false);
                            }
                        } catch (Exception ignored) {

                        }
                    }
                });
                listView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only key-down events are handled; key-up returns false so the list keeps
                        // its default behaviour.
                        if (event.getAction() != KeyEvent.ACTION_DOWN)
                            return false;

                        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            // With no selection, getSelectedItemPosition returns -1, so the first
                            // row (0) is used instead.
                            int selectedPos = 0;
                            if (listView != null) {
                                if (listView.getSelectedItemPosition() >= 0) {
                                    selectedPos = listView.getSelectedItemPosition();
                                }
                            }

                            try {
                                // Unlike the click path, Enter does nothing in reminder mode and
                                // falls through to the checks below, which return false.
                                if (catalogs.size() > 0 && finalCatalogItem == 0) {
                                    CatalogData catalogData = catalogs.get(selectedPos);
                                    EPGEvent epgEvent = catalogData.getEvent();
                                    EPGChannel channel = catalogData.getChannel();
                                    try {
                                        JSONObject json = new JSONObject();
                                        json.put("type", CatalogType.Sport.name());
                                        json.put("pos_parent", getSelectedItemPosition());
                                        json.put("pos", 0);
                                        json.put("catalog_id", -1);
                                        json.put("title", "");
                                        context.setLastSelectCatalog(json);
                                    } catch (JSONException ignored) {
                                    }

                                    context.changeChannelByPin(channel, epgEvent, 0, true, null);
                                    onBack(true);
                                    return true;
                                }
                            } catch (Exception ignored) {

                            }
                        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                            onBack(false);
                            return true;
                        }
                        // These system keys are consumed so that the list does not act on them.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_HOME || event.getKeyCode() == KeyEvent.KEYCODE_MOVE_HOME ||
                                event.getKeyCode() == KeyEvent.KEYCODE_SETTINGS || event.getKeyCode() == KeyEvent.KEYCODE_APP_SWITCH) {
                            return true;
                        }
                        return false;
                    }
                });

                // The progress bar is hidden through view.post, so it disappears only after the
                // binding steps above have run.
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
     * Removes every fragment the activity's support fragment manager holds, this one included.
     * Before each removal it sets the activity's allow flag to isSelected. An empty fragment list
     * changes nothing, and any exception is ignored.
     */
    private void onBack(boolean isSelected) {
        try {
            for (Fragment fragment : context.getSupportFragmentManager().getFragments()) {
                if (fragment != null) {
                    context.setAllowCatalogFragment(isSelected);
                    // commitAllowingStateLoss lets the removal go ahead even after the activity
                    // has saved its state, where a plain commit would throw.
                    context.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adds one label view to the index column for each map key, in the map's key order. Each label
     * moves the list selection to that key's row.
     */
    private void displayIndex() {
        if (this.mapIndex == null || this.mapIndex.isEmpty()) return;

        List<String> indexList = new ArrayList<>(this.mapIndex.keySet());
        for (String index : indexList) {
            TextView textView = (TextView) getLayoutInflater().inflate(R.layout.fragment_catalog_alphabet_indicator, null);
            textView.setText(index);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TextView selectedIndex = (TextView) view;
                    if (selectedIndex != null) {
                        // Tapping a label jumps straight to its row; with "B" mapped to 5, the
                        // list selects row 5 while focus stays on the label.
                        getListView().setSelection(mapIndex.get(selectedIndex.getText()));
                        selectedIndex.requestFocus();
                    }
                }
            });
            textView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return false;

                    // Up and down are left to the default handling so focus can move between
                    // labels.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
                        return false;

                    // Right moves focus back into the list. Left returns false so the default
                    // handling can move focus.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        listView.requestFocus();
                        return true;
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT)
                        return false;

                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        TextView selectedIndex = (TextView) view;
                        getListView().setSelection(mapIndex.get(selectedIndex.getText()));
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onBack(false);
                        return true;
                    }
                    // All other keys are consumed, so focus and actions stay within the index
                    // column.
                    return true;
                }
            });
            this.indexLayout.addView(textView);
        }
        // Pointing up and down focus at the column itself keeps focus from leaving it vertically.
        this.indexLayout.setNextFocusDownId(this.indexLayout.getId());
        this.indexLayout.setNextFocusUpId(this.indexLayout.getId());
        // The column consumes every key-down event it receives itself, while the labels inside it
        // handle their own keys.
        this.indexLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;

                return true;
            }
        });
    }
}
