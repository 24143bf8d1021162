package net.talveren.asdk.core.notifications;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.request.helper.OsRequest;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unread notification counts by type, as last fetched from the platform: on a start that is
 * already signed in, after each sign-in and whenever updateCounts is called (on each push message).
 */
public class NotificationCounts {
	private static final String TAG = NotificationCounts.class.getSimpleName();

	public interface Listener {
		void onUpdate();
	}

	private final Map<Integer, Integer> mCounts = new HashMap<Integer, Integer>();
	private final List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

	public NotificationCounts() {
		Injector.getInstance(TaskEventDispatcher.class).registerTaskEventListener(
				new GreePlatformListener.TaskEventListener() {
					@Override
					public void onEvent(Map<String, Object> map) {
						if (GreePlatformListener.getEventType(map) == Authorizer.EVENT_LOGIN) {
							updateCounts();
						}
					}
				}, true);
		if (Authorizer.isAuthorized()) {
			updateCounts();
		}
	}

	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	public synchronized int getNotificationCount(int type) {
		Integer count = mCounts.get(type);
		return count != null ? count : 0;
	}

	/**
	 * Fetches the counts ({"entry": {"type": count, ...}}) and tells the listeners on the main
	 * thread; types left out of the reply count 0.
	 */
	public void updateCounts() {
		new OsRequest().requestGet(new TreeMap<String, Object>(), "/badge/@app", new OnResponseCallback<String>() {
			@Override
			public void onSuccess(int statusCode, HeaderIterator headers, String response) {
				try {
					JSONObject entry = new JSONObject(response).getJSONObject("entry");
					synchronized (NotificationCounts.this) {
						mCounts.clear();
						for (Iterator<String> keys = entry.keys(); keys.hasNext();) {
							String type = keys.next();
							mCounts.put(Integer.valueOf(type), entry.getInt(type));
						}
					}
				} catch (JSONException e) {
					GLog.printStackTrace(TAG, e);
					return;
				}
				for (Listener listener : mListeners) {
					listener.onUpdate();
				}
			}

			@Override
			public void onFailure(int statusCode, HeaderIterator headers, String response) {
				GLog.e(TAG, response);
			}
		});
	}
}
