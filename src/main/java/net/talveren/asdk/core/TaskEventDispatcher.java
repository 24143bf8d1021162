package net.talveren.asdk.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.api.GreePlatformListener;

/**
 * Tells the registered listeners of platform events (6 after a login, 7 after a logout) on the main thread.
 */
public class TaskEventDispatcher {
	private final List<GreePlatformListener.TaskEventListener> mListeners = new ArrayList<GreePlatformListener.TaskEventListener>();
	private final List<GreePlatformListener.TaskEventListener> mOnce = new ArrayList<GreePlatformListener.TaskEventListener>();

	/**
	 * @param keep false drops the listener after the first event it receives
	 */
	public synchronized void registerTaskEventListener(GreePlatformListener.TaskEventListener listener, boolean keep) {
		mListeners.add(listener);
		if (!keep) {
			mOnce.add(listener);
		}
	}

	public void dispatch(final int type) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put(GreePlatformListener.EVENT_TYPE, type);
				List<GreePlatformListener.TaskEventListener> listeners;
				synchronized (TaskEventDispatcher.this) {
					listeners = new ArrayList<GreePlatformListener.TaskEventListener>(mListeners);
					mListeners.removeAll(mOnce);
					mOnce.clear();
				}
				for (GreePlatformListener.TaskEventListener listener : listeners) {
					listener.onEvent(map);
				}
			}
		});
	}
}
