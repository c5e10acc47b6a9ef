package com.dorvivio.diskdiggerpro;

import com.dorvivio.diskdiggerpro.disk.DiskReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks for the block devices this process can read: every partition listed in /proc/partitions
 * whose node opens, named with its mount point from /proc/mounts. The readable ones fill the
 * activity's device list; the result is reported through AppCore.
 */
class DeviceScanThread extends Thread {
	
	final DiskDiggerActivity activity;
	
	String partitionsPath = "/proc/partitions";
	String mountsPath = "/proc/mounts";
	
	DeviceScanThread(DiskDiggerActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		// Mounts are read first so each partition can be named with its mount point.
		Map mounts = readMounts();
		int found = 0;
		
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new FileReader(partitionsPath));
			// The first line is the header: major minor #blocks name
			in.readLine();
			String line;
			while ((line = in.readLine()) != null)
			{
				// E.g. "179 0 7634944 mmcblk0": the name is the fourth field.
				String[] parts = line.trim().split("\\s+");
				// Blank lines split into one field and are skipped here.
				if (parts.length < 4)
					continue;
				
				String name = parts[3];
				String node = "/dev/block/" + name;
				// Falls back to /dev/ when /dev/block/ has no such node.
				if (!new File(node).exists())
					node = "/dev/" + name;
				
				String mountPoint = (String)mounts.get("/dev/block/" + name);
				if (mountPoint == null)
					mountPoint = (String)mounts.get("/dev/" + name);
				
				DiskReader reader;
				try
				{
					// Opening is the readability test; readers that open stay in the device list.
					reader = new DiskReader(node, mountPoint);
				}
				catch (Exception ex)
				{
					// Not readable by this process.
					continue;
				}
				
				synchronized (activity.devices)
				{
					activity.devices.add(reader);
				}
				found++;
			}
		}
		catch (IOException ex)
		{
			AppCore.logException(ex);
		}
		finally
		{
			if (in != null)
			{
				try { in.close(); } catch (IOException ex) { }
			}
		}
		
		// Finding no readable device is reported as not rooted.
		if (found > 0)
			AppCore.getInstance().setStatus(AppCore.MSG_DEVICES_READY, Integer.toString(found));
		else
			AppCore.getInstance().setStatus(AppCore.MSG_NOT_ROOTED, "");
	}
	
	/**
	 * Device -> mount point of its first mount, from /proc/mounts.
	 */
	private Map readMounts()
	{
		Map mounts = new HashMap();
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new FileReader(mountsPath));
			String line;
			while ((line = in.readLine()) != null)
			{
				// The first field is the device, the second its mount point.
				String[] parts = line.trim().split("\\s+");
				if (parts.length < 2)
					continue;
				// A device mounted more than once keeps its first mount point.
				if (!mounts.containsKey(parts[0]))
					mounts.put(parts[0], parts[1]);
			}
		}
		catch (IOException ex)
		{
			AppCore.logException(ex);
		}
		finally
		{
			if (in != null)
			{
				try { in.close(); } catch (IOException ex) { }
			}
		}
		return mounts;
	}
}
