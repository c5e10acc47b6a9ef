/*
 * Writes the chosen recovered files into targetDir on a background thread and reports through the
 * shared app state. Each file gets a name built from its path, offset and type. Its bytes are
 * copied either from the regular file at its path (type flag 0x100) or from the disk reader at its
 * offset. After the loop it posts SaveDoneRunnable to the UI thread, and the first exception ends
 * the whole run with a failure message.
 */
package com.dorvivio.diskdiggerpro.export;

import android.text.TextUtils;
import android.util.Log;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.AppCore;
import com.dorvivio.diskdiggerpro.RecoveredFile;
import com.dorvivio.diskdiggerpro.disk.DiskUtils;
import com.dorvivio.diskdiggerpro.filetypes.FileTypeBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

class LocalSaveThread extends Thread {

    final String targetDir;
    final LocalSaveClickListener clickListener;

    LocalSaveThread(LocalSaveClickListener clickListener, String targetDir) {
        this.clickListener = clickListener;
        this.targetDir = targetDir;
    }

    public void run() {
        try {
            int numSucceeded = 0;
            for (RecoveredFile f : LocalSaveDialog.getState().getFilteredFiles()) {
                // When item is null every selected file is saved; otherwise only that item,
                // compared by reference.
                if (this.clickListener.item == null) {
                    if (!f.isSelected())
                        continue;
                } else {
                    if (f != this.clickListener.item)
                        continue;
                }

                String targetName = "";
                // flag 0x100: the data is read from a regular file instead of the raw disk
                if ((f.getFileType().getFlags() & 0x100) > 0) {
                    // Path ".../photo.bin", offset 2048 and type JPG give "photobin.2048.jpg"; an
                    // empty last segment gives just "2048.jpg".
                    String baseName = new File(f.getPath()).getName().replace(".", "");
                    if (!TextUtils.isEmpty(baseName)) {
                        baseName += ".";
                    }
                    baseName += f.getOffset();
                    baseName += "." + f.getFileType().getName().toLowerCase(Locale.ENGLISH);
                    targetName = baseName;
                } else {
                    String partial = DiskUtils.sanitizeFileName(f.getPath());
                    // A sanitized path of 1 to 99 characters keeps its text; an empty or longer
                    // one falls back to the offset, as in "1048576.png".
                    if (partial.length() > 0 && partial.length() < 100) {
                        partial += "." + Long.toString(f.getOffset());
                    } else {
                        partial = Long.toString(f.getOffset());
                    }

                    partial += "." + f.getFileType().getName().toLowerCase(Locale.ENGLISH);
                    targetName = partial;
                }

                String fullName = this.targetDir + "/" + targetName;
                // The status line shows the offset followed by "...", formatted into
                // str_saving_at_position.
                LocalSaveDialog.getState().setStatus(AppCore.MSG_STATUS, String.format(this.clickListener.activity.getString(R.string.str_saving_at_position), Long.toString(f.getOffset()) + "..."));
                File fullTarget = new File(fullName);

                // FileOutputStream replaces any existing file of the same name in the target
                // folder.
                OutputStream os = new BufferedOutputStream(new FileOutputStream(fullTarget));
                Log.d("Local", "Saving file at " + f.getOffset());

                InputStream is = null;
                try {
                    if ((f.getFileType().getFlags() & 0x100) > 0) {
                        is = new BufferedInputStream(new FileInputStream(new File(f.getPath())));

                        // flag 0x200: the data starts at the offset within that file
                        if ((f.getFileType().getFlags() & 0x200) > 0) {
                            is.skip(f.getOffset());
                        }

                        // Both copy paths receive f.getSize() as the length to copy.
                        FileTypeBase.copyStream(is, os, f.getSize());
                    } else {
                        FileTypeBase.copyData(LocalSaveDialog.getState().getDiskReader(), f.getOffset(), os, f.getSize());
                    }
                } finally {
                    // Both streams are closed on an exception too, which then skips the remaining
                    // files.
                    if (is != null) {
                        try { is.close(); } catch (Exception ex) {}
                    }
                    os.close();
                }
                // A file is counted only after both streams have closed without an exception.
                numSucceeded++;
            }
            LocalSaveDialog.getState().showMessage(String.format(this.clickListener.activity.getString(R.string.str_save_success), Integer.toString(numSucceeded)), false);
            LocalSaveDialog.getState().setStatus(AppCore.MSG_STATUS, this.clickListener.activity.getString(R.string.str_done));
            // The follow-up is posted to the UI thread because it may show a dialog.
            LocalSaveDialog.getState().postToUi(new SaveDoneRunnable(this));

        } catch (Exception ex) {
            // Files written before the failure, including a partial last one, stay in the folder;
            // the message shows only the exception text.
            LocalSaveDialog.getState().showMessage(String.format(this.clickListener.activity.getString(R.string.str_save_failed_msg),
                    ex.getMessage()), false);
            LocalSaveDialog.getState().setStatus(AppCore.MSG_STATUS, this.clickListener.activity.getString(R.string.str_save_failed));
        }
    }

}
