/*
 * Exposes the SDK's C2DM push receiver under this app's package, with no added behaviour.
 */
package jp.talveren.android.pf.greeapp55166;

import net.talveren.asdk.api.notifications.c2dm.GreeC2DMReceiver;

public class C2DMReceiver extends GreeC2DMReceiver {
}
