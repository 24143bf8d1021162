package net.talveren.asdk.core.notifications;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unread notification counts by type, as last fetched from the platform.
 */
public class NotificationCounts {
	public interface Listener {
		void onUpdate();
	}

	private final Map<Integer, Integer> mCounts = new HashMap<Integer, Integer>();
	private final List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	public synchronized int getNotificationCount(int type) {
		Integer count = mCounts.get(type);
		return count != null ? count : 0;
	}
}
