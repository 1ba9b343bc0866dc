/*
 * Hosts the catalog menu. Four fixed tabs (film, serial, TV show, last watched) drive a ViewPager
 * whose pages come from CatalogPagerAdapter, and listeners keep tab selection and page swipes in
 * step in both directions. onCreateView needs the MainExoPlayerActivity, taken from the
 * constructor or else from getActivity. On each resume, the activity's last selected catalog
 * chooses which tab to show and may rename it. Back leaves to the TV view through onBack.
 */
package tv.gallelin.ott.fragments.Catalog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.adapters.CatalogAdapter;
import tv.gallelin.ott.models.CatalogType;

public class CatalogFragment extends Fragment implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener
{

    CatalogAdapter adapter;

    TabLayout tabs;
    ViewPager pager;
    CatalogPagerAdapter adapterPager;
    View view;
    MainExoPlayerActivity activity;

    public CatalogFragment()
    {
        adapter = new CatalogAdapter(getContext());
    }

    /**
     * The activity is kept in a field; a fragment rebuilt by the system through the no-argument
     * constructor has it null until onCreateView takes the activity it is attached to.
     */
    public CatalogFragment(MainExoPlayerActivity activity)
    {
        adapter = new CatalogAdapter(getContext());
        this.activity = activity;
    }

    /**
     * The position must name an existing tab. Otherwise getTabAt returns null and setText throws.
     */
    public void onChangePager(int position, String title)
    {
        TabLayout.Tab tabItem = tabs.getTabAt(position);
        tabItem.setText(title);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_catalog_menu, container,false);
        pager = view.findViewById(R.id.viewPager);
        tabs = view.findViewById(R.id.tabs);

        // Tab indexes 0 to 3 must match CatalogPagerAdapter's page positions and the mapping in
        // findTab.
        tabs.addTab(tabs.newTab().setText(R.string.film), 0 );
        tabs.addTab(tabs.newTab().setText(R.string.serial), 1);
        tabs.addTab(tabs.newTab().setText(R.string.tvshow), 2);
        tabs.addTab(tabs.newTab().setText(R.string.lastwatched), 3);
        tabs.setTabGravity( TabLayout.GRAVITY_FILL );

        if (activity == null)
            activity = (MainExoPlayerActivity) getActivity();
        // The tab count, four here, becomes the adapter's page count.
        adapterPager = new CatalogPagerAdapter(activity, activity.getSupportFragmentManager(), tabs.getTabCount(), this);

        pager.setAdapter(adapterPager);
        // The limit equals the page count, so once built, every page stays alive while the user
        // moves between tabs.
        pager.setOffscreenPageLimit(tabs.getTabCount());
        // Swiping the pager selects the matching tab; the tab listener below does the reverse.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                pager.setCurrentItem(tab.getPosition());

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }

        });

        // Back pressed on the pager leaves the catalog through onBack.
        pager.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {

                if(event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;

                if (keyCode == KeyEvent.KEYCODE_BACK )
                {
                    onBack(false);
                    return true;
                }

                return false;

            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        this.view.requestFocus();

        // The stored selection needs a type to be restored, while title is optional. Any exception
        // while reading it leaves the current tab unchanged.
        if ( this.activity != null && this.activity.getLastSelectCatalog() != null && this.activity.getLastSelectCatalog().has("type")) {
            try
            {

                String type = this.activity.getLastSelectCatalog().getString("type");
                String title = "";
                if(this.activity.getLastSelectCatalog().has("title"))
                    title = this.activity.getLastSelectCatalog().getString("title");

                Integer catalog_id = this.activity.getLastSelectCatalog().getInt("catalog_id");

                final int tabIndex = this.findTab(tabs, type);
                TabLayout.Tab tab = tabs.getTabAt(tabIndex);

                // The tab is renamed only for TvShow or Serial with a non-empty title and a
                // selected catalog_id. For example, type "Serial" with title "Drama" and
                // catalog_id 5 renames tab 1 to "Drama", while type "Film" always keeps its tab
                // text.
                if ( !title.isEmpty() && catalog_id != -1 ) {
                    tab.setText( (type.equals(CatalogType.TvShow.name()) ) || type.equals(CatalogType.Serial.name()) ? title : tab.getText() );
                }

                // Selecting the tab and setting the pager item both point at the same index, so
                // the two end up in step either way.
                tab.select();
                this.pager.setCurrentItem(tabIndex);

            }
            catch (Exception e) {}
        }

    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Removes each non-null fragment held by the activity's fragment manager, setting the
     * catalog-allow flag to the argument and calling showTV each time. Errors end the loop
     * silently.
     */
    private void onBack(boolean allow)
    {
        try
        {

            List<Fragment> fragments = this.activity.getSupportFragmentManager().getFragments();

            for (Fragment fragment : fragments)
            {
                if (fragment != null)
                {
                    this.activity.setAllowCatalogFragment(allow);
                    this.activity.showTV();
                    this.activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }

        } catch(Exception ex) {}
    }

    private int findTab(TabLayout tabs, String type)
    {
        // Maps a CatalogType name to a tab index: LastWatched gives 3, TvShow 2 and Serial 1. Any
        // other name, Film included, falls back to 0.
        int tabIndex = 0;

        if ( type.equals(CatalogType.LastWatched.name())) {
            tabIndex = 3;
        } else if ( type.equals(CatalogType.TvShow.name())) {
            tabIndex = 2;
        } else if ( type.equals(CatalogType.Serial.name())) {
            tabIndex = 1;
        }


        return tabIndex;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {

    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {

    }

}
