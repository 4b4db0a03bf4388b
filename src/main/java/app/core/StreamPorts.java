package app.core;

/**
 * The ports a SETUP reply hands the sender: mirror data, control and event ports, the timing
 * port, and the audio data and control ports.
 */
public final class StreamPorts {
    public final int mirrorDataPort;
    public final int mirrorControlPort;
    public final int eventPort;
    public final int timingPort;
    public final int audioDataPort;
    public final int audioControlPort;

    public StreamPorts(int mirrorDataPort, int mirrorControlPort, int eventPort, int timingPort, int audioDataPort, int audioControlPort) {
        this.mirrorDataPort = mirrorDataPort;
        this.mirrorControlPort = mirrorControlPort;
        this.eventPort = eventPort;
        this.timingPort = timingPort;
        this.audioDataPort = audioDataPort;
        this.audioControlPort = audioControlPort;
    }
}
