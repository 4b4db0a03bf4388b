package app.core;

/**
 * Where a running RAOP server listens: the RTSP port, and the UDP ports for audio data (b) and
 * audio control (c).
 */
public final class RaopEndpoint {
    public final int port;
    public final int b;
    public final int c;

    public RaopEndpoint(int port, int dataPort, int controlPort) {
        this.port = port;
        this.b = dataPort;
        this.c = controlPort;
    }
}
