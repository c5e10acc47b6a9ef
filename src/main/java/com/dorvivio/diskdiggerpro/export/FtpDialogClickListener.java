/*
 * Handles the OK button of the FTP form. It copies the four text fields into FtpUploadDialog's
 * static settings, shows a connecting message, and starts an FtpUploadThread. The settings must be
 * stored before the thread starts, because connect() reads the statics rather than the fields.
 */
package com.dorvivio.diskdiggerpro.export;

import android.content.DialogInterface;
import android.widget.EditText;

import com.dorvivio.diskdiggerpro.AppCore;
import com.dorvivio.diskdiggerpro.DigDeeperActivity;
import com.dorvivio.diskdiggerpro.RecoveredFile;

final class FtpDialogClickListener implements DialogInterface.OnClickListener {

    final EditText serverInput;
    final EditText userInput;
    final EditText passInput;
    final EditText remoteDirInput;
    final RecoveredFile item;
    final DigDeeperActivity activity;

    FtpDialogClickListener(EditText serverInput, EditText userInput, EditText passInput, EditText remoteDirInput, RecoveredFile item, DigDeeperActivity activity) {
        this.serverInput = serverInput;
        this.userInput = userInput;
        this.passInput = passInput;
        this.remoteDirInput = remoteDirInput;
        this.item = item;
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Only the scheme text is removed here; a host:port suffix is split later in connect().
        FtpUploadDialog.ftpServer = serverInput.getText().toString().replace("ftp://", "");
        FtpUploadDialog.ftpUser = userInput.getText().toString();
        FtpUploadDialog.ftpPass = passInput.getText().toString();
        FtpUploadDialog.remoteDir = remoteDirInput.getText().toString();

        FtpUploadDialog.getState().setStatus(AppCore.MSG_STATUS, "Connecting to server...");
        FtpUploadDialog.getState().showMessage("Connecting to server...", false);
        (new FtpUploadThread(this)).start();
    }
}
