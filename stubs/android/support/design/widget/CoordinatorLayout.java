// Replacement for the design library's CoordinatorLayout: a FrameLayout whose children may carry a Behavior, named
// by its class in app:layout_behavior. Each Behavior is asked which siblings its child depends on
// (layoutDependsOn) and told through onDependentViewChanged whenever such a sibling has moved, resized or changed
// visibility, checked before every draw.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Unlike the library class, which extends ViewGroup and also routes touch, nested-scroll and inset
 * events to behaviors, this stub lays children out as a FrameLayout and gives behaviors only
 * dependency and layout callbacks.
 */
public class CoordinatorLayout extends FrameLayout {

    public abstract static class Behavior<V extends View> {

        public Behavior() {
        }

        public Behavior(Context context, AttributeSet attrs) {
        }

        public boolean layoutDependsOn(CoordinatorLayout parent, V child, View dependency) {
            return false;
        }

        public boolean onDependentViewChanged(CoordinatorLayout parent, V child, View dependency) {
            return false;
        }

        /** Called after the parent laid the child out, to move it where the behavior wants it. */
        public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
            return false;
        }
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {

        Behavior behavior;
        final Rect lastBounds = new Rect();
        int lastVisibility = -1;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            int index = findAttribute(attrs, "layout_behavior");
            if (index >= 0) {
                int resId = attrs.getAttributeResourceValue(index, 0);
                behavior = parseBehavior(c, attrs, resId != 0 ? c.getString(resId) : attrs.getAttributeValue(index));
            }
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(FrameLayout.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /** Index of the attribute with this name outside the android namespace, or -1. */
    static int findAttribute(AttributeSet attrs, String name) {
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if (name.equals(attrs.getAttributeName(i))
                        && !"http://schemas.android.com/apk/res/android".equals(attrs.getAttributeNamespace(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    static Behavior parseBehavior(Context context, AttributeSet attrs, String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        if (name.startsWith(".")) {
            name = context.getPackageName() + name;
        } else if (name.indexOf('.') < 0) {
            name = CoordinatorLayout.class.getPackage().getName() + "." + name;
        }
        try {
            return (Behavior) Class.forName(name, false, context.getClassLoader())
                    .getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not inflate Behavior subclass " + name, e);
        }
    }

    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            dispatchDependentViewsChanged();
            return true;
        }
    };

    public CoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        super.onDetachedFromWindow();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are laid out as a FrameLayout first and onLayoutChild is then called whatever
        // it returns; the library calls it first, in dependency order, and lays the child out
        // itself only when it returns false.
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AppBarLayout) {
                ((AppBarLayout) child).onParentLayout();
            }
            Behavior behavior = ((LayoutParams) child.getLayoutParams()).behavior;
            if (behavior != null) {
                behavior.onLayoutChild(this, child, getLayoutDirection());
            }
        }
    }

    /** Tells each behavior about the siblings it depends on that moved since the last check. */
    @SuppressWarnings("unchecked")
    private void dispatchDependentViewsChanged() {
        int count = getChildCount();
        boolean[] changed = new boolean[count];
        Rect bounds = new Rect();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            bounds.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            bounds.offset((int) child.getTranslationX(), (int) child.getTranslationY());
            changed[i] = !bounds.equals(lp.lastBounds) || child.getVisibility() != lp.lastVisibility;
            lp.lastBounds.set(bounds);
            lp.lastVisibility = child.getVisibility();
        }
        // Pairs are visited in child order, not the library's dependency-sorted order.
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            Behavior behavior = ((LayoutParams) child.getLayoutParams()).behavior;
            if (behavior == null) {
                continue;
            }
            for (int j = 0; j < count; j++) {
                View dependency = getChildAt(j);
                if (j != i && behavior.layoutDependsOn(this, child, dependency) && changed[j]) {
                    behavior.onDependentViewChanged(this, child, dependency);
                }
            }
        }
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        // Both sides match the parent here, where the library's default params wrap content.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof FrameLayout.LayoutParams) {
            return new LayoutParams((FrameLayout.LayoutParams) p);
        } else if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }
}
