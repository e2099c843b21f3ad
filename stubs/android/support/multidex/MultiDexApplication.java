// Replacement for the support library's MultiDexApplication: API 21+ loads every dex file itself, so this is a plain
// Application.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
