package net.talveren.asdk.core;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Holds the application context the SDK works with; set up by the application at start.
 */
public class Core {
	private static final String SDK_VERSION = "3.0.0";
	private static Core sInstance = null;
	private final Context mContext;

	private Core(Context context) {
		mContext = context.getApplicationContext();
	}

	/** Sets the SDK up for the application; the shared instances of an earlier set-up are dropped. */
	public static void initialize(Context context) {
		sInstance = new Core(context);
		Injector.reset();
	}

	public static Core getInstance() {
		return sInstance;
	}

	public Context getContext() {
		return mContext;
	}

	public static String getAppVersion() {
		Context context = sInstance.mContext;
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getSdkVersion() {
		return SDK_VERSION;
	}
}
