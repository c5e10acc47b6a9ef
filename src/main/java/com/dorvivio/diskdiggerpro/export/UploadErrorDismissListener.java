/*
 * Clears FtpUploadDialog.promptPending when the error prompt closes, which ends the upload
 * thread's polling loop.
 */
package com.dorvivio.diskdiggerpro.export;

import android.content.DialogInterface;

class UploadErrorDismissListener implements DialogInterface.OnDismissListener {

    final UploadErrorPrompt prompt;

    UploadErrorDismissListener(UploadErrorPrompt prompt) {
        this.prompt = prompt;
    }

    public void onDismiss(DialogInterface dialog) {
        FtpUploadDialog.promptPending = false;
    }
}
