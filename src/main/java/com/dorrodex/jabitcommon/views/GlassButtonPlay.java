/*
 * Shows a play glyph in the face colour, clipped to a circle of 0.45 of the width, on a square
 * view whose size is scaled by marginPercent. The colour and margin come from the GlassButton
 * styleable. The view takes no touches, so it serves as a display only.
 */
package com.dorrodex.jabitcommon.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorrodex.jabitcommon.AppResources;

public class GlassButtonPlay extends View {
    private int faceColor;
    private Paint facePaint;
    private Path clipPath;
    private Path textPath;
    private Paint playPaint;
    private float marginPercent;

    public GlassButtonPlay(Context context) {
        super(context);
        readAttributes(null);
    }

    public GlassButtonPlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public GlassButtonPlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    private Paint createPaint(int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    private void readAttributes(AttributeSet attrs) {
        faceColor = Color.RED;
        marginPercent = 1.0f;

        if (attrs != null) {
            TypedArray s = getContext().obtainStyledAttributes(attrs, AppResources.Styleable.GlassButton);
            if (s != null) {
                faceColor = s.getColor(AppResources.Styleable.GlassButton_solid_face_color, Color.RED);
                marginPercent = s.getFloat(AppResources.Styleable.GlassButton_marginPercent, 1.0f);
                s.recycle();
            }
        }

        setFacePaint(createPaint(faceColor));
        clipPath = new Path();
        textPath = new Path();
        playPaint = createPaint(faceColor);
    }

    private float getFaceSize() {
        return 0.42f;
    }

    private void setFacePaint(Paint value) {
        facePaint = value;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false for every event means the view never handles a touch.
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int t = canvas.save();
        clipPath.reset();
        clipPath.addCircle(getWidth() * 0.5f, getHeight() * 0.5f, getWidth() * 0.45f, Path.Direction.CW);
        // REPLACE sets the clip to this circle in place of any clip already there; at width 200
        // the radius is 90 pixels.
        canvas.clipPath(clipPath, Region.Op.REPLACE);

        textPath.reset();
        // With centre alignment the glyph's middle sits at the x passed to drawText, 0.53 of the
        // width, just right of centre, with the baseline at 65 percent of the height.
        playPaint.setTextAlign(Paint.Align.CENTER);
        // The glyph is drawn with playPaint; setColor changes its colour too.
        canvas.drawText("▷", getWidth() * 0.53f, getHeight() * 0.65f, playPaint);
        canvas.restoreToCount(t);
    }

    /**
     * Forces an exact square of the smaller side after scaling by marginPercent; with 400 by 300
     * offered and a margin of 0.5, the view is 150 by 150.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        width = (int) (marginPercent * width);
        height = (int) (marginPercent * height);

        super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(width, height), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.min(width, height), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The glyph size follows the height at 0.4 of it, 60 pixels at 150.
        playPaint.setTextSize(getHeight() * 0.4f);
    }

    /**
     * facePaint is rebuilt too, but onDraw paints only with playPaint.
     */
    public void setColor(int color) {
        faceColor = color;
        setFacePaint(createPaint(faceColor));
        playPaint.setColor(faceColor);
        invalidate();
    }
}
