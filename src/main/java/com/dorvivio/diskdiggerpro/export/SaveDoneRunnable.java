/*
 * Runs on the UI thread after a successful local save, and shows the upgrade prompt over the
 * saving activity when isPro() is false.
 */
package com.dorvivio.diskdiggerpro.export;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.AppActions;

class SaveDoneRunnable implements Runnable {
    final LocalSaveThread saveThread;

    SaveDoneRunnable(LocalSaveThread saveThread) {
        this.saveThread = saveThread;
    }

    public void run() {
        if (!(LocalSaveDialog.getState().isPro())) {
            AppActions.showProPrompt(this.saveThread.clickListener.activity, R.string.str_getpro4, R.string.str_nothanks);
        }
    }
}
