// Replacement for the support library's RecyclerView: a vertically scrolling list that asks its Adapter for one
// bound ViewHolder per row, keeps rows in adapter order, spaces them by the item decorations' offsets, draws the
// decorations over them and hands touches to item touch listeners (ItemTouchHelper) before scrolling itself.
// A data change rebinds every row, recycling holders of the same view type.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Every adapter item becomes a laid-out child at once: a data change recycles all rows into
 * per-view-type pools and rebinds the whole list, and measure and layout walk every row. The
 * library binds and lays out only rows near the visible area. The layout manager, item animator,
 * fixed-size and stable-id settings are ignored. The only item notifications are
 * notifyDataSetChanged and notifyItemMoved, and a move reorders one row without rebinding it.
 */
public class RecyclerView extends ViewGroup {

    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;

    public abstract static class Adapter<VH extends ViewHolder> {

        private final List<AdapterDataObserver> observers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public long getItemId(int position) {
            return NO_ID;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        /** Every change rebinds all rows by position, so stable ids change nothing. */
        public void setHasStableIds(boolean hasStableIds) {
        }

        public void onViewRecycled(VH holder) {
        }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            observers.add(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            observers.remove(observer);
        }

        public final void notifyDataSetChanged() {
            for (int i = observers.size() - 1; i >= 0; i--) {
                observers.get(i).onChanged();
            }
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            for (int i = observers.size() - 1; i >= 0; i--) {
                observers.get(i).onItemRangeMoved(fromPosition, toPosition, 1);
            }
        }
    }

    public abstract static class AdapterDataObserver {

        public void onChanged() {
        }

        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The row this holder shows now, or NO_POSITION when it shows none. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class ItemDecoration {

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }

        public void onDrawOver(Canvas c, RecyclerView parent, State state) {
        }
    }

    public static class State {
    }

    /** Rows are always stacked top to bottom; a layout manager only states that. */
    public abstract static class LayoutManager {
    }

    /** Changes show at once, so an animator has nothing to run. */
    public abstract static class ItemAnimator {
    }

    public interface OnItemTouchListener {

        /** Return true to receive this and the rest of the gesture in onTouchEvent. */
        boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event);

        void onTouchEvent(RecyclerView recyclerView, MotionEvent event);
    }

    public static class LayoutParams extends MarginLayoutParams {

