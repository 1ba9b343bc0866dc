/*
 * Backs a list of genre rows for the player screen; each row shows a genre name and a check mark
 * that is visible only at the index returned by MainExoPlayerActivity.getSelectedGenre(). Clicking
 * a row, or pressing centre or Enter on it, runs selectGenres. selectGenres builds the channel
 * subset for that genre from the keys of MainActivity.epgDataToday, copies it into the shared
 * MainExoPlayerActivity.list and tunes to its first channel. It then removes the genre fragment
 * and reopens the channel list. The selected index, the channel list and the genre label are
 * static state on MainExoPlayerActivity, shared with the rest of the player.
 */
package tv.gallelin.ott.adapters;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.activities.login.MainActivity;
import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.fragments.GenreFragment;
import tv.gallelin.ott.models.Genres;

/**
 * The type Genres adapter.
 */
public class GenresAdapter extends android.widget.ArrayAdapter<Genres> {
    /**
     * The same list handed to super; getCount and getItem read it directly.
     */
    private ArrayList<Genres> genres;
    int currentApiVersion;
    private int resource;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Fragment that hosts this list; selectGenres removes it from mainActivity's fragment manager
     * once a genre is chosen.
     */
    private GenreFragment fragment;
    private MainExoPlayerActivity mainActivity;
    private ViewHolder viewHolder;

