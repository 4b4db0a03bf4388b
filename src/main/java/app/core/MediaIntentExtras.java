/*
 * Function1 that writes launch extras into the Intent it receives: media_uri, media_mime_type and
 * media_title from the RequestInfo, media_protocol from the controller's session, and
 * await_initial_seek from the constructor flag. A null Intent is rejected before any extra is
 * written, and the result is Unit.
 */
package app.core;

import android.content.Intent;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MediaIntentExtras implements Function1 {
    public final RequestInfo uriSource;
    public final PlaybackController itemSource;
    public final boolean awaitInitialSeek;

    public MediaIntentExtras(RequestInfo requestInfo, PlaybackController playbackController, boolean z) {
        this.uriSource = requestInfo;
        this.itemSource = playbackController;
        this.awaitInitialSeek = z;
    }

    @Override
    public final Object invoke(Object obj) {
        Intent intent = (Intent) obj;
        MediaUtil.checkParameterNotNull(intent, "$this$dispatch");
        RequestInfo requestInfo = this.uriSource;
        intent.putExtra("media_uri", requestInfo.url);
        intent.putExtra("media_mime_type", requestInfo.mimeType);
        intent.putExtra("media_title", requestInfo.title);
        // Stores the enum constant's name() string, so a reader must look the protocol up by that
        // name.
        intent.putExtra("media_protocol", this.itemSource.session.protocol.name());
        intent.putExtra("await_initial_seek", this.awaitInitialSeek);
        return Unit.INSTANCE;
    }
}
