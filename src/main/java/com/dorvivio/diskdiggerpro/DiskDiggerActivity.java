/*
 * Lets the user pick a storage device to scan. onCreate posts InitialScanRunnable, and startScan
 * clears the screen, shows progress and starts a DeviceScanThread that receives this activity.
 * populateDeviceList turns each DiskReader in the devices list into a clickable row tagged with
 * its index, and one shared listener handles every row. Scan messages from AppCore come in through
 * onScanMessage and are posted to the UI thread as DeviceMessageRunnable. The scanStarted flag
 * blocks a second scan while it is true.
 */
package com.dorvivio.diskdiggerpro;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.disk.DiskReader;
import com.dorvivio.diskdiggerpro.disk.DiskUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import external.helper.ActivityHelper;

public class DiskDiggerActivity extends Activity implements ScanListener {
	
	private final String tag = "DiskDiggerActivity";
	
	TextView scanStatusText;
	View notRootedView;
	TextView whatIsRootedText;
	ProgressBar progressBar;
	
	private ViewGroup deviceContainer;

	/**
	 * Every access in this class synchronizes on the list itself; it holds DiskReader objects.
	 */
	final List devices = new ArrayList();
	/**
	 * Once set, startScan returns without doing anything. This class only ever sets the flag to
	 * true.
	 */
	boolean scanStarted = false;
	
	/**
	 * One listener serves every device row; rows are told apart by the index stored in each view's
	 * tag.
	 */
	private View.OnClickListener deviceClickListener = new DeviceClickListener(this);

	/**
	 * Sets the private sHasPermanentMenuKey field of ViewConfiguration to false through
	 * reflection, so the action bar shows an overflow menu even on devices with a hardware menu
	 * key. If the field cannot be reached, the exception is swallowed and nothing changes.
	 */
	public static void disablePermanentMenuKey(Activity activity) {
		try {
			ViewConfiguration config = ViewConfiguration.get(activity);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception ex) {
			// Ignore
		}
	}
	
	final AppCore getScanner()
	{
		return AppCore.getInstance();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_select);
		
		// Set the toolbar for this activity
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setActionBar(toolbar);

		// The action bar may be absent, so it is checked before use.
		if (getActionBar() != null) {
			// Show the Up button in the action bar
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		disablePermanentMenuKey(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			 getWindow().setStatusBarColor(getResources().getColor(R.color.toolbar_dark));
		}
		
		scanStatusText = (TextView)findViewById(R.id.txtScanDevice);
		notRootedView = findViewById(R.id.viewNotRooted);
		notRootedView.setVisibility(View.INVISIBLE);
		
		whatIsRootedText = (TextView)findViewById(R.id.txtWhatIsRooted);
		whatIsRootedText.setVisibility(View.INVISIBLE);
		// Html.fromHtml renders the markup held in the string resource, so the text can carry
		// formatting.
		whatIsRootedText.setText(Html.fromHtml(getString(R.string.str_rootmean)));
		whatIsRootedText.setOnClickListener(new RootInfoClickListener(this));

		findViewById(R.id.txtSimpleWhatsThis).setOnClickListener(new SimpleInfoClickListener(this));	

		TextView licenseText = (TextView)findViewById(R.id.txtReadLicense);
		licenseText.setText(Html.fromHtml(getString(R.string.str_readlicense)));
		licenseText.setOnClickListener(new LicenseClickListener(this));
		
		progressBar = (ProgressBar)findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.INVISIBLE);
		
		// The container which will be populated with devices
		
		deviceContainer = (ViewGroup)findViewById(R.id.lstDevices);
				
		findViewById(R.id.btnScanNoRoot).setOnClickListener(new ScanNoRootClickListener(this));
				
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Posting lets onCreate finish and the views lay out before the first device scan begins.
		deviceContainer.post(new InitialScanRunnable(this));

		ActivityHelper.init(this);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings:
			AppActions.showSettings(this);
			return true;			
			
		case R.id.menu_about:
			AppActions.showAbout(this);
			return true;				
			
		case R.id.menu_refresh:
			startScan();
			return true;				
			
		case R.id.menu_license:
			AppActions.showLicense(this);
			return true;				

		case android.R.id.home:
            onBackPressed();
            return true;
            
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	
	final void clearDeviceList()
	{
		deviceContainer.removeAllViews();
	}
	
