// Replacement for the design library's AppBarLayout: a vertical LinearLayout at the top of a CoordinatorLayout whose
// children flagged with SCROLL (setScrollFlags) can be collapsed out of sight. setExpanded moves the bar up
// by their height (offset 0 = expanded) and tells the OnOffsetChangedListeners; ScrollingViewBehavior keeps a
// sibling just below the bar.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class AppBarLayout extends LinearLayout {

    public interface OnOffsetChangedListener {

        void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);
    }

    public static class LayoutParams extends LinearLayout.LayoutParams {

        public static final int SCROLL_FLAG_SCROLL = 0x1;

        private int scrollFlags;

        /**
         * Unlike the design library, app:layout_scrollFlags is not read from XML here. Flags come
         * only from setScrollFlags.
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public void setScrollFlags(int flags) {
            scrollFlags = flags;
        }
    }

    /** Places its child right below the AppBarLayout it depends on, following the bar's offset. */
    public static class ScrollingViewBehavior extends CoordinatorLayout.Behavior<View> {

        public ScrollingViewBehavior() {
        }

        public ScrollingViewBehavior(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
            return dependency instanceof AppBarLayout;
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
            // Only moves the child. The design library's behavior also sizes the child to the
            // space below the bar, which this stub does not.
            int dy = dependency.getBottom() - child.getTop();
            if (dy == 0) {
                return false;
            }
            child.offsetTopAndBottom(dy);
            return true;
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View sibling = parent.getChildAt(i);
                if (sibling != child && layoutDependsOn(parent, child, sibling)) {
                    onDependentViewChanged(parent, child, sibling);
                    return true;
                }
            }
            return false;
        }
    }

    private final List<OnOffsetChangedListener> listeners = new ArrayList<>();
    private int offset;
    private Boolean pendingExpanded;

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void addOnOffsetChangedListener(OnOffsetChangedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setExpanded(boolean expanded) {
        setExpanded(expanded, true);
    }

    /** Moves the bar at once; before the first layout the move waits for it. */
    public void setExpanded(boolean expanded, boolean animate) {
        if (!isLaidOut()) {
            pendingExpanded = expanded;
            return;
        }
        setOffset(expanded ? 0 : -getTotalScrollRange());
    }

    /** Height of the children from the top that have SCROLL set, down to the first one without it. */
    public int getTotalScrollRange() {
        int range = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if ((lp.scrollFlags & LayoutParams.SCROLL_FLAG_SCROLL) == 0) {
                break;
            }
            range += child.getHeight() + lp.topMargin + lp.bottomMargin;
        }
        return range;
    }

    private void setOffset(int newOffset) {
        offsetTopAndBottom(newOffset - offset);
        boolean changed = newOffset != offset;
        offset = newOffset;
        if (changed) {
            for (OnOffsetChangedListener listener : new ArrayList<>(listeners)) {
                listener.onOffsetChanged(this, offset);
            }
        }
    }

    /** Called by the CoordinatorLayout after it laid this bar out at offset 0. */
    void onParentLayout() {
        offsetTopAndBottom(offset);
        if (pendingExpanded != null) {
            boolean expanded = pendingExpanded;
            pendingExpanded = null;
            setOffset(expanded ? 0 : -getTotalScrollRange());
        } else {
            for (OnOffsetChangedListener listener : new ArrayList<>(listeners)) {
                listener.onOffsetChanged(this, offset);
            }
        }
    }

    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LinearLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LinearLayout.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }
}
