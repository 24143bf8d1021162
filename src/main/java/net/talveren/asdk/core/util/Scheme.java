/*
 * Builds the app's scheme as "greeapp" followed by the applicationId setting; for example, id 123
 * gives greeapp123.
 */
package net.talveren.asdk.core.util;

/**
 * The application's own URL schemes.
 */
public class Scheme {
	public static String getAppScheme() {
		return "greeapp" + CoreData.get("applicationId");
	}

	public static String getCurrentAppScheme() {
		return getAppScheme();
	}

	public static String getWalletDepositHistoryHost() {
		return "wallet_deposit_history";
	}
}
