/*
 * Supplies the pages for the catalog menu's ViewPager. Positions 0 to 3 map to the film, serials,
 * TV show and last watched page fragments. Each page is given the activity, its own position and
 * the hosting CatalogFragment. The page count is the tab total passed in by that fragment.
 */
package tv.gallelin.ott.fragments.Catalog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import tv.gallelin.ott.activities.MainExoPlayerActivity;

public class CatalogPagerAdapter extends FragmentPagerAdapter
{

    int totalTabs;
    MainExoPlayerActivity context;
    CatalogFragment catalogFragment;

    public CatalogPagerAdapter(MainExoPlayerActivity context, FragmentManager fm, int totalTabs, CatalogFragment catalogFragment)
    {

        super(fm);

        this.context = context;
        this.totalTabs = totalTabs;
        this.catalogFragment = catalogFragment;

    }


    /**
     * A new fragment is built on each call. FragmentPagerAdapter asks for one only when the page
     * is not already held by the fragment manager. Positions above 3 give null, so totalTabs must
     * not exceed 4.
     */
    @Override
    public Fragment getItem(int position)
    {

        if (position == 0) {

            return new CatalogPagerFragment(this.context, 0, this.catalogFragment);

        } else if(position == 1) {

            return new CatalogPagerFragmentSerials(this.context, 1, this.catalogFragment);

        } else if (position == 2) {

            return new CatalogPagerFragmentTvShow(this.context, 2, this.catalogFragment);

        } else if (position == 3) {

            return new CatalogPagerFragmentLastWatched(this.context, 3, this.catalogFragment);

        } else {

            return null;

        }

    }

    @Override
    public int getCount()
    {
        return totalTabs;
    }

}
