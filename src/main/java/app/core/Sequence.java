/*
 * Holds an immutable numeric id. ID_COUNTER is a process-wide atomic counter shared by all
 * instances, and both constructors record only the given id.
 */
package app.core;

import android.net.Uri;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class Sequence {
    public static final AtomicLong ID_COUNTER = new AtomicLong();
    public final long id;

    public Sequence(long id) {
        this.id = id;
    }

    public Sequence(long id, DataSpec dataSpec, long expirationTimeMs) {
        this(id);
        Uri uri = dataSpec.uri;
        Map<String, List<String>> responseHeaders = Collections.emptyMap();
    }
}
