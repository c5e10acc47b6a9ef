/*
 * Stores 1 in FtpUploadDialog.errorChoice when Abort is pressed, so the waiting upload thread
 * stops the loop.
 */
package com.dorvivio.diskdiggerpro.export;

import android.content.DialogInterface;

class UploadErrorAbortListener implements DialogInterface.OnClickListener {

    final UploadErrorPrompt prompt;

    UploadErrorAbortListener(UploadErrorPrompt prompt) {
        this.prompt = prompt;
    }

    public void onClick(DialogInterface dialog, int which) {
        FtpUploadDialog.errorChoice = 1;
    }
}