	final void populateDeviceList()
	{
		synchronized (devices)
		{
			for (Iterator it = devices.iterator(); it.hasNext();)
			{
				final DiskReader reader = (DiskReader)it.next();				
				
				// Inflated with the container as parent but not attached, so the layout params
				// come from the container. The row is added explicitly below.
				View viewDevice = getLayoutInflater().inflate(R.layout.item_device, deviceContainer, false);
				// The tag is the list position. Example: readers [A, B] give tags 0 and 1. If a
				// reader appears twice, indexOf returns the first position for both rows.
				viewDevice.setTag(devices.indexOf(reader));
				viewDevice.setClickable(true);
				
				viewDevice.setOnClickListener(deviceClickListener);
				
				TextView txtDevListItem= (TextView)viewDevice.findViewById(R.id.txtDevListItem);
				TextView txtDevListSubtitle = (TextView)viewDevice.findViewById(R.id.txtDevListSubtitle);
				ImageView imgDevListIcon = (ImageView)viewDevice.findViewById(R.id.imgDevListItem);
				
				deviceContainer.addView(viewDevice);

				txtDevListItem.setText(reader.getName() + ", " + DiskUtils.formatSize(reader.getSize()));

				// Locale.ENGLISH keeps the lower-casing the same on every device language. The
				// tests run in order, so a name containing both "sdcard" and "/data" is shown as
				// external.
				String devName = reader.getName().toLowerCase(Locale.ENGLISH);
				if (devName.contains("sdcard") || devName.contains("microsd") || devName.contains("media_rw")) // assume external storage
				{	
					imgDevListIcon.setImageResource(R.drawable.media_flash);
					txtDevListItem.setTypeface(null, Typeface.BOLD);
					
					txtDevListSubtitle.setVisibility(View.VISIBLE);
					txtDevListSubtitle.setText(getString(R.string.str_probably_external));
				}
				else
				{
					if (devName.contains("/data")) // assume internal storage
					{
						imgDevListIcon.setImageResource(R.drawable.drive_data);
						txtDevListItem.setTypeface(null, Typeface.BOLD);
						
						txtDevListSubtitle.setVisibility(View.VISIBLE);
						txtDevListSubtitle.setText(getString(R.string.str_probably_internal));						
					}
					else if (devName.contains("usbdrive")) // assume USB disk drive or a pen drive
					{
						imgDevListIcon.setImageResource(R.drawable.media_flash);
						txtDevListItem.setTypeface(null, Typeface.BOLD);
						
						txtDevListSubtitle.setVisibility(View.VISIBLE);
						txtDevListSubtitle.setText(getString(R.string.str_probably_usb));							
					}
					else
					{
						imgDevListIcon.setImageResource(R.drawable.drive_harddisk);
						txtDevListItem.setTypeface(null, Typeface.NORMAL);
						
						txtDevListSubtitle.setVisibility(View.GONE);
					}
				}
			}
		}

	}
	
	final void startScan()
	{
		// A second call while scanStarted is true returns without clearing the list or starting
		// another thread.
		if (!scanStarted)
		{
			// Registered before the thread starts, so the first messages from the scanner reach
			// this activity.
			getScanner().setListener(this);
			
			synchronized (devices)
			{
				devices.clear();
			}
			
			clearDeviceList();
			notRootedView.setVisibility(View.INVISIBLE);
			whatIsRootedText.setVisibility(View.INVISIBLE);
			scanStatusText.setText(getString(R.string.str_looking_memory));
			scanStatusText.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			
			scanStarted = true;
			
			new DeviceScanThread(this).start();
		}
	}
	
	@Override
	protected void onStart() {

		super.onStart();
		
		// Progress is reset to 0 each time the activity becomes visible.
		getScanner().setProgress(0.0F, false);
	}
	
	@Override
	protected void onResume() {
	
		super.onResume();
		getScanner().setListener(this);
		
	}
	
	@Override
	protected void onStop() {
	
		super.onStop();
		
		// The listener is cleared only when it is still this activity, so a newer registration is
		// left alone.
		if (this.equals(getScanner().getListener()))
			getScanner().setListener(null);
	}

	@Override
	public void onScanMessage(Bundle bundle)
	{
		// Type and text are read from the bundle here; DeviceMessageRunnable applies them on the
		// UI thread.
		runOnUiThread(new DeviceMessageRunnable(this, bundle.getInt("msgtype"), bundle.getString("message")));
	}
	
}
