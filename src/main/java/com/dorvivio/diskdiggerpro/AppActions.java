/*
 * Builds the app's modal dialogs with AlertDialog.Builder on the activity passed in. All methods
 * are static and keep no state between calls. The settings dialog gives each detector from AppCore
 * a checkbox wired to DetectorCheckListener, which turns that detector on or off as soon as the
 * box is ticked. canRecover reads AppCore's found-file list under its lock and shows a notice when
 * the list is empty. The Pro prompt wires GetProClickListener to its positive button.
 */
package com.dorvivio.diskdiggerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.filetypes.FileType;
import com.dorvivio.diskdiggerpro.filetypes.FileTypeBase;

import java.util.Iterator;
import java.util.List;

/**
 * Dialogs shared by the screens: settings, about, licence, the Pro offer and the warnings before
 * recovering.
 */
public class AppActions {
	
	/**
	 * One checkbox per device-scan detector; a change applies to the next scan.
	 */
	public static void showSettings(Activity activity)
	{
		// Converts 16 dp to pixels; for example, density 2.5 gives 40 px, and the cast drops any
		// fraction.
		int padding = (int)(16 * activity.getResources().getDisplayMetrics().density);
		
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		
		// Checkboxes appear in AppCore's detector order, one for each detector whether it is
		// enabled or not.
		for (Iterator it = AppCore.getInstance().getDetectors().iterator(); it.hasNext();)
		{
			FileTypeBase detector = (FileTypeBase)it.next();
			
			// The label joins the names of every type the detector handles with ", ", so a
			// detector with two types reads "A, B".
			StringBuilder names = new StringBuilder();
			for (Iterator types = detector.getTypes().iterator(); types.hasNext();)
			{
				if (names.length() > 0)
					names.append(", ");
				names.append(((FileType)types.next()).getName());
			}
			
			CheckBox checkBox = new CheckBox(activity);
			checkBox.setText(names.toString());
			// The box starts from the detector's current flag, and the listener applies each
			// change at once, so OK only closes the dialog.
			checkBox.setChecked(detector.isEnabled());
			checkBox.setOnCheckedChangeListener(new DetectorCheckListener(detector));
			layout.addView(checkBox);
		}
		
		// A ScrollView wrapper keeps a long detector list reachable on small screens.
		ScrollView scrollView = new ScrollView(activity);
		scrollView.addView(layout);
		
		new AlertDialog.Builder(activity)
				.setTitle(R.string.str_settings_title)
				.setView(scrollView)
				.setPositiveButton(R.string.str_ok, null)
				.show();
	}
	
	public static void showAbout(Activity activity)
	{
		new AlertDialog.Builder(activity)
				.setTitle(R.string.str_about_title)
				.setMessage(R.string.str_about_text)
				.setPositiveButton(R.string.str_ok, null)
				.show();
	}
	
	public static void showLicense(Activity activity)
	{
		new AlertDialog.Builder(activity)
				.setTitle(R.string.str_license_title)
				.setMessage(R.string.str_license_text)
				.setPositiveButton(R.string.str_ok, null)
				.show();
	}
	
	/**
	 * False, after saying so, when the scan has found nothing yet.
	 */
	public static boolean canRecover(Activity activity)
	{
		List files = AppCore.getInstance().getAllFiles();
		boolean empty;
		// The scan thread adds to this list while holding it as a lock, so the emptiness check
		// takes the same lock.
		synchronized (files)
		{
			empty = files.isEmpty();
		}
		
		// The notice is shown only after the lock is released, so the scan thread is not held up
		// while the dialog is built.
		if (empty)
		{
			new AlertDialog.Builder(activity)
					.setMessage(R.string.str_no_files_yet)
					.setPositiveButton(R.string.str_ok, null)
					.show();
			return false;
		}
		return true;
	}
	
	/**
	 * Offers the Pro upgrade: the positive button opens its page in the store.
	 */
	public static void showProPrompt(Activity activity, int messageRes, int noRes)
	{
		new AlertDialog.Builder(activity)
				.setMessage(messageRes)
				.setPositiveButton(R.string.str_getpro, new GetProClickListener(activity))
				.setNegativeButton(noRes, null)
				.show();
	}
	
	public static void showLargeFileWarning(Activity activity)
	{
		new AlertDialog.Builder(activity)
				.setMessage(R.string.str_large_file_warning)
				.setPositiveButton(R.string.str_ok, null)
				.show();
	}
}
