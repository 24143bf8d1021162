package net.talveren.asdk.core;

import android.content.Context;

/**
 * Looks up the application's resources by name.
 */
public class RR {
	private static int id(String name, String type) {
		Context context = Core.getInstance().getContext();
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int string(String name) {
		return id(name, "string");
	}

	public static int drawable(String name) {
		return id(name, "drawable");
	}

	public static int layout(String name) {
		return id(name, "layout");
	}
}
