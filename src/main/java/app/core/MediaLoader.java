/*
 * Loads one resource. load opens the DataSpec through a DataLoader over a wrapped upstream source.
 * It then hands the resolved URI and the loader to the ResponseParser and publishes the parsed
 * value in result; loadId comes from a shared counter.
 */
package app.core;

import android.net.Uri;

import java.io.IOException;

public final class MediaLoader implements Loadable {
    public final DataSourceWrapper dataSource;
    public final int flags;
    public final long loadId;
    public final DataSpec dataSpec;
    public final ResponseParser extractors;
    /**
     * Volatile, so a value written by load is visible to threads that read it afterwards.
     */
    public volatile Object result;

    public MediaLoader(UpstreamDataSource dataSource, DataSpec dataSpec, int i, ResponseParser responseParser) {
        this.dataSource = new DataSourceWrapper(dataSource);
        this.dataSpec = dataSpec;
        this.flags = i;
        this.extractors = responseParser;
        this.loadId = LoadEvents.COUNTER.getAndIncrement();
    }

    @Override // Loadable
    public final void cancelLoad() {
    }

    @Override // Loadable
    public final void load() throws IOException {
        this.dataSource.i = 0L;
        DataLoader dataLoader = new DataLoader(this.dataSource, this.dataSpec);
        try {
            dataLoader.h.i(dataLoader.i);
            dataLoader.k = true;
            Uri uri = this.dataSource.h.k();
            uri.getClass();
            this.result = this.extractors.e(uri, dataLoader);
        } finally {
            // Runs even when opening the source or parsing throws.
            Constants.g(dataLoader);
        }
    }
}
