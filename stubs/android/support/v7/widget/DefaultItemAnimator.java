// Replacement for the support library's DefaultItemAnimator: the RecyclerView replacement shows changes at once,
// so this animator adds no animation.
package android.support.v7.widget;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
