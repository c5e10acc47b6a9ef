/*
 * Shares one recovered file, or all selected files, through the Android share sheet with
 * ACTION_SEND_MULTIPLE. It checks the selection the same way the save and upload flows do. It then
 * builds one content URI per file under the app's package name, encoding in the path the source,
 * offset, size, a source flag and the type. Any exception on the way ends in a failure message.
 */
package com.dorvivio.diskdiggerpro.export;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.AppActions;
import com.dorvivio.diskdiggerpro.AppCore;
import com.dorvivio.diskdiggerpro.DigDeeperActivity;
import com.dorvivio.diskdiggerpro.RecoveredFile;
import com.dorvivio.diskdiggerpro.disk.DiskUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class SendToHelper {

    private static AppCore getState() {
        return AppCore.getInstance();
    }

    public static void shareFiles(DigDeeperActivity activity, RecoveredFile item) {
        boolean isLarge = false;
        long totalBytes = 0;
        if (item == null) {
            int count = 0;
            // This counts the selected files and sums their sizes for the 50,000,000-byte check
            // below.
            for (RecoveredFile f : getState().getFilteredFiles()) {
                if (f.isSelected()) {
                    count++;
                    totalBytes += f.getSize();
                    if (f.getSize() > 10_000_000) {
                        isLarge = true;
                    }
                }
            }
            if (count == 0) {
                new AlertDialog.Builder(activity).setMessage(R.string.str_sendto_none).setPositiveButton(R.string.str_ok, null).show();
                return;
            }
        } else {
            isLarge = item.getSize() > 10_000_000;
            totalBytes = item.getSize();
        }

        // A total over 50,000,000 bytes only shows a notice; the share still goes ahead.
        if (totalBytes > 50_000_000) {
            new AlertDialog.Builder(activity).setMessage(R.string.str_sendto_too_large).setPositiveButton(R.string.str_ok, null).show();
        }

        if (isLarge) {
            AppActions.showLargeFileWarning(activity);
        }

        try {
            Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            share.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            share.setType("text/plain");
            Uri uri;

            ArrayList uriList = new ArrayList();
            for (RecoveredFile f : getState().getFilteredFiles()) {
                if (item == null) {
                    if (!f.isSelected())
                        continue;
                } else {
                    if (f != item)
                        continue;
                }

                String filename;

                // flag 0x100: the data is read from a regular file instead of the raw disk
                if ((f.getFileType().getFlags() & 0x100) > 0) {
                    // The format is path:offset:size:1:type, where 1 marks data held in a regular
                    // file, as in "/sdcard/a.dat:512:2000:1:jpg".
                    filename = f.getPath() + ":" + f.getOffset() + ":" + f.getSize() + ":1:" + f.getFileType().getName().toLowerCase(Locale.ENGLISH);
                    // URLEncoder turns the slashes and colons into escapes, so the whole
                    // descriptor forms a single path segment of the URI.
                    uri = Uri.parse("content://" + activity.getApplicationContext().getPackageName() + "/" + URLEncoder.encode(filename, "utf-8"));
                } else {
                    String partial = DiskUtils.sanitizeFileName(f.getPath());
                    if (partial.length() > 0 && partial.length() < 100) {
                        // A raw-disk entry gets a display name such as "disk (4096).png" or
                        // "4096.png", followed by :offset:size:0, where 0 marks data read from the
                        // disk.
                        partial += " (" + Long.toString(f.getOffset()) + ")";
                    } else {
                        partial = Long.toString(f.getOffset());
                    }
                    partial += "." + f.getFileType().getName().toLowerCase(Locale.ENGLISH);

                    filename = partial + ":" + f.getOffset() + ":" + f.getSize() + ":0";
                    uri = Uri.parse("content://" + activity.getApplicationContext().getPackageName() + "/" + URLEncoder.encode(filename, "utf-8"));
                }
                uriList.add(uri);
            }

            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
            // The chooser title is filled with the number of URIs built.
            activity.startActivity(Intent.createChooser(share, String.format(activity.getString(R.string.str_sendto_chooser), Integer.toString(uriList.size()))));

            getState().setStatus(AppCore.MSG_STATUS, activity.getString(R.string.str_done));

            // The upgrade prompt follows the share sheet when isPro() is false.
            if (!(getState().isPro())) {
                AppActions.showProPrompt(activity, R.string.str_getpro4, R.string.str_nothanks);
            }
        } catch (Exception ex) {
            // Any exception while building or starting the intent is reported as no app being
            // available.
            getState().showMessage("Could not find any apps to send to.", false);
            getState().setStatus(AppCore.MSG_STATUS, "Sending failed.");
            AppCore.logException(ex);
            ex.printStackTrace();
        }
    }

}
