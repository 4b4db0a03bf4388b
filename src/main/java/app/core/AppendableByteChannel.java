/*
 * Extends WritableByteChannel with writeText, which returns the channel, so calls chain.
 */
package app.core;

import java.nio.channels.WritableByteChannel;

public interface AppendableByteChannel extends Closeable2, WritableByteChannel {
    AppendableByteChannel writeText(String str);
}
