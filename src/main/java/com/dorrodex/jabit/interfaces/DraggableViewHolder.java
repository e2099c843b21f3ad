package com.dorrodex.jabit.interfaces;

import android.view.View;

/**
 * A list row that can be dragged by its handle.
 */
public interface DraggableViewHolder {
    /**
     * The view that starts a drag when touched; shown only while the list is editable.
     */
    View getDragHandle();

    /**
     * Called when a drag or swipe of this row starts.
     */
    void onItemSelected();

    /**
     * Called when the drag or swipe has ended.
     */
    void onItemClear();
}
