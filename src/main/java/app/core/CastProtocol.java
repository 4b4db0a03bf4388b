package app.core;

/**
 * Kinds of cast protocol. The constants carry no data.
 */
public enum CastProtocol {
    AIRPLAY,
    RAOP,
    DLNA,
    CAST,
    MIRACAST,
    WINDOWS,
    BROWSER;

    CastProtocol() {
    }

}
