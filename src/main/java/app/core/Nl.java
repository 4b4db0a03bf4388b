package app.core;

final class BuiltMediaEntry extends MediaEntry {

    /**
     * @param builder 데이터 출처.
     */
    public BuiltMediaEntry(MediaEntryBuilder builder) {
        super(builder);
    }
}
