/*
 * Fills the rows of a catalog list: each CatalogData entry supplies a channel and an EPG event,
 * and getView binds them into a recycled row. The row's layout depends on three things: the
 * catalog type, whether catalog_id selects a single catalog, and the activity's getCatalogItem
 * value. Child views are cached as tags on the row when it is first inflated, so a recycled row is
 * rebound without searching its tree again. LastWatched rows also get a progress bar, a delete
 * area, and click and key handlers that call into the CatalogPagerFragmentLastWatched page and the
 * activity's CatalogAdapter. Back on any row runs onBack, which hands control back to the TV view.
 */
package tv.gallelin.ott.fragments.Catalog;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.activities.login.MainActivity;
import tv.gallelin.ott.adapters.CatalogAdapter;
import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;
import tv.gallelin.ott.models.CatalogData;
import tv.gallelin.ott.models.CatalogType;
import tv.gallelin.ott.models.ConvertDay;
import tv.gallelin.ott.services.CustomImageLoader;

public class CatalogBaseAdapter extends BaseAdapter {

    private MainExoPlayerActivity context;
    /**
     * The backing list. The constructor and setItems store the caller's reference, so getCount and
     * getItem read that same list, and changes to it show once notifyDataSetChanged runs.
     */
    private List<CatalogData> items = new ArrayList<>();
    private LayoutInflater inflater;
    private CatalogType catalogType;
    /**
     * -1 means no single catalog is selected. In that state getView shows Serial rows as compact
     * title tiles and hides the day and date of TvShow rows. Reminder markers are also not checked
     * for those two types until a real id is set.
     */
    Integer catalog_id;
    private CustomImageLoader customImageLoader;
    /**
     * Taken from the activity's static instance at construction and null when there is none. The
     * LastWatched delete handlers then do nothing.
     */
    CatalogAdapter catalogAdapter;
    /**
     * The page that shows this list. The LastWatched click, key and delete handlers act only when
     * it is a CatalogPagerFragmentLastWatched.
     */
    ListFragment pageFragment;