        ViewHolder holder;
        final Rect decorInsets = new Rect();

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    private final List<ViewHolder> rows = new ArrayList<>();
    private final SparseArray<ArrayDeque<ViewHolder>> recycled = new SparseArray<>();
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final List<OnItemTouchListener> touchListeners = new ArrayList<>();
    private final State state = new State();
    private final Rect offsets = new Rect();
    private final OverScroller scroller;
    private final int touchSlop;
    private final int maxFlingVelocity;
    private Adapter adapter;
    private OnItemTouchListener activeTouchListener;
    private VelocityTracker velocityTracker;
    private float downY, lastY;
    private boolean dragging;
    private int contentHeight;
    private int pendingScrollPosition = NO_POSITION;

    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            bindAllRows();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            ViewHolder moved = rows.remove(fromPosition);
            rows.add(toPosition, moved);
            detachViewFromParent(moved.itemView);
            attachViewToParent(moved.itemView, toPosition, moved.itemView.getLayoutParams());
            for (int i = Math.min(fromPosition, toPosition); i <= Math.max(fromPosition, toPosition); i++) {
                rows.get(i).position = i;
            }
            requestLayout();
            invalidate();
        }
    };

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(context);
        setVerticalScrollBarEnabled(true);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(observer);
            recycleAllRows();
            recycled.clear();
            this.adapter.onDetachedFromRecyclerView(this);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
            adapter.onAttachedToRecyclerView(this);
        }
        bindAllRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /** The rows are stacked top to bottom whatever the manager. */
    public void setLayoutManager(LayoutManager layoutManager) {
    }

    /** Rows are measured on every layout, so a fixed size changes nothing. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setItemAnimator(ItemAnimator animator) {
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
        invalidate();
    }

    public void removeItemDecoration(ItemDecoration decoration) {
        decorations.remove(decoration);
        requestLayout();
        invalidate();
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        touchListeners.add(listener);
    }

    public void removeOnItemTouchListener(OnItemTouchListener listener) {
        touchListeners.remove(listener);
        if (activeTouchListener == listener) {
            activeTouchListener = null;
        }
    }

    /**
     * There is no check that the view is a direct child: any view whose params are this class's
     * LayoutParams gives its holder, and any other view gives null. The library throws
     * IllegalArgumentException for a view with another parent.
     */
    public ViewHolder getChildViewHolder(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        return params instanceof LayoutParams ? ((LayoutParams) params).holder : null;
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder == null ? NO_POSITION : holder.getAdapterPosition();
    }

    /** The row drawn at (x, y) of this view's visible area, or null. */
    public View findChildViewUnder(float x, float y) {
        x += getScrollX();
        y += getScrollY();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            float left = child.getLeft() + child.getTranslationX();
            float top = child.getTop() + child.getTranslationY();
            if (x >= left && x <= left + child.getWidth() && y >= top && y <= top + child.getHeight()) {
                return child;
            }
        }
        return null;
    }

    public void scrollToPosition(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    @SuppressWarnings("unchecked")
    private void recycleAllRows() {
        for (ViewHolder holder : rows) {
            adapter.onViewRecycled(holder);
            holder.position = NO_POSITION;
            ArrayDeque<ViewHolder> pool = recycled.get(holder.itemViewType);
            if (pool == null) {
                pool = new ArrayDeque<>();
                recycled.put(holder.itemViewType, pool);
            }
            pool.push(holder);
        }
        rows.clear();
        removeAllViews();
    }

    @SuppressWarnings("unchecked")
    private void bindAllRows() {
        if (adapter != null) {
            recycleAllRows();
            for (int i = 0, count = adapter.getItemCount(); i < count; i++) {
                int viewType = adapter.getItemViewType(i);
                ArrayDeque<ViewHolder> pool = recycled.get(viewType);
                ViewHolder holder = pool == null || pool.isEmpty() ? adapter.onCreateViewHolder(this, viewType) : pool.pop();
                holder.itemViewType = viewType;
                holder.position = i;
                rows.add(holder);
                addView(holder.itemView);
                ((LayoutParams) holder.itemView.getLayoutParams()).holder = holder;
                adapter.onBindViewHolder(holder, i);
            }
        } else {
            rows.clear();
            removeAllViews();
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        int maxWidth = 0;
        int height = 0;
        for (ViewHolder holder : rows) {
            View child = holder.itemView;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            lp.decorInsets.setEmpty();
            for (ItemDecoration decoration : decorations) {
                decoration.getItemOffsets(offsets, child, this, state);
                lp.decorInsets.left += offsets.left;
                lp.decorInsets.top += offsets.top;
                lp.decorInsets.right += offsets.right;
                lp.decorInsets.bottom += offsets.bottom;
            }
            if (child.getVisibility() == GONE) {
                continue;
            }
            int horizontal = getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin
                    + lp.decorInsets.left + lp.decorInsets.right;
            int vertical = lp.topMargin + lp.bottomMargin + lp.decorInsets.top + lp.decorInsets.bottom;
            int childHeightSpec;
            if (lp.height >= 0) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            } else if (lp.height == LayoutParams.MATCH_PARENT && heightMode != MeasureSpec.UNSPECIFIED) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, availableHeight - vertical), MeasureSpec.EXACTLY);
            } else {
                childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            child.measure(getChildMeasureSpec(widthMeasureSpec, horizontal, lp.width), childHeightSpec);
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + horizontal);
            height += child.getMeasuredHeight() + vertical;
        }
        setMeasuredDimension(resolveSize(Math.max(maxWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight()),
                        heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        for (ViewHolder holder : rows) {
            View child = holder.itemView;
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + lp.leftMargin + lp.decorInsets.left;
            top += lp.topMargin + lp.decorInsets.top;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight() + lp.bottomMargin + lp.decorInsets.bottom;
        }
        contentHeight = top + getPaddingBottom();
        if (pendingScrollPosition >= 0 && pendingScrollPosition < rows.size()) {
            View child = rows.get(pendingScrollPosition).itemView;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int rowTop = child.getTop() - lp.topMargin - lp.decorInsets.top;
            int rowBottom = child.getBottom() + lp.bottomMargin + lp.decorInsets.bottom;
            if (rowTop < getScrollY() + getPaddingTop()) {
                scrollTo(0, rowTop - getPaddingTop());
            } else if (rowBottom > getScrollY() + getHeight() - getPaddingBottom()) {
                scrollTo(0, rowBottom - getHeight() + getPaddingBottom());
            }
        }
        pendingScrollPosition = NO_POSITION;
        scrollTo(0, getScrollY());
    }

    private int maxScroll() {
        return Math.max(0, contentHeight - getHeight());
    }

    /**
     * Unlike the library, where scrollTo does nothing, this moves the list. x is always forced to
     * 0, and y is clamped to 0 through maxScroll(), so scrolling past the content is not possible.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(0, Math.max(0, Math.min(y, maxScroll())));
    }

    @Override
    protected int computeVerticalScrollRange() {
        return Math.max(contentHeight, getHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (ItemDecoration decoration : decorations) {
            decoration.onDrawOver(canvas, this, state);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    /** Gives the event to the active item touch listener, or lets each listener claim the gesture. */
    private boolean dispatchToTouchListeners(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            activeTouchListener = null;
        }
        if (activeTouchListener != null) {
            activeTouchListener.onTouchEvent(this, event);
        } else {
            for (OnItemTouchListener listener : new ArrayList<>(touchListeners)) {
                if (listener.onInterceptTouchEvent(this, event)) {
                    activeTouchListener = listener;
                    break;
                }
            }
        }
        boolean handled = activeTouchListener != null;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            activeTouchListener = null;
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (dispatchToTouchListeners(event)) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                dragging = !scroller.isFinished();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop && maxScroll() > 0) {
                    startDragging(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    private void startDragging(MotionEvent event) {
        dragging = true;
        lastY = event.getY();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (activeTouchListener != null || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            if (dispatchToTouchListeners(event)) {
                return true;
            }
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop && maxScroll() > 0) {
                    startDragging(event);
                }
                if (dragging) {
                    scrollTo(0, getScrollY() + (int) (lastY - event.getY()));
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    scroller.fling(0, getScrollY(), 0, (int) -velocityTracker.getYVelocity(), 0, 0, 0, maxScroll());
                    postInvalidateOnAnimation();
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    /**
     * Rows added without params get full width and wrapped height. The library instead asks the
     * layout manager, and LinearLayoutManager gives wrap_content for both.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }
}
