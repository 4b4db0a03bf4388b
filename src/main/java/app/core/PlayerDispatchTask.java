/*
 * Runs a player callback by posting one event through the owner's engine dispatcher. Kind 0
 * dispatches event 1031 with a TypedAction of type 28, and every other kind dispatches 1032 with
 * type 26. Each action carries the AudioConfig and a fresh dispatch session.
 */
package app.core;

public final class PlayerDispatchTask implements Runnable {
    public final int kind;
    public final PlayerHolder owner;
    public final AudioConfig callback;

    public PlayerDispatchTask(PlayerHolder playerHolder, AudioConfig audioConfig, int kind) {
        this.kind = kind;
        this.owner = playerHolder;
        this.callback = audioConfig;
    }

    @Override
    public final void run() {
        AudioConfig audioConfig = this.callback;
        PlayerHolder playerHolder = this.owner;
        int kind = this.kind;
        // Dereferences the owner, so a null owner fails here with a NullPointerException before
        // any session is opened.
        playerHolder.getClass();
        switch (kind) {
            case 0: {
                String tag = Constants.tag;
                EventDispatcher dispatcher = playerHolder.host.engine.dispatcher;
                // Each run opens its own session, and the same session is passed both to dispatch
                // and to the action.
                DispatchSession context = dispatcher.newContext();
                dispatcher.dispatch(context, 1031, new TypedAction(context, audioConfig, 28));
                return;
            }
            default: {
                String tag = Constants.tag;
                EventDispatcher dispatcher = playerHolder.host.engine.dispatcher;
                DispatchSession context = dispatcher.newContext();
                dispatcher.dispatch(context, 1032, new TypedAction(context, audioConfig, 26));
                return;
            }
        }
    }
}
