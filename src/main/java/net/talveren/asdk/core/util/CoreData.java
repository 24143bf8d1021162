/*
 * Holds the platform settings in one static map shared by every caller. load fills the map from an
 * XML resource and get reads it, with each map access locked on the class.
 */
package net.talveren.asdk.core.util;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * The platform settings: key/value entries loaded from the application's settings resource.
 */
public class CoreData {
	private static final Map<String, String> sData = new HashMap<String, String>();

	/**
	 * Replaces the settings with every {@code <entry key="..." value="..."/>} of the given XML resource.
	 */
	public static void load(Context context, int xmlResId) {
		// The clear and the later puts lock separately, so a reader during load may see a partly
		// filled map.
		synchronized (CoreData.class) {
			sData.clear();
		}
		XmlResourceParser parser = context.getResources().getXml(xmlResId);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "entry".equals(parser.getName())) {
					put(parser.getAttributeValue(null, "key"), parser.getAttributeValue(null, "value"));
				}
			}
		} catch (Exception e) {
			// A parse or I/O failure ends in IllegalStateException, and entries already read stay
			// in the map.
			throw new IllegalStateException("bad settings resource", e);
		} finally {
			parser.close();
		}
	}

	public static synchronized void put(String key, String value) {
		// A null value, such as an entry without a value attribute, removes the key.
		if (value == null) {
			sData.remove(key);
		} else {
			sData.put(key, value);
		}
	}

	public static synchronized String get(String key) {
		return sData.get(key);
	}

	public static synchronized String get(String key, String defaultValue) {
		String value = sData.get(key);
		return value != null ? value : defaultValue;
	}
}
