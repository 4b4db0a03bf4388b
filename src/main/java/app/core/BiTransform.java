package app.core;

import kotlin.jvm.functions.Function2;

/**
 * A function of two arguments.
 */
public interface BiTransform extends Function2<Object, Object, Object> {
}
