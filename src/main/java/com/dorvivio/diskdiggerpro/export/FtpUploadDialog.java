/*
 * Opens the FTP upload form for one recovered file, or for every selected file in the filtered
 * list when item is null. It stops with an upgrade prompt when isPro() is false, and with a notice
 * when nothing is selected. It warns once if any file is over 10,000,000 bytes, then fills the
 * form from the static settings of the previous upload so they persist between uses. OK hands the
 * fields to FtpDialogClickListener.
 */
package com.dorvivio.diskdiggerpro.export;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.AppActions;
import com.dorvivio.diskdiggerpro.AppCore;
import com.dorvivio.diskdiggerpro.DigDeeperActivity;
import com.dorvivio.diskdiggerpro.RecoveredFile;


public class FtpUploadDialog {

    /**
     * These are the last-used connection settings, shared as statics between the form, the click
     * listener and the upload thread; they start empty.
     */
    public static String ftpServer = "";
    public static String ftpUser = "";
    public static String ftpPass = "";
    public static String remoteDir = "";

    /**
     * Handshake between the upload thread and the UI prompt: the thread waits while promptPending
     * is true, then reads errorChoice (0 retry, 1 abort, 2 ignore).
     */
    static volatile boolean promptPending;
    static int errorChoice;

    public static void uploadFiles(DigDeeperActivity activity, RecoveredFile item) {
        if (!(getState().isPro())) {
            AppActions.showProPrompt(activity, R.string.str_getpro3, R.string.str_nothanks);
            return;
        }

        boolean isLarge = false;
        if (item == null) {
            boolean isNothingSelected = true;
            for (RecoveredFile f : getState().getFilteredFiles()) {
                if (f.isSelected()) {
                    isNothingSelected = false;
                    // Any single selected file over 10,000,000 bytes sets isLarge, and the warning
                    // below is shown once, not per file.
                    if (f.getSize() > 10_000_000) {
                        isLarge = true;
                    }
                }
            }

            // With item null and no file selected there is nothing to upload, so a notice replaces
            // the form.
            if (isNothingSelected) {
                new AlertDialog.Builder(activity).setMessage(R.string.str_upload_none).setPositiveButton(R.string.str_ok, null).show();

                return;
            }
        } else {
            isLarge = item.getSize() > 10_000_000;
        }

        if (isLarge) {
            AppActions.showLargeFileWarning(activity);
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_ftp, null);

        final EditText serverInput = (EditText) view.findViewById(R.id.txtFtpServer);
        final EditText userInput = (EditText) view.findViewById(R.id.txtFtpUser);
        final EditText passInput = (EditText) view.findViewById(R.id.txtFtpPass);
        final EditText remoteDirInput = (EditText) view.findViewById(R.id.txtRemoteDir);

        serverInput.setText(ftpServer);
        userInput.setText(ftpUser);
        passInput.setText(ftpPass);
        remoteDirInput.setText(remoteDir);

        AlertDialog alert = new AlertDialog.Builder(activity).setView(view).setPositiveButton(R.string.str_ok,
                new FtpDialogClickListener(serverInput, userInput, passInput, remoteDirInput, item, activity)
        ).setNegativeButton(activity.getString(R.string.str_cancel), null).show();
        // Keeps the soft keyboard hidden when the dialog opens.
        alert.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    static AppCore getState() {
        return AppCore.getInstance();
    }

}
