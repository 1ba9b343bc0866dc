package tv.gallelin.ott.activities.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.adapters.ExoPlayerListAdapter;
import tv.gallelin.ott.epg.domain.EPGChannel;

/**
 * The player's channel list. While drag is enabled, which is only on the full, unfiltered list
 * (its order is saved as the channel order), a touched row is picked up and moves with the finger
 * one row a step; each step is saved through MainExoPlayerActivity.swapList.
 */
public class DragSortListView extends ListView {

    private boolean dragEnabled;
    /**
     * Adapter position of the row being carried; INVALID_POSITION when no row is held.
     */
    private int dragPos = INVALID_POSITION;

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
                // getChildAt takes an index among the laid-out rows, not the adapter position. It
                // gives null when the row is off screen.
                View row = getChildAt(position - getFirstVisiblePosition());
                if (row != null) {
                    row.requestFocus();
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With drag off, the list handles touches as a plain ListView.
        if (!dragEnabled) {
            return super.dispatchTouchEvent(ev);
        }
        ExoPlayerListAdapter adapter = (ExoPlayerListAdapter) getAdapter();
        // INVALID_POSITION when the finger is not over a row. A down there starts no drag.
        int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragPos = pos;
                break;
            case MotionEvent.ACTION_MOVE:
                // Nothing moves until the finger reaches another row, and only when a row was
                // picked up on the down.
                if (dragPos != INVALID_POSITION && pos != INVALID_POSITION && pos != dragPos) {
                    // the player's up/down/left keys pause while a row moves
                    adapter.setDraggable(true);
                    // swapList keeps the playing channel's index for two neighbours swapped
                    int to = pos > dragPos ? dragPos + 1 : dragPos - 1;
                    // The row is moved in the adapter, then saved. It goes one place per event, so
                    // going from position 2 to 5 in one event puts it at 3; later moves carry it
                    // on.
                    EPGChannel row = adapter.getItem(dragPos);
                    adapter.remove(dragPos);
                    adapter.insert(to, row);
                    MainExoPlayerActivity.activity.swapList(dragPos, to);
                    dragPos = to;
                }
                // While a row is held, moves are consumed, so the list does not scroll under the
                // finger.
                if (dragPos != INVALID_POSITION) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Read before removeDragView clears it. An up after rows moved is consumed so it
                // does not click the row, while a plain tap still reaches the list.
                boolean dropped = adapter.isDraggable();
                removeDragView();
                if (dropped) {
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    // Ends a drag in progress; without a drag there is nothing to do
    public void removeDragView() {
        dragPos = INVALID_POSITION;
        ((ExoPlayerListAdapter) getAdapter()).setDraggable(false);
        ((ExoPlayerListAdapter) getAdapter()).setCountPressEvent(0);
    }
}
