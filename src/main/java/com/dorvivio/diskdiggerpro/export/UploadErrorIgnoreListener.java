/*
 * Stores 2 in FtpUploadDialog.errorChoice when Ignore is pressed, so the upload thread skips the
 * failed file.
 */
package com.dorvivio.diskdiggerpro.export;

import android.content.DialogInterface;

class UploadErrorIgnoreListener implements DialogInterface.OnClickListener {

    final UploadErrorPrompt prompt;

    UploadErrorIgnoreListener(UploadErrorPrompt prompt) {
        this.prompt = prompt;
    }

    public void onClick(DialogInterface dialog, int which) {
        FtpUploadDialog.errorChoice = 2;
    }
}
