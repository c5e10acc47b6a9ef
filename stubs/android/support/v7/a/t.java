/*
 * Stand-in for the Support Library's AlertDialog.Builder (ProGuard name t): delegates to the
 * framework's android.app.AlertDialog.Builder; b() and c() hand back the dialog wrapped in s.
 */
package android.support.v7.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class t {

    private final AlertDialog.Builder builder;

    public t(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    // setView
    public t b(View view) {
        builder.setView(view);
        return this;
    }

    // setTitle
    public t a(int titleId) {
        builder.setTitle(titleId);
        return this;
    }

    // setTitle
    public t a(String title) {
        builder.setTitle(title);
        return this;
    }

    // setMessage
    public t b(int messageId) {
        builder.setMessage(messageId);
        return this;
    }

    // setMessage
    public t b(String message) {
        builder.setMessage(message);
        return this;
    }

    // setPositiveButton
    public t a(int textId, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(textId, listener);
        return this;
    }

    // setPositiveButton
    public t a(String text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
        return this;
    }

    // setNegativeButton
    public t b(int textId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textId, listener);
        return this;
    }

    // setNegativeButton
    public t b(String text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    // setNeutralButton
    public t c(String text, DialogInterface.OnClickListener listener) {
        builder.setNeutralButton(text, listener);
        return this;
    }

    // setOnDismissListener
    public t a(DialogInterface.OnDismissListener listener) {
        builder.setOnDismissListener(listener);
        return this;
    }

    // create
    public s b() {
        return new s(builder.create());
    }

    // show: creates the dialog and shows it
    public s c() {
        s dialog = b();
        dialog.show();
        return dialog;
    }
}
