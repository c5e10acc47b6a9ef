/*
 * Stand-in for the Support Library's FragmentManager (ProGuard name y): wraps the framework's
 * android.app.FragmentManager.
 */
package android.support.v4.a;

import android.app.FragmentManager;

public class y {

    private final FragmentManager fragmentManager;

    public y(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    // findFragmentById
    public o a(int id) {
        return (o) fragmentManager.findFragmentById(id);
    }
}
