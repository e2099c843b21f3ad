// Replacement for the support library's ItemTouchHelper: drag to reorder and swipe to dismiss rows of a
// RecyclerView from its touch events. A drag starts from startDrag (no long press: every Callback turns that off) and
// moves the row with the finger; each row whose middle it passes is offered to canDropOver and then onMove. A
// sideways fling or a swipe past half the row's width calls onSwiped and leaves the row off screen until the list
// rebinds it. clearView ends every gesture (for a swipe, when the swiped row's view is next rebound).
package android.support.v7.widget.helper;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

public class ItemTouchHelper implements RecyclerView.OnItemTouchListener {

    public static final int UP = 1;
    public static final int DOWN = 1 << 1;
    public static final int LEFT = 1 << 2;
    public static final int RIGHT = 1 << 3;
    public static final int START = LEFT << 2;
    public static final int END = RIGHT << 2;

    public static final int ACTION_STATE_IDLE = 0;
    public static final int ACTION_STATE_SWIPE = 1;
    public static final int ACTION_STATE_DRAG = 2;

    private static final int DIRECTION_FLAG_COUNT = 8;

    public abstract static class Callback {

        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            return (swipeFlags | dragFlags)
                    | swipeFlags << (ACTION_STATE_SWIPE * DIRECTION_FLAG_COUNT)
                    | dragFlags << (ACTION_STATE_DRAG * DIRECTION_FLAG_COUNT);
        }

        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current,
                RecyclerView.ViewHolder target) {
            return true;
        }

        /** Not asked: no long-press drag is offered, and both callers return false here. */
        public boolean isLongPressDragEnabled() {
            return true;
        }

        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        }

        /** Puts the row's view back as it was before the gesture. */
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setTranslationX(0f);
            viewHolder.itemView.setTranslationY(0f);
            viewHolder.itemView.setTranslationZ(0f);
        }
    }

    private final Callback callback;
    private RecyclerView recyclerView;
    private int touchSlop;
    private float minFlingVelocity;
    private float maxFlingVelocity;
    private VelocityTracker velocityTracker;

    private RecyclerView.ViewHolder selected;
    private int actionState = ACTION_STATE_IDLE;
    private float downX, downY;
    private float lastX, lastY;
    private int selectedStartTop;
    private RecyclerView.ViewHolder pressed;

    public ItemTouchHelper(Callback callback) {
        this.callback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView == recyclerView) {
            return;
        }
        if (this.recyclerView != null) {
            if (selected != null) {
                endGesture(false);
            }
            this.recyclerView.removeOnItemTouchListener(this);
        }
        this.recyclerView = recyclerView;
        if (recyclerView != null) {
            ViewConfiguration configuration = ViewConfiguration.get(recyclerView.getContext());
            touchSlop = configuration.getScaledTouchSlop();
            minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4f;
            maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
            recyclerView.addOnItemTouchListener(this);
        }
    }

    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        if (recyclerView == null || viewHolder.itemView.getParent() != recyclerView || dragFlags(viewHolder) == 0) {
            return;
        }
        select(viewHolder, ACTION_STATE_DRAG);
    }

    private int dragFlags(RecyclerView.ViewHolder holder) {
        return (callback.getMovementFlags(recyclerView, holder) >> (ACTION_STATE_DRAG * DIRECTION_FLAG_COUNT)) & 0xff;
    }

    /** Swipe directions as LEFT/RIGHT bits. The app has no right-to-left layouts, so START is LEFT and END is RIGHT. */
    private int swipeFlags(RecyclerView.ViewHolder holder) {
        int flags = (callback.getMovementFlags(recyclerView, holder) >> (ACTION_STATE_SWIPE * DIRECTION_FLAG_COUNT)) & 0xff;
        return flags | (flags & (START | END)) >> 2;
    }

    private void select(RecyclerView.ViewHolder holder, int state) {
        selected = holder;
        actionState = state;
        selectedStartTop = holder.itemView.getTop();
        if (state == ACTION_STATE_DRAG) {
            // A drag follows the finger from where it is now; a swipe from where it went down.
            downY = lastY;
        }
        holder.itemView.setTranslationZ(8f * recyclerView.getResources().getDisplayMetrics().density);
        if (recyclerView.getParent() != null) {
            recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
        }
        callback.onSelectedChanged(holder, state);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        trackVelocity(event);
        lastX = event.getX();
        lastY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX;
                downY = lastY;
                View child = recyclerView.findChildViewUnder(lastX, lastY);
                pressed = child == null ? null : recyclerView.getChildViewHolder(child);
                break;
            case MotionEvent.ACTION_MOVE:
                if (selected == null && pressed != null) {
                    float dx = lastX - downX, dy = lastY - downY;
                    if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                        int swipe = swipeFlags(pressed);
                        // Only sideways swipes start here, and only once horizontal motion
                        // outweighs vertical. The library's helper can also swipe a row up or down
                        // when its swipe flags hold UP or DOWN.
                        if (callback.isItemViewSwipeEnabled() && Math.abs(dx) > Math.abs(dy)
                                && (swipe & (dx < 0 ? LEFT : RIGHT)) != 0) {
                            select(pressed, ACTION_STATE_SWIPE);
                        } else {
                            pressed = null;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = null;
                if (selected != null) {
                    endGesture(event.getActionMasked() == MotionEvent.ACTION_UP);
                }
                return false;
        }
        return selected != null;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        trackVelocity(event);
        lastX = event.getX();
        lastY = event.getY();
        if (selected == null) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveSelected();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endGesture(event.getActionMasked() == MotionEvent.ACTION_UP);
                break;
        }
    }

    private void trackVelocity(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && velocityTracker != null) {
            velocityTracker.clear();
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    /**
     * The list is never scrolled while a row is dragged. The library's helper scrolls the list
     * whenever the finger stays near its top or bottom edge, so a row can be dragged past the rows
     * on screen.
     */
    private void moveSelected() {
        View view = selected.itemView;
        if (actionState == ACTION_STATE_SWIPE) {
            float dx = lastX - downX;
            int swipe = swipeFlags(selected);
            if ((dx < 0 && (swipe & LEFT) == 0) || (dx > 0 && (swipe & RIGHT) == 0)) {
                dx = 0;
            }
            view.setTranslationX(dx);
            return;
        }
        int dragFlags = dragFlags(selected);
        float dy = lastY - downY;
        if ((dy < 0 && (dragFlags & UP) == 0) || (dy > 0 && (dragFlags & DOWN) == 0)) {
            dy = 0;
        }
        view.setTranslationY(selectedStartTop + dy - view.getTop());
        // The row whose middle the dragged row's leading edge has passed, nearest first.
        float draggedTop = selectedStartTop + dy;
        float draggedBottom = draggedTop + view.getHeight();
        int position = selected.getAdapterPosition();
        RecyclerView.ViewHolder target = null;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
            if (holder == null || holder == selected) {
                continue;
            }
            int other = holder.getAdapterPosition();
            float middle = child.getTop() + child.getHeight() / 2f;
            boolean passed = dy > 0 ? other > position && draggedBottom > middle
                    : other < position && draggedTop < middle;
            if (passed && (target == null || Math.abs(other - position) < Math.abs(target.getAdapterPosition() - position))) {
                target = holder;
            }
        }
        if (target != null && callback.canDropOver(recyclerView, selected, target)) {
            // The value onMove returns is ignored here. The library calls Callback.onMoved when
            // onMove returns true, and by default that keeps the moved row in view.
            callback.onMove(recyclerView, selected, target);
        }
    }

    private void endGesture(boolean released) {
        final RecyclerView recyclerView = this.recyclerView;
        final RecyclerView.ViewHolder holder = selected;
        int state = actionState;
        selected = null;
        actionState = ACTION_STATE_IDLE;
        callback.onSelectedChanged(null, ACTION_STATE_IDLE);
        if (state == ACTION_STATE_SWIPE && released) {
            View view = holder.itemView;
            float dx = view.getTranslationX();
            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
            float vx = velocityTracker.getXVelocity();
            boolean flung = Math.abs(vx) >= minFlingVelocity && Math.signum(vx) == Math.signum(dx);
            if (dx != 0 && (flung || Math.abs(dx) > view.getWidth() / 2f)) {
                int direction = dx < 0 ? LEFT : RIGHT;
                int relative = callback.getMovementFlags(recyclerView, holder) >> (ACTION_STATE_SWIPE * DIRECTION_FLAG_COUNT);
                if ((relative & direction) == 0) {
                    direction <<= 2; // the START or END the Callback asked for
                }
                // The row jumps off screen and onSwiped runs at once. The library first animates
                // the row out and calls onSwiped only when that animation ends.
                view.setTranslationX(dx < 0 ? -recyclerView.getWidth() : recyclerView.getWidth());
                // The row stays off screen until the list takes its view away to rebind it.
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        v.removeOnAttachStateChangeListener(this);
                        callback.clearView(recyclerView, holder);
                    }
                });
                callback.onSwiped(holder, direction);
                return;
            }
        }
        // A row let go without being swiped snaps back at once, because clearView zeroes its
        // translations. The library animates the row back to its place before it calls clearView.
        callback.clearView(recyclerView, holder);
    }
}
