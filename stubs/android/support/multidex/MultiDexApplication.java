// Stand-in for the support library's MultiDexApplication: a plain Application, as there are no
// secondary dex files to load here.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
