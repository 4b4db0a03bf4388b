package app.core;

/** The PCM sequence number the receiver expects next. */
public final class ExpectedSequence {
    public final int next;

    public ExpectedSequence(int next) {
        this.next = next;
    }
}
