package app.core;

/**
 * Holds the RAOP server once it is built, for the session handlers made before it: their routers
 * need its endpoint.
 */
public final class RaopServerRef {
    public RaopServer raopServer;
}
