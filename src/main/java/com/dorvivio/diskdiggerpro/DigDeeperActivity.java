/*
 * Shows the files found by the scan held in the shared AppCore singleton and lets the user filter,
 * select and recover them. onCreate sets the bitmap decode limit, binds one FileListAdapter to
 * both a list and a grid, and starts a thumbnail thread and a monitor thread that onDestroy stops
 * and joins. It registers as the scanner's listener, starts a new scan only when none is running
 * or finished, and does so once storage permission is granted. Scan messages are wrapped in
 * runnables posted with runOnUiThread. Filter settings live on the scanner, and applyFilters
 * rebuilds the filtered list from all files.
 */
package com.dorvivio.diskdiggerpro;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toolbar;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.filetypes.FileTypeBase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class DigDeeperActivity extends Activity implements ScanListener {
	
	private ListView listView;
	private GridView gridView;
	private TextView filesFoundText;
	/**
	 * Left package-private, so other classes in this package that receive this activity can reach
	 * these views directly.
	 */
	TextView progressText;
	ProgressBar mainProgress;
	private ProgressBar statusProgress;
	PreviewFragment previewFragment;
	
	private FileListAdapter adapter;
	/**
	 * Both threads stay null until onCreate builds them inside a try block, which is why onDestroy
	 * checks each one for null.
	 */
	private ThumbnailThread thumbnailThread = null;
	private MonitorThread monitorThread = null;
	
	/**
	 * Concurrent map: the UI thread queues image views here and the thumbnail thread takes them off.
	 */
	final ConcurrentHashMap itemMap = new ConcurrentHashMap();

	/**
	 * Defaults for a fresh start. Thumbnail sizes 140, 100 and 80 map to the large, medium and
	 * small radio buttons in the settings dialog.
	 */
	boolean viewAsGrid = true;
	int thumbnailSize = 140;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dig_deeper);
		
		// Set the toolbar for this activity
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setActionBar(toolbar);
		// Show the Up button in the action bar
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("");

		DiskDiggerActivity.disablePermanentMenuKey(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			 getWindow().setStatusBarColor(getResources().getColor(R.color.toolbar_dark));
		}
		
		previewFragment = (PreviewFragment)getFragmentManager().findFragmentById(R.id.preview_fragment);
		
		listView = (ListView) findViewById(R.id.lstFiles);
		gridView = (GridView) findViewById(R.id.gridFiles);
		filesFoundText = (TextView) findViewById(R.id.txtFilesFound);
		progressText = (TextView) findViewById(R.id.txtScanProgress);
		statusProgress = (ProgressBar) findViewById(R.id.status_progressbar);
		mainProgress = (ProgressBar)findViewById(R.id.main_progressbar);
		// A range of 0 to 10000 lets progress be shown in steps of one ten-thousandth of the bar.
		mainProgress.setMax(10000);

		// The bundle exists only after a recreation, and onSaveInstanceState always writes both
		// keys. A missing key would fall back to the Bundle defaults of false and 0.
		if (savedInstanceState != null)
		{
			viewAsGrid = savedInstanceState.getBoolean("viewAsGrid");
			thumbnailSize = savedInstanceState.getInt("thumbnailSize");
		}
		
		// Set the maximum bitmap size based on the memory class of the device
		
		int memClass = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// Example: a memory class of 16 MB is over 12 and at most 24, so the limit becomes 800.
		// The value is stored in a static field, so it applies to every file type and is reset on
		// each onCreate.
		if (memClass <= 8)
			FileTypeBase.maxDecodeSize = 512;
		else if (memClass <= 12)
			FileTypeBase.maxDecodeSize = 640;
		else if (memClass <= 24)
			FileTypeBase.maxDecodeSize = 800;
		else
			FileTypeBase.maxDecodeSize = 1024;
		
		//If the screen size is smaller than maxDecodeSize, then use screen size as the max.
		
		int screenSize = 0;
		
		// Both branches keep the larger of width and height, so the result is the same in portrait
		// and landscape.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

		    Display display = getWindowManager().getDefaultDisplay();
		    Point size = new Point();
		    display.getSize(size);
		    screenSize = size.x;
		    if (size.y > screenSize)
		    	screenSize = size.y;
		}
		else
		{
		    Display display = getWindowManager().getDefaultDisplay();
		    screenSize = display.getWidth();
		    if (display.getHeight() > screenSize)
		    	screenSize = display.getHeight();
		}
		
		// Example: a 720 x 1280 screen gives 1280, which is not below 800, so the limit stays 800.
		// A 320 x 480 screen with a 640 limit lowers the limit to 480.
		if (screenSize < FileTypeBase.maxDecodeSize) //only if screen is smaller, not the other way around!
			FileTypeBase.maxDecodeSize = screenSize;
		
		
		Log.d("DigDeeperActivity", "Max VM size of " + Integer.toString(memClass) + "MB, so max bitmap size will be " + Integer.toString(FileTypeBase.maxDecodeSize));
		
		// Register before the scan is started below so its first messages reach this activity.
		getScanner().setListener(this);
		
		// The adapter is attached to both views here, and updateViewMode then removes it from
		// whichever view is hidden.
		adapter = new FileListAdapter(this);	
		listView.setAdapter(adapter);
		adapter.attachView(listView);
		gridView.setAdapter(adapter);
		adapter.attachView(gridView);
		
		// Any exception while starting the threads is only printed. One thread may then be running
		// while the other field stays null.
		try {

			thumbnailThread = new ThumbnailThread(this);		
			thumbnailThread.setPriority(Thread.MIN_PRIORITY);
			thumbnailThread.start();
			monitorThread = new MonitorThread(this);
			monitorThread.start();
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Skipping the start when a scan is running or completed means a recreated activity, for
		// example after rotation, reattaches to the existing scan instead of starting over.
		if (!getScanner().isScanning() && !getScanner().isCompleted()) {
			requestStoragePermission();
		}

		
		// Queued on the list view's message queue, so it runs after onCreate has returned and the
		// views are set up.
		listView.post(new InitialLayoutRunnable(this));

		updateViewMode();
		updateStatus();
	}




	
	private void requestStoragePermission() {
		// A new request is made only on Android M and later when the permission is missing.
		// Otherwise, including on older versions, the scan starts at once.
		if (DigDeeperActivity.this.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED  && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, };
			// Request code 50 must match the case handled in onRequestPermissionsResult.
			requestPermissions(permissions, 50);
		} else {
			startScanFromIntent();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 50:
				// An empty result, which happens when the request is cancelled, is treated like a
				// denial and closes the activity.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startScanFromIntent();
				} else {
					finish();
				}
				break;
		}
	}
	
	private void startScanFromIntent()
	{
		// Requires the launching intent to carry extras with the device and mount strings that are
		// passed to the scanner.
		String device = getIntent().getExtras().getString("device");
		String mount = getIntent().getExtras().getString("mount");

		getScanner().startScan(device, mount);
	}

	final void showRecoverDialog()
	{

        // When AppActions.canRecover returns false, no dialog is shown and the method does
        // nothing.
        if(AppActions.canRecover(DigDeeperActivity.this)){

            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_recover_choice, null);

            AlertDialog dialog =
                    new AlertDialog.Builder(DigDeeperActivity.this ).setView(layout)
                            .setTitle(R.string.str_recover_choice_title)
                            .setNegativeButton(R.string.str_cancel, null)
                            .create();

            dialog.show();
            // The window exists only after show, so the keyboard mode is set here and not on the
            // builder.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


            // Each of the three choices gets both this activity and the dialog that was just
            // shown.
            layout.findViewById(R.id.recover_choice_send).setOnClickListener(new SendRecoverListener(this, dialog));
            layout.findViewById(R.id.recover_choice_local).setOnClickListener(new LocalRecoverListener(this, dialog));
            layout.findViewById(R.id.recover_choice_ftp).setOnClickListener(new FtpRecoverListener(this, dialog));

        }
	}
	
	final void updateViewMode()
	{
		listView.setVisibility(viewAsGrid ? View.GONE : View.VISIBLE);
		gridView.setVisibility(viewAsGrid ? View.VISIBLE : View.GONE);
		
		// Setting the hidden view's adapter to null leaves only the visible view bound to the
		// shared adapter.
		listView.setAdapter(viewAsGrid ? null : adapter);
		gridView.setAdapter(viewAsGrid ? adapter : null);

        adapter.setGridMode(viewAsGrid);
        adapter.setThumbnailSize(thumbnailSize);
		
		// Example: size 140 at density 2.0 gives (140 + 16) * 2 = 312 pixels per column.
		gridView.setColumnWidth((int)((thumbnailSize + 16) * getResources().getDisplayMetrics().density));
		
		// Invalidating forces every row or cell to be rebuilt with the new mode and size.
		adapter.notifyDataSetInvalidated();
	}
	
	final void updateStatus()
	{
		// The pause menu calls resume only while isScanning is true, so a paused scan still
		// reports scanning. That is why paused is tested before scanning.
		if (getScanner().isCompleted())
		{
			mainProgress.setVisibility(View.GONE);
			statusProgress.setVisibility(View.GONE);
			progressText.setText(getString(R.string.str_scancompleted));
		}
		else if (getScanner().isPaused())
		{
			mainProgress.setVisibility(View.VISIBLE);
			statusProgress.setVisibility(View.GONE);
			progressText.setText(getString(R.string.str_paused));
		}
		else if (getScanner().isScanning())
		{
			mainProgress.setVisibility(View.VISIBLE);
			statusProgress.setVisibility(View.VISIBLE);
			progressText.setText(getString(R.string.str_scanning));
		}
		else
		{
			mainProgress.setVisibility(View.GONE);
			statusProgress.setVisibility(View.GONE);
			progressText.setText(getString(R.string.str_done));
		}

		updateFilesFound();
		// Triggers onPrepareOptionsMenu, which swaps the pause icon and hides the item once the
		// scan is complete.
		invalidateOptionsMenu();
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes an open preview, and only asks to exit when no preview is showing.
		if (previewFragment.isContainerVisible())
			previewFragment.hideContainer();
		else
			confirmExit();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_deeper, menu);

		// Save As uses an action view, whose clicks do not reach onOptionsItemSelected, so it gets
		// its own listener.
		menu.findItem(R.id.menu_save_as).getActionView().setOnClickListener(new SaveAsClickListener(this));

		return true;
	}
	
	private void confirmExit()
	{
		ExitDialogListener exitListener = new ExitDialogListener(this);
		new AlertDialog.Builder(this)
			.setMessage(R.string.str_confirmexit)
			.setPositiveButton(R.string.str_yes, exitListener)
			.setNegativeButton(R.string.str_no, exitListener)
			.show();
	}
	
	private void updateFilesFound()
	{
		String text;
		// Example: 50 files in all and 30 shown gives 50 - 30 = 20, so the filtered message is
		// built with "30" and "20".
		if (getScanner().getAllFiles().size() - getScanner().getFilteredFiles().size() > 0)
			text = String.format(getString(R.string.str_files_found_filtered), Integer.toString(getScanner().getFilteredFiles().size()), Integer.toString(getScanner().getAllFiles().size() - getScanner().getFilteredFiles().size()));
		else
			text = String.format(getString(R.string.str_files_found), Integer.toString(getScanner().getFilteredFiles().size()));
		
		filesFoundText.setText(text);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId())
		{
			// Toggling happens only during a scan. Otherwise the item is consumed and nothing
			// changes.
			case R.id.menu_pause:
				if (getScanner().isScanning())
				{
					if (getScanner().isPaused())
						getScanner().resume();
					else
						getScanner().pause();
					updateStatus();
				}

				return true;

			case R.id.menu_select_all:
				// Only the filtered files change, so files hidden by the filters keep their
				// selection state.
				for (RecoveredFile file : getScanner().getFilteredFiles())
					file.setSelected(true);
				adapter.notifyDataSetChanged();
				return true;
		
			case R.id.menu_unselect_all:
				for (RecoveredFile file : getScanner().getFilteredFiles())
					file.setSelected(false);
				adapter.notifyDataSetChanged();
				return true;					

			case R.id.menu_save_as:
				showRecoverDialog();
				return true;

			case R.id.menu_settings:			
			{
				LayoutInflater liSettings = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				final View layoutSettings = liSettings.inflate(R.layout.dialog_options, null);
				final CheckBox cbMinFileSize = (CheckBox)layoutSettings.findViewById(R.id.chkMinFileSize);
				final EditText txtMinFileSize = (EditText)layoutSettings.findViewById(R.id.txtMinFileSize);

				final RadioButton rbResultsGrid = (RadioButton)layoutSettings.findViewById(R.id.radio_results_grid);
				rbResultsGrid.setChecked(viewAsGrid);

				final RadioButton rbThumbSizeSmall = (RadioButton)layoutSettings.findViewById(R.id.radio_thumb_small);
				final RadioButton rbThumbSizeMedium = (RadioButton)layoutSettings.findViewById(R.id.radio_thumb_medium);
				final RadioButton rbThumbSizeLarge = (RadioButton)layoutSettings.findViewById(R.id.radio_thumb_large);
				// Any thumbnail size other than 140, 100 or 80 leaves none of the three radio
				// buttons checked.
				if (thumbnailSize == 140)
					rbThumbSizeLarge.setChecked(true);
				else if (thumbnailSize == 100)
					rbThumbSizeMedium.setChecked(true);
				else if (thumbnailSize == 80)
					rbThumbSizeSmall.setChecked(true);

				cbMinFileSize.setChecked(getScanner().minSizeEnabled);
				// The size text is filled even when the feature is off; the field is only
				// disabled.
				txtMinFileSize.setText(Long.toString(getScanner().minFileSize));
				txtMinFileSize.setEnabled(getScanner().minSizeEnabled);
				cbMinFileSize.setOnCheckedChangeListener(new MinSizeCheckListener(this, txtMinFileSize));

				// Locale.US keeps the date digits and format the same whatever the device
				// language.
				final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

				// One calendar instance is shared by the minimum and maximum date controls
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(getScanner().getMinDate());

				final TextView tvMinDate = (TextView)layoutSettings.findViewById(R.id.min_date_text);
				tvMinDate.setText(sdfDate.format(new Date(calendar.getTimeInMillis())));
				Button btnMinDate = (Button)layoutSettings.findViewById(R.id.min_date_button);
				btnMinDate.setOnClickListener(new MinDateClickListener(this, calendar, tvMinDate, sdfDate));

				CheckBox cbMinDate = (CheckBox)layoutSettings.findViewById(R.id.min_date_checkbox);
				cbMinDate.setChecked(getScanner().minDateEnabled);
				tvMinDate.setEnabled(getScanner().minDateEnabled);
				btnMinDate.setEnabled(getScanner().minDateEnabled);
				cbMinDate.setOnCheckedChangeListener(new MinDateCheckListener(this, tvMinDate, btnMinDate));

				// This is the same calendar object already handed to MinDateClickListener. From
				// here on it holds the maximum date.
				calendar.setTimeInMillis(getScanner().getMaxDate());

				final TextView tvMaxDate = (TextView)layoutSettings.findViewById(R.id.max_date_text);
				tvMaxDate.setText(sdfDate.format(new Date(calendar.getTimeInMillis())));
				Button btnMaxDate = (Button)layoutSettings.findViewById(R.id.max_date_button);
				btnMaxDate.setOnClickListener(new MaxDateClickListener(this, calendar, tvMaxDate, sdfDate));

				CheckBox cbMaxDate = (CheckBox)layoutSettings.findViewById(R.id.max_date_checkbox);
				cbMaxDate.setChecked(getScanner().maxDateEnabled);
				tvMaxDate.setEnabled(getScanner().maxDateEnabled);
				btnMaxDate.setEnabled(getScanner().maxDateEnabled);
				cbMaxDate.setOnCheckedChangeListener(new MaxDateCheckListener(this, tvMaxDate, btnMaxDate));



				AlertDialog.Builder adBuilder = new AlertDialog.Builder(this)
						.setView(layoutSettings)
						.setPositiveButton(R.string.str_ok, new SettingsOkListener(this, cbMinFileSize, txtMinFileSize, cbMinDate, cbMaxDate, rbResultsGrid, rbThumbSizeLarge, rbThumbSizeMedium));

				AlertDialog ad = adBuilder.show();
				// The keyboard mode can only be set once the dialog's window exists after show.
				ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
			return true;



			case R.id.menu_about:
				AppActions.showAbout(this);
				return true;

			// The Up button behaves like Back, so it also closes the preview first or asks to
			// exit.
			case android.R.id.home:
				onBackPressed();
				return true;
			
			default:
				return super.onOptionsItemSelected(item);
				
		}
		

	}


	void applyFilters()
	{
		// The all-files list's monitor is held while the filtered list is cleared and refilled.
		// Other code that locks the same list cannot change it mid-rebuild.
		synchronized (getScanner().getAllFiles())
		{
			getScanner().getFilteredFiles().clear();
			// Example: with minimum date M, a file dated 12 hours before M is kept because it is
			// not below M minus 86400000. One dated 25 hours before M is dropped, and a file dated
			// exactly at the maximum is dropped.
			for (RecoveredFile file : getScanner().getAllFiles())
			{
				// A file is kept unless it is at or below the minimum size, or it has a date and
				// falls before the minimum date less one day or on or after the maximum date;
				// files whose type carries no date skip the date tests.
				if (!(getScanner().minSizeEnabled && file.getSize() <= getScanner().minFileSize) && !(file.getFileType().hasDate() && (getScanner().minDateEnabled && file.getDate() < getScanner().getMinDate() - 86400000L || getScanner().maxDateEnabled && file.getDate() >= getScanner().getMaxDate())))
					getScanner().getFilteredFiles().add(file);
			}
		}
		
		// The count text and the adapter are refreshed only after the rebuild and outside the
		// lock.
		updateFilesFound();
		adapter.notifyDataSetChanged();
	}
	
	public void showPreview(RecoveredFile file)
	{
		// The file is loaded before the container is shown, so the preview never appears with
		// stale content.
		previewFragment.loadFile(file);
		previewFragment.showContainer();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		 
		super.onPrepareOptionsMenu(menu);
		
		// Modify the icon for Pause/Resume
	    menu.findItem(R.id.menu_pause).setIcon(getScanner().isPaused() ? R.drawable.ic_play_circle_outline_white_48dp : R.drawable.ic_pause_circle_outline_white_48dp);

	    // Once the scan is complete there is nothing to pause, so the item is hidden.
	    MenuItem item = menu.findItem(R.id.menu_pause);
	    item.setVisible(!getScanner().isCompleted());

	    return true;
	}

	@Override
	public void onScanMessage(Bundle bundle)
	{
		// The message type and text are read from the bundle on the calling thread; only the UI
		// work is posted to the UI thread.
		runOnUiThread(new ScanMessageRunnable(this, bundle.getInt("msgtype"), bundle.getString("message")));
	}


    public AbsListView getActiveListView()
    {
            // Always the view that updateViewMode made visible, following viewAsGrid.
            return viewAsGrid ? gridView : listView;
    }

    public ConcurrentHashMap getItemMap() {
            return itemMap;
    }

    public FileListAdapter getAdapter()
    {
            return adapter;
    }

    public AppCore getScanner()
    {
            // Fetches the singleton on every call rather than caching it in a field.
            return AppCore.getInstance();
    }

    public void hidePreview()
    {
            previewFragment.hideContainer();
    }



    @Override
	protected void onStop() {
	
		super.onStop();
		
		// The listener is cleared only if it is still this activity, so a newer activity that has
		// already registered keeps its registration.
		if (this.equals(getScanner().getListener()))
			getScanner().setListener(null);
	}
	
	@Override 
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  
	  super.onSaveInstanceState(savedInstanceState);
	  savedInstanceState.putBoolean("viewAsGrid", viewAsGrid);
	  savedInstanceState.putInt("thumbnailSize", thumbnailSize);
	  
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// Registers again because onStop may have cleared the listener while the activity was
		// hidden.
		getScanner().setListener(this);
        	
		updateStatus();
	}

	@Override
	protected void onDestroy()
	{
		
		// requestStop followed by join blocks here until each thread ends, before super.onDestroy.
		// An interrupt during a join is ignored.
		if (thumbnailThread != null)
		{
			thumbnailThread.requestStop();
			try { thumbnailThread.join(); } catch (InterruptedException e) { }
		}
		
		if (monitorThread != null)
		{
			monitorThread.requestStop();
			try { monitorThread.join(); } catch (InterruptedException e) { }
		}
		
		super.onDestroy();
	}
	
	

}
