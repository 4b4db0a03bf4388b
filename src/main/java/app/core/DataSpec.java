/*
 * Immutable description of a data request: URI, HTTP method, optional body and headers, byte
 * position, length, key and flags. The constructor validates the range and normalizes the body and
 * headers. toBuilder copies every field into a DataSpecBuilder for edits. withOffset derives a
 * spec that starts further into the same resource.
 */
package app.core;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class DataSpec {
    public final Uri uri;
    public final int flags;
    public final byte[] httpBody;
    public final int httpMethod;
    public final Map httpRequestHeaders;
    public final String key;
    public final long position;
    public final long length;

    static {
        // Runs once, when the class is first loaded, registering this tag.
        TagRegistryKt.register("media3.datasource");
    }

    public DataSpec(Uri uri, int httpMethod, byte[] httpBody, Map headers, long position, long length, String key, int flags) {
        boolean validLength = true;
        Checks.checkArgument(position >= 0);
        Checks.checkArgument(position >= 0);
        // Length must be positive or exactly -1; 0 and other negatives fail the check. withOffset
        // carries -1 through unchanged.
        if (length <= 0 && length != -1) {
            validLength = false;
        }
        Checks.checkArgument(validLength);
        // Dereferences the uri so that a null uri throws NullPointerException here rather than
        // later.
        uri.getClass();
        this.uri = uri;
        this.httpMethod = httpMethod;
        // An empty body is stored as null, so no body has a single representation.
        this.httpBody = (httpBody == null || httpBody.length == 0) ? null : httpBody;
        // Headers are copied into a new map and wrapped read-only, so later changes to the
        // caller's map do not reach this spec.
        this.httpRequestHeaders = Collections.unmodifiableMap(new HashMap(headers));
        this.position = position;
        this.length = length;
        this.key = key;
        this.flags = flags;
    }

    public final DataSpecBuilder toBuilder() {
        DataSpecBuilder dataSpecBuilder = new DataSpecBuilder();
        dataSpecBuilder.uri = this.uri;
        dataSpecBuilder.httpMethod = this.httpMethod;
        dataSpecBuilder.httpBody = this.httpBody;
        dataSpecBuilder.httpRequestHeaders = this.httpRequestHeaders;
        dataSpecBuilder.position = this.position;
        dataSpecBuilder.length = this.length;
        dataSpecBuilder.key = this.key;
        dataSpecBuilder.flags = this.flags;
        return dataSpecBuilder;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("DataSpec[");
        int method = this.httpMethod;
        String methodName;
        // Method codes map 1 to GET, 2 to POST and 3 to HEAD; any other code makes toString throw
        // IllegalStateException.
        if (method == 1) {
            methodName = "GET";
        } else if (method == 2) {
            methodName = "POST";
        } else if (method == 3) {
            methodName = "HEAD";
        } else {
            throw new IllegalStateException();
        }
        sb.append(methodName);
        sb.append(" ");
        sb.append(this.uri);
        sb.append(", ");
        sb.append(this.position);
        sb.append(", ");
        sb.append(this.length);
        sb.append(", ");
        sb.append(this.key);
        sb.append(", ");
        sb.append(this.flags);
        sb.append("]");
        return sb.toString();
    }

    public final DataSpec withOffset(long offset) {
        long currentLength = this.length;
        // Example: position 100, length 500 and offset 200 give position 300 and length 300, while
        // a length of -1 stays -1. An offset of 0 always returns this same instance.
        long newLength = currentLength != -1 ? currentLength - offset : -1L;
        if (offset == 0 && this.length == newLength) {
            return this;
        }
        return new DataSpec(this.uri, this.httpMethod, this.httpBody, this.httpRequestHeaders, this.position + offset, newLength, this.key, this.flags);
    }
}
