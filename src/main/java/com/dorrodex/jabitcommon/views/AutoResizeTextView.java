/*
 * A TextView that picks, on its own, the largest pixel text size up to a maximum at which the
 * current text, wrapped to the padded width, still fits the padded height. Changes to the size,
 * the text, the text appearance or an explicit text size all go through applyAutoSize, which runs
 * a binary search over sizes using fits to lay out the text at each trial size. Before the view
 * has a size, sizes pass straight to TextView.
 */
package com.dorrodex.jabitcommon.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.widget.TextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.dorrodex.jabitcommon.AppResources;

public class AutoResizeTextView extends TextView {
    /**
     * Upper bound in pixels, 100 unless the maximumTextSize attribute or setMaxTextSize changes
     * it.
     */
    private int maxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors delegate here with a default style of 0.
     */
    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        maxTextSize = 100;
        readAttributes(context, attrs);
    }

    // Binary search for the largest text size that still fits into the given area.
    private int fitTextSize(TextPaint paint, int width, int height, int lowerlimit, int upperlimit) {
        // The range [lowerlimit, upperlimit) always has lowerlimit known to fit, with 0 as the
        // starting floor.
        if (lowerlimit == upperlimit) {
            return lowerlimit;
        }
        int midpoint = lowerlimit + (upperlimit - lowerlimit) / 2;

        // Once the limits are adjacent the midpoint equals the lower one, which ends the search;
        // with limits 0 and 2, size 1 is tried, and if it fits the range becomes 1 to 2 and 1 is
        // returned.
        if (midpoint == lowerlimit
                || midpoint == upperlimit) {
            return lowerlimit;
        }

        // Keeps a fitting midpoint as the new floor, else uses it as the exclusive ceiling,
        // halving the range each step.
        if (fits(paint, width, height, midpoint)) {
            lowerlimit = midpoint;
        } else {
            upperlimit = midpoint;
        }

        return fitTextSize(paint, width, height, lowerlimit, upperlimit);
    }

    private void applyAutoSize(int unit, float size) {
        // Only the area inside the padding is offered to the text.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingBottom() - getPaddingTop();

        // Before layout the width and height are 0, so the requested size is applied unchanged
        // instead of searching.
        if (height > 0 && width > 0) {
            // Trial sizes are set on a copy so the view's own paint keeps its size until the
            // result is applied.
            TextPaint paint = new TextPaint();
            paint.set(this.getPaint());
            // Fake bold widens the measured glyphs, so the chosen size leaves room for bold
            // rendering.
            paint.setFakeBoldText(true);

            // The search never returns its upper limit, so maxTextSize + 1 lets the maximum itself
            // be chosen and nothing above it.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    fitTextSize(
                            paint,
                            width,
                            height,
                            0,
                            maxTextSize + 1));
        } else {
            // Also the path that honors setTextSize when the view has no area yet.
            super.setTextSize(unit, size);
        }

    }

    /**
     * Only the maximum size is read from XML; without attributes the default of 100 stays.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray attributesTypedArray = getContext().obtainStyledAttributes(attrs,
                    AppResources.Styleable.AutoResizeTextView);

            if (attributesTypedArray != null) {
                // The dimension is converted to whole pixels, matching the pixel unit used when
                // the size is applied.
                maxTextSize = attributesTypedArray.getDimensionPixelSize(
                        AppResources.Styleable.AutoResizeTextView_maximumTextSize,
                        maxTextSize);
                attributesTypedArray.recycle();
            }
        }
    }

    /**
     * Mutates the given paint's text size, which is why applyAutoSize passes a copy.
     */
    private boolean fits(TextPaint paint, int width, int height, int size) {
        paint.setTextSize(size);
        // The text wraps at width, so a bigger size adds lines and the height test is what usually
        // fails first.
        StaticLayout tempLayout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_CENTER, 1, 0, true);

        int maxWidth = tempLayout.getWidth();
        int maxHeight = tempLayout.getHeight();

        return (width >= maxWidth && height >= maxHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Recalculates only on a real change of size.
        if (w != oldw || h != oldh) {
            applyAutoSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before,
                                 final int after) {
        // Every text change triggers a new search, so longer text can shrink the size and shorter
        // text grow it back up to the maximum.
        applyAutoSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
    }

    public void setMaxTextSize(int size) {
        maxTextSize = size;
        // Only lowering the maximum below the current size refits at once; raising it takes effect
        // on the next text or size change.
        if (maxTextSize < getTextSize())
            applyAutoSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);
        applyAutoSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
    }

    @Override
    public void setTextSize(int unit, float size) {
        // Routes explicit sizes through the fitting, so once the view has an area the requested
        // size is ignored in favor of the fitted one.
        applyAutoSize(unit, size);
    }
}
