package com.dorvivio.diskdiggerpro.export;

import android.support.v7.a.t;

/**
 * Runs on the UI thread and shows the retry, abort, ignore choices for one failed file.
 */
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
        new t(this.uploadThread.listener.activity).a("Error").b(
                "Failed to upload " + this.fileName + " (" + this.errorMessage + "). How would you like to proceed?").a(
                "Retry", new UploadErrorRetryListener(this)).b("Abort", new UploadErrorAbortListener(this)).c("Ignore",
                new UploadErrorIgnoreListener(this)).a(new UploadErrorDismissListener(this)).c();
    }
}
