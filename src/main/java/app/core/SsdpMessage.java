package app.core;

/** An M-SEARCH request received on the SSDP socket; only its search target (ST) is used. */
public final class SsdpMessage {
    public final String searchTarget;

    public SsdpMessage(String searchTarget) {
        this.searchTarget = searchTarget;
    }
}
