package app.core;

import com.ralsatro.receiver.service.ReceiverService;
import kotlin.jvm.functions.Function0;

/**
 * Carries out an AirPlay sender's commands: media commands go to its PlaybackController, photos to
 * ImageDisplayActivity under the image session id.
 */
public final class ImageController implements EventSink {
    public final ReceiverService service;
    public final PlaybackController controller;
    public final String imageSessionId;
    /** Gives the sender's CastingSource as it stands now (its identity may be verified later). */
    public final Function0 sourceSupplier;
    public final ActionHandler actionHandler;

    public ImageController(ReceiverService service, PlaybackController controller, String imageSessionId, Function0 sourceSupplier, ActionHandler actionHandler) {
        this.service = service;
        this.controller = controller;
        this.imageSessionId = imageSessionId;
        this.sourceSupplier = sourceSupplier;
        this.actionHandler = actionHandler;
    }

    @Override
    public final void onEvent(AirPlayEvent event) {
        if (event instanceof PlayEvent) {
            // Start-Position is a fraction of a duration not known before loading, so loading
            // starts at the beginning.
            controller.setSource((CastingSource) sourceSupplier.invoke());
            RequestResult result = controller.startPlayback(((PlayEvent) event).url, null);
            AppLogger.info("AirPlayMedia", "Play request " + result);
        } else if (event instanceof StopEvent) {
            controller.stop();
            SessionRegistry.INSTANCE.remove(imageSessionId);
        } else if (event instanceof ScrubEvent) {
            controller.seek((long) ((ScrubEvent) event).position);
        } else if (event instanceof RateEvent) {
            if (((RateEvent) event).rate == 0.0d) {
                controller.pause();
            } else {
                controller.play();
            }
        } else if (event instanceof PhotoEvent) {
            // Runs only while the receiver's gates are open.
            actionHandler.invoke(new SessionTask(imageSessionId, service, ((PhotoEvent) event).data, 1));
        }
    }
}
