package jp.talveren.android.pf.greeapp55166;

import android.app.Application;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.util.CoreData;

/**
 * Sets up the platform SDK (its context and settings) before any activity starts.
 */
public class SakeAndroidApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before any activity's onCreate, so activities find Core already set up.
        Core.initialize(this);
        // The XML settings fill CoreData; Authorizer reads "applicationId" from there.
        CoreData.load(this, R.xml.gree_platform_settings);
    }
}
