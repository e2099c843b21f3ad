/*
 * Stacks two children vertically with an optional tap handle between them, and animates the top
 * child's share of the height. splitFraction can be set directly or animated by expand and
 * collapse through the "splitFraction" property. It moves the top height between minSplit and
 * maxSplit of the content height and fades the handle's expand and collapse icons, after which
 * onLayout measures and places the children. The handle is inflated in the constructor and added
 * after the XML children in onFinishInflate, so layout finds it at index 2.
 */
package com.dorrodex.jabit.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.dorrodex.jabit.Attrs;
import com.dorrodex.jabit.ui.ElasticOutInterpolator;
import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.DisplayUtils;

public class SplitView extends FrameLayout {
	/**
	 * Fractions of the content height that bound the top child: at splitFraction 0 it is minSplit
	 * high, and at 1 it is maxSplit high minus the handle.
	 */
	private float minSplit = 0.0f;
	private float maxSplit = 0.4f;
	/**
	 * 30 dp with a handle and 0 without; subtracted from the room the top child can grow into.
	 */
	private int handleHeight;
	/**
	 * 0 is collapsed and 1 is expanded; values in between occur during an animation.
	 */
	private float splitFraction = 0.5f;
	/**
	 * Decides what a tap on the handle does. It starts false, so the first tap expands.
	 */
	private boolean expanded;
	private View expander;
	private View collapseView;
	private View expandView;
	private SplitViewListener listener;

	public SplitView(Context context) {
		super(context);
		loadAttributes(null);
	}

	public SplitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(attrs);
	}

	public SplitView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadAttributes(attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SplitView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		loadAttributes(attrs);
	}

	private void loadAttributes(AttributeSet attrs) {
		boolean hasExpander = true;
		if (attrs != null) {
			// Reads by index from the SplitView styleable: index 2 says whether to add a handle, 1
			// is minSplit and 0 is maxSplit. Missing values keep the field defaults.
			TypedArray a = getContext().obtainStyledAttributes(attrs, Attrs.Styleable.SplitView);
			if (a != null) {
				hasExpander = a.getBoolean(2, true);
				minSplit = a.getFloat(1, minSplit);
				maxSplit = a.getFloat(0, maxSplit);
				a.recycle();
			}
		}
		if (hasExpander) {
			// Inflated without attaching, so it only becomes a child when onFinishInflate adds it.
			expander = LayoutInflater.from(getContext()).inflate(R.layout.split_view_expander, this, false);
			collapseView = expander.findViewById(R.id.collapse);
			expandView = expander.findViewById(R.id.expand);

			expander.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (expanded) {
						collapse();
					} else {
						expand();
					}
				}
			});
			handleHeight = DisplayUtils.dpToPx(30, getContext());
		} else {
			handleHeight = 0;
		}
	}

	private float getSplitFraction() {
		return splitFraction;
	}

	public void setSplitFraction(float splitFraction) {
		this.splitFraction = splitFraction;
		// expanded changes only at the exact end values, which both animations finish on; in
		// between it keeps the last state.
		if (this.splitFraction == 0.0f) {
			expanded = false;
		} else if (this.splitFraction == 1.0f) {
			expanded = true;
		}
		if(collapseView != null) {
			// The collapse icon fades in over the last fifth: f=0.9 gives 0.1*5=0.5, and f=1 gives
			// 1.
			collapseView.setAlpha(Math.max(0.0f, this.splitFraction - 0.8f) * 5);
		}
		if(expandView != null) {
			// The expand icon fades in over the first fifth: f=0.1 gives 0.5, f=0 gives 1, and f
			// of 0.2 or more gives 0.
			expandView.setAlpha((0.2f - Math.min(0.2f, this.splitFraction)) * 5);
		}
		// A layout pass is enough, because onLayout reads the new fraction.
		requestLayout();
	}

	public void expand() {
		ElasticOutInterpolator interpolator = new ElasticOutInterpolator();
		// Starts from the current fraction, so an expand begun mid-collapse continues from there.
		// The animator calls setSplitFraction on every frame.
		ObjectAnimator animator = ObjectAnimator.ofFloat(this, "splitFraction", getSplitFraction(), 1.0f);
		animator.setDuration(1000);
		animator.setInterpolator(interpolator);
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// onAnimationEnd also fires after a cancel, so a cancelled expand still reports
				// its end.
				if (listener != null) {
					listener.onExpandEnd();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		animator.start();
	}

	public void collapse() {
		ElasticOutInterpolator interpolator = new ElasticOutInterpolator();
		ObjectAnimator animator = ObjectAnimator.ofFloat(this, "splitFraction", getSplitFraction(), 0.0f);
		animator.setDuration(1000);
		animator.setInterpolator(interpolator);
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// Fires as the collapse begins, before the top child shrinks.
				if (listener != null) {
					listener.onCollapseStart();
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {

			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		animator.start();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (expander != null) {
			addView(expander);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Lays out only two children with no handle, or three with the handle last; any other
		// arrangement is left untouched.
		if (getChildCount() != 2 || expander != null) {
			if (getChildCount() != 3 || expander != getChildAt(2)) {
				return;
			}
		}
		int width = r - l;
		int height = b - t;

		int contentHeight = (height - getPaddingTop() - getPaddingBottom());

		// the top child is measured at its full split height but laid out at the current fraction
		int splitHeight = (int) (contentHeight * (maxSplit - minSplit) - handleHeight);
		// Example: content 1000 px, minSplit 0, maxSplit 0.4, handle 30 px gives splitHeight 370.
		// A fraction of 0.5 gives a top of 185 and a bottom of 1000-185-30=785; a fraction of 1
		// gives a top of 370.
		int topHeight = (int) (contentHeight * minSplit + splitHeight * splitFraction);
		int bottomHeight = contentHeight - topHeight - handleHeight;

		getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(splitHeight, MeasureSpec.EXACTLY));
		getChildAt(0).layout(0,  getPaddingTop(), width, getPaddingTop() + topHeight);

		getChildAt(1).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bottomHeight, MeasureSpec.EXACTLY));
		// The bottom child starts just below the handle and fills down to the bottom padding.
		getChildAt(1).layout(0, topHeight + 1 + handleHeight + getPaddingTop(), width, height - getPaddingBottom());

		if (expander != null) {
			getChildAt(2).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(handleHeight, MeasureSpec.EXACTLY));
			// The handle sits directly under the top child, in the band the bottom child leaves
			// free.
			getChildAt(2).layout(0, topHeight + 1 + getPaddingTop(), width, topHeight + handleHeight + getPaddingTop());
		}
	}

	public void setListener(SplitViewListener listener) {
		this.listener = listener;
	}

	public interface SplitViewListener {
		void onCollapseStart();
		void onExpandEnd();
	}
}
