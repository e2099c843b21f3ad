/*
 * Adds to the scrolling-view behavior by padding the child's bottom by the amount the child
 * extends past the space left below the app bar.
 */
package com.dorrodex.jabit.ui;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

public class ScrollViewBehaviorFix extends AppBarLayout.ScrollingViewBehavior {

	private AppBarLayout appBarLayout;

	public ScrollViewBehaviorFix()
	{
		super();
	}

	public ScrollViewBehaviorFix(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency)
	{
		if (this.appBarLayout == null)
		{
			this.appBarLayout = (AppBarLayout) dependency;
		}

		boolean ret = super.onDependentViewChanged(parent, child, dependency);

		// For example, with a child 1000 high, a parent 1200 high and the app bar's bottom at 300,
		// the space below the bar is 900, so the padding is 100.
		int paddingBottom = child.getHeight() - (parent.getHeight() - dependency.getBottom());
		boolean layoutChanged = (paddingBottom != child.getPaddingBottom());
		if (layoutChanged)
		{
			child.setPadding(child.getPaddingLeft(), child.getPaddingTop(), child.getPaddingRight(), paddingBottom);
			child.requestLayout();
		}

		return layoutChanged || ret;
	}

}
