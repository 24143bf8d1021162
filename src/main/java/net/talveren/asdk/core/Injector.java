package net.talveren.asdk.core;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.auth.IAuthorizer;

/**
 * Hands out one shared instance per type.
 */
public class Injector {
	private static final Map<Class<?>, Object> sInstances = new HashMap<Class<?>, Object>();

	public static synchronized <T> T getInstance(Class<T> type) {
		Object instance = sInstances.get(type);
		if (instance == null) {
			Class<?> impl = (type == IAuthorizer.class) ? Authorizer.class : type;
			try {
				instance = impl.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("cannot create " + impl.getName(), e);
			}
			sInstances.put(type, instance);
		}
		return type.cast(instance);
	}

	static synchronized void reset() {
		sInstances.clear();
	}
}
