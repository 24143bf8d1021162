/*
 * Signs in with two requests in a row: authorize asks the sign-in server for an access token, and
 * loadLocalUser then asks for the signed-in user's id. Both values and the user grade live in one
 * private preferences file that every reader here goes through. The listeners and the EVENT_LOGIN
 * dispatch come only after the user id is stored. logout clears the whole file and upgrade stores
 * a new grade. Every preference access uses Core's context, so Core must be initialized first.
 */
package net.talveren.asdk.api.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.TreeMap;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.request.BaseClient;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the user in at the platform's sign-in server and keeps the access token and the local
 * user in preferences.
 */
public class Authorizer implements IAuthorizer {
	private static final String PREFS = "net.talveren.asdk.auth";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_USER = "user_id";
	/**
	 * Last grade signed in with or upgraded to; the Activity overload of authorize reuses it.
	 */
	private static final String KEY_GRADE = "user_grade";
	/**
	 * Event codes dispatched through TaskEventDispatcher after a completed sign-in (6) and on
	 * logout (7).
	 */
	public static final int EVENT_LOGIN = 6;
	public static final int EVENT_LOGOUT = 7;

	public interface AuthorizeListener {
		void onAuthorized();

		void onError();

		void onCancel();
	}

	public interface UpdatedLocalUserListener {
		void onUpdateLocalUser();
	}

	public interface LogoutListener {
		void onLogout();

		void onError();

		void onCancel();
	}

	public interface UpgradeListener {
		void onUpgrade();

		void onCancel();

		void onError();
	}

	/**
	 * Looked up anew on each call; with Core.getInstance() still null this throws
	 * NullPointerException.
	 */
	private static SharedPreferences prefs() {
		return Core.getInstance().getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void authorize(Activity activity, AuthorizeListener listener, UpdatedLocalUserListener userListener) {
		// Uses the stored grade, or 1 when none is stored, so after an upgrade to grade 2 a later
		// sign-in asks for grade 2.
		authorize(activity, listener, userListener, prefs().getInt(KEY_GRADE, 1));
	}

	public static void authorize(Context context, final AuthorizeListener listener,
			final UpdatedLocalUserListener userListener, final int userGrade) {
		// TreeMap iterates in key order, app_id before grade.
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		params.put("app_id", CoreData.get("applicationId"));
		params.put("grade", userGrade);
		new JsonClient().http(Url.getIdUrl() + "oauth/token?" + BaseClient.toQueryString(params), 1,
				"", false, new OnResponseCallback<String>() {
					@Override
					public void onSuccess(int statusCode, HeaderIterator headers, String response) {
						try {
							// A reply that is not JSON or lacks access_token goes to onFailure;
							// token and grade are in one edit, so neither is stored alone.
							prefs().edit().putString(KEY_TOKEN, new JSONObject(response).getString(KEY_TOKEN))
									.putInt(KEY_GRADE, userGrade).apply();
						} catch (JSONException e) {
							onFailure(statusCode, headers, response);
							return;
						}
						// The user lookup starts only after the token is stored, and the authorize
						// listener hears nothing until that lookup ends.
						loadLocalUser(listener, userListener);
					}

					@Override
					public void onFailure(int statusCode, HeaderIterator headers, String response) {
						if (listener != null) {
							listener.onError();
						}
					}
				});
	}

	private static void loadLocalUser(final AuthorizeListener listener, final UpdatedLocalUserListener userListener) {
		new JsonClient().oauth(Url.getSecureApiEndpointWithAction("/people/@me/@self"), "GET", null, false,
				new OnResponseCallback<String>() {
					@Override
					public void onSuccess(int statusCode, HeaderIterator headers, String response) {
						try {
							// Expects a reply shaped as {"entry":{"id":...}}; any other shape goes
							// to onFailure and leaves the stored user id unchanged.
							String id = new JSONObject(response).getJSONObject("entry").getString("id");
							prefs().edit().putString(KEY_USER, id).apply();
						} catch (JSONException e) {
							onFailure(statusCode, headers, response);
							return;
						}
						// The id is already stored, so both listeners and the EVENT_LOGIN
						// receivers see the new id from getLocalUserId.
						if (userListener != null) {
							userListener.onUpdateLocalUser();
						}
						if (listener != null) {
							listener.onAuthorized();
						}
						Injector.getInstance(TaskEventDispatcher.class).dispatch(EVENT_LOGIN);
					}

					@Override
					public void onFailure(int statusCode, HeaderIterator headers, String response) {
						if (listener != null) {
							listener.onError();
						}
					}
				});
	}

	public static boolean isAuthorized() {
		// Needs both values, so a token kept after a failed user lookup does not count as signed
		// in.
		return hasToken() && getLocalUserId() != null;
	}

	public static boolean hasToken() {
		// getOAuthAccessToken returns an empty string when no token is stored, so length 0 means
		// no token.
		return getOAuthAccessToken().length() > 0;
	}

	public static String getOAuthAccessToken() {
		return prefs().getString(KEY_TOKEN, "");
	}

	public static String getLocalUserId() {
		// Null rather than empty when no user is stored; isAuthorized relies on that.
		return prefs().getString(KEY_USER, null);
	}

	public static String getTosUrl() {
		return Url.getIdUrl() + "?action=tos";
	}

	@Override
	public boolean hasOAuthAccessToken() {
		return hasToken();
	}

	/**
	 * Forgets the sign-in; the caller's authorize listener is told the session was cancelled so it
	 * can sign in again.
	 */
	@Override
	public void logout(Activity activity, LogoutListener logoutListener, AuthorizeListener authorizeListener,
			UpdatedLocalUserListener userListener) {
		// Removes token, user id and grade together, so a later grade-less authorize starts again
		// from grade 1.
		prefs().edit().clear().apply();
		if (logoutListener != null) {
			logoutListener.onLogout();
		}
		// Order seen by callers: onLogout, then the EVENT_LOGOUT dispatch, then onCancel.
		Injector.getInstance(TaskEventDispatcher.class).dispatch(EVENT_LOGOUT);
		if (authorizeListener != null) {
			authorizeListener.onCancel();
		}
	}

	@Override
	public void upgrade(Context context, final int targetGrade, String serviceCode, final UpgradeListener listener,
			final UpdatedLocalUserListener userListener) {
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		params.put("grade", targetGrade);
		params.put("service_code", serviceCode);
		new JsonClient().http(Url.getIdUrl() + "upgrade?" + BaseClient.toQueryString(params), 1, "", true,
				new OnResponseCallback<String>() {
					@Override
					public void onSuccess(int statusCode, HeaderIterator headers, String response) {
						// The grade is stored only on success; a failed upgrade keeps the old one.
						prefs().edit().putInt(KEY_GRADE, targetGrade).apply();
						if (userListener != null) {
							userListener.onUpdateLocalUser();
						}
						// Called without a null check, so upgrade needs a non-null listener,
						// unlike authorize.
						listener.onUpgrade();
					}

					@Override
					public void onFailure(int statusCode, HeaderIterator headers, String response) {
						listener.onError();
					}
				});
	}
}
