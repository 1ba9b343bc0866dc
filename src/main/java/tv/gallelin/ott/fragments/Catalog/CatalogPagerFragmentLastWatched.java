/*
 * Shows the LastWatched catalog as a D-pad list with an index column, and plays the selected
 * entry. The constructor restores the saved list row when the activity's saved selection has type
 * LastWatched, then calls refreshFragment, which queues the data load on the current thread's
 * looper. onCreateView queues the list setup after that load and hands the adapter this fragment.
 * Enter on the list runs clickEvent, which saves the selection, reloads the list, switches the
 * player to the chosen entry and removes the activity's fragments through onBack. refreshFragment
 * can be called again later to reload the entries and, when asked, rebuild the letters.
 */
package tv.gallelin.ott.fragments.Catalog;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class CatalogPagerFragmentLastWatched extends ListFragment {


    /**
     * LastWatched entries, replaced on each refreshFragment and clickEvent; null until the first
     * queued load has run.
     */
    List<CatalogData> catalogs;
    MainExoPlayerActivity context;
    CatalogAdapter catalogAdapter;
    int position;
    /**
     * Row selected when the list is built: 0, or the saved pos_parent for a LastWatched selection.
     */
    int currentPos;
    ProgressBar progressBar;
    private LinearLayout indexLayout;
    private ListView listView;
    private Map<String, Integer> mapIndex;
    /**
     * Created in onCreateView; refreshFragment skips the list update while it is still null, as it
     * is when the constructor calls refreshFragment.
     */
    private CatalogBaseAdapter adapter;


    /**
     * Used by the system when it rebuilds the page with its activity; onCreateView then takes
     * the activity.
     */
    public CatalogPagerFragmentLastWatched() {
        // Uses position 3, and the fresh CatalogFragment only for its adapter; with no activity
        // the saved row is not read, so the list starts at row 0.
        this(null, 3, new CatalogFragment());
    }

    public CatalogPagerFragmentLastWatched(MainExoPlayerActivity context, int position, CatalogFragment catalogFragment) {
        this.context = context;
        this.catalogAdapter = catalogFragment.adapter;
        this.position = position;
        this.currentPos = 0;

        // Example: a saved LastWatched selection with pos_parent 4 opens the list at row 4, and a
        // Film selection leaves row 0; clickEvent saves pos_parent 0 for this type, so after a
        // pick the list reopens at the top.
        try {
            if (this.context != null && this.context.getLastSelectCatalog() != null) {
                JSONObject lastSelectCatalog = this.context.getLastSelectCatalog();
                if (lastSelectCatalog.getString("type").equals(CatalogType.LastWatched.name()))
                    currentPos = lastSelectCatalog.getInt("pos_parent");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With false, only catalogs and mapIndex are loaded, because the adapter and the index
        // column do not exist yet.
        this.refreshFragment(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_catalog, container, false);

        indexLayout = (LinearLayout) view.findViewById(R.id.list_index);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        // After system re-creation the activity is attached only here; this class keeps no
        // Reminder.
        if (context == null)
            context = (MainExoPlayerActivity) getActivity();

        // When both tasks are posted on this thread's looper, this one runs after the load queued
        // by the constructor's refreshFragment, so the adapter starts with the loaded entries.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                listView = (ListView) view.findViewById(android.R.id.list);

                adapter = new CatalogBaseAdapter(context, catalogs, CatalogType.LastWatched, CatalogPagerFragmentLastWatched.this);
                listView.setAdapter(adapter);
                listView.setNextFocusUpId(listView.getId());
                listView.setNextFocusDownId(listView.getId());
                listView.requestFocus();
                listView.setSelection(currentPos);
                // Lets focusable views inside the rows take focus, instead of only whole rows.
                listView.setItemsCanFocus(true);

                displayIndex();

                listView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() != KeyEvent.ACTION_DOWN)
                            return false;

                        switch (event.getKeyCode()) {

                            case KeyEvent.KEYCODE_BACK:

                                onBack(false);

                                return true;

                            case KeyEvent.KEYCODE_DPAD_CENTER:
                            case KeyEvent.KEYCODE_ENTER:

                                clickEvent();

                                // clickEvent has already played the selected row, yet false is
                                // returned, so the list's own Enter handling still runs
                                // afterwards.
                                return false;

                            case KeyEvent.KEYCODE_HOME:
                            case KeyEvent.KEYCODE_HELP:
                            case KeyEvent.KEYCODE_TV:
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
     * Removes each non-null fragment held by the activity's support fragment manager, this one
     * included, and sets allowCatalogFragment to the flag before each removal: false on Back, true
     * after clickEvent plays an entry. Any exception ends the loop silently.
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
     * Public so refreshFragment can run it again; each run adds one letter view per mapIndex key,
     * so refreshFragment clears the column first.
     */
    public void displayIndex() {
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
                        // Selects the row mapped to this letter, keeping focus on the letter.
                        getListView().setSelection(mapIndex.get(selectedIndex.getText()));
                        selectedIndex.requestFocus();
                    }
                }
            });

            textView.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if(event.getAction() != KeyEvent.ACTION_DOWN)
                        return false;

                    switch (event.getKeyCode())
                    {

                        // Up, Down and Left fall through to default focus movement, and Right
                        // sends focus back to the list.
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
                        // All remaining keys are consumed.
                        default:

                            return true;
                    }
                }
            });

            indexLayout.addView(textView);
        }

        // The container keeps up and down focus on itself and consumes every key-down event sent
        // to it directly.
        indexLayout.setNextFocusDownId(indexLayout.getId());
        indexLayout.setNextFocusUpId(indexLayout.getId());
        indexLayout.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;

                switch (event.getKeyCode())
                {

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

    /**
     * Reloads the LastWatched entries on the main looper and hands them to the list's adapter.
     * With showIndex true and a view present, the old index is cleared, rebuilt, and focus
     * returns to the fragment view.
     */
    public void refreshFragment(final boolean showIndex) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                int catalogItem = 0;

                if (context != null)
                    catalogItem = context.getCatalogItem();

                catalogs = catalogAdapter.getAllEvents(CatalogType.LastWatched, catalogItem);

                if (catalogs != null)
                    mapIndex = catalogAdapter.getIndexList(catalogs);

                // The adapter is null before onCreateView has run; otherwise it gets the new list
                // and is notified so the visible rows redraw.
                if (adapter != null) {
                    adapter.setItems(catalogs);
                    adapter.notifyDataSetChanged();
                }

                // Clearing the old letters first keeps a repeated call from stacking a second set,
                // and focus then returns to the fragment's root view.
                if (indexLayout != null && showIndex) {
                    indexLayout.removeAllViews();
                    displayIndex();

                    getView().requestFocus();
                }

            }
        });

    }

    /**
     * Plays the list's selected row, or row 0 when none is selected. It saves a LastWatched
     * selection with pos_parent 0, then reloads the entries and updates the adapter before
     * changing the channel. The channel and event were read from the row before the reload, so the
     * reload does not change what plays. onBack(true) then removes the activity's fragments. A
     * JSONException skips the reload but still plays; any other exception, for example when
     * catalogs is null, ends the call silently.
     */
    public void clickEvent(){
        int selectedItemPosition = 0;

        if (listView != null && listView.getSelectedItemPosition() >= 0)
            selectedItemPosition = listView.getSelectedItemPosition();

        try {
            if (catalogs.size() > 0 ) {
                CatalogData catalogData = catalogs.get(selectedItemPosition);
                EPGEvent event = catalogData.getEvent();
                EPGChannel channel = catalogData.getChannel();

                try {
                    JSONObject lastSelectCatalog = new JSONObject();
                    lastSelectCatalog.put("type", CatalogType.LastWatched.name());
                    lastSelectCatalog.put("pos_parent", 0);
                    lastSelectCatalog.put("pos", 0);
                    lastSelectCatalog.put("catalog_id", -1);
                    lastSelectCatalog.put("title","");

                    context.setLastSelectCatalog(lastSelectCatalog);

                    int catalogItem = 0;

                    if (context != null)
                        catalogItem = context.getCatalogItem();

                    catalogs = catalogAdapter.getAllEvents(CatalogType.LastWatched, catalogItem);

                    adapter.setItems(catalogs);
                    adapter.notifyDataSetChanged();

                } catch (JSONException e) { }

                context.changeChannelByPin(channel, event, 0, true, null);

                onBack(true);

            }
        } catch (Exception e) {

        }
    }
}
