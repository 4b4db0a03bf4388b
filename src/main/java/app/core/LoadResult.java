package app.core;

/** Outcome of reading one mirror data packet: a DataPacket, Incomplete, Skipped or TimeoutResult. */
public interface LoadResult {
}
