/*
 * Carries one PlaybackParameters value to players. accept reports it to a PlayerListener through
 * onCuesChanged. attach stores it on a MainThreadPlayer's wrapped player and raises listener event
 * 15.
 */
package app.core;

public final class ListenerBinder implements ListenerEvent, Callback {
  public final PlaybackParameters listener;

  public ListenerBinder(PlaybackParameters listener) {
    this.listener = listener;
  }

  @Override
  public void accept(Object player) {
    PlayerListener l = (PlayerListener) player;
    l.onCuesChanged(this.listener);
  }

  @Override
  public void attach(Object target) {
    MainThreadPlayer controller = (MainThreadPlayer) target;
    PlaybackParameters param = this.listener;
    // Both the looper check and the thread check run before the player's parameters are read or
    // replaced.
    controller.checkLooper();
    Player player = controller.wrappedPlayer;
    player.checkThread();
    // Listeners are only notified when the parameters change
    if (!param.equals(player.playbackParameters)) {
      player.playbackParameters = param;
      StateConsumer event = new StateConsumer(player, 4);
      player.listeners.sendEvent(15, event);
    }
  }
}
