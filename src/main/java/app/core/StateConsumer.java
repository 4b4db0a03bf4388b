/*
 * Delivers a player state's current values to listeners: the kind picks which value accept sends,
 * and addListener reports changed state flags.
 */
package app.core;

public final class StateConsumer implements IterationCallback, ListenerEvent {
    public final int kind;
    public final PlayerState owner;

    public StateConsumer(PlayerState player, int kind) {
        this.kind = kind;
        this.owner = player;
    }

    @Override
    public void accept(Object target) {
        int kind = this.kind;
        PlayerListener listener = (PlayerListener) target;
        // Kind 3 sends the state snapshot through onEvents, and every other kind sends the
        // playlist metadata; both are read from owner at delivery time.
        switch (kind) {
            case 3:
                listener.onEvents(this.owner.stateSnapshot);
                return;
            default:
                listener.onPlaylistMetadataChanged(this.owner.playlistMetadata);
                return;
        }
    }

    @Override
    public void addListener(Object target, EventFlags flags) {
        PlayerListener listener = (PlayerListener) target;
        this.owner.getClass();
        listener.onPlayerStateChanged(new PlayerEvents(flags));
    }
}
