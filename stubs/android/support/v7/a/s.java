/*
 * Stand-in for the Support Library's AlertDialog (ProGuard name s): wraps the framework's
 * android.app.AlertDialog, which dialog() returns; listeners receive that framework dialog.
 */
package android.support.v7.a;

import android.app.AlertDialog;
import android.view.Window;
import android.widget.Button;

public class s {

    private final AlertDialog dialog;

    s(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public Window getWindow() {
        return dialog.getWindow();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public Button getButton(int whichButton) {
        return dialog.getButton(whichButton);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    // The framework dialog itself
    public AlertDialog dialog() {
        return dialog;
    }
}
