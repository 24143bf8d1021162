package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.content.Context;

import net.talveren.asdk.api.auth.Authorizer;

public interface IAuthorizer {
	boolean hasOAuthAccessToken();

	void logout(Activity activity, Authorizer.LogoutListener logoutListener,
			Authorizer.AuthorizeListener authorizeListener, Authorizer.UpdatedLocalUserListener userListener);

	void upgrade(Context context, int targetGrade, String serviceCode, Authorizer.UpgradeListener listener,
			Authorizer.UpdatedLocalUserListener userListener);
}
