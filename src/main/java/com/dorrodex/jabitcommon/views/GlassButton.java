/*
 * Draws a round glossy button on a square view: a solid face circle in the chosen colour and,
 * unless flat is set, two gradient rim rings, a bottom light, a rim shadow and a tilted highlight
 * oval on top of it. readAttributes builds each paint with its gradient in unit coordinates when
 * the view is constructed. onSizeChanged then rebuilds those shaders and stroke widths in pixels
 * from the width. Touch passes first through dispatchTouchEvent, which drops presses outside the
 * face, and then through onTouch. onTouch flips the pressed flag, which shrinks the face and
 * lowers the highlight on the next onDraw.
 */
package com.dorrodex.jabitcommon.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorrodex.jabitcommon.AppResources;

public class GlassButton extends View implements View.OnTouchListener {
    private int faceColor;
    private Paint facePaint;
    private boolean pressed;
    private Paint outerRimPaint;
    private Paint innerRimPaint;
    private Paint bottomLightPaint;
    private Paint rimShadowPaint;
    private Paint glowPaint;
    private boolean drawContentScaled;
    /**
     * Fraction of the offered space the button takes, read from the marginPercent attribute with a
     * default of 1.0; onMeasure multiplies both spec sizes by it.
     */
    private float marginPercent;
    private Path facePath;
    /**
     * Reused by onDraw for the highlight oval, so drawing allocates no rectangle per frame.
     */
    private RectF faceBounds;
    /**
     * When true, onDraw paints only the face circle and skips the rims, lights and highlight; it
     * is set from the flat attribute or from setIsFlat.
     */
    private boolean flat;

    public GlassButton(Context context) {
        super(context);
        readAttributes(null);
    }

