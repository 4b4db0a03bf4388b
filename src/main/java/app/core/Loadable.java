/*
 * Contract for a load that can be cancelled and that reports an error by throwing IOException.
 */
package app.core;

import java.io.IOException;

public interface Loadable {
    public void maybeThrowError() throws IOException;
    public void cancelLoad();
}
