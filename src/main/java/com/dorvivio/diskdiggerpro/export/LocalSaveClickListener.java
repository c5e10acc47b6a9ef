/*
 * Handles OK in the folder chooser dialog. It takes the folder the chooser currently shows, posts
 * a progress message, and starts a LocalSaveThread that writes the files there.
 */
package com.dorvivio.diskdiggerpro.export;

import android.content.DialogInterface;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.DigDeeperActivity;
import com.dorvivio.diskdiggerpro.RecoveredFile;

final class LocalSaveClickListener implements DialogInterface.OnClickListener {

    final DirectoryChooser picker;
    final DigDeeperActivity activity;
    final RecoveredFile item;

    LocalSaveClickListener(DirectoryChooser picker, DigDeeperActivity activity, RecoveredFile item) {
        this.picker = picker;
        this.activity = activity;
        this.item = item;
    }

    public void onClick(DialogInterface dialog, int which) {
        // The path is read at click time, so it is the last folder navigated to, not the starting
        // one.
        String dirPath = picker.getCurrentPath();

        LocalSaveDialog.getState().showMessage(activity.getString(R.string.str_save_progress), false);

        (new LocalSaveThread(this, dirPath)).start();
    }
}
