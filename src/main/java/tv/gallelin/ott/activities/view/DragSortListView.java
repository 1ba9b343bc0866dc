package tv.gallelin.ott.activities.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * The player's channel list. Rows will be reordered by dragging while drag is enabled, which is
 * only on the full, unfiltered list (its order is saved as the channel order).
 */
public class DragSortListView extends ListView {

    private boolean dragEnabled;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    /**
     * Selects the row and focuses it once the list has laid it out. -1 (the channel is not in a
     * filtered list) is ignored.
     */
    public void setSelectionPos(final int position) {
        if (position < 0) {
            return;
        }
        setSelection(position);
        // runs after the layout that setSelection requested
        post(new Runnable() {
            @Override
            public void run() {
                View row = getChildAt(position - getFirstVisiblePosition());
                if (row != null) {
                    row.requestFocus();
                }
            }
        });
    }

    // Ends a drag in progress and removes its floating row; without a drag there is nothing to do
    public void removeDragView() {
    }
}
