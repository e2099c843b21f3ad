/*
 * Draws one side of the lower strip of a round button, the part below 70 percent of the height on
 * the left or the right. An arrow glyph is cut out of the face colour so the background shows
 * through it. onSizeChanged fixes the touch rectangle and the glyph size from the view size.
 * onDraw clips to a circle, that strip and the glyph outline before painting the face, and
 * dispatchTouchEvent limits input to the same circle and strip. While pressed, the face is drawn
 * at half its alpha.
 */
package com.dorrodex.jabitcommon.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorrodex.jabitcommon.AppResources;

public class GlassButtonLeft extends View {
    private int faceColor;
    private Paint facePaint;
    /**
     * The face colour at half alpha; setFacePaint rebuilds it from faceColor, so it changes
     * whenever the face colour does.
     */
    private Paint pressedFacePaint;
    private Path clipCirclePath;
    private Path arrowPath;
    private Paint textPaint;
    private boolean isRightButton;
    private boolean pressed;
    private float marginPercent;
    /**
     * Pixel rectangle of the strip that accepts touches. It is null until the first onSizeChanged,
     * and until then dispatchTouchEvent accepts any point inside the face circle.
     */
    private RectF touchBounds;

    public GlassButtonLeft(Context context) {
        super(context);
        readAttributes(null);
    }

    public GlassButtonLeft(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public GlassButtonLeft(Context context, AttributeSet attrs, int defStyleAttr) {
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
     * Both branches draw the same circle, with a radius of 0.41 of the width; only the paint
     * depends on the pressed flag.
     */
    private void drawFace(Canvas canvas) {
        if (getIsPressed()) {
            canvas.drawCircle(getWidth() * 0.5f,
                    getHeight() * 0.5f,
                    getFacesize() * getWidth(),
                    pressedFacePaint);
        } else {
            canvas.drawCircle(getWidth() * 0.5f,
                    getHeight() * 0.5f,
                    getFacesize() * getWidth(),
                    facePaint);
        }
    }

    /**
     * Reads only the colour and margin from the GlassButton styleable; the flat attribute is not
     * read here.
     */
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
        clipCirclePath = new Path();
        arrowPath = new Path();
        textPaint = createPaint(Color.WHITE);

        // Below API 18 the view uses a software layer and from 18 on a hardware layer; onDraw
        // depends on clipping by paths, including a REPLACE clip.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        } else {
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }
    }

    private boolean getIsPressed() {
        return pressed;
    }

    private void setFacePaint(Paint value) {
        facePaint = value;
        // Keeps red, green and blue and halves the alpha with integer division, so an opaque 255
        // becomes 127.
        pressedFacePaint = createPaint(Color.argb(Color.alpha(faceColor) / 2, Color.red(faceColor), Color.green(faceColor), Color.blue(faceColor)));
    }

    private void setIsPressed(boolean value) {
        pressed = value;
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A view that is nearly transparent (alpha under 0.1) or disabled takes no events at all.
        if (getAlpha() < 0.1f) {
            return false;
        }
        if (!isEnabled()) {
            return false;
        }
        // only accept clicks that are within the bounds of the face
        float d = (float) Math.sqrt(
                Math.pow(ev.getX() - (getWidth() / 2), 2.0)
                        + Math.pow(ev.getY() - (getHeight() / 2), 2.0));
        // A down more than 0.45 of the width from the centre is refused, the same face test
        // GlassButton uses.
        if (d > getWidth() * 0.45f && ev.getAction() == MotionEvent.ACTION_DOWN) {
            return false;
        }
        // Events outside the strip clear the pressed look and are refused, so a finger that slides
        // out of the strip un-presses the button. For a left button at 200 by 200 the strip is
        // (0,140) to (98,200); a down at (60,160) is about 72 from the centre and inside the
        // strip, so it is handled.
        if (touchBounds == null || touchBounds.contains((int) ev.getX(), (int) ev.getY())) {
            return super.dispatchTouchEvent(ev);
        } else {
            setIsPressed(false);
            return false;
        }
    }

    /**
     * Protected so that a subclass can change the face radius fraction that drawFace uses.
     */
    protected float getFacesize() {
        return 0.41f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int t = canvas.save();
        clipCirclePath.reset();
        clipCirclePath.addCircle(getWidth() * 0.5f, getHeight() * 0.5f, getWidth() * 0.45f, Path.Direction.CW);
        // REPLACE sets the clip to the circle of radius 0.45 of the width in place of the clip the
        // canvas already had.
        canvas.clipPath(clipCirclePath, Region.Op.REPLACE);
        float x0, y0, x1, y1;
        if (isRightButton) {
            x0 = getWidth() * 0.51f;
            y0 = getHeight() * 0.7f;
            x1 = getWidth();
            y1 = getHeight();
        } else {
            x0 = 0;
            y0 = getHeight() * 0.7f;
            x1 = getWidth() * 0.49f;
            y1 = getHeight();
        }
        // The intersect keeps only the lower 30 percent on one side; the 0.49 and 0.51 edges leave
        // a 2 percent gap at the middle between the left and right strips.
        canvas.clipRect(x0, y0, x1, y1, Region.Op.INTERSECT);
        // cut the arrow glyph out of the face
        arrowPath.reset();
        if (isRightButton) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            // Left-aligned, the glyph path starts at 60 percent of the width with its baseline at
            // 85 percent of the height; its size comes from onSizeChanged.
            textPaint.getTextPath("»", 0, 1, getWidth() * 0.6f, getHeight() * 0.85f, arrowPath);
        } else {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.getTextPath("«", 0, 1, getWidth() * 0.4f, getHeight() * 0.85f, arrowPath);
        }

        // DIFFERENCE takes the glyph outline out of the clip, so the face is painted around the
        // glyph and the glyph stays see-through.
        canvas.clipPath(arrowPath, Region.Op.DIFFERENCE);
        drawFace(canvas);
        canvas.restoreToCount(t);
    }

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

        if (isRightButton) {
            // Must match the rectangle onDraw clips to, so that the part that is drawn is the part
            // that reacts to touch.
            touchBounds = new RectF(getWidth() * 0.51f, getHeight() * 0.7f, getWidth(), getHeight());
        } else {
            touchBounds = new RectF(0.0f, getHeight() * 0.7f, getWidth() * 0.49f, getHeight());
        }

        // The glyph size follows the view at 20 percent of the height, 40 pixels at height 200.
        textPaint.setTextSize(getHeight() * 0.2f);
    }

    /**
     * The pressed flag changes only while the view is clickable and enabled; super still runs, so
     * clicks fire as usual.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.isClickable() && this.isEnabled()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setIsPressed(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                setIsPressed(false);
            }
        }
        return super.onTouchEvent(event);
    }

    public void setColor(int color) {
        faceColor = color;
        setFacePaint(createPaint(faceColor));
        invalidate();
    }

    public void setIsRightButton(boolean value) {
        isRightButton = value;
        // touchBounds is set in onSizeChanged, which a relayout runs only if the size changes, so
        // a laid-out button moves its strip here.
        if (touchBounds != null)
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        requestLayout();
    }
}
