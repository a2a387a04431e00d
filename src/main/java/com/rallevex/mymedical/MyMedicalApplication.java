/*
 * Keeps a static handle to the application and the shared isTwoPane flag, which MainActivity sets
 * from its layout.
 */
package com.rallevex.mymedical;

import android.app.Application;
import android.content.Context;

public class MyMedicalApplication extends Application {
	private static MyMedicalApplication instance;
	
    public static boolean isTwoPane = false;

	@Override
	public void onCreate() {
		// The instance is set here, so getAppContext throws NullPointerException if it is called
		// before the application's onCreate.
		instance = this;
		
		super.onCreate();
	}
	
	public static Context getAppContext() {
		return instance.getApplicationContext();
	}
}
