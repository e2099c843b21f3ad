// Replacement for the design library's TextInputLayout: a LinearLayout around a TextInputEditText, which carries its
// own hint.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * There is no floating label, error text or counter, unlike the library's.
 */
public class TextInputLayout extends LinearLayout {

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
