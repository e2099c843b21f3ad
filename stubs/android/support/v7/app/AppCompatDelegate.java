// Replacement for the support library's AppCompatDelegate: the platform (API 21+) inflates vector drawables itself,
// so turning compat vectors on changes nothing.
package android.support.v7.app;

public class AppCompatDelegate {

    public static void setCompatVectorFromResourcesEnabled(boolean enabled) {
    }
}
