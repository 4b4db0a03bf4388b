/*
 * An Action that, on each applyConfiguration call, sets the owner player's volume controller to
 * mode 2 and then level 22. It ignores the request and timeline.
 */
package app.core;

public final class ConfigurationStep implements Action {
    public final PlaybackOwner owner;

    public ConfigurationStep(PlaybackOwner playbackOwner) {
        this.owner = playbackOwner;
    }

    @Override // app.core.Action
    public void applyConfiguration(MediaRequest mediaRequest, Timeline2 timeline2) {
        VolumeController volumeController = this.owner.player.volumeController;
        volumeController.setMode(2);
        volumeController.setLevel(22);
    }
}
