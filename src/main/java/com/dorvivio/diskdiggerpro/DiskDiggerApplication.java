/*
 * At process start, creates the AppCore singleton first, then hands this Application object to it.
 */
package com.dorvivio.diskdiggerpro;

import android.app.Application;

public class DiskDiggerApplication extends Application {
    @Override 
    public void onCreate()
    {
        super.onCreate();
        AppCore.initialize();
        AppCore.getInstance().attach(this);
    }

}
