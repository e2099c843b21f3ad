// Replacement for the support library's ViewCompat: forwards to the platform View.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static int getPaddingStart(View view) {
        return view.getPaddingStart();
    }

    public static int getPaddingEnd(View view) {
        return view.getPaddingEnd();
    }

    public static ViewPropertyAnimatorCompat animate(View view) {
        return new ViewPropertyAnimatorCompat(view);
    }
}
