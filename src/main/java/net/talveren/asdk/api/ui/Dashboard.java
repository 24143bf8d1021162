/*
 * Starts the dashboard screen on the platform page, with the dashboard action added as a query.
 */
package net.talveren.asdk.api.ui;

import android.content.Context;

import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.util.Url;

/** Opens the platform dashboard. */
public class Dashboard {
	public static void launch(Context context) {
		DashboardActivity.show(context, Url.getPfUrl() + "?action=dashboard");
	}
}
