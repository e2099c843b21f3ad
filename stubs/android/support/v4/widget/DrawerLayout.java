// Replacement for the support library's DrawerLayout: the first child is the content; a child with a horizontal
// layout_gravity (start/end) is a drawer that slides over the content. A drawer opens from openDrawer or a drag from
// its screen edge, closes from closeDrawer or a tap on the dimmed content, and DrawerListeners hear when it has opened
// or closed.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawers jump straight to open or closed by setting translationX and visibility; there is no
 * slide animation as in the library. DrawerListeners hear only opened and closed, with no slide or
 * state-change calls. Unlike the library, openDrawer reports opened again even when the drawer is
 * already open.
 */
public class DrawerLayout extends FrameLayout {

    public interface DrawerListener {

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private static final int SCRIM_COLOR = 0x99000000;

    private final List<DrawerListener> listeners = new ArrayList<>();
    private final int edgeSize;
    private final int touchSlop;
    private View draggedDrawer;
    private View tappedOpenDrawer;
    private float downX;
    private boolean dragging;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        edgeSize = (int) (20 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addDrawerListener(DrawerListener listener) {
        listeners.add(listener);
    }

    public void removeDrawerListener(DrawerListener listener) {
        listeners.remove(listener);
    }

    private int absoluteGravity(View child) {
        return Gravity.getAbsoluteGravity(((LayoutParams) child.getLayoutParams()).gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private boolean isDrawer(View child) {
        int gravity = absoluteGravity(child);
        return gravity == Gravity.LEFT || gravity == Gravity.RIGHT;
    }

    private View findDrawer(int gravity) {
        int wanted = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawer(child) && absoluteGravity(child) == wanted) {
                return child;
            }
        }
        return null;
    }

    /** How far the drawer is out: 0 closed, 1 open. */
    private float onScreen(View drawer) {
        if (drawer.getVisibility() != VISIBLE || drawer.getWidth() == 0) {
            return drawer.getVisibility() == VISIBLE ? 1f : 0f;
        }
        return 1f - Math.abs(drawer.getTranslationX()) / drawer.getWidth();
    }

    private void moveDrawer(View drawer, float offset) {
        int width = drawer.getWidth();
        float hidden = absoluteGravity(drawer) == Gravity.LEFT ? -width : width;
        drawer.setTranslationX(hidden * (1f - offset));
        drawer.setVisibility(offset > 0f ? VISIBLE : INVISIBLE);
        invalidate();
    }

    private void settle(View drawer, boolean open) {
        moveDrawer(drawer, open ? 1f : 0f);
        for (DrawerListener listener : new ArrayList<>(listeners)) {
            if (open) {
                listener.onDrawerOpened(drawer);
            } else {
                listener.onDrawerClosed(drawer);
            }
        }
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && onScreen(drawer) == 1f;
    }

    public void openDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + Gravity.toString(gravity));
        }
        settle(drawer, true);
    }

    public void closeDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + Gravity.toString(gravity));
        }
        if (onScreen(drawer) > 0f) {
            settle(drawer, false);
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Drawers start closed.
        if (isDrawer(child)) {
            child.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawer(child) && child.getVisibility() != VISIBLE) {
                child.setTranslationX(absoluteGravity(child) == Gravity.LEFT ? -child.getWidth() : child.getWidth());
            }
        }
    }

    private View findOpenDrawer() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawer(child) && onScreen(child) > 0f) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        View open = findOpenDrawer();
        if (open != null && !isDrawer(child)) {
            int alpha = (int) ((SCRIM_COLOR >>> 24) * onScreen(open));
            canvas.save();
            canvas.clipRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            canvas.drawColor(alpha << 24);
            canvas.restore();
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                dragging = false;
                draggedDrawer = null;
                tappedOpenDrawer = null;
                View open = findOpenDrawer();
                if (open != null) {
                    // A touch on the dimmed content closes the drawer and goes no further.
                    float left = open.getLeft() + open.getTranslationX();
                    if (x < left || x > left + open.getWidth()) {
                        tappedOpenDrawer = open;
                        return true;
                    }
                    return false;
                }
                View start = findDrawer(Gravity.LEFT);
                View end = findDrawer(Gravity.RIGHT);
                if (start != null && x < edgeSize) {
                    draggedDrawer = start;
                } else if (end != null && x > getWidth() - edgeSize) {
                    draggedDrawer = end;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // Only an edge drag on a closed drawer is tracked. An open drawer closes on a tap
                // outside it but cannot be dragged shut, which the library allows.
                if (draggedDrawer != null && Math.abs(x - downX) > touchSlop) {
                    dragging = true;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return tappedOpenDrawer != null || draggedDrawer != null;
            case MotionEvent.ACTION_MOVE:
                if (draggedDrawer != null && !dragging && Math.abs(x - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    float width = Math.max(1, draggedDrawer.getWidth());
                    float out = absoluteGravity(draggedDrawer) == Gravity.LEFT ? x : getWidth() - x;
                    moveDrawer(draggedDrawer, Math.max(0f, Math.min(1f, out / width)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tappedOpenDrawer != null) {
                    settle(tappedOpenDrawer, false);
                } else if (dragging) {
                    // On release the drawer opens only if more than half of it is showing; fling
                    // speed is ignored, unlike the library, which also weighs the release
                    // velocity.
                    settle(draggedDrawer, onScreen(draggedDrawer) > 0.5f);
                }
                tappedOpenDrawer = null;
                draggedDrawer = null;
                dragging = false;
                return true;
        }
        return true;
    }
}
