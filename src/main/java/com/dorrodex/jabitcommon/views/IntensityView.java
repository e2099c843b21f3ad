/*
 * Fills its padded area with a rounded rectangle whose colour DisplayUtils derives from the
 * current Intensity and the useStartColor flag. onSizeChanged sets the rectangle, updateColor
 * recolours the paint when either input changes, and onDraw only paints. Until an intensity is
 * set, the paint keeps its default colour.
 */
package com.dorrodex.jabitcommon.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.dorrodex.jabitcommon.DisplayUtils;
import com.dorrodex.jabitcommon.models.Intensity;

public class IntensityView extends View {
    private RectF bounds;
    private Intensity intensity;
    private boolean useStartColor;
    private Paint fillPaint;
    private float cornerRadius;

    @TargetApi(21)
    public IntensityView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public IntensityView(Context context) {
        super(context);
        init(context);
    }

    public IntensityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IntensityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * With no intensity the colour is left as it is, but a redraw is still posted; postInvalidate
     * lets the setters be called off the UI thread.
     */
    private void updateColor() {
        if (intensity != null) {
            fillPaint.setColor(DisplayUtils.getIntensityColor(getContext(), intensity, useStartColor));
        }
        postInvalidate();
    }

    private void init(Context context) {
        // The default corner radius is 4 dp converted to pixels; setRounding replaces it.
        cornerRadius = DisplayUtils.dpToPx(4, context);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        bounds = new RectF(0, 0, 0, 0);
        useStartColor = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Start and end padding are read through ViewCompat so that right-to-left layouts inset
        // the right sides. At 100 by 40 with 8 pixels of padding all round, the rectangle is (8,8)
        // to (92,32); the rectangle is only recomputed when the size changes.
        bounds.set(ViewCompat.getPaddingStart(this),
                getPaddingTop(),
                w - (ViewCompat.getPaddingEnd(this)),
                h - (getPaddingBottom()));
    }

    public void setIntensity(Intensity value) {
        intensity = value;
        updateColor();
    }

    public void setRounding(int dpRadius) {
        cornerRadius = DisplayUtils.dpToPx(dpRadius, getContext());
        postInvalidate();
    }

    public void setUseStartColor(boolean value) {
        useStartColor = value;
        updateColor();
    }
}
