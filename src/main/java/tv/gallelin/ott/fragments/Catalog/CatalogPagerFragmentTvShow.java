/*
 * Shows the TV-show part of the catalog as a list with two levels. The top level lists shows with
 * a letter index beside it; choosing a show swaps in its sub-events, and choosing one of those
 * tunes the player activity to that event and closes the fragments. catalog_id holds the level,
 * where -1 means the top level. catalogs, currentPos and mapIndex hold what the list shows. The
 * last choice is saved in the activity as JSON with the keys type, pos_parent, pos, catalog_id and
 * title. The constructor and the Back key read it to restore the level and row. Work is queued on
 * the main looper, so the constructor's load is posted before the list setup in onCreateView.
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

public class CatalogPagerFragmentTvShow extends ListFragment {
    ProgressBar progressBar;
    /**
     * Page index that is passed back to catalogFragment.onChangePager so the pager can retitle
     * this page.
     */
    int position;
    MainExoPlayerActivity context;
    List<CatalogData> catalogs;
    private Map<String, Integer> mapIndex;
    private LinearLayout indexLayout;
    CatalogAdapter catalogAdapter;
    private ListView listView;
    /**
     * Sentinel -1 means the show list is on screen; any other value is the id of the show whose
     * sub-events are listed.
     */
    Integer catalog_id;
    /**
     * Row to select when the list is filled or refilled, taken from the saved JSON.
     */
    int currentPos;
    private Reminder reminder;
    CatalogFragment catalogFragment;

    /**
     * Used by the system when it rebuilds the page with its activity; onCreateView then takes
     * the activity and the catalog it shows.
     */
    public CatalogPagerFragmentTvShow() {
        this(null, 2, new CatalogFragment());
    }

    public CatalogPagerFragmentTvShow(MainExoPlayerActivity context, int position, CatalogFragment catalogFragment) {
        this.context = context;
        // The catalog adapter is taken from the parent fragment and supplies both the event lists
        // and the letter-to-row index.
        this.catalogAdapter = catalogFragment.adapter;
        catalog_id = -1;
        this.position = position;
        this.currentPos = 0;
        if (this.context != null)
            reminder = new Reminder(this.context);


        try {
            if (this.context != null && context.getLastSelectCatalog() != null) {
                JSONObject catalogJSON = context.getLastSelectCatalog();
                // A missing "type" gives an empty string, which never matches TvShow, so the
                // defaults of -1 and row 0 remain.
                String type = catalogJSON.has("type") ? catalogJSON.getString("type") : "";

                if (type.equals(CatalogType.TvShow.name())) {
                    catalog_id = catalogJSON.getInt("catalog_id");
                    String posKey = "pos";
                    // A saved catalog_id of -1 means the user left at the top level, so the row
                    // comes from pos_parent; otherwise it is the row inside the show. For example,
                    // {"type":"TvShow","catalog_id":-1,"pos_parent":4} reopens the show list on
                    // row 4.
                    if (catalog_id == -1) {
                        posKey = "pos_parent";
                    }
                    this.currentPos = catalogJSON.getInt(posKey);
                }
            }
        } catch (JSONException e) {
            // If a key is missing, the fields keep whatever was set before the throw, for example
            // catalog_id from the JSON with currentPos still 0.
            e.printStackTrace();
        }

        // Posted rather than run now, so the lists load on a later pass of this thread's looper.
        // The index map is built only when a list came back.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                setCatalogs();
                if (catalogs != null)
                    mapIndex = catalogAdapter.getIndexList(catalogs);
            }
        });
        this.catalogFragment = catalogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        {
            View rootView = inflater.inflate(R.layout.fragment_catalog, container, false);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            // The no-argument constructor leaves context null. The activity is taken here, and the
            // parent CatalogFragment is found among its fragments; if several match, the last one
            // wins.
            if (this.context == null) {
                this.context = (MainExoPlayerActivity) getActivity();
                for (Fragment fragment : this.context.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof CatalogFragment) {
                        this.catalogFragment = (CatalogFragment) fragment;
                    }
                }
            }
            int item = 0;
            if (this.context != null) {
                item = this.context.getCatalogItem();
            }

            // A local copy is taken so the key listener below can read the catalog item chosen
            // when the view was built.
            int finalCatalogItem = item;
            // List setup is posted so it runs after the constructor's queued load has filled
            // catalogs.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    {
                        CatalogPagerFragmentTvShow.this.listView = (ListView) rootView.findViewById(android.R.id.list);
                        CatalogPagerFragmentTvShow.this.indexLayout = (LinearLayout) rootView.findViewById(R.id.list_index);

                        // The adapter receives the list as it is at this moment; later level
                        // changes hand it a new list through setItems.
                        CatalogBaseAdapter adapter = new CatalogBaseAdapter(context, catalogs, CatalogType.TvShow, null);

                        // Restoring straight into a show's sub-events needs the adapter to know
                        // which show is open.
                        if (catalog_id != -1) {
                            adapter.setCatalog_id(catalog_id);
                        }
                        CatalogPagerFragmentTvShow.this.listView.setAdapter(adapter);

                        // tune the listView
                        listView.setNextFocusUpId(listView.getId());
                        listView.setNextFocusDownId(listView.getId());
                        listView.requestFocus();
                        listView.setSelection(currentPos);

                        // The letter index only applies to the show list, so it is built and shown
                        // only at the top level.
                        if (catalog_id == -1) {
                            displayIndex();
                            indexLayout.setVisibility(View.VISIBLE);
                        } else {
                            indexLayout.setVisibility(View.GONE);
                        }

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                try {
                                    // An empty list ignores the click. Any exception in the
                                    // handler is swallowed, so a failed lookup leaves the screen
                                    // as it was.
                                    if (catalogs.size() > 0) {
                                        CatalogData catalog = catalogs.get(position);
                                        EPGEvent event = catalog.getEvent();
                                        // At the top level a click opens the show. The clicked
                                        // row's id becomes catalog_id, the pager title becomes the
                                        // show title, and the sub-events replace the list.
                                        if (catalog_id == -1) {
                                            indexLayout.setVisibility(View.GONE);
                                            catalog_id = (int) catalog.getId();
                                            listView.invalidate();
                                            catalogFragment.onChangePager(CatalogPagerFragmentTvShow.this.position, event.getTitle());
                                            setCatalogs();
                                            adapter.setCatalog_id(catalog_id);
                                            adapter.setItems(catalogs);
                                            adapter.notifyDataSetChanged();

                                            try {
                                                // Saving catalog_id -1 with pos_parent set to the
                                                // clicked row means reopening the catalog before an
                                                // episode is chosen returns to the show list at that
                                                // show.
                                                JSONObject catalogJSON = new JSONObject();
                                                catalogJSON.put("type", CatalogType.TvShow.name());
                                                catalogJSON.put("pos_parent", position);
                                                catalogJSON.put("pos", 0);
                                                catalogJSON.put("catalog_id", -1);
                                                catalogJSON.put("title", "");
                                                context.setLastSelectCatalog(catalogJSON);
                                            } catch (JSONException ignored) {
                                            }

                                        } else {
                                            try {
                                                // Reuses saved TvShow state so its pos_parent
                                                // survives. Otherwise a fresh record is built with
                                                // pos_parent 0.
                                                if (context.getLastSelectCatalog() != null
                                                        && context.getLastSelectCatalog().has("type")
                                                        && context.getLastSelectCatalog().getString("type").equals(CatalogType.TvShow.name())) {
                                                    JSONObject catalogJSON = context.getLastSelectCatalog();
                                                    catalogJSON.put("pos", position);
                                                    catalogJSON.put("catalog_id", catalog_id);
                                                    catalogJSON.put("title", event.getTitle());
                                                    context.setLastSelectCatalog(catalogJSON);
                                                } else {
                                                    JSONObject catalogJSON = new JSONObject();
                                                    catalogJSON.put("type", CatalogType.TvShow.name());
                                                    catalogJSON.put("pos_parent", 0);
                                                    catalogJSON.put("pos", position);
                                                    catalogJSON.put("catalog_id", catalog_id);
                                                    catalogJSON.put("title", event.getTitle());
                                                    context.setLastSelectCatalog(catalogJSON);
                                                }
                                            } catch (JSONException ignored) {
                                            }

                                            EPGChannel channel = catalog.getChannel();
                                            // Tunes the activity to the event's channel.
                                            // onBack(true) then removes the fragments and allows
                                            // the catalog to be reopened.
                                            context.changeChannelByPin(channel, event, 0, true, null);

                                            onBack(true);
                                        }
                                    }
                                } catch (Exception ex) {
                                }

                            }
                        });

                        listView.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                // Only key-down events are acted on; the final return false passes
                                // every key-up through.
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                        // getSelectedItemPosition returns -1 when no row is
                                        // selected, so row 0 is used in that case.
                                        int pos = listView != null && listView.getSelectedItemPosition() >= 0 ? listView.getSelectedItemPosition() : 0;
                                        try {
                                            if (catalogs.size() > 0) {
                                                CatalogData catalog = catalogs.get(pos);
                                                EPGEvent epgEvent = catalog.getEvent();
                                                if (catalog_id == -1) {
                                                    indexLayout.setVisibility(View.GONE);
                                                    catalog_id = (int) catalog.getId();
                                                    listView.invalidate();
                                                    catalogFragment.onChangePager(CatalogPagerFragmentTvShow.this.position, epgEvent.getTitle());
                                                    setCatalogs();
                                                    adapter.setCatalog_id(catalog_id);
                                                    adapter.setItems(catalogs);
                                                    adapter.notifyDataSetChanged();

                                                    try {
                                                        JSONObject catalogJSON = new JSONObject();
                                                        catalogJSON.put("type", CatalogType.TvShow.name());
                                                        // Saves the selected row, read through the
                                                        // fragment's own getSelectedItemPosition, as the
                                                        // parent row to restore on return.
                                                        catalogJSON.put("pos_parent", getSelectedItemPosition());
                                                        catalogJSON.put("pos", 0);
                                                        catalogJSON.put("catalog_id", -1);
                                                        catalogJSON.put("title", "");
                                                        context.setLastSelectCatalog(catalogJSON);
                                                    } catch (JSONException ignored) {
                                                    }

                                                } else {
                                                    // Only catalog item 0 plays from this key handler.
                                                    // For other items, 1 returns false so the ListView
                                                    // handles the key itself, and any other value
                                                    // consumes the key without action. For example, item
                                                    // 2 returns true and nothing happens.
                                                    if (finalCatalogItem == 0) {
                                                        try {
                                                            if (context.getLastSelectCatalog() != null
                                                                    && context.getLastSelectCatalog().has("type")
                                                                    && context.getLastSelectCatalog().getString("type").equals(CatalogType.TvShow.name())) {
                                                                JSONObject catalogJSON = context.getLastSelectCatalog();
                                                                catalogJSON.put("pos", getSelectedItemPosition());
                                                                catalogJSON.put("catalog_id", catalog_id);
                                                                catalogJSON.put("title", epgEvent.getTitle());
                                                                context.setLastSelectCatalog(catalogJSON);
                                                            } else {
                                                                JSONObject catalogJSON = new JSONObject();
                                                                catalogJSON.put("type", CatalogType.TvShow.name());
                                                                catalogJSON.put("pos_parent", 0);
                                                                catalogJSON.put("pos", getSelectedItemPosition());
                                                                catalogJSON.put("catalog_id", catalog_id);
                                                                catalogJSON.put("title", epgEvent.getTitle());
                                                                context.setLastSelectCatalog(catalogJSON);
                                                            }
                                                        } catch (JSONException ignored) {
                                                        }

                                                        EPGChannel channel = catalog.getChannel();
                                                        context.changeChannelByPin(channel, epgEvent, 0, true, null);

                                                        onBack(true);
                                                    } else {
                                                        return finalCatalogItem != 1;
                                                    }
                                                }
                                            }
                                        } catch (Exception ex) {
                                        }
                                        // Center and Enter are always consumed once the branch
                                        // above has run, even when the list was empty or an
                                        // exception was swallowed.
                                        return true;
                                    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        // Back inside a show returns to the show list. It resets
                                        // catalog_id, shows the index again, restores the section
                                        // title and reselects the parent row saved in pos_parent.
                                        if (catalog_id != -1) {
                                            catalog_id = -1;
                                            indexLayout.setVisibility(View.VISIBLE);
                                            catalogFragment.onChangePager(position, context.getResources().getString(R.string.tvshow));
                                            if (context != null) {
                                                try {
                                                    JSONObject catalogJSON = context.getLastSelectCatalog();
                                                    if (catalogJSON.getString("type").equals(CatalogType.TvShow.name())) {
                                                        currentPos = catalogJSON.getInt("pos_parent");
                                                    }
                                                } catch (JSONException ignored) {
                                                }
                                            }

                                            setCatalogs();
                                            // catalog_id was just set to -1, so the letter map is
                                            // rebuilt from the reloaded show list before the index
                                            // views are redrawn.
                                            if (catalog_id == -1) {
                                                mapIndex = catalogAdapter.getIndexList(catalogs);
                                                displayIndex();
                                            }
                                            adapter.setCatalog_id(catalog_id);
                                            adapter.setItems(catalogs);
                                            adapter.notifyDataSetChanged();
                                            if (listView != null) {
                                                listView.setSelection(currentPos);
                                            }
                                        } else {
                                            // Back at the top level closes the catalog fragments
                                            // and does not allow the catalog to be reopened.
                                            onBack(false);
                                        }
                                        return true;
                                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_HOME || event.getKeyCode() == KeyEvent.KEYCODE_MOVE_HOME || event.getKeyCode() == KeyEvent.KEYCODE_SETTINGS || event.getKeyCode() == KeyEvent.KEYCODE_APP_SWITCH) {
                                        return true;
                                    } else {
                                        return false;
                                    }

                                }
                                return false;
                            }
                        });


                        // Queued behind the setup on the root view, so the spinner stays visible
                        // until the list has been filled.
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
            });
            return rootView;
        }
    }


    /**
     * Removes every fragment in the activity's support manager, not just this one, and sets the
     * allow flag before each removal. commitAllowingStateLoss does not throw when the activity has
     * already saved its state. Any exception stops the loop silently.
     */
    private void onBack(boolean allow) {
        try {
            for (Fragment fragment : context.getSupportFragmentManager().getFragments()) {
                if (fragment != null) {
                    context.setAllowCatalogFragment(allow);
                    context.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Chooses the top-level show list or the sub-events of the open show by catalog_id. Both are
     * narrowed by the activity's current catalog item, which is 0 when there is no activity.
     */
    private void setCatalogs() {
        int item = 0;
        if (this.context != null) {
            item = this.context.getCatalogItem();
        }
        if (catalog_id == -1) {
            catalogs = catalogAdapter.getAllEvents(CatalogType.TvShow, item);
        } else {
            catalogs = catalogAdapter.getAllSubEvents(catalog_id, CatalogType.TvShow, item);
        }

    }

    /**
     * Does nothing when there is no index map or it is empty. Otherwise it rebuilds the index from
     * scratch, with one view per key in the map's iteration order.
     */
    private void displayIndex() {
        if (mapIndex != null && !mapIndex.isEmpty()) {
            // drop letters from an earlier call so they are not shown twice
            indexLayout.removeAllViews();
            List<String> indexList = new ArrayList<>(mapIndex.keySet());
            for (String index : indexList) {
                // Each letter is its own inflated TextView, and its text is the map key used to
                // look up the target row.
                TextView textView = (TextView) getLayoutInflater().inflate(R.layout.fragment_catalog_alphabet_indicator, null);
                textView.setText(index);

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView selectedIndex = (TextView) view;
                        if (selectedIndex != null) {
                            // The map value is the row where that letter starts, so a click jumps
                            // the list there and keeps focus on the letter.
                            getListView().setSelection(mapIndex.get(selectedIndex.getText()));
                            selectedIndex.requestFocus();
                        }
                    }
                });

                textView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int i, KeyEvent keyEvent) {
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                            // Up and Down return false so focus moves normally between letters.
                            // Right hands focus to the list, and Left returns false.
                            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                                return false;
                            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                listView.requestFocus();
                                return true;
                            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                                return false;
                            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                                TextView selectedIndex = (TextView) view;
                                getListView().setSelection(mapIndex.get(selectedIndex.getText()));
                                return true;
                            } else if (i == KeyEvent.KEYCODE_BACK) {
                                onBack(false);
                                return true;
                            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_HOME || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MOVE_HOME || keyEvent.getKeyCode() == KeyEvent.KEYCODE_SETTINGS) {
                                return true;
                            } else {
                                // Every other key-down is consumed while a letter has focus.
                                return true;
                            }
                        }
                        return false;
                    }
                });
                indexLayout.addView(textView);
            }
            // Up and down focus on the index container point at itself, so focus cannot leave the
            // column vertically.
            indexLayout.setNextFocusDownId(indexLayout.getId());
            indexLayout.setNextFocusUpId(indexLayout.getId());
            // The container consumes every key-down that reaches it, including the D-pad arrows.
            indexLayout.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                            return true;
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }

}
