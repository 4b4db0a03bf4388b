/*
 * Joins FrameSource and ReadableByteChannel into one type for implementers.
 */
package app.core;

import java.nio.channels.ReadableByteChannel;

public interface ReadableChannel extends FrameSource, ReadableByteChannel {}
