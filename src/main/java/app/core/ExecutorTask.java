package app.core;

/**
 * Runs on the mirror decode thread. Kind 2: the mirror session ended, the decoder and the cached
 * frames go. Kind 3: the surface went, the decoder goes. Kind 4: a surface arrived, a decoder is
 * configured if a codec configuration is known.
 */
public final class ExecutorTask implements Runnable {
    public final int kind;

    public ExecutorTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2:
                MirrorPlayback.releaseDecoder();
                MirrorPlayback.gopCache.reset();
                MirrorPlayback.firstFrameSeen.set(false);
                return;
            case 3:
                MirrorPlayback.releaseDecoder();
                return;
            default:
                MirrorPlayback.tryConfigureDecoder();
                return;
        }
    }
}
