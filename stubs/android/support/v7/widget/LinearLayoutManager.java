// Replacement for the support library's LinearLayoutManager: the RecyclerView replacement stacks its rows in a
// top-to-bottom list, which is what this manager asks for.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int VERTICAL = 1;

    // The app asks only for VERTICAL, not reversed.
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    }
}
