/*
 * Stores 0 in FtpUploadDialog.errorChoice when Retry is pressed, so the upload thread tries the
 * same file again.
 */
package com.dorvivio.diskdiggerpro.export;

import android.content.DialogInterface;

class UploadErrorRetryListener implements DialogInterface.OnClickListener {
    final UploadErrorPrompt prompt;

    UploadErrorRetryListener(UploadErrorPrompt prompt) {
        this.prompt = prompt;
    }

    public void onClick(DialogInterface dialog, int which) {
        FtpUploadDialog.errorChoice = 0;
    }

}
