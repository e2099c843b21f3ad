// Replacement for the support library's ViewPager: shows one page of its PagerAdapter at a time, with the pages next
// to the current one kept instantiated. A sideways swipe or setCurrentItem switches pages; listeners hear of the
// scroll, the newly selected page and the scroll state (0 idle, 1 dragging, 2 settling), and the adapter of its
// primary item.
package android.support.v4.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewPager extends ViewGroup {

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {

        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private static final class ItemInfo {
        final Object object;
        final int position;

        ItemInfo(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private final List<ItemInfo> items = new ArrayList<>();
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private ValueAnimator settleAnimator;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private PagerAdapter adapter;
    /**
     * This is not saved with the view's instance state, so after recreation the pager starts at
     * page 0 again; the library's pager restores its current item.
     */
    private int currentItem;
    private int scrollState = SCROLL_STATE_IDLE;
    private VelocityTracker velocityTracker;
    private float downX, downY, lastX;
    private boolean dragging, unableToDrag;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledPagingTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            for (ItemInfo item : items) {
                this.adapter.destroyItem(this, item.position, item.object);
            }
            this.adapter.finishUpdate(this);
            items.clear();
        }
        this.adapter = adapter;
        currentItem = 0;
        stopSettling();
        scrollTo(0, 0);
        if (adapter != null) {
            populate();
        }
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void setCurrentItem(int item) {
        // This jumps without animation, while the library's one-argument setCurrentItem
        // smooth-scrolls once the pager has been laid out.
        setCurrentItem(item, false);
    }

    /** Selects a page; a changed page is announced to the listeners at once. */
    private void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != currentItem;
        currentItem = item;
        populate();
        if (changed) {
            for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
                listener.onPageSelected(item);
            }
        }
        int targetX = item * pageWidth();
        stopSettling();
        if (smoothScroll && targetX != getScrollX()) {
            // Settling here always takes 250 ms, while the library scales the time with the
            // distance and the release speed, up to 600 ms.
            final ValueAnimator animator = ValueAnimator.ofInt(getScrollX(), targetX).setDuration(250);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scrollTo((Integer) animation.getAnimatedValue(), 0);
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (settleAnimator == animator) {
                        settleAnimator = null;
                        setScrollState(SCROLL_STATE_IDLE);
                    }
                }
            });
            settleAnimator = animator;
            setScrollState(SCROLL_STATE_SETTLING);
            animator.start();
        } else {
            scrollTo(targetX, 0);
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    /** Instantiates the current page and its neighbours, destroys the rest and names the primary item. */
    private void populate() {
        int first = Math.max(0, currentItem - 1);
        int last = Math.min(adapter.getCount() - 1, currentItem + 1);
        for (Iterator<ItemInfo> it = items.iterator(); it.hasNext(); ) {
            ItemInfo item = it.next();
            if (item.position < first || item.position > last) {
                adapter.destroyItem(this, item.position, item.object);
                it.remove();
            }
        }
        Object primary = null;
        for (int position = first; position <= last; position++) {
            ItemInfo info = infoForPosition(position);
            if (info == null) {
                info = new ItemInfo(adapter.instantiateItem(this, position), position);
                items.add(info);
            }
            if (position == currentItem) {
                primary = info.object;
            }
        }
        adapter.setPrimaryItem(this, currentItem, primary);
        adapter.finishUpdate(this);
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo item : items) {
            if (item.position == position) {
                return item;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo item : items) {
            if (adapter.isViewFromObject(child, item.object)) {
                return item;
            }
        }
        return null;
    }

    private int pageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private void setScrollState(int state) {
        if (scrollState != state) {
            scrollState = state;
            for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
                listener.onPageScrollStateChanged(state);
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int width = pageWidth();
        if (width > 0) {
            int position = l / width;
            int offsetPixels = l - position * width;
            for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
                listener.onPageScrolled(position, (float) offsetPixels / width, offsetPixels);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pager takes the space it is given (its layouts give a fixed or weighted height); each page fills it.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        int childWidthSpec = MeasureSpec.makeMeasureSpec(
                Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(
                Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = pageWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo item = adapter == null ? null : infoForChild(child);
            if (item != null && child.getVisibility() != GONE) {
                int left = getPaddingLeft() + item.position * width;
                child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                        getPaddingTop() + child.getMeasuredHeight());
            }
        }
        if (scrollState == SCROLL_STATE_IDLE) {
            scrollTo(currentItem * width, 0);
        }
    }

    private void stopSettling() {
        if (settleAnimator != null) {
            ValueAnimator animator = settleAnimator;
            settleAnimator = null;
            animator.cancel();
        }
    }

    private boolean canSwipe() {
        return adapter != null && adapter.getCount() > 1 && pageWidth() > 0;
    }

    private void startDragging() {
        dragging = true;
        stopSettling();
        setScrollState(SCROLL_STATE_DRAGGING);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = event.getY();
                unableToDrag = false;
                dragging = false;
                if (scrollState == SCROLL_STATE_SETTLING) {
                    startDragging();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !unableToDrag && canSwipe()) {
                    float dx = Math.abs(event.getX() - downX), dy = Math.abs(event.getY() - downY);
                    if (dx > touchSlop && dx * 0.5f > dy) {
                        startDragging();
                        lastX = event.getX();
                    } else if (dy > touchSlop) {
                        unableToDrag = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canSwipe()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the first pointer's x is followed; the library tracks the active pointer id
                // and switches to another pointer on ACTION_POINTER_UP.
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
                    startDragging();
                    lastX = event.getX();
                }
                if (dragging) {
                    int maxX = (adapter.getCount() - 1) * pageWidth();
                    // Drags stop at the first and last page without any overscroll glow, where the
                    // library draws edge effects.
                    scrollTo(Math.max(0, Math.min(maxX, getScrollX() + (int) (lastX - event.getX()))), 0);
                    lastX = event.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    float velocity = velocityTracker.getXVelocity();
                    int page = getScrollX() / pageWidth();
                    float offset = (float) (getScrollX() - page * pageWidth()) / pageWidth();
                    int target;
                    if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        target = currentItem;
                    } else if (Math.abs(velocity) > minFlingVelocity) {
                        target = velocity < 0 ? page + 1 : page;
                    } else {
                        // A slow release moves to the next page once more than half of it shows;
                        // the library leans towards the current page and needs 60 per cent of the
                        // way to leave it.
                        target = offset > 0.5f ? page + 1 : page;
                    }
                    dragging = false;
                    setCurrentItem(target, true);
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }
}
