/*
 * Opens a full-screen folder chooser for saving one recovered file, or all selected files in the
 * filtered list when item is null. As in the FTP and share flows, it refuses an empty selection
 * and warns once when any file is over 10,000,000 bytes. OK hands the chooser and item to
 * LocalSaveClickListener.
 */
package com.dorvivio.diskdiggerpro.export;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.AppActions;
import com.dorvivio.diskdiggerpro.AppCore;
import com.dorvivio.diskdiggerpro.DigDeeperActivity;
import com.dorvivio.diskdiggerpro.RecoveredFile;


public class LocalSaveDialog {

    public static void showSaveDialog(DigDeeperActivity activity, RecoveredFile item) {
        boolean isLarge = false;
        if (item == null) {
            boolean isNothingSelected = true;
            for (RecoveredFile f : getState().getFilteredFiles()) {
                if (f.isSelected()) {
                    isNothingSelected = false;
                    if (f.getSize() > 10_000_000) {
                        isLarge = true;
                    }
                }
            }

            if (isNothingSelected) {
                new AlertDialog.Builder(activity).setMessage(R.string.str_save_local_none).setPositiveButton(R.string.str_ok, null).show();
                return;
            }
        } else {
            isLarge = item.getSize() > 10_000_000;
        }

        if (isLarge) {
            AppActions.showLargeFileWarning(activity);
        }

        // DirectoryChooser starts at external storage, or at "/" when that cannot be read.
        final DirectoryChooser picker = new DirectoryChooser(activity);
        final AlertDialog directoryAlert = new AlertDialog.Builder(activity).setView(picker.getView()).setPositiveButton(R.string.str_ok,
                new LocalSaveClickListener(picker, activity, item)).setNegativeButton(R.string.str_cancel, null).show();

        // The size is set after show(), once the dialog's window exists; the window's attributes
        // are copied and only width and height change, so the dialog fills the screen.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(directoryAlert.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        directoryAlert.getWindow().setAttributes(layoutParams);
    }

    static AppCore getState() {
        return AppCore.getInstance();
    }

}
