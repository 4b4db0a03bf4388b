/*
 * Drives a SimpleDecoder on its own named thread, calling j() repeatedly until it returns false.
 */
package app.core;

public final class DecoderThread extends Thread {
    public final SimpleDecoder decoder;

    public DecoderThread(SimpleDecoder simpleDecoder) {
        super("ExoPlayer:SimpleDecoder");
        this.decoder = simpleDecoder;
    }

    @Override
    public final void run() {
        SimpleDecoder simpleDecoder = this.decoder;
        try {
            while (simpleDecoder.j()) {
            }
        } catch (InterruptedException e) {
            // An interrupt ends the thread with an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
