package app.core;

/**
 * An {@link Action} that passes its three values on to the wrapped player of a
 * {@link MainThreadPlayer}.
 */
public final class Configurator implements Action {

    public final int one;

    public final int two;

    public final int three;

    public Configurator(int i, int i2, int i3) {

        this.one = i;
        this.two = i2;
        this.three = i3;

    }

    @Override
    public final void configure(Object obj) {

        MainThreadPlayer player = (MainThreadPlayer) obj;

        int one = this.one;
        int two = this.two;
        int three = this.three;

        // The player's looper check runs before the call is passed on.
        player.checkLooper();

        player.wrappedPlayer.configureRenderer(one, two, three);
    }

}
