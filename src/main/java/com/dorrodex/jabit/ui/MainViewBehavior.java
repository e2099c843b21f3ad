/*
 * Keeps a child of a CoordinatorLayout clear of the app bar above it and of a visible ad below it.
 * layoutDependsOn remembers each AppBarLayout and AdView it is asked about. onDependentViewChanged
 * reads both saved views, whichever one changed, and sets the child's top and bottom margins, or
 * its padding when the child has no margin parameters.
 */
package com.dorrodex.jabit.ui;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

public class MainViewBehavior extends CoordinatorLayout.Behavior {

	private AppBarLayout appBarLayout;
	private AdView adView;

	public MainViewBehavior()
	{
		super();
	}

	public MainViewBehavior(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency)
	{
		if (dependency instanceof AppBarLayout)
		{
			appBarLayout = (AppBarLayout) dependency;
			return true;
		}
		else if (dependency instanceof AdView)
		{
			adView = (AdView) dependency;
			return true;
		}

		return false;
	}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency)
	{

		int topAmount;
		int bottomAmount;

		if (appBarLayout == null)
			topAmount = 0;
		else
			topAmount = appBarLayout.getHeight();
		
		// A hidden or gone ad counts as 0, so a visible 50-pixel ad gives a bottom gap of 50 and a
		// hidden one gives none.
		if (adView == null || adView.getVisibility() != View.VISIBLE)
			bottomAmount = 0;
		else
			bottomAmount = adView.getHeight();

		ViewGroup.LayoutParams params = child.getLayoutParams();

		if (params instanceof ViewGroup.MarginLayoutParams)
		{
			ViewGroup.MarginLayoutParams castParams = (ViewGroup.MarginLayoutParams) params;

			// Unchanged values return false, which tells the coordinator the child was not moved.
			if (topAmount != castParams.topMargin || bottomAmount != castParams.bottomMargin)
			{
				castParams.topMargin = topAmount;
				castParams.bottomMargin = bottomAmount;
				child.setLayoutParams(castParams);
			}
			else
			{
				return false;
			}
		}
		else
		{
			if (topAmount != child.getPaddingTop() || bottomAmount != child.getPaddingBottom())
			{
				child.setPadding(child.getPaddingLeft(), topAmount, child.getPaddingRight(), bottomAmount);
			}
			else
			{
				return false;
			}
		}

		child.requestLayout();

		return true;
	}

}
