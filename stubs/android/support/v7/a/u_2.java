/*
 * Stand-in for the Support Library's AppCompatActivity (ProGuard name u_2): a framework Activity
 * whose short-named members delegate to the framework's own action bar, fragments and menu.
 */
package android.support.v7.a;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.a.y;
import android.support.v7.widget.Toolbar;

public class u_2 extends Activity {

    // setSupportActionBar
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    // getSupportActionBar: null when the activity has none
    public a g() {
        ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new a(actionBar);
    }

    // getSupportFragmentManager
    public y f() {
        return new y(getFragmentManager());
    }

    // supportInvalidateOptionsMenu
    public void d() {
        invalidateOptionsMenu();
    }
}
