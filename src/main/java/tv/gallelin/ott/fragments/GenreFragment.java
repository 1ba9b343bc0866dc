/*
 * Shows the genre list held in MainActivity.genres in a ListView, rebuilding the adapter on every
 * resume so it reflects the current static list and the player's selected genre. Focus and
 * focusability of the list follow whether the player activity reports a mobile device.
 */
package tv.gallelin.ott.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.activities.login.MainActivity;
import tv.gallelin.ott.adapters.GenresAdapter;
import tv.gallelin.ott.models.Genres;

public class GenreFragment extends Fragment implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.menu_layout, container, false);

        return rootView;
    }

    /**
     * Finds the list through getView(), so it may run only once the view exists; onResume meets
     * that.
     */
    private void showGenreList() {
        ArrayList<Genres> genres = MainActivity.genres;
        ListView listView = (ListView) getView().findViewById(R.id.genres);

        GenresAdapter adapter = new GenresAdapter(
                (MainExoPlayerActivity) getActivity(),
                getActivity(),
                R.layout.genre_item_layout,
                genres,
                this);

        listView.setAdapter(adapter);
        listView.setItemsCanFocus(true);
        // A negative selected genre leaves the list at its default top position; otherwise that
        // index is restored, e.g. 3 selects the fourth genre.
        if(MainExoPlayerActivity.getSelectedGenre() >= 0) {
            listView.setSelection(MainExoPlayerActivity.getSelectedGenre());
        }
        final MainExoPlayerActivity activity = MainExoPlayerActivity.activity;

        if (activity != null) {
            // On mobile the list is not focusable, so touch drives it; otherwise it can take focus
            // for D-pad use.
            boolean isMobile = activity.checkDeviceIsMobile();
            listView.setClickable(true);
            listView.setFocusable(!isMobile);
            listView.setFocusableInTouchMode(!isMobile);
        }
        listView.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        showGenreList();
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }
}
