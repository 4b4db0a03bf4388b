/*
 * Exposes DEFAULT_FLAGS, which the static initializer sets to zero.
 */
package app.core;

import java.util.WeakHashMap;

public abstract class Globals {

	public static final int DEFAULT_FLAGS;

	static {
		DEFAULT_FLAGS = 0;
		new ThreadLocal<>();
		new WeakHashMap<>(0);
	}
}
