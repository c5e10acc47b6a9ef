/*
 * Shows the Retry, Abort or Ignore dialog on the UI thread for a failed FTP file. Each button
 * stores its choice in FtpUploadDialog.errorChoice. The dismiss listener then clears
 * promptPending, which the upload thread is polling.
 */
package com.dorvivio.diskdiggerpro.export;

import android.app.AlertDialog;

class UploadErrorPrompt implements Runnable {

    final FtpUploadThread uploadThread;
    final String fileName;
    final String errorMessage;

    UploadErrorPrompt(FtpUploadThread uploadThread, String fileName, String errorMessage) {
        this.uploadThread = uploadThread;
        this.fileName = fileName;
        this.errorMessage = errorMessage;
    }

    public void run() {
        // The dialog is attached to the activity held by the upload thread's click listener.
        new AlertDialog.Builder(this.uploadThread.listener.activity).setTitle("Error").setMessage(
                "Failed to upload " + this.fileName + " (" + this.errorMessage + "). How would you like to proceed?").setPositiveButton(
                "Retry", new UploadErrorRetryListener(this)).setNegativeButton("Abort", new UploadErrorAbortListener(this)).setNeutralButton("Ignore",
                new UploadErrorIgnoreListener(this)).setOnDismissListener(new UploadErrorDismissListener(this)).show();
    }
}
