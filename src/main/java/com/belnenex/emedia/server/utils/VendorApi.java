package com.belnenex.emedia.server.utils;

import java.lang.reflect.Method;

/**
 * Calls firmware methods that the box's vendor added to framework types (IWindowManager,
 * IInputMethodManager, WifiManager). They are not in the platform's API, so they are looked up
 * by name; on a device without them the call does nothing and returns null.
 */
public class VendorApi {

	public static Object call(Object target, String name, Object... args) {
		if (target == null) {
			return null;
		}
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				try {
					return method.invoke(target, args);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		return null;
	}
}
