/*
 * A layout that shows one child view, set by setChildView, scaled between 1x and 30x with pinch,
 * double tap, drag and fling. zoomTo computes start and target values for scale, scroll and offset
 * without changing what is shown. applyAnimationFrame then applies them, either at once with
 * fraction 1 or through a 500 ms ValueAnimator that feeds fractions from 0 to 1. Content narrower
 * or shorter than the view is centered with an offset and zero scroll. Larger content uses scroll
 * with zero offset and is kept covering the view. onDraw clips and translates the canvas and draws
 * the child itself. Once the opening animation has finished, a return to scale 1 calls
 * listener.onClose.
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
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

/**
 * Zoom-able layout
 */
public class ZoomLayout extends ViewGroup implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
    /**
     * Becomes true only when the opening animation started by setChildView ends. It is cleared
     * whenever onClose is reported.
     */
    public boolean fullyOpened;
    private View childView;
    /**
     * Unscaled child size taken from its LayoutParams. These must be pixel sizes, because they are
     * used as EXACTLY measure specs and multiplied by scale.
     */
    private int childWidth;
    private int childHeight;
    // State of current zoom ratio
    private float startScale;
    private float targetScale;
    /**
     * Current zoom factor, 1.0 meaning the child's own size.
     */
    private float scale;
    private int startScrollX;
    private int targetScrollX;
    private int startScrollY;
    private int targetScrollY;
    /**
     * The view's own bounds (0,0,w,h), updated in onSizeChanged. It limits both zoom placement and
     * drawing.
     */
    private Rect boardRect;
    /**
     * Translation applied before drawing the child. It is non-zero only on an axis where the
     * scaled content is smaller than the view, to center it.
     */
    private float offsetX;
    private float targetOffsetX;
    private float startOffsetX;
    private float offsetY;
    private float targetOffsetY;
    private float startOffsetY;
    /**
     * Scratch rectangle reused by onDraw so no Rect is allocated per frame.
     */
    private Rect clipRect;
    // Zoom point on child view
    private PointF focusPoint;
    /**
     * Drives flings; computeScroll reads its position each frame.
     */
    private OverScroller scroller;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    // Listener to 'close' event
    private final ZoomLayoutListener listener;
    // State animator
    private ValueAnimator zoomAnimator;

    /**
     * init runs before listener is assigned. onClose is called without a null check, so a non-null
     * listener is required.
     */
    public ZoomLayout(Context context, ZoomLayoutListener listener) {
        super(context);

        init(context, null);

        // Listener for 'close' event
        this.listener = listener;
    }

    private int scaledWidth(float scale) {
        // Truncates toward zero. For example, 300 × 1.5 gives 450.
        return (int) (childWidth * scale);
    }

    private int scaledHeight(float scale) {
        return (int) (childHeight * scale);
    }

    /**
     * Example with a 400x400 view and a 200x200 child at scale 1, offset 100: a double tap at
     * (200,200) to 2.0 gives focusX 100 and ratio 0.5. The new 400x400 rect lands at (0,0), fits
     * exactly, and gives scroll 0 and offset 0.
     */
    private void zoomTo(float newScale, PointF zoomPoint) {
        // Predefined zoom point is null
        if (zoomPoint == null) {
            // Zoom point is center of this view
            zoomPoint = new PointF(getWidth() / 2, getHeight() / 2);
        }
        // Converts from view coordinates to content coordinates by removing the centering offset
        // and adding the scroll.
        final float focusX = zoomPoint.x - offsetX + getScrollX();
        final float focusY = zoomPoint.y - offsetY + getScrollY();
        float focusXRatio = focusX / getMaxX();
        float focusYRatio = focusY / getMaxY();
        // A point in the centering margin outside the content snaps to the nearest content edge.
        focusXRatio = Math.min(1, Math.max(0, focusXRatio));
        focusYRatio = Math.min(1, Math.max(0, focusYRatio));
        // 焦点所在位置
        focusPoint = new PointF(focusXRatio, focusYRatio);

        final Rect maxRect = getBoardRectangle();
        final int newWidth = scaledWidth(newScale);
        final int newHeight = scaledHeight(newScale);
        Rect newChildRect = new Rect(0, 0, newWidth, newHeight);
        newChildRect.offset((int) zoomPoint.x, (int) zoomPoint.y);
        // Positions the new rect so the same ratio point of the content sits under zoomPoint.
        newChildRect.offset((int) -(focusPoint.x * newWidth), (int) -(focusPoint.y * newHeight));

        // Snapshots the currently shown values as the animation start, so a zoom that interrupts
        // another starts from wherever that one was.
        startScale = scale;
        startScrollX = getScrollX();
        startScrollY = getScrollY();
        startOffsetX = offsetX;
        startOffsetY = offsetY;
        targetScale = newScale;

        // ScrollX = 0 则使OffsetX成为居中显示
        if (newChildRect.width() <= maxRect.width()) {
            targetScrollX = 0;
            // Integer halving of the free space; for example (400 - 200) / 2 = 100.
            targetOffsetX = (maxRect.width() - newChildRect.width()) / 2;
        } else {
            // ScrollX >= MaxRect.Width - ChildRect.Width
            if (newChildRect.right < maxRect.width()) {
                // Shifts the rect right to close a gap on the right. For example, an 800-wide rect
                // at left -600 in a 400 view moves to left -400, giving scroll 400, the maximum.
                newChildRect.offset(maxRect.width() - newChildRect.right, 0);
            }
            // ScrollX <= 0
            else if (newChildRect.left > 0) {
                newChildRect.offset(-newChildRect.left, 0);
            }
            targetScrollX = -newChildRect.left;
            targetOffsetX = 0;
        }
        // ScrollY = 0 则使OffsetY成为居中显示
        if (newChildRect.height() <= maxRect.height()) {
            targetScrollY = 0;
            targetOffsetY = (maxRect.height() - newChildRect.height()) / 2;
        } else {
            // ScrollY >= MaxRect.Height - ChildRect.Height
            if (newChildRect.bottom < maxRect.height()) {
                newChildRect.offset(0, maxRect.height() - newChildRect.bottom);
            }
            // ScrollY <= 0
            else if (newChildRect.top > 0) {
                newChildRect.offset(0, -newChildRect.top);
            }
            targetScrollY = -newChildRect.top;
            targetOffsetY = 0;
        }
    }

    private void init(Context context, AttributeSet attrs) {
        scroller = new OverScroller(context);

        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float scaleFactor = detector.getScaleFactor();
                        // Each pinch step multiplies the current scale and is clamped to 1–30; for
                        // example, scale 2 with factor 1.1 becomes 2.2.
                        scaleFactor = scale * scaleFactor;
                        scaleFactor = Math.max(1.0f, Math.min(scaleFactor, 30.0f));
                        zoomTo(scaleFactor, new PointF(detector.getFocusX(), detector.getFocusY()));
                        // Pinch zoom is applied at once with fraction 1, without the animator.
                        applyAnimationFrame(1.0f);
                        postInvalidate();
                        return true;
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        focusPoint = null;
                        return super.onScaleBegin(detector);
                    }
                });
        scale = 1.0f;
        boardRect = new Rect(0, 0, 0, 0);
        clipRect = new Rect();

        if (!this.isInEditMode()) {
            setupGestures();
        }
    }

    private void setupGestures() {
        // Gesture: Double tap, Fling, Scroll
        gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent event) {
                        if (!scroller.isFinished()) {
                            scroller.forceFinished(true);
                        }
                        // Any scale other than 1 goes back to 1, which also leads to onClose.
                        // Scale 1 zooms to 2 at the tap point.
                        float newScale = (scale != 1.0f) ? 1.0f : 2.0f;
                        zoomAt(newScale, event.getX(), event.getY());
                        postInvalidate();
                        return super.onDoubleTap(event);
                    }

                    @Override
                    public boolean onDown(MotionEvent event) {
                        if (!scroller.isFinished()) {
                            scroller.forceFinished(true);
                        }
                        // Returning true makes onTouchEvent return true for ACTION_DOWN, so the
                        // view keeps receiving the rest of the gesture.
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        // Velocities are negated because scroll moves opposite to the finger.
                        // Bounds are 0 to the maximum scroll, and computeScroll advances the
                        // fling.
                        scroller.fling(getScrollX(), getScrollY(), -(int) velocityX, -(int) velocityY, 0, getMaxScrollX(), 0, getMaxScrollY());
                        postInvalidate();
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent event, MotionEvent event1, float distanceX, float distanceY) {
                        // Goes through the clamping scrollBy override below.
                        scrollBy((int) (distanceX), (int) distanceY);
                        return true;
                    }
                });
    }

    private void applyAnimationFrame(float f) {
        scale = startScale + (targetScale - startScale) * f;
        // Background alpha follows scale: 1 gives 0, 1.5 gives 75, and 2 or more gives 150. A
        // background must be set before any frame is applied.
        float alpha = Math.min(1.0f, scale - 1.0f) * 150.0f;
        getBackground().setAlpha((int) alpha);

        scrollTo((int) (startScrollX + (targetScrollX - startScrollX) * f),
                (int) (startScrollY + (targetScrollY - startScrollY) * f));
        offsetX = startOffsetX + (targetOffsetX - startOffsetX) * f;
        offsetY = startOffsetY + (targetOffsetY - startOffsetY) * f;
        if (childView != null) {
            // The child is laid out at its scaled size each frame, and a ZoomLayoutChild is also
            // told the scale.
            childView.layout(0, 0, (int) (childWidth * scale), (int) (childHeight * scale));

            if (childView instanceof ZoomLayoutChild) {
                ((ZoomLayoutChild) childView).setScale(scale);
            }
        }
        // 完全缩小时通知关闭
        // Reported once; a running zoom animation reports it at its end instead.
        if (fullyOpened && scale == 1.0f && !zoomAnimator.isRunning()) {
            fullyOpened = false;
            listener.onClose();
        }
    }

    private Rect getBoardRectangle() {
        // Returns the field itself, not a copy. Callers here only read it or copy it with set.
        return boardRect;
    }

    private int getMaxScrollX() {
        // Content size minus view size, never negative. For example, 800-wide content in a 400
        // view allows scroll up to 400.
        return Math.max(0, getMaxX() - getWidth());
    }

    private int getMaxScrollY() {
        return Math.max(0, getMaxY() - getHeight());
    }

    // 得到当前Scale比率的内容宽度
    private int getMaxX() {
        return scaledWidth(scale);
    }

    private int getMaxY() {
        return scaledHeight(scale);
    }

    public void resetZoom() {
        // Animates back to scale 1 anchored at the top-left corner, ending with onClose.
        zoomAt(1.0f, 0, 0);
    }

    public void zoomAt(final float scale, float x, float y) {
        // Cancelling an Animator also delivers onAnimationEnd to its listeners, so a cut-short
        // zoom to 1 still reports onClose.
        if (zoomAnimator != null && zoomAnimator.isRunning()) {
            zoomAnimator.cancel();
        }
        zoomAnimator = ValueAnimator.ofFloat(0, 1);
        // The new animator is assigned before zoomTo, and applyAnimationFrame's isRunning check
        // sees it as not yet running.
        zoomTo(scale, new PointF(x, y));
        zoomAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // 完全缩小时通知关闭
                if (scale == 1.0f) {
                    fullyOpened = false;
                    listener.onClose();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });
        zoomAnimator.setDuration(500);
        // onAnimationUpdate checks animator identity, so frames from a replaced animator are not
        // applied.
        zoomAnimator.addUpdateListener(this);
        zoomAnimator.start();
    }

    @Override
    public void computeScroll() {
        // While a fling runs, each frame jumps to the scroller's position. scrollTo posts an
        // invalidate, which keeps the loop going.
        if (!scroller.isFinished() && scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
        } else {
            super.computeScroll();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        postInvalidate();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        // Only the current zoom animator moves the zoom state, but every update still redraws.
        if (animation == zoomAnimator) {
            applyAnimationFrame(value);
        }
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        final int saveCount0 = canvas.save();
        final int saveCount1 = canvas.save();
        // In scrolled canvas coordinates the visible area is the board rect moved by the scroll,
        // so this limits drawing to what is on screen.
        clipRect.set(getBoardRectangle());
        clipRect.offset(getScrollX(), getScrollY());
        canvas.clipRect(clipRect, Region.Op.INTERSECT);
        canvas.save();
        // Centering offset; it is non-zero only when the content is smaller than the view on that
        // axis.
        canvas.translate(offsetX, offsetY);
        clipRect.set(getScrollX() + 30, getScrollY() + 30, getScrollX() + getWidth() - 30, getScrollY() + getHeight() - 30);
        if (childView != null) {
            if (childView instanceof ZoomLayoutChild) {
                ((ZoomLayoutChild) childView).drawZoomed(canvas, scale, getScrollX(), getScrollY(), getWidth(), getHeight(), childWidth, childHeight);
            } else {
                // Plain views are drawn at the scaled size applyAnimationFrame laid them out at.
                childView.draw(canvas);
            }
        }
        canvas.restore();
        canvas.restoreToCount(saveCount1);
        // Undoes the clip and the offset translation. The translate by the scroll that follows
        // stays in effect for super.onDraw.
        canvas.restoreToCount(saveCount0);
        canvas.translate(getScrollX(), getScrollY());
        super.onDraw(canvas);
    }

    /**
     * Left empty; the child is sized and placed by setChildView and applyAnimationFrame instead.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every resize resets to 1:1 centered in the new bounds and drops the current zoom. If the
        // layout was fully opened, this also reports onClose unless a zoom animation is running.
        boardRect.set(0, 0, w, h);

        // A null zoom point means the view's center.
        zoomTo(1.0f, null);
        applyAnimationFrame(1.0f);
        post(new Runnable() {
            public void run() {
                requestLayout();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a zoom animation runs, every event other than UP or CANCEL is refused, so no
        // gesture can start mid-animation.
        if (event.getAction() != MotionEvent.ACTION_UP
                && event.getAction() != MotionEvent.ACTION_CANCEL
                && zoomAnimator != null && zoomAnimator.isRunning()) {
            return false;
        }
        // Both detectors see every accepted event, but only the gesture detector's result is
        // returned.
        scaleDetector.onTouchEvent(event);
        boolean retVal = gestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            postInvalidate();
        }
        return retVal;
    }

    @Override
    public void scrollBy(int dx, int dy) {
        // Clamps the absolute target, then scrolls by the remaining difference. For example,
        // scrollX 350, max 400 and dx 100 give 450, clamped to 400, so super.scrollBy gets 50.
        dx += getScrollX();
        dy += getScrollY();
        if (dx < 0) {
            dx = 0;
        } else if (dx > getMaxScrollX()) {
            dx = getMaxScrollX();
        }
        if (dy < 0) {
            dy = 0;
        } else if (dy > getMaxScrollY()) {
            dy = getMaxScrollY();
        }
        super.scrollBy(dx - getScrollX(), dy - getScrollY());
    }

    @Override
    public void scrollTo(int x, int y) {
        // Not clamped, unlike scrollBy. It posts an invalidate because the content is drawn by
        // hand in onDraw.
        super.scrollTo(x, y);
        postInvalidate();
    }

    public void setChildView(View childView) {
        // Measures and lays out the child at its LayoutParams size, snaps to 1:1 centered, then on
        // the next message-loop pass animates to 2x.
        ViewGroup.LayoutParams layoutParams = childView.getLayoutParams();
        childWidth = layoutParams.width;
        childHeight = layoutParams.height;
        this.childView = childView;
        childView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        childView.layout(0, 0, childWidth, childHeight);
        // 初始为1:1
        zoomTo(1.0f, null);
        applyAnimationFrame(1.0f);
        final ZoomLayout view = this;
        // 随后动画放大childView
        post(new Runnable() {
            public void run() {
                if (zoomAnimator != null && zoomAnimator.isRunning()) {
                    zoomAnimator.cancel();
                }
                zoomAnimator = ValueAnimator.ofFloat(0, 1);
                // Anchored at the view's top-left. A child centered with a margin has its focus
                // ratio clamped to 0 there.
                zoomTo(2.0f, new PointF(0, 0));
                zoomAnimator.setDuration(500);
                zoomAnimator.addUpdateListener(view);
                zoomAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // From here on, any return to scale 1 reports onClose.
                        fullyOpened = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                });
                zoomAnimator.start();
            }
        });
    }

    public interface ZoomLayoutListener {
        void onClose();
    }

    /**
     * drawZoomed replaces the child's normal draw, and setScale is called on every applied frame.
     */
    public interface ZoomLayoutChild {
        void drawZoomed(Canvas canvas, float scale, float scrollX, float scrollY, int width, int height, int originalWidth, int originalHeight);

        void setScale(float scale);
    }
}
