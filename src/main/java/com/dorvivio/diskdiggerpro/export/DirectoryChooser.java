package com.dorvivio.diskdiggerpro.export;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.asda.fger.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog body for picking a target folder; the list always starts with a "go up" row, so list
 * position N maps to entries[N-1].
 */
public class DirectoryChooser {
    private Activity activity;
    private View view;

    String currentPath;

    private TextView currentPathView;
    private ListView listView;
    List entries;

    public DirectoryChooser(Activity activity) {
        this.activity = activity;
        this.view = ((LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_dir_chooser, null);

        this.currentPathView = (TextView) view.findViewById(R.id.txtDirChooseCurrent);
        this.listView = (ListView) view.findViewById(R.id.lstDirChooser);

        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new DirectoryItemClickListener(this, activity));


        // Starts at external storage, falling back to the root when that path cannot be read.
        currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        try {
            if (!new File(currentPath).canRead()) {
                currentPath = "/";
            }
        } catch (Exception e) {
        }

        navigateTo(currentPath);
    }

    void showToast(String message) {
        Toast toast = Toast.makeText(activity.getApplicationContext(), message,
                Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Navigates to the given path
     * @param newPath The path to navigate to
     */
    final void navigateTo(String newPath) {
        // On an unreadable path the previous listing and currentPath stay as they are, so the
        // chooser never points at a folder it could not open.
        try {
            File dirFile = new File(newPath);

            if (!dirFile.canRead()) {
                this.showToast(activity.getString(R.string.str_dir_cant_read));
            } else {
                // Only directories are listed, hidden ones included.
                List dirs = filterFiles(dirFile.listFiles(), true, true);

                this.entries = dirs;

                String[] dirNames = getNames(dirs);

                this.listView.setAdapter(new ArrayAdapter(activity, R.layout.item_dir_chooser, dirNames));

                // currentPath is set only after the listing succeeds; getCurrentPath returns the
                // last folder actually shown.
                this.currentPath = dirFile.getAbsolutePath();
                this.currentPathView.setText(this.currentPath);
            }
        } catch (Exception e) {
            Log.e("DirectoryPicker", "Failed to refresh directory:");
            e.printStackTrace();
        }
    }

    /**
     * The View for the DirectoryChooser
     * @return the view.
     */
    public View getView() {
        return view;
    }

    /**
     * Filters the array of File objects
     * @param files The File array to filter
     * @param directoriesOnly If true: Excludes all files -> Returns only directories
     * @param showHidden If true: Includes hidden files and directories
     * @return The filtered ArrayList containing File objects
     */
    public ArrayList filterFiles(File[] files, boolean directoriesOnly, boolean showHidden) {
        // Entries are sorted by File's natural order (path comparison), so the list order matches
        // the name order.
        ArrayList filtered = new ArrayList();

        for (File file : files) {

            if (directoriesOnly && !file.isDirectory()) {
                continue;
            }

            if (!showHidden && file.isHidden()) {
                continue;
            }

            filtered.add(file);

        }

        Collections.sort(filtered);
        return filtered;
    }

    /**
     * Converts the given list of File objects into a string array
     * @param files The list to convert
     * @return The converted array
     */
    public String[] getNames(List files) {
        // One extra slot for the "go up" row at index 0; an empty list still yields a one-element
        // array.
        String[] fileNames = new String[files.size()+1];

        fileNames[0] = activity.getString(R.string.str_dir_go_up);

        int i = 1;

        for (Object file: files) {
            fileNames[i] = ((File)file).getName();
            i++;
        }

        return fileNames;
    }

    public String getCurrentPath() {
        return currentPath;
    }
}
