// Replacement for the design library's FloatingActionButton: a raised ImageButton; without an android:background
// of its own it sits on a round background in the theme's accent colour, darkened while pressed.
package android.support.design.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setElevation(6 * getResources().getDisplayMetrics().density);
        TypedArray given = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.background});
        boolean hasBackground = given.hasValue(0);
        given.recycle();
        if (hasBackground) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(a.getColor(0, 0xFF808080));
        a.recycle();
        setBackground(new RippleDrawable(ColorStateList.valueOf(0x40000000), circle, null));
    }
}
