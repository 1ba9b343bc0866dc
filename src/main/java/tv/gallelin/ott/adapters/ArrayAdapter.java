package tv.gallelin.ott.adapters;

import android.content.Context;

import java.util.List;

/**
 * Base of the app's list adapters: the framework ArrayAdapter over the caller's list.
 */
public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {

    /**
     * The adapter keeps the given list itself, so changes made through the adapter show in that
     * list.
     */
    public ArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }
}
