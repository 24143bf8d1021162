package net.talveren.asdk.core;

import android.util.Log;

public class GLog {
	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void printStackTrace(String tag, Throwable t) {
		Log.w(tag, Log.getStackTraceString(t));
	}
}
