// Stand-in for the proprietary FairPlay codec, which can't be had: it refuses every setup.
package app.core;

public final class FairPlayCodec {
    /** Always null: the setup payload is refused, and fp-setup answers 400. */
    public byte[] processSetup(byte[] body) {
        return null;
    }
}
