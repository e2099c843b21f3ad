// Replacement for the support library's DrawableCompat: forwards to the platform Drawable (API 21+ tints).
package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;

public class DrawableCompat {

    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }
}