    /**
     * Instantiates a new Genres adapter.
     *
     * @param mainActivity the main activity
     * @param context      the context
     * @param resource     the resource
     * @param genres       the genres
     * @param fragment     the fragment
     */
    public GenresAdapter(MainExoPlayerActivity mainActivity, Context context, int resource, ArrayList<Genres> genres, GenreFragment fragment) {
        super(context, resource, genres);
        this.resource = resource;
        this.context = context;
        this.mainActivity = mainActivity;
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;
        this.genres = genres;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Genres genre = getItem(position);


        // Rows are recycled. A new row is inflated and its two text views are cached in a
        // ViewHolder tag only when convertView is null; a recycled row reuses its tag, so every
        // per-row setting below must be applied again on each call.
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(resource, parent, false);

            viewHolder.genre_check = (TextView) convertView.findViewById(R.id.genre_check);
            viewHolder.name = (TextView) convertView.findViewById(R.id.item);

            convertView.setTag(viewHolder);
        } else {

            viewHolder = (ViewHolder) convertView.getTag();

        }
        final ViewHolder v = viewHolder;
        // A focused row turns its check mark white and an unfocused row turns it
        // colorPrimaryActive, so the current genre's mark still shows when focus moves away.
        convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    v.genre_check.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    v.genre_check.setTextColor(context.getResources().getColor(R.color.colorPrimaryActive));
                }

            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectGenres(position, genre, viewHolder);
            }
        });

        // Only ACTION_DOWN events are examined; any other action, such as the key release, returns
        // true and is consumed. Media stop, pause and play-pause are swallowed here so they have
        // no effect on this list.
        convertView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {

                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        return true;
                    } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        selectGenres(position, genre, viewHolder);
                        return true;
                    } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        // Back closes the screen through the hosting activity. If the context is
                        // not an AppCompatActivity the cast throws, the exception is ignored and
                        // the key is still consumed.
                        try {
                            ((AppCompatActivity) getContext()).onBackPressed();
                        } catch (Exception e) {
                        }
                        return true;
                    }
                    // Other keys, such as D-pad up and down, return false so the ListView moves
                    // focus itself.
                    return false;
                }
                return true;
            }
        });

        // Check mark visibility is reset for every row, because a recycled view may still carry
        // the mark from the row it showed before.
        viewHolder.genre_check.setVisibility(position == MainExoPlayerActivity.getSelectedGenre() ? View.VISIBLE : View.GONE);
        viewHolder.name.setText(genre.getName());
        // When the selected row is drawn, the list scrolls to it and the row takes focus, so
        // opening the list lands on the current genre; a negative selected index skips this. The
        // parent must be a ListView for the cast.
        if (MainExoPlayerActivity.getSelectedGenre() >= 0 && MainExoPlayerActivity.getSelectedGenre() == position) {
            ((ListView) parent).setSelection(MainExoPlayerActivity.getSelectedGenre());
            viewHolder.genre_check.setVisibility(View.VISIBLE);
            convertView.requestFocus();
        }
        return convertView;
    }

    /**
     * Applies a genre choice. If the row already shows its check mark, choosing it again switches
     * to item 0 and hides the mark. A genre whose name equals the "all" string takes every channel
     * in epgDataToday and stores selected index 0. Any other genre keeps the channels whose first
     * type entry equals the genre name and stores position as the selected index.
     */
    private void selectGenres(int position, Genres g, ViewHolder vh) {
        ArrayList<EPGChannel> all_genre_channles = new ArrayList<>();
        boolean has_thick = vh != null && vh.genre_check.getVisibility() == View.VISIBLE;

        if (has_thick) {
            g = getItem(0);
            vh.genre_check.setVisibility(View.GONE);
        }

        // The match is by display name against the localized "all" string, so the full channel set
        // is taken only for a genre whose name is exactly that string.
        if (g.getName().equals(getContext().getString(R.string.all))) {
            all_genre_channles.addAll(MainActivity.epgDataToday.keySet());
            MainExoPlayerActivity.setSelectedGenre(0);
        } else {
            for (EPGChannel channel : MainActivity.epgDataToday.keySet()) {
                if (channel.getType()[0].equals(g.getName())) {
                    all_genre_channles.add(channel);
                }
            }
            MainExoPlayerActivity.setSelectedGenre(position);
        }
        // On a new choice the mark is shown in white, the same color getView uses for a focused
        // row.
        if (!has_thick) {
            vh.genre_check.setTextColor(context.getResources().getColor(R.color.white));
            vh.genre_check.setVisibility(View.VISIBLE);
        }

        // With no matching channel, the shared list and the playing channel stay as they were and
        // only the genre label below changes. For a genre with 3 matching channels, the list is
        // replaced by those 3 and the first is tuned.
        if (all_genre_channles.size() > 0) {
            MainExoPlayerActivity.list.clear();
            MainExoPlayerActivity.list.addAll(all_genre_channles);
            MainExoPlayerActivity.activity.changeChannelByPin(all_genre_channles.get(0), null, 1, true, null);
        }
        MainExoPlayerActivity.textGenre.setText(g.getName());

        MainExoPlayerActivity.activity.intiDraggable();
        // The fragment is removed only while it is still registered with the activity's fragment
        // manager.
        List<Fragment> allEnrolledFrag = mainActivity.getSupportFragmentManager().getFragments();
        for (Fragment frag : allEnrolledFrag) {
            if (fragment == frag) {
                mainActivity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }
        // commit() is carried out asynchronously, so tvListShow is posted 10 ms later on the
        // current thread's looper, after this click handler has returned and the removal has been
        // scheduled.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                MainExoPlayerActivity.activity.tvListShow();

            }
        }, 10);


    }

    private void hideNavigationBar(Window window) {
        currentApiVersion = Build.VERSION.SDK_INT;
        View decorView = window != null ? window.getDecorView() : null;
        if (decorView != null) {
            int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(flags);
            if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
                final View finalDecorView = decorView;
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            finalDecorView.setSystemUiVisibility(flags);
                        }
                    }
                });
            }

        }
    }

    /**
     * Gives the same result as genres.size(); an empty list yields 0 rows.
     */
    @Override
    public int getCount() {
        if (genres.size() <= 0)
            return 0;
        else
            return genres.size();
    }

    @Override
    public Genres getItem(int i) {
        return genres.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * A single row layout, so every recycled convertView carries the ViewHolder tag that getView
     * casts back.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }


    private class ViewHolder {
        TextView genre_check;
        TextView name;
    }
}
