/*
 * Stand-in for the Support Library's MenuItemCompat (ProGuard name al): a(item) is getActionView,
 * answered by the framework's MenuItem.getActionView.
 */
package android.support.v4.h;

import android.view.MenuItem;
import android.view.View;

public class al {

    // getActionView
    public static View a(MenuItem item) {
        return item.getActionView();
    }
}
