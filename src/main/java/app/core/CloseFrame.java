/*
 * Writes a close frame by passing the code 8 with a null payload to the writer.
 */
package app.core;

public final class CloseFrame extends Frame {

    @Override
    public final void write(FrameWriter writer) {
        writer.writeFrame(8, null);
    }
}
