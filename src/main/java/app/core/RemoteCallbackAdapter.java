/*
 * Captures a connection handle, two flags and an input. notifyClient forwards them with the given
 * int to ClientStub.deliver.
 */
package app.core;

import android.os.RemoteException;

public final class RemoteCallbackAdapter implements CallbackSource {
    public final boolean enabledFlagA;
    public final boolean enabledFlagB;
    public final ConnectionHandle handle;
    public final ExtractorInput2 input;

    public RemoteCallbackAdapter(ConnectionHandle connectionHandle, boolean playWhenReady, boolean playbackSuppressed, ExtractorInput2 extractorInput) {
        this.handle = connectionHandle;
        this.enabledFlagA = playWhenReady;
        this.enabledFlagB = playbackSuppressed;
        this.input = extractorInput;
    }

    @Override
    public void notifyClient(ClientStub clientStub, int i) throws RemoteException {
        // The input's index is read at delivery time, not when the adapter is built.
        clientStub.deliver(i, this.handle, this.enabledFlagA, this.enabledFlagB, this.input.index);
    }
}
