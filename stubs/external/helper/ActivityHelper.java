/*
 * Stand-in for a third-party helper injected into the app, whose code is not in the project and
 * which no job needs: init does nothing.
 */
package external.helper;

import android.app.Activity;

public class ActivityHelper {

    public static void init(Activity activity) {
    }
}
