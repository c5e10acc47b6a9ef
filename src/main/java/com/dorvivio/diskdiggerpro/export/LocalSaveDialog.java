package com.dorvivio.diskdiggerpro.export;

import android.support.v7.a.s;
import android.support.v7.a.t;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.AppActions;
import com.dorvivio.diskdiggerpro.AppCore;
import com.dorvivio.diskdiggerpro.DigDeeperActivity;
import com.dorvivio.diskdiggerpro.RecoveredFile;

import java.util.List;

public class LocalSaveDialog {

    /**
     * Checks the selection, warns about large files, then shows the folder picker to save into.
     */
    public static void showSaveDialog(DigDeeperActivity activity, RecoveredFile item) {
        boolean isLarge = false;
        if (item == null) {
            boolean isNothingSelected = true;
            for (RecoveredFile f : (List<RecoveredFile>) getState().getFiles()) {
                if (f.isSelected()) {
                    isNothingSelected = false;
                    // Over 10,000,000 bytes counts as large.
                    if (f.getSize() > 100_00_000) {
                        isLarge = true;
                    }
                }
            }

            if (isNothingSelected) {
                new t(activity).b(R.string.str_save_local_none).a(R.string.str_ok, null).c();
                return;
            }
        } else {
            isLarge = item.getSize() > 100_00_000;
        }

        if (isLarge) {
            AppActions.showLargeFileWarning(activity);
        }

        final DirectoryChooser picker = new DirectoryChooser(activity);
        final s directoryAlert = new t(activity).b(picker.getView()).a(R.string.str_ok,
                new LocalSaveClickListener(picker, activity, item)).b(R.string.str_cancel, null).c();

        // Widens the dialog to full screen so long folder lists and paths fit.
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
