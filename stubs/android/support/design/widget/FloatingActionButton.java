// Replacement for the design library's FloatingActionButton: a raised ImageButton. Its round background comes from
// its layout (android:background, @drawable/fab_background).
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setElevation(6 * getResources().getDisplayMetrics().density);
    }
}
