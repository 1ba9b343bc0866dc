/*
 * Shows the serial catalog as a two-level list: first the serials, with a letter index beside
 * them, then the episodes of the chosen serial. The field catalog_id marks the level throughout,
 * where -1 means the top list and any other value is the chosen serial's id. The constructor
 * restores level and row from the selection saved on the activity and posts a load of the rows and
 * the letter map. onCreateView posts the adapter and the click and key handlers. Choosing a serial
 * reloads rows through setCatalogs, choosing an episode switches the channel and removes fragments
 * through onBack, and Back on an episode list returns to the serials.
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

public class CatalogPagerFragmentSerials extends ListFragment {
    ProgressBar progressBar;

    /**
     * Index of this page in the pager, passed to onChangePager so the pager title can be changed;
     * the letter index's left key uses position - 1.
     */
    int position;
    MainExoPlayerActivity context;
    /**
     * -1 while the top serial list is shown; otherwise the id of the serial whose episodes are
     * listed. setCatalogs and the adapter both read it, so it must be updated before either is
     * called.
     */
    Integer catalog_id;
    /**
     * Row selected when the list is shown, restored from the saved "pos" or "pos_parent" and from
     * "pos_parent" again on Back.
     */
    int currentPos;
    CatalogAdapter catalogAdapter;
    /**
     * Rows the list shows, replaced by setCatalogs on every level change; the click and key
     * handlers index into it by row number.
     */
    List<CatalogData> catalogs;
    /**
     * Letter to row number, built by the adapter's getIndexList for the top list only;
     * displayIndex draws one label per key.
     */
    private Map<String, Integer> mapIndex;
    private LinearLayout indexLayout;
    private Reminder reminder;
    CatalogFragment catalogFragment;
    private ListView listView;

    /**
     * Used by the system when it rebuilds the page with its activity; onCreateView then takes
     * the activity and the catalog it shows.
     */
    public CatalogPagerFragmentSerials() {
        // context is null here, so no reminder is made and no saved selection is read; the fresh
        // CatalogFragment only supplies an adapter reference until onCreateView finds the real
        // one.
        this(null, 1, new CatalogFragment());
    }

    public CatalogPagerFragmentSerials(MainExoPlayerActivity context, int position, CatalogFragment catalogFragment) {
        this.context = context;
        // The data source for setCatalogs and the letter map, taken from the catalog fragment's
        // adapter field.
        this.catalogAdapter = catalogFragment.adapter;
        this.catalog_id = -1;
        this.position = position;
        this.currentPos = 0;
        if (this.context != null)
            reminder = new Reminder(this.context);

        try {
            // Restores only a selection whose type is Serial. Saved {catalog_id:-1, pos_parent:5}
            // reopens the serials at row 5, and {catalog_id:42, pos:3} reopens serial 42's
            // episodes at row 3; a missing key throws and leaves the defaults -1 and 0.
            if (this.context != null && this.context.getLastSelectCatalog() != null) {
                JSONObject obj = this.context.getLastSelectCatalog();
                String type = obj.has("type") ? obj.getString("type") : "";

                if (type.equals(CatalogType.Serial.name())) {
                    catalog_id = obj.getInt("catalog_id");
                    String currentPosStr = (catalog_id == -1) ? "pos_parent" : "pos";
                    currentPos = obj.getInt(currentPosStr);
                }
            }
        } catch (JSONException ex) {
        }
        // Posted to the looper of the calling thread, so rows load after construction; on the main
        // thread this runs before the runnable onCreateView posts later, since both go into the
        // same queue in order.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                setCatalogs();
                if (catalogs != null) {
                    // The letter map is built only once rows exist, so a null list leaves mapIndex
                    // null and displayIndex draws nothing.
                    mapIndex = catalogAdapter.getIndexList(catalogs);
                }
            }
        });

        this.catalogFragment = catalogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_catalog, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Stays visible until the posted setup below has run and queued its hide.
        progressBar.setVisibility(View.VISIBLE);

        // When the system rebuilt the page, the activity comes from getActivity and the catalog
        // fragment from the fragment manager; with several matches the last one wins.
        if (context == null) {
            context = (MainExoPlayerActivity) getActivity();
            for (Fragment f : context.getSupportFragmentManager().getFragments())
                if (f instanceof CatalogFragment)
                    catalogFragment = (CatalogFragment) f;
        }

        // Read once here: 0 lets an episode pick start playback, while 1 makes episode clicks do
        // nothing and the center key pass the event on.
        int catalogItem = 0;
        if (context!=null)
             catalogItem= context.getCatalogItem();
        final int finalCatalogItem = catalogItem;
        final Handler handler = new Handler();
        // Posted so the views are wired after the constructor's queued load has filled catalogs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listView = (ListView) view.findViewById(android.R.id.list);
                indexLayout = (LinearLayout) view
                        .findViewById(R.id.list_index);
                // Built over the current rows; later level changes reuse this adapter through
                // setItems and notifyDataSetChanged rather than making a new one.
                final CatalogBaseAdapter adapter = new CatalogBaseAdapter(context, catalogs, CatalogType.Serial, null);
                if (catalog_id != -1) {
                    adapter.setCatalog_id(catalog_id);
                }
                listView.setAdapter(adapter);

                // Up and down focus point at the list itself, so the D-pad cannot leave it
                // vertically at either end.
                listView.setNextFocusUpId(listView.getId());
                listView.setNextFocusDownId(listView.getId());
                listView.requestFocus();
                listView.setSelection(currentPos);
                // The letter index is drawn and shown only on the top list.
                if (catalog_id == -1) {
                    displayIndex();
                    indexLayout.setVisibility(View.VISIBLE);
                } else {
                    indexLayout.setVisibility(View.GONE);
                }

                // A click on the top list opens that serial's episodes; a click on an episode
                // saves the choice, plays it and closes the catalog.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                        try {
                            if (catalogs.size() > 0)
                                {
                                final CatalogData model = catalogs.get(pos);
                                final EPGEvent event = model.getEvent();

                                if (catalog_id == -1) {
                                    indexLayout.setVisibility(View.GONE);
                                    // Set before setCatalogs so that it loads this serial's
                                    // episodes through getAllSubEvents.
                                    catalog_id = (int) model.getId();
                                    listView.invalidate();
                                    catalogFragment.onChangePager(position, event.getTitle());

                                    setCatalogs();
                                    adapter.setCatalog_id(catalog_id);
                                    adapter.setItems(catalogs);
                                    adapter.notifyDataSetChanged();

                                    try {
                                        JSONObject obj = new JSONObject();
                                        obj.put("type", CatalogType.Serial.name());
                                        // Saves the serial's row as pos_parent with catalog_id -1,
                                        // so Back or a later rebuild reselects this serial on the
                                        // top list.
                                        obj.put("pos_parent", pos);
                                        obj.put("pos", 0);
                                        obj.put("catalog_id", -1);
                                        obj.put("title", "");
                                        context.setLastSelectCatalog(obj);
                                    } catch (JSONException ex) {
                                    }
                                } else {
                                    // Episode clicks act only when the catalog item is 0.
                                    if(finalCatalogItem==0) {
                                        try {
                                            JSONObject obj;
                                            // A saved Serial selection is updated in place so its
                                            // pos_parent survives; otherwise a new one is made
                                            // with pos_parent 0.
                                            if (context.getLastSelectCatalog() != null && context.getLastSelectCatalog().has("type") && context.getLastSelectCatalog().getString("type").equals(CatalogType.Serial.name())) {
                                                obj = context.getLastSelectCatalog();
                                                obj.put("pos", pos);
                                                obj.put("catalog_id", catalog_id);
                                                obj.put("title", event.getTitle());
                                                context.setLastSelectCatalog(obj);
                                            } else {
                                                obj = new JSONObject();
                                                obj.put("type", CatalogType.Serial.name());
                                                obj.put("pos_parent", 0);
                                                obj.put("pos", pos);
                                                obj.put("catalog_id", catalog_id);
                                                obj.put("title", event.getTitle());
                                                context.setLastSelectCatalog(obj);
                                            }
                                        } catch (JSONException ex) {
                                        }
                                        final EPGChannel epgChannel = model.getChannel();
                                        // Switches to the episode's channel and event, then
                                        // removes the fragments with the catalog fragment allowed
                                        // again.
                                        context.changeChannelByPin(epgChannel, event, 0, true, null);
                                        onBack(true);
                                    }

                                }
                            }
                        } catch(Exception ex)
                        {}

                    }
                });

                // Center and Enter repeat the click logic on the selected row; Back climbs a
                // level; the home, settings and app-switch keys are swallowed.
                listView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {

                            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                                // getSelectedItemPosition gives -1 when no row is selected, so row
                                // 0 is used then.
                                int position = 0;
                                if (listView != null) {
                                    if (listView.getSelectedItemPosition() >= 0) {
                                        position = listView.getSelectedItemPosition();
                                    }
                                }

                                try {
                                   if (catalogs.size()>0)
                                    {
                                    final CatalogData model = catalogs.get(position);
                                    final EPGEvent epgEvent = model.getEvent();


                                    if (catalog_id == -1) {
                                        indexLayout.setVisibility(View.GONE);
                                        catalog_id = (int) model.getId();
                                        listView.invalidate();

                                        catalogFragment.onChangePager(CatalogPagerFragmentSerials.this.position, epgEvent.getTitle());
                                        setCatalogs();
                                        adapter.setCatalog_id(catalog_id);
                                        adapter.setItems(catalogs);
                                        adapter.notifyDataSetChanged();

                                        try {
                                            JSONObject obj = new JSONObject();
                                            obj.put("type", CatalogType.Serial.name());
                                            // ListFragment's own getter, which reads the same list
                                            // found under android.R.id.list.
                                            obj.put("pos_parent", getSelectedItemPosition());
                                            obj.put("pos", 0);
                                            obj.put("catalog_id", -1);
                                            obj.put("title", "");
                                            context.setLastSelectCatalog(obj);
                                        } catch (JSONException ex) {
                                        }
                                    } else {
                                        if (finalCatalogItem == 0) {
                                            try {
                                                JSONObject obj;

                                                if (context.getLastSelectCatalog() != null && context.getLastSelectCatalog().has("type") && context.getLastSelectCatalog().getString("type").equals(CatalogType.Serial.name())) {
                                                    obj = context.getLastSelectCatalog();
                                                    obj.put("pos", getSelectedItemPosition());
                                                    obj.put("catalog_id", catalog_id);
                                                    obj.put("title", epgEvent.getTitle());
                                                    context.setLastSelectCatalog(obj);
                                                } else {
                                                    obj = new JSONObject();
                                                    obj.put("type", CatalogType.Serial.name());
                                                    obj.put("pos_parent", 0);
                                                    obj.put("pos", getSelectedItemPosition());
                                                    obj.put("catalog_id", catalog_id);
                                                    obj.put("title", epgEvent.getTitle());
                                                    context.setLastSelectCatalog(obj);
                                                }
                                            } catch (JSONException ex) {
                                            }

                                            final EPGChannel epgChannel = model.getChannel();
                                            context.changeChannelByPin(epgChannel, epgEvent, 0, true, null);
                                            onBack(true);
                                            return true;
                                        } else if (finalCatalogItem == 1) {
                                            // With catalog item 1 the key is not consumed and goes
                                            // on to the list's default handling.
                                            return false;
                                        }
                                    }
                                }
                             }
                            catch (Exception ex)
                             {}
                               // Every other Center or Enter press is consumed, including the one
                               // that opened a serial.
                               return true;


                            } else if (keyCode == KeyEvent.KEYCODE_BACK) {

                                // Back on an episode list returns to the serials; Back on the
                                // serials closes the fragments without allowing the catalog
                                // fragment.
                                if (catalog_id != -1) {
                                    catalog_id = -1;
                                    indexLayout.setVisibility(View.VISIBLE);
                                    catalogFragment.onChangePager(CatalogPagerFragmentSerials.this.position, context.getResources().getString(R.string.serial));
                                    if (context != null) {
                                        try {
                                            JSONObject obj = context.getLastSelectCatalog();

                                            // Takes the serial's row saved as pos_parent when its
                                            // episodes were opened.
                                            if (obj.getString("type").equals(CatalogType.Serial.name()))
                                                currentPos = obj.getInt("pos_parent");

                                        } catch (JSONException ex) {
                                        }
                                    }
                                    setCatalogs();

                                    // Always true here because catalog_id was just set to -1, so
                                    // the letter map and its labels are rebuilt for the top list.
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
                                    onBack(false);
                                }
                                return true;
                            } else if (event.getKeyCode() == KeyEvent.KEYCODE_HOME
                                    || event.getKeyCode() == KeyEvent.KEYCODE_MOVE_HOME
                                    || event.getKeyCode() == KeyEvent.KEYCODE_SETTINGS
                                    || event.getKeyCode() == KeyEvent.KEYCODE_APP_SWITCH) {
                                // These system keys are consumed while the list has focus.
                                return true;
                            }
                        }
                        return false;
                    }
                });
                // Queued on the view so the bar hides after the wiring above has finished.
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
     * Removes every non-null fragment from the activity's support manager, this one included, and
     * calls setAllowCatalogFragment with enable once for each of them; any exception is dropped.
     */
    private void onBack(boolean enable) {
        try {
            for (Fragment f : context.getSupportFragmentManager().getFragments()) {
                if (f != null) {
                    context.setAllowCatalogFragment(enable);
                    context.getSupportFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
                }
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Loads either every serial or the episodes of catalog_id, filtered by the activity's catalog
     * item, which counts as 0 when there is no activity.
     */
    private void setCatalogs() {
        int catalogItem = 0;
        if (context!=null)
            catalogItem= context.getCatalogItem();
        catalogs = (catalog_id == -1) ? catalogAdapter.getAllEvents(CatalogType.Serial, catalogItem) : catalogAdapter.getAllSubEvents(catalog_id, CatalogType.Serial, catalogItem);
    }

    /**
     * Fills indexLayout with one label per letter in mapIndex, in the key order of that map, and
     * sets each label's click and key handling.
     */
    private void displayIndex() {

        if (mapIndex!=null && !mapIndex.isEmpty()) {
            // drop letters from an earlier call so they are not shown twice
            indexLayout.removeAllViews();
            List<String> indexList = new ArrayList<>(mapIndex.keySet());

            for (String index : indexList) {
                TextView textView = (TextView) getLayoutInflater().inflate(
                        R.layout.fragment_catalog_alphabet_indicator, null);

                textView.setText(index);
                textView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        TextView selectedIndex = (TextView) view;
                        if (selectedIndex != null) {
                            // Jumps the list to the first row stored for the clicked letter.
                            getListView().setSelection(mapIndex.get(selectedIndex.getText()));
                            selectedIndex.requestFocus();
                        }
                    }
                });

                textView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {

                            // Up and down are not consumed, so focus moves between the letters.
                            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
                                    || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                                return false;
                            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                // Right moves focus from the index to the list.
                                listView.requestFocus();
                                return true;
                            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                                // Left asks the pager for the previous page with the film title;
                                // with no return here the method reaches the final return false,
                                // so the key is not consumed.
                                catalogFragment.onChangePager(position - 1, getResources().getString(R.string.film));
                            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                                TextView selectedIndex = (TextView) v;
                                getListView().setSelection(mapIndex.get(selectedIndex.getText()));
                                return true;

                            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                                // переходим на вышестоищий фрагмент
                                onBack(false);
                                return true;
                            } else {
                                // Every other key press on a letter is consumed.
                                return true;
                            }
                        }
                        return false;
                    }
                });
                indexLayout.addView(textView);
            }
            // Up and down focus on the index layout point at itself, keeping vertical moves inside
            // the index.
            indexLayout.setNextFocusDownId(indexLayout.getId());
            indexLayout.setNextFocusUpId(indexLayout.getId());

            // Key presses that reach the layout itself are all consumed, while key releases pass
            // through.
            indexLayout.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        return true;
                    }
                    return false;
                }
            });
        }
    }
}
