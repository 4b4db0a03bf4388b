package app.core;

/** How a new AirPlay control client is received. RtspControlServer maps the ordinals: 0 admits, 1 answers 403, 2 is busy. */
public enum Admission {
    ACCEPTED,
    DENIED,
    BUSY
}
