// Replacement for the support library's SortedList: a list kept in the Callback's compare order. An added item
// replaces the item at its place that the Callback calls the same; the Callback hears of every insert, removal and
// change as it happens. No callback here acts on them, so a batch groups nothing.
package android.support.v7.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class SortedList<T> {

    public abstract static class Callback<T2> implements Comparator<T2> {

        @Override
        public abstract int compare(T2 o1, T2 o2);

        public abstract void onInserted(int position, int count);

        public abstract void onRemoved(int position, int count);

        public abstract void onChanged(int position, int count);

        public abstract boolean areContentsTheSame(T2 oldItem, T2 newItem);

        public abstract boolean areItemsTheSame(T2 item1, T2 item2);
    }

    private final List<T> items = new ArrayList<>();
    private final Callback<T> callback;

    /**
     * klass is ignored here; the support SortedList uses it to create its backing array.
     */
    public SortedList(Class<T> klass, Callback<T> callback) {
        this.callback = callback;
    }

    public int size() {
        return items.size();
    }

    public T get(int index) {
        return items.get(index);
    }

    public int add(T item) {
        int index = lowerBound(item);
        int same = findSame(item, index);
        if (same >= 0) {
            T old = items.get(same);
            if (!callback.areContentsTheSame(old, item)) {
                items.set(same, item);
                callback.onChanged(same, 1);
            }
            return same;
        }
        items.add(index, item);
        callback.onInserted(index, 1);
        return index;
    }

    public void addAll(Collection<T> newItems) {
        for (T item : newItems) {
            add(item);
        }
    }

    public boolean remove(T item) {
        int same = findSame(item, lowerBound(item));
        if (same < 0) {
            return false;
        }
        removeItemAt(same);
        return true;
    }

    public T removeItemAt(int index) {
        T item = items.remove(index);
        callback.onRemoved(index, 1);
        return item;
    }

    public void clear() {
        int count = items.size();
        if (count == 0) {
            return;
        }
        items.clear();
        callback.onRemoved(0, count);
    }

    public void beginBatchedUpdates() {
    }

    public void endBatchedUpdates() {
    }

    /** First index whose item does not compare below the given one. */
    private int lowerBound(T item) {
        int low = 0, high = items.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (callback.compare(items.get(middle), item) < 0) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    /** Index of the item that is the same as the given one among those comparing equal from start, or -1. */
    private int findSame(T item, int start) {
        for (int i = start; i < items.size() && callback.compare(items.get(i), item) == 0; i++) {
            if (callback.areItemsTheSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }
}
