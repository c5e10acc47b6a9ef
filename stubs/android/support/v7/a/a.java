/*
 * Stand-in for the Support Library's ActionBar (ProGuard name a): wraps the framework's
 * android.app.ActionBar.
 */
package android.support.v7.a;

import android.app.ActionBar;

public class a {

    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    // setDisplayHomeAsUpEnabled
    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    // setTitle
    public void a(CharSequence title) {
        actionBar.setTitle(title);
    }
}
