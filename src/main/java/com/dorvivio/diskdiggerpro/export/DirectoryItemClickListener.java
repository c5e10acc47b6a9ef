/*
 * Handles taps in the directory chooser list. Position 0 moves to the parent of the owner's
 * current path, and any other position opens the matching entry. Both cases end in
 * owner.navigateTo, which refreshes the list and the path label.
 */
package com.dorvivio.diskdiggerpro.export;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.asda.fger.R;

import java.io.File;

class DirectoryItemClickListener implements AdapterView.OnItemClickListener {

    final DirectoryChooser owner;
    final Activity activity;

    DirectoryItemClickListener(DirectoryChooser owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    public void onItemClick(AdapterView parent, View view, int position, long id) {

        String newPath;
        // Position 0 is the go-up row that getNames places before the entries, so entry rows sit
        // one index above their place in owner.entries.
        if (position == 0) {
            //Go up
            String[] sections = owner.currentPath.split("/");

            if (sections != null) {
                // "/".split("/") yields an empty array, so at the root the toast appears but
                // navigation still goes on to "/".
                if (sections.length == 0) {
                    owner.showToast(activity.getString(R.string.str_dir_at_top));
                }

                newPath = "";
                int numSections = 0;

                // This counts the non-empty segments and then keeps one fewer. For example,
                // "/storage/emulated/0" splits to "", "storage", "emulated", "0", giving 3 and
                // then 2, so the loop below rebuilds "/storage/emulated".
                for (int i = 0; i < sections.length; i++) {
                    if (sections[i].length() > 0) {
                        numSections++;
                    }
                }
                if (numSections > 0) {
                    numSections -= 1;
                }

                for (int i = 0; i < sections.length; i++) {
                    if (sections[i].length() == 0) {
                        continue;
                    }

                    if (numSections == 0) {
                        break;
                    }

                    newPath += "/" + sections[i];
                    numSections -= 1;
                }
            } else {
                newPath = "";
            }

            // A path with a single segment, or the root, leaves nothing to copy, so the parent
            // becomes the root.
            if (newPath.length() == 0) {
                newPath = "/";
            }

        } else {
            //Go down
            if (!((File)owner.entries.get(position-1)).isDirectory()) {
                return;
            }

            newPath = ((File)owner.entries.get(position-1)).getAbsolutePath();
        }

        //Navigate to the new path
        owner.navigateTo(newPath);
    }
}