    public GlassButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public GlassButton(Context context, AttributeSet attrs, int defStyleAttr) {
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

    /**
     * The canvas is scaled by the view width before this runs, so centre 0.5 and radius 0.43 or
     * 0.40 are fractions of the width: at width 200 the face radius is 86 pixels, or 80 while
     * pressed.
     */
    private void drawScaledFace(Canvas canvas) {
        canvas.drawCircle(0.5f, 0.5f, getFaceSize(), facePaint);
    }

    /**
     * Called from each constructor; defaults are set first, so a null attrs, as the one-argument
     * constructor passes, still gives a red, non-flat face with margin 1.0.
     */
    private void readAttributes(AttributeSet attrs) {
        faceColor = Color.RED;
        marginPercent = 1.0f;
        facePath = new Path();
        faceBounds = new RectF();

        if (attrs != null) {
            TypedArray s = getContext().obtainStyledAttributes(attrs, AppResources.Styleable.GlassButton);
            if (s != null) {
                faceColor = s.getColor(AppResources.Styleable.GlassButton_solid_face_color, Color.RED);
                marginPercent = s.getFloat(AppResources.Styleable.GlassButton_marginPercent, 1.0f);
                flat = s.getBoolean(AppResources.Styleable.GlassButton_flat, false);
                // recycle hands the typed array back once every value has been read; no read may
                // follow it.
                s.recycle();
            }
        }

        setFacePaint(createPaint(faceColor));
        setDrawContentScaled(true);

        pressed = false;

        // Registers the view as its own touch listener, so onTouch sees each event before
        // onTouchEvent does.
        setOnTouchListener(this);

        outerRimPaint = new Paint();
        outerRimPaint.setAntiAlias(true);
        outerRimPaint.setDither(false);
        // These shaders and the 0.05 stroke widths are in unit coordinates; onSizeChanged replaces
        // them with pixel values once the size is known.
        outerRimPaint.setShader(new RadialGradient(0.5f, 0.05f, 1.0f, new int[]{Color.WHITE, 0xFF333333}, new float[]{0.0f, 1.0f}, Shader.TileMode.CLAMP));
        outerRimPaint.setStyle(Paint.Style.STROKE);
        outerRimPaint.setStrokeWidth(0.05f);

        innerRimPaint = new Paint();
        innerRimPaint.setAntiAlias(true);
        innerRimPaint.setDither(false);
        innerRimPaint.setShader(new RadialGradient(0.5f, 0.05f, 1.0f, new int[]{0xFF333333, Color.WHITE}, new float[]{0.0f, 1.0f}, Shader.TileMode.CLAMP));
        innerRimPaint.setStyle(Paint.Style.STROKE);
        innerRimPaint.setStrokeWidth(0.05f);

        bottomLightPaint = new Paint();
        bottomLightPaint.setDither(false);
        bottomLightPaint.setShader(new RadialGradient(0.5f, 0.8f, 0.5f, new int[]{0xa0ffffff, 0x00ffffff}, new float[]{0.0f, 1.0f}, Shader.TileMode.CLAMP));
        bottomLightPaint.setStyle(Paint.Style.FILL);

        rimShadowPaint = new Paint();
        rimShadowPaint.setColor(0x80000000);
        rimShadowPaint.setStyle(Paint.Style.STROKE);
        rimShadowPaint.setStrokeWidth(0.05f);

        glowPaint = new Paint();
        glowPaint.setDither(false);
        glowPaint.setShader(new LinearGradient(0.5f, 0.1f, 0.5f, 0.4f, 0xa0ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
        glowPaint.setStyle(Paint.Style.FILL);

        // Below API 18 the view draws into a software layer; from 18 on the layer setting is left
        // as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    private void drawUnscaledFace(Canvas canvas) {
        // Pixel-space form of the face: the same point, half the width, is the centre on both axes
        // because the view is square.
        canvas.drawCircle(getWidth() / 2, getWidth() / 2, getWidth() * getFaceSize(), facePaint);
    }

    /**
     * Face radius as a fraction of the width; the smaller pressed value makes the face look pushed
     * in.
     */
    private float getFaceSize() {
        return pressed ? 0.40f : 0.43f;
    }

    private void setDrawContentScaled(boolean value) {
        drawContentScaled = value;
    }

    private void setFacePaint(Paint value) {
        facePaint = value;
    }

    /**
     * invalidate schedules a redraw, so the new face size and highlight offset show up.
     */
    private void setIsPressed(boolean value) {
        pressed = value;
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // only accept clicks that are within the bounds of the face
        float d = (float) Math.sqrt(
                Math.pow(ev.getX() - (getWidth() / 2), 2.0)
                        + Math.pow(ev.getY() - (getHeight() / 2), 2.0));
        // Only ACTION_DOWN is filtered, and it is refused when farther than 0.45 of the width from
        // the centre. At width 200 the limit is 90 pixels: a down at (195,100) is 95 away and is
        // dropped, while one at (190,100) is exactly 90 and passes.
        if (d > getWidth() * 0.45f && ev.getAction() == MotionEvent.ACTION_DOWN) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    public Paint getBottomLightPaint() {
        return bottomLightPaint;
    }

    public Paint getGlowPaint() {
        return glowPaint;
    }

    public Paint getInnerRimPaint() {
        return innerRimPaint;
    }

    protected boolean getIsPressed() {
        return pressed;
    }

    public Paint getOuterRimPaint() {
        return outerRimPaint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Saving the full state here lets restoreToCount at the end undo every nested save in one
        // step.
        int t = canvas.save();

        float w = getWidth();

        if (drawContentScaled) {
            canvas.save();
            // A uniform scale by the width maps unit coordinates to pixels on both axes, which
            // works because onMeasure made the view square.
            canvas.scale(w, w);
            drawScaledFace(canvas);
            canvas.restore();
        } else drawUnscaledFace(canvas);

        if (!flat) {
            canvas.save();
            // Rotating by -30 degrees about the centre turns the gradient rims so that their light
            // spot sits off the top, as if lit from one side; the circles themselves look the same
            // either way.
            canvas.rotate(-30, w * 0.5f, w * 0.5f);
            canvas.drawCircle(w * 0.5f, w * 0.5f, w * 0.45f, outerRimPaint);
            canvas.drawCircle(w * 0.5f, w * 0.5f, w * 0.435f, innerRimPaint);
            canvas.restore();

            float s = getFaceSize();
            // The translucent white glow fills the face area and is centred low; the shadow stroke
            // sits half a percent of the width inside the face edge.
            canvas.drawCircle(w * 0.5f, w * 0.5f, w * s, bottomLightPaint);
            canvas.drawCircle(w * 0.5f, w * 0.5f, w * (s - 0.005f), rimShadowPaint);

            canvas.save();

            canvas.rotate(-30, w * 0.5f, w * 0.5f);
            // Pressing moves the highlight down by 3 percent of the width. At width 200 the oval
            // spans (50,20) to (150,80) at rest and (50,26) to (150,86) when pressed, before the
            // -30 degree rotation.
            float p = pressed ? 0.03f : 0.00f;
            faceBounds.set(w * 0.25f, w * (0.10f + p), w * 0.75f, w * (0.40f + p));
            canvas.drawOval(faceBounds, glowPaint);

            canvas.restore();
        }

        canvas.restoreToCount(t);
    }

    /**
     * Ignores the spec modes and forces an exact square of the smaller scaled side. With 300 by
     * 200 offered and marginPercent 0.9, width 270 and height 180 give a 180 by 180 view.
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

        // Both axes use the width because onMeasure keeps the view square.
        float x = getWidth();
        float y = getWidth();

        outerRimPaint.setShader(new RadialGradient(x * 0.5f, y * 0.05f, x * 1.0f, new int[]{Color.WHITE, 0xFF333333}, new float[]{0.0f, 1.0f}, Shader.TileMode.CLAMP));
        // The outer rim stroke is 3 percent of the width, and the inner rim and shadow strokes are
        // 1 percent: 6 and 2 pixels at width 200.
        outerRimPaint.setStrokeWidth(x * 0.03f);

        innerRimPaint.setShader(new RadialGradient(x * 0.5f, y * 0.05f, x * 1.0f, new int[]{0xFF333333, Color.WHITE}, new float[]{0.0f, 1.0f}, Shader.TileMode.CLAMP));
        innerRimPaint.setStrokeWidth(x * 0.01f);

        bottomLightPaint.setShader(new RadialGradient(x * 0.5f, y * 0.8f, x * 0.5f, new int[]{0xa0ffffff, 0x00ffffff}, new float[]{0.0f, 1.0f}, Shader.TileMode.CLAMP));
        rimShadowPaint.setStrokeWidth(x * 0.01f);
        glowPaint.setShader(new LinearGradient(x * 0.5f, y * 0.1f, x * 0.5f, y * 0.4f, 0xa0ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
    }

    /**
     * The pressed state follows the gesture only while the view is clickable: a down sets it, an
     * up or cancel clears it, and a move leaves it as it is. Returning false lets the view's own
     * onTouchEvent still run, so click handling goes on as usual.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (this.isClickable()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setIsPressed(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                setIsPressed(false);
            }
        }
        return false;
    }

    /**
     * Swaps in a new solid face paint; the rim, light and glow paints keep their colours.
     */
    public void setColor(int color) {
        faceColor = color;
        setFacePaint(createPaint(faceColor));
        setDrawContentScaled(true);
        invalidate();
    }

    /**
     * Takes effect on the next draw; the measured size and the touch area stay the same.
     */
    public void setIsFlat(boolean value) {
        flat = value;
        invalidate();
    }
}
