/*
 * Stand-in for the Support Library's Toolbar: the framework's android.widget.Toolbar, with the
 * short-named a(int) for inflateMenu.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // inflateMenu
    public void a(int resId) {
        inflateMenu(resId);
    }
}
