// Replacement for the support library's CardView: a FrameLayout whose card elevation is the platform elevation
// (API 21+ draws the shadow).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    public CardView(Context context, AttributeSet attrs) {
        // Card attributes such as corner radius and background color are ignored here, unlike the
        // support CardView.
        super(context, attrs);
    }

    public void setCardElevation(float elevation) {
        setElevation(elevation);
    }
}