    public CatalogBaseAdapter(MainExoPlayerActivity context, List<CatalogData> items, CatalogType type, ListFragment pageFragment) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.catalogType = type;
        this.catalog_id = -1;
        this.catalogAdapter = (MainExoPlayerActivity.activity != null) ? MainExoPlayerActivity.activity.getCatalogAdapter() : null;
        this.pageFragment = pageFragment;
        // Loads channel thumbnails into row logos when a channel has no direct drawable to show.
        customImageLoader = new CustomImageLoader(context);
    }

    /**
     * Only swaps the reference; the caller must still call notifyDataSetChanged for the list to
     * redraw.
     */
    public void setItems(List<CatalogData> items) {
        this.items = items;
    }

    /**
     * Changing the id alters how later getView calls lay out Serial and TvShow rows and whether
     * reminders are checked, so the list needs a redraw afterwards.
     */
    public void setCatalog_id(Integer catalog_id) {
        this.catalog_id = catalog_id;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are removed.
        return position;
    }

    /**
     * Binds one row in four steps: get or build the cached child views, choose the date display by
     * getCatalogItem, fill title, subtitle and description, then adjust the layout for the catalog
     * type. Any exception while binding is swallowed, and the row is returned as far as it got.
     * The Back key listener at the end is set in every case.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ImageView imgCatalogLogoChannel;
        TextView txtCatalogDay;
        TextView txtCatalogDate;
        TextView txtCatalogTitle;
        TextView txtCatalogSubtitle;
        TextView txtCatalogDesc;
        ProgressBar progressBar;
        LinearLayout layoutDelete;
        TextView reminderView;
        LinearLayout layoutEvent;

        if (view == null) {

            // A fresh row stores each child as a tag keyed by that child's own id, so the recycled
            // branch below can read it back with getTag.
            view = (LinearLayout) inflater.inflate(R.layout.fragment_catalog_item, parent, false);
            imgCatalogLogoChannel = view.findViewById(R.id.catalog_logo_channel);
            txtCatalogDay = view.findViewById(R.id.catalog_day);
            txtCatalogDate = view.findViewById(R.id.catalog_date);
            txtCatalogTitle = view.findViewById(R.id.catalog_title);
            txtCatalogSubtitle = view.findViewById(R.id.catalog_subtitle);
            txtCatalogDesc = view.findViewById(R.id.catalog_desc);
            progressBar = view.findViewById(R.id.catalog_progress);
            layoutDelete = view.findViewById(R.id.layout_delete_item);
            layoutEvent = view.findViewById(R.id.layout_catalog_event);
            reminderView = view.findViewById(R.id.reminder_event);

            // Set on both paths, so a recycled row's id always equals the position it now shows.
            view.setId(position);
            view.setTag(R.id.catalog_logo_channel, imgCatalogLogoChannel);
            view.setTag(R.id.catalog_day, txtCatalogDay);
            view.setTag(R.id.catalog_date, txtCatalogDate);
            view.setTag(R.id.catalog_title, txtCatalogTitle);
            view.setTag(R.id.catalog_subtitle, txtCatalogSubtitle);
            view.setTag(R.id.catalog_desc, txtCatalogDesc);
            view.setTag(R.id.catalog_progress, progressBar);
            view.setTag(R.id.layout_delete_item, layoutDelete);
            view.setTag(R.id.layout_catalog_event, layoutEvent);
            view.setTag(R.id.reminder_event, reminderView);

        } else {

            imgCatalogLogoChannel = (ImageView) view.getTag(R.id.catalog_logo_channel);
            txtCatalogDay = (TextView) view.getTag(R.id.catalog_day);
            txtCatalogDate = (TextView) view.getTag(R.id.catalog_date);
            txtCatalogTitle = (TextView) view.getTag(R.id.catalog_title);
            txtCatalogSubtitle = (TextView) view.getTag(R.id.catalog_subtitle);
            txtCatalogDesc = (TextView) view.getTag(R.id.catalog_desc);
            progressBar = view.findViewById(R.id.catalog_progress);
            layoutDelete = view.findViewById(R.id.layout_delete_item);
            layoutEvent = view.findViewById(R.id.layout_catalog_event);
            reminderView = (TextView) view.getTag(R.id.reminder_event);

            view.setId(position);

        }

        CatalogData catalogData = (CatalogData) getItem(position);
        // With no activity the value is 0, which takes the day-and-date branch below.
        int item = (context != null) ? context.getCatalogItem() : 0;

        try {

            EPGEvent event = catalogData.getEvent();
            EPGChannel channel = catalogData.getChannel();

            // When the channel's image id is the stop drawable, the logo is fetched from the
            // channel's thumb through the image loader. Any other id is set directly as a local
            // resource.
            if (channel.getImageId() == R.drawable.stop) {

                ImageView[] imageViews = {imgCatalogLogoChannel};
                this.customImageLoader.loadImage(channel.getThumb(), imageViews);

            } else {
                imgCatalogLogoChannel.setImageResource(channel.getImageId());
            }

            // A catalog item value of 1 shows only the event start text, in a 14sp day field, with
            // the date hidden. Every other value shows the formatted day and date of the event at
            // 12dp with the reminder marker hidden.
            if (item == 1) {

                reminderView.setVisibility(View.GONE);
                txtCatalogDay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                txtCatalogDate.setVisibility(View.GONE);
                txtCatalogDay.setText(event.getStartAsString());
                txtCatalogDate.setText("");

                // Reminders are checked for Film and Sport lists. For Serial and TvShow lists they
                // are checked only once a catalog is selected, that is, when catalog_id is not -1.
                if (
                        ((catalogType.equals(CatalogType.Serial) || catalogType.equals(CatalogType.TvShow)) && catalog_id != -1) ||
                        catalogType.equals(CatalogType.Film) || catalogType.equals(CatalogType.Sport)
                ) {
                    if(!catalogType.equals(CatalogType.LastWatched)) {
                        // With no stored reminders the marker keeps the GONE state set at the
                        // start of this branch.
                        if (MainActivity.reminders != null && MainActivity.reminders != "" && !MainActivity.reminders.isEmpty()) {
                            // A reminder matches on the token "channelId_start;", so with channel
                            // 12 and start 1700 the string must contain "12_1700;". The trailing
                            // semicolon stops 12_1700 matching 12_17000, and the leading one (put
                            // before the string too) stops 2_1700 matching 12_1700.
                            if (
                                    event != null &&
                                            event.isReminder() &&
                                            ";".concat(MainActivity.reminders).contains(";".concat(String.valueOf(channel.getId())).concat("_").concat(String.valueOf(event.getStart())).concat(";"))
                            ) {
                                reminderView.setVisibility(View.VISIBLE);
                            } else {
                                reminderView.setVisibility(View.GONE);
                            }
                        }
                    }
                }

            } else {

                reminderView.setVisibility(View.GONE);
                txtCatalogDay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                txtCatalogDate.setVisibility(View.VISIBLE);
                txtCatalogDay.setText(ConvertDay.changeDayFormat(event.getDate(), context));
                txtCatalogDate.setText(ConvertDay.changeDateFormat(event.getDate(), context));

            }

            txtCatalogTitle.setText(event.getTitle());
            txtCatalogSubtitle.setText(event.getSubTitle());
            txtCatalogDesc.setText(event.getDescription());

            // Every type except LastWatched hides the progress bar and delete area; LastWatched
            // shows them further down.
            if (!catalogType.equals(CatalogType.LastWatched)) {

                progressBar.setVisibility(View.GONE);
                layoutDelete.setVisibility(View.GONE);

            }

            // A Serial list with no selected catalog shows each row as a fixed-height tile with
            // only a three-line title. Once a catalog is selected, the row wraps its content and
            // shows a single-line, end-ellipsized title with day, date, subtitle and description.
            // Both branches set every one of these properties so a recycled row never keeps the
            // other branch's look.
            if (catalogType.equals(CatalogType.Serial)) {

                if (catalog_id == -1) {

                    // The other layout parameters are copied from the row's current ones, and only
                    // the height is replaced with the catalog_height1 dimension.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(view.getLayoutParams());
                    layoutParams.height = (int) context.getResources().getDimension(R.dimen.catalog_height1);
                    view.setLayoutParams(layoutParams);

                    txtCatalogDay.setVisibility(View.GONE);
                    txtCatalogDate.setVisibility(View.GONE);
                    txtCatalogTitle.setEllipsize(null);
                    txtCatalogTitle.setMaxLines(3);
                    txtCatalogTitle.setSingleLine(false);
                    txtCatalogTitle.setLines(3);
                    txtCatalogTitle.setGravity(4);
                    txtCatalogSubtitle.setVisibility(View.GONE);
                    txtCatalogDesc.setVisibility(View.GONE);

                } else {

                    // WRAP_CONTENT undoes the fixed tile height a recycled row may still carry.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(view.getLayoutParams());
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    view.setLayoutParams(layoutParams);

                    txtCatalogDay.setVisibility(View.VISIBLE);
                    txtCatalogDate.setVisibility(View.VISIBLE);
                    txtCatalogTitle.setEllipsize(TextUtils.TruncateAt.END);
                    txtCatalogTitle.setMaxLines(1);
                    txtCatalogTitle.setSingleLine(true);
                    txtCatalogTitle.setLines(1);
                    txtCatalogSubtitle.setVisibility(View.VISIBLE);
                    txtCatalogDesc.setVisibility(View.VISIBLE);

                }

            } else {

                // TvShow rows hide day and date only while no catalog is selected, and show them
                // again once one is.
                if (catalogType.equals(CatalogType.TvShow)) {

                    if (catalog_id == -1) {

                        txtCatalogDay.setVisibility(View.GONE);
                        txtCatalogDate.setVisibility(View.GONE);

                    } else {

                        txtCatalogDay.setVisibility(View.VISIBLE);
                        txtCatalogDate.setVisibility(View.VISIBLE);

                    }

                } else {

                    if (catalogType.equals(CatalogType.LastWatched)) {

                        // The progress value comes from the catalog entry itself, not from the
                        // event.
                        progressBar.setProgress(catalogData.getProgress());
                        progressBar.setVisibility(View.VISIBLE);
                        layoutDelete.setVisibility(View.VISIBLE);

                        txtCatalogSubtitle.setVisibility(View.GONE);
                        txtCatalogDesc.setVisibility(View.GONE);

                        // The list's parent must be a FrameLayout that holds the side index.
                        // Pressing left from the event area then moves focus to the side_list_item
                        // view. If that parent is some other view, the cast throws and the outer
                        // catch skips the rest of the binding, including the listeners below.
                        if (parent != null && parent.getParent() != null) {
                            FrameLayout layout = (FrameLayout) parent.getParent();
                            View indexLayout = layout.findViewById(R.id.list_index);
                            if (indexLayout != null) {
                                View indexLetter = indexLayout.findViewById(R.id.side_list_item);
                                if (indexLetter != null) {
                                    layoutEvent.setNextFocusLeftId(indexLetter.getId());
                                }
                            }
                        }

                        // On mobile devices the event and delete areas are clickable but not
                        // focusable, so a touch acts at once. On other devices they can take focus
                        // for D-pad navigation.
                        if (context != null) {
                            final boolean isMobileDevice = context.checkDeviceIsMobile();

                            layoutEvent.setClickable(true);
                            layoutEvent.setFocusable(isMobileDevice ? false : true);
                            layoutEvent.setFocusableInTouchMode(isMobileDevice ? false : true);

                            layoutDelete.setClickable(true);
                            layoutDelete.setFocusable(isMobileDevice ? false : true);
                            layoutDelete.setFocusableInTouchMode(isMobileDevice ? false : true);
                        }

                        // A click on the event area asks the LastWatched page to handle it, but
                        // only while the list still has items. Errors from that call are ignored.
                        layoutEvent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                try {

                                    if (items.size() > 0 && pageFragment != null && pageFragment instanceof CatalogPagerFragmentLastWatched) {
                                        ((CatalogPagerFragmentLastWatched) pageFragment).clickEvent();
                                    }

                                } catch (Exception ex) {
                                }

                            }
                        });

                        // Only key-down events are handled. Centre and Enter do what a click does,
                        // and Back leaves the catalog through onBack. Home, TV, Settings and Guide
                        // are consumed so they have no effect on this row. Any other key goes on
                        // to default handling.
                        layoutEvent.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {

                                if (event.getAction() != KeyEvent.ACTION_DOWN)
                                    return false;

                                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                                    try {

                                        if (items.size() > 0 && pageFragment != null && pageFragment instanceof CatalogPagerFragmentLastWatched) {
                                            ((CatalogPagerFragmentLastWatched) pageFragment).clickEvent();
                                        }

                                    } catch (Exception ex) {
                                    }

                                    // Consumed, so the framework does not also deliver the
                                    // normal click and clickEvent runs once.
                                    return true;

                                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    onBack(false);
                                    return true;

                                } else {
                                    return (event.getKeyCode() == KeyEvent.KEYCODE_HOME
                                            || event.getKeyCode() == KeyEvent.KEYCODE_TV
                                            || event.getKeyCode() == KeyEvent.KEYCODE_SETTINGS
                                            || event.getKeyCode() == KeyEvent.KEYCODE_GUIDE) ? true : false;
                                }

                            }
                        });

                        // Deletes the entry at the position this row was last bound for, using the
                        // activity's CatalogAdapter. It then redraws the list and refreshes the
                        // LastWatched page. The position is captured when getView runs, so it
                        // refers to the item the row showed at that time.
                        layoutDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (catalogAdapter != null) {
                                    try {

                                        catalogAdapter.deleteItemLastWatched(position);

                                        notifyDataSetChanged();

                                        if (pageFragment != null && pageFragment instanceof CatalogPagerFragmentLastWatched) {
                                            ((CatalogPagerFragmentLastWatched) pageFragment).refreshFragment(true);

                                            if (getCount() == 0) {
                                                // If the list is now empty, detaching and attaching
                                                // the page makes it rebuild its view, and commitNow
                                                // finishes that before the new view is asked to take
                                                // focus.
                                                context.getSupportFragmentManager().beginTransaction().detach(pageFragment).attach(pageFragment).commitNow();
                                                View pageView = ((CatalogPagerFragmentLastWatched) pageFragment).getView();
                                                if (pageView != null) {
                                                    pageView.requestFocus();
                                                }
                                            }
                                        }

                                    } catch (Exception ex) {
                                    }
                                }
                            }
                        });

                        // Key handling for the delete area mirrors the event area, except that
                        // Centre and Enter run the same deletion as a click.
                        layoutDelete.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {

                                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                                    return false;

                                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                                    if (catalogAdapter != null) {
                                        try {

                                            catalogAdapter.deleteItemLastWatched(position);

                                            notifyDataSetChanged();

                                            if (pageFragment != null && pageFragment instanceof CatalogPagerFragmentLastWatched) {
                                                ((CatalogPagerFragmentLastWatched) pageFragment).refreshFragment(true);

                                                // As on a click, the emptied page is rebuilt and
                                                // takes the focus.
                                                if (getCount() == 0) {
                                                    context.getSupportFragmentManager().beginTransaction().detach(pageFragment).attach(pageFragment).commitNow();
                                                    View pageView = ((CatalogPagerFragmentLastWatched) pageFragment).getView();
                                                    if (pageView != null) {
                                                        pageView.requestFocus();
                                                    }
                                                }
                                            }

                                        } catch (Exception ex) {
                                        }
                                    }

                                    // As in the event area, the delete key handler consumes
                                    // centre and enter, so the click listener does not also fire.
                                    return true;

                                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    onBack(false);
                                    return true;

                                } else {
                                    return (keyEvent.getKeyCode() == KeyEvent.KEYCODE_HOME
                                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_TV
                                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_SETTINGS
                                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_GUIDE) ? true : false;
                                }

                            }
                        });

                    }

                }

            }

        } catch (Exception ex) {
        }

        // Set on every row of every type. Back returns to the TV through onBack, and Right and
        // every other key are left to default handling.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;

                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    return false;
                }

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    onBack(false);
                    return true;
                }

                return false;

            }
        });

        return view;
    }

    /**
     * Walks every fragment in the activity's support fragment manager. For each non-null one it
     * sets the catalog-allow flag to the argument, calls showTV and removes the fragment.
     * commitAllowingStateLoss lets the removal go ahead even after the activity's state has been
     * saved. Every caller here passes false, and any exception stops the walk silently.
     */
    private void onBack(boolean allow) {
        try {

            List<Fragment> fragments = context.getSupportFragmentManager().getFragments();

            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    context.setAllowCatalogFragment(allow);
                    context.showTV();
                    context.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }

        } catch (Exception ex) {
        }
    }

}
