/*
 * One Handler class that does one of five jobs, chosen by the type fixed at construction, on its
 * looper's thread. Type 0 feeds queued input samples and parameters to a CodecWrapper's MediaCodec
 * and stores any failure in its pendingError instead of throwing it; type 1 applies DRM
 * provisioning and key responses to a StreamSession; type 2 looks up a Stream session by its id
 * bytes; type 3 hands controller info to a media session callback; any other type runs a
 * RequestQueue's current request. The owner must match the type, since each branch casts it.
 */
package app.core;

import android.media.MediaCodec;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public final class CodecMessageHandler extends Handler {
    /**
     * Fixes the class owner is cast to: 0 CodecWrapper, 1 StreamSession, 2 Stream, 3
     * MediaSessionCallback, and any other value RequestQueue.
     */
    public final int type;
    public final Object owner;

    public CodecMessageHandler(Object owner, Looper looper, int type) {
        super(looper);
        this.type = type;
        this.owner = owner;
    }

    private final void deliverFrame(Message message) {
        if (message.what == 1) {
            MediaSessionWrapper wrapper;
            MediaSessionCallback callback;
            CodecMessageHandler handler;
            // The wrapper and handler are read together under the callback's lock, so they form
            // one snapshot; the work below runs outside the lock.
            synchronized (((MediaSessionCallback) this.owner).lock) {
                wrapper = (MediaSessionWrapper) ((MediaSessionCallback) this.owner).wrapperRef.get();
                callback = (MediaSessionCallback) this.owner;
                handler = callback.handler;
            }
            // The message is dropped if the wrapper is gone, if it now has a different callback,
            // or if there is no handler.
            if (wrapper == null || callback != wrapper.getCallback() || handler == null) {
                return;
            }
            // The controller info from the message is set only while handlePendingTap runs, then
            // cleared.
            wrapper.setInfo((ControllerInfo) message.obj);
            ((MediaSessionCallback) this.owner).handlePendingTap(wrapper, handler);
            wrapper.setInfo(null);
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        Message message = msg;
        switch (this.type) {
            case 0: {
                CodecWrapper codec = (CodecWrapper) this.owner;
                // sample is set only for what 1 and 2, so only those two recycle a sample at the
                // end.
                CryptoSample sample = null;
                int what = message.what;
                if (what == 1) {
                    sample = (CryptoSample) message.obj;
                    int index = sample.index;
                    int size = sample.size;
                    long timeUs = sample.timestampUs;
                    int flags = sample.flags;
                    try {
                        codec.mediaCodec.queueInputBuffer(index, 0, size, timeUs, flags);
                    } catch (RuntimeException e) {
                        AtomicReference pendingError = codec.pendingError;
                        // Stores e only if no error is pending: a failed compareAndSet is retried
                        // while the slot is still null, and the loop stops once another error is
                        // there, so the first error is kept.
                        while (!pendingError.compareAndSet(null, e) && pendingError.get() == null) {}
                    }
                } else if (what == 2) {
                    sample = (CryptoSample) message.obj;
                    int index = sample.index;
                    MediaCodec.CryptoInfo info = sample.cryptoInfo;
                    long timeUs = sample.timestampUs;
                    int flags = sample.flags;
                    try {
                        // Secure queuing holds the shared CodecWrapper.CODEC_LOCK.
                        synchronized (CodecWrapper.CODEC_LOCK) {
                            codec.mediaCodec.queueSecureInputBuffer(index, 0, info, timeUs, flags);
                        }
                    } catch (RuntimeException e) {
                        AtomicReference pendingError = codec.pendingError;
                        while (!pendingError.compareAndSet(null, e) && pendingError.get() == null) {}
                    }
                } else if (what == 3) {
                    // Opens codec.condition once the messages queued ahead of this one have been
                    // handled.
                    codec.condition.open();
                } else if (what == 4) {
                    Bundle parameters = (Bundle) message.obj;
                    try {
                        codec.mediaCodec.setParameters(parameters);
                    } catch (RuntimeException e) {
                        AtomicReference pendingError = codec.pendingError;
                        while (!pendingError.compareAndSet(null, e) && pendingError.get() == null) {}
                    }
                } else {
                    AtomicReference pendingError = codec.pendingError;
                    // An unknown what is recorded as an IllegalStateException whose message is the
                    // what value, so what 7 gives "7".
                    IllegalStateException e = new IllegalStateException(String.valueOf(message.what));
                    while (!pendingError.compareAndSet(null, e) && pendingError.get() == null) {}
                }
                if (sample != null) {
                    // The sample is recycled after success and after failure alike, since the
                    // catch blocks do not return.
                    CodecWrapper.recycle(sample);
                }
                return;
            }
            case 1: {
                // Each message carries a Pair of the request object and its result, which is
                // either response bytes or a Throwable.
                Pair pair = (Pair) message.obj;
                Object sessionRef = pair.first;
                Object candidate = pair.second;
                int what = message.what;
                if (what == 1) {
                    StreamSession streamSession = (StreamSession) this.owner;
                    // Stale responses are ignored: the reference must still be the pending
                    // provisioning request, and the session must be in state 2 or open.
                    if (sessionRef == streamSession.pendingProvisioning
                            && (streamSession.state == 2 || streamSession.isOpen())) {
                        streamSession.pendingProvisioning = null;
                        ProvisioningQueue formatHolder = streamSession.formatHolder;
                        if (candidate instanceof Exception) {
                            // A Throwable delivered as the result fails the holder with false; a
                            // failure while restoring keys below fails it with true.
                            formatHolder.fail((Exception) candidate, false);
                        } else {
                            try {
                                streamSession.drm.restoreKeys((byte[]) candidate);
                            } catch (Exception e) {
                                formatHolder.fail(e, true);
                                return;
                            }
                            formatHolder.pending = null;
                            // The set is copied and then cleared, so the loop walks a snapshot;
                            // each session in it that needsRelease is finished with true.
                            HashSet pendingSessions = (HashSet) formatHolder.pendingSessions;
                            SnapshotList copy = SnapshotList.copyOf(pendingSessions);
                            pendingSessions.clear();
                            IndexedListIterator iterator = copy.listIterator(0);
                            while (iterator.hasNext()) {
                                StreamSession op = (StreamSession) iterator.next();
                                if (op.needsRelease()) {
                                    op.finish(true);
                                }
                            }
                        }
                    }
                } else if (what == 2) {
                    StreamSession streamSession2 = (StreamSession) this.owner;
                    // A key response counts only if it still matches pendingRequest and the
                    // session is open.
                    if (sessionRef == streamSession2.pendingRequest && streamSession2.isOpen()) {
                        streamSession2.pendingRequest = null;
                        if (!(candidate instanceof Exception) && !(candidate instanceof NoSuchMethodError)) {
                            Throwable failure;
                            try {
                                byte[] signature = streamSession2.drm.provideKeyResponse(streamSession2.sessionId, (byte[]) candidate);
                                // keySetId is replaced only when it was already set and the
                                // returned array is non-empty; otherwise it keeps its value.
                                if (streamSession2.keySetId != null && signature != null && signature.length != 0) {
                                    streamSession2.keySetId = signature;
                                }
                                // On success the state becomes 4 and DrmEventAction(3) is
                                // dispatched before returning.
                                streamSession2.state = 4;
                                streamSession2.dispatch(new DrmEventAction(3));
                                return;
                            } catch (Exception e) {
                                failure = e;
                            } catch (NoSuchMethodError e) {
                                failure = e;
                            }
                            // Failures while applying the response pass true, while a Throwable
                            // delivered as the result passes false.
                            streamSession2.fail(failure, true);
                        } else {
                            streamSession2.fail((Throwable) candidate, false);
                        }
                    }
                }
                return;
            }
            case 2: {
                byte[] uuidBytes = (byte[]) message.obj;
                // A null id does nothing.
                if (uuidBytes != null) {
                    Iterator it = ((Stream) this.owner).sessions.iterator();
                    StreamSession session;
                    // prepare is called on each session walked, including the match; if no id
                    // matches, every session is prepared and the method returns.
                    do {
                        if (!it.hasNext()) {
                            return;
                        }
                        session = (StreamSession) it.next();
                        session.prepare();
                    } while (!Arrays.equals(session.sessionId, uuidBytes));
                    // The matched session is finished only for what 2, and only while it is in
                    // state 4.
                    if (message.what != 2 || session.state != 4) {
                        return;
                    }
                    session.finish(false);
                }
                return;
            }
            case 3:
                deliverFrame(message);
                return;
            default: {
                QueuedRequest request = (QueuedRequest) message.obj;
                RequestQueue queue = (RequestQueue) this.owner;
                // Only the queue's current request runs; for it the target is executed and the
                // request then marked complete, and other requests are dropped.
                if (queue.isCurrent(request)) {
                    RequestTarget target = request.target;
                    CertChainCleaner.requireNonNull(target);
                    target.execute();
                    queue.complete(request);
                }
                return;
            }
        }
    }

    /**
     * Fixes type 4, which takes the default branch, for a RequestQueue owner.
     */
    public CodecMessageHandler(Looper looper, RequestQueue owner) {
        super(looper);
        this.type = 4;
        this.owner = owner;
    }
}
