package com.dorvivio.diskdiggerpro;

import android.content.Intent;
import android.view.View;

import com.dorvivio.diskdiggerpro.disk.DiskReader;

/**
 * Opens the results screen for the tapped device row; the row's tag is its index in the
 * activity's device list.
 */
class DeviceClickListener implements View.OnClickListener {
	
	final DiskDiggerActivity activity;
	
	DeviceClickListener(DiskDiggerActivity activity)
	{
		this.activity = activity;
	}
	
	public void onClick(View view)
	{
		// The row's tag must be an Integer.
		int index = ((Integer)view.getTag()).intValue();
		DiskReader reader;
		// DeviceScanThread adds to this list under the same lock; the index is checked while
		// holding it.
		synchronized (activity.devices)
		{
			if (index < 0 || index >= activity.devices.size())
				return;
			reader = (DiskReader)activity.devices.get(index);
		}
		
		Intent intent = new Intent(activity, DigDeeperActivity.class);
		// The results screen gets the device node and its mount point, which may be null.
		intent.putExtra("device", reader.getPath());
		intent.putExtra("mount", reader.getMountPoint());
		activity.startActivity(intent);
	}
}
