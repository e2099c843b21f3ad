/*
 * Hosts one child view and draws it itself, scaled by a zoom factor, shifted by a scroll position
 * plus a centering offset, and clipped to this view's bounds. animateZoomTo records target zoom,
 * scroll and offset values next to the current ones, and applyAnimationFraction then blends
 * between them, so the two must be called in that order. setChildView and onSizeChanged call both
 * with fraction 1 to jump straight to zoom 1. onDraw reads the blended zoom and offsets, while
 * scrollTo, scrollBy and computeScroll move the scroll position, the last one by stepping an
 * OverScroller.
 */
package com.dorrodex.jabit.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

/**
 * Acts as its own animator listener: only update callbacks from the animator field change state,
 * and the end callback only schedules a redraw.
 */
public class ZoomLayout2 extends ViewGroup implements
        Animator.AnimatorListener,
        ValueAnimator.AnimatorUpdateListener {
    // minZoom represents the most zoomed out
    private float minZoom;

    public static interface ZoomLayoutChild {
        void setViewport(int x, int y, float zoom);
    }

    /**
     * zoom, offsetX and offsetY are what onDraw applies; the start and target fields are the two
     * ends that applyAnimationFraction blends, with scroll kept in the view's own scroll position.
     */
    private float zoom;
    private float targetZoom;
    private float startZoom;
    private float offsetX;
    private float offsetY;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    private ValueAnimator animator;
    private OverScroller scroller;
    /**
     * Unscaled child size in pixels, taken from its layout params; every scaled size and the fit
     * scale derive from these.
     */
    private int childWidth;
    private int childHeight;
    private View child;
    private int targetScrollX;
    private int targetScrollY;
    private float targetOffsetX;
    private float targetOffsetY;
    private float startOffsetY;
    private float startOffsetX;
    private int startScrollY;
    private int startScrollX;
    private boolean scrolling;
    private ScrollRunnable scrollRunnable;

    /**
     * Truncates toward zero, so a 333-pixel child at zoom 1.5 gives 499, not 499.5.
     */
    private int getScaledWidth(float zoom) {
        return (int) (childWidth * zoom);
    }
    private int getScaledHeight(float zoom) {
        return (int) (childHeight * zoom);
    }

    /**
     * Linear blend where 0 gives the start values and 1 the targets, e.g. zoom from 1 to 2 at 0.25
     * gives 1.25; scroll is cast to int after blending, and scrollTo schedules the redraw.
     */
    private void applyAnimationFraction(float value) {
        zoom = startZoom + (targetZoom - startZoom) * value;
        scrollTo(
                (int) (startScrollX + (targetScrollX - startScrollX) * value),
                (int) (startScrollY + (targetScrollY - startScrollY) * value));
        offsetX = startOffsetX + (targetOffsetX - startOffsetX) * value;
        offsetY = startOffsetY + (targetOffsetY - startOffsetY) * value;
    }

    /**
     * Only records start and target values. The pivot is a fraction of both content and view, so
     * the content point at that fraction ends up at the same fraction of the view; the default
     * (0.5, 0.5) aligns the centers.
     */
    private void animateZoomTo(float zoom, PointF pivot) {

        if (pivot == null) {
            pivot = new PointF(0.5f, 0.5f);
        }

        Rect boardRectangle = getBoardRectangle();

        int targetScaledWidth = getScaledWidth(zoom),
                targetScaledHeight = getScaledHeight(zoom);

        // Places the target-size content with its pivot point at the origin, then moves that point
        // onto the matching view point; a 2000x1600 child at zoom 1 with a centered pivot in a
        // 1000x800 view gives (-500, -400, 1500, 1200).
        Rect expectedRectangle = new Rect(0, 0,
                targetScaledWidth, targetScaledHeight);

        expectedRectangle.offset(
                (int) - (pivot.x * targetScaledWidth),
                (int) - (pivot.y * targetScaledHeight));

        expectedRectangle.offset(
                (int) (pivot.x * boardRectangle.width()),
                (int) (pivot.y * boardRectangle.height()));

        // if the width/height is too big, then we should translate it to see within the boundaries
        float overflowWidth = Math.max(0, expectedRectangle.width() - boardRectangle.width());
        float overflowHeight = Math.max(0, expectedRectangle.height() - boardRectangle.height());

        // The current state becomes the start, so a fraction of 0 reproduces what is shown now.
        startZoom = this.zoom;
        startScrollX = getScrollX();
        startScrollY = getScrollY();
        startOffsetX = offsetX;
        startOffsetY = offsetY;

        targetZoom = zoom;
        // Scroll is how far the left or top edge sits before the view, clamped to the overflow; in
        // the example the overflow is 1000 by 800, so scroll is (500, 400) and content 500 to 1500
        // shows horizontally.
        targetScrollX = (int) Math.min(overflowWidth, Math.max(0, -expectedRectangle.left));
        targetScrollY = (int) Math.min(overflowHeight, Math.max(0, -expectedRectangle.top));
        // Content smaller than the view is centered by an offset instead of scroll, e.g. a 500x400
        // child in 1000x800 gets 250 and 200; larger content gets 0 after the max, and the int
        // division drops odd halves.
        targetOffsetX = (boardRectangle.width() - expectedRectangle.width()) / 2;
        targetOffsetX = Math.max(0, targetOffsetX);
        targetOffsetY = (boardRectangle.height() - expectedRectangle.height()) / 2;
        targetOffsetY = Math.max(0, targetOffsetY);
    }

    /**
     * When run, starts a 5000 ms OverScroller move from the current scroll to (targetX, targetY);
     * layout must be set first because run reads it without a check.
     */
    class ScrollRunnable implements Runnable {
        private int targetX;
        private int targetY;

        ZoomLayout2 layout;

        @Override
        public void run() {
            Log.d("TAG", "Start scroll: " +
                    layout.getScrollX() + "," + layout.getScrollY() +
                    " to " +
                    (targetX - layout.getScrollX()) + "," + (targetY - layout.getScrollY()));
            layout.scroller.startScroll(
                    /* current position */
                    layout.getScrollX(), layout.getScrollY(),
                    /* delta */
                    targetX - layout.getScrollX(), targetY - layout.getScrollY(),
                    5000);
        }
    }

    /**
     * The framework calls this while drawing; each scrollTo here schedules another redraw, so the
     * next frame calls it again until the scroller finishes and scrolling is cleared.
     */
    @Override
    public void computeScroll() {

        if (!scroller.isFinished() && scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
        } else {
            scrolling = false;
            super.computeScroll();
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        postInvalidate();
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animated value is cast to Float, so the animator must produce float values such as 0
        // to 1 fractions.
        float value = (Float) animation.getAnimatedValue();
        // Updates from other animators still redraw but leave zoom, scroll and offsets unchanged.
        if (animation == this.animator) {
            applyAnimationFraction(value);
        }
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int countCanvas = canvas.save();
            int clippedCanvas = canvas.save();
                Rect clipRect = getBoardRectangle();
                // The canvas arrives translated by minus the scroll, so shifting the bounds by the
                // scroll makes the clip cover exactly the visible area.
                clipRect.offset(getScrollX(), getScrollY());
                canvas.clipRect(clipRect, Region.Op.INTERSECT);

                // The offset is applied before the scale, so it is in screen pixels while the
                // child draws in its own unscaled coordinates from (0, 0).
                canvas.translate(offsetX, offsetY);
                canvas.scale(zoom, zoom);

                if (child != null) {
                    child.draw(canvas);
                }
            canvas.restoreToCount(clippedCanvas);
        canvas.restoreToCount(countCanvas);

        canvas.translate(getScrollX(), getScrollY());
        super.onDraw(canvas);
    }

    /**
     * Empty because setChildView measures and places the child at (0, 0) and onDraw draws it.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    /**
     * Computes the biggest possible scale to fit the board on screen in the
     * width and height axes.
     *
     * @return the biggest possible scale that fits the board in screen.
     */
    private float computeFitScale() {
        Rect displayRectangle = getBoardRectangle();

        // Dividing the view size by the current scaled content size gives the fit scale, so a
        // zero-sized child divides by zero.
        float displayWidth = displayRectangle.width();
        float displayHeight = displayRectangle.height();

        // getMaxX is scaled by the current zoom, so the result is relative to it: a 500-pixel
        // child at zoom 2 in a 1000-pixel view gives 1; the smaller axis ratio wins so both axes
        // fit.
        return Math.min(displayWidth / getMaxX(), displayHeight / getMaxY());
    }

    /**
     * Furthest scroll that keeps the scaled content's far edge at the view edge, or 0 when it
     * fits; e.g. 2000 scaled width in a 1000-pixel view gives 1000.
     */
    private int getMaxScrollX() {
        return Math.max(0, getMaxX() - getWidth());
    }

    private int getMaxScrollY() {
        return Math.max(0, getMaxY() - getHeight());
    }

    private int getMaxX() {
        return getScaledWidth(zoom);
    }

    private int getMaxY() {
        return getScaledHeight(zoom);
    }

    /**
     * Visible area in this view's own coordinates, starting at (0, 0) with no scroll applied.
     */
    private Rect getBoardRectangle() {
        return new Rect(0, 0, getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Recomputes the fit scale for the new size and jumps to zoom 1 without animating, since
        // fraction 1 applies the targets at once.
        minZoom = computeFitScale();
        animateZoomTo(1f, null);
        applyAnimationFraction(1f);
        // Posted so the layout request runs after the current layout pass rather than inside it.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Up and cancel always reach the detectors so a gesture can end; other events pass only
        // when no animation is running, and otherwise return false unconsumed.
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL
                || animator == null
                || !animator.isRunning()) {
            /** not dragging, scaling or flinging. */
            scaleDetector.onTouchEvent(event);
            boolean retVal = gestureDetector.onTouchEvent(event);

            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Drops any pending posted ScrollRunnable once the gesture ends.
                removeCallbacks(scrollRunnable);
                postInvalidate();
            }

            return retVal;
        } else {
            return false;
        }
    }

    /**
     * Clamps the resulting position to 0 through the max scroll on each axis and passes on only
     * the remaining delta; at scroll 100 with a max of 300, a delta of 250 becomes 200.
     */
    @Override
    public void scrollBy(int x, int y) {
        x += getScrollX();
        y += getScrollY();
        if (x < 0) {
            x = 0;
        } else if (x > getMaxScrollX()) {
            x = getMaxScrollX();
        }
        if (y < 0) {
            y = 0;
        } else if (y > getMaxScrollY()) {
            y = getMaxScrollY();
        }

        super.scrollBy(x - getScrollX(), y - getScrollY());
    }

    /**
     * Redraws on every scroll change because this view draws its child itself; unlike scrollBy, no
     * clamping is done here.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        postInvalidate();
    }

    /**
     * Sizes come straight from the layout params, so they must be exact pixel sizes; MATCH_PARENT
     * and WRAP_CONTENT are negative constants.
     */
    public void setChildView(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        childWidth = params.width;
        childHeight = params.height;

        this.child = child;
        child.measure(
                MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        child.layout(0, 0, childWidth, childHeight);

        // The fit scale uses whatever zoom is current here, before the jump to zoom 1 below.
        minZoom = computeFitScale();
        animateZoomTo(1f, null);
        applyAnimationFraction(1f);
    }

    public ZoomLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // onDraw draws the child, so this view group must not skip drawing.
        setWillNotDraw(false);
        // The detectors get default listeners, whose callbacks do not touch this view's zoom or
        // scroll.
        scroller = new OverScroller(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener());
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
    }
}
