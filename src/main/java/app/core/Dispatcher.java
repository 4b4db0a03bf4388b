/*
 * Bundles many unrelated small callbacks into one class: the integer kind fixed at construction
 * picks the branch that most interface methods run. The branches notify player listeners, stop
 * services, load optional extractor classes by reflection, and convert tracks, versions and media
 * entries to and from Bundles. A kind with no matching case in a method falls into that method's
 * default branch, so callers must pair each kind with the interface they call. rankCodec and
 * canHandle ignore the kind.
 */
package app.core;

import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;


public final class Dispatcher implements ListenerEvent, Callback, Converter, BoundsCheck, Releaser, CodecRanker, CallbackSource, ValueCreator {
    /**
     * Read by the switches below; it is final, so one instance keeps one behaviour for its whole
     * life.
     */
    public final int kind;

    public Dispatcher(int kind) {
        this.kind = kind;
    }

    /**
     * This and the next three constructors fix kinds 0, 1, 2 and 28 whatever their arguments are,
     * and none of the arguments is kept.
     */
    public Dispatcher(Context2 context, RegistrationInfo info) {
        this.kind = 0;
    }

    public Dispatcher(Context2 context, int flags) {
        this.kind = 1;
    }

    public Dispatcher(Context2 context, MediaItem3 mediaItem, int flags) {
        this.kind = 2;
    }

    public Dispatcher(int kind, Object target) {
        this.kind = kind;
    }

    public Dispatcher(String name, int first, int second, StreamSpec spec) {
        this.kind = 28;
    }

    @Override
    public void release() {
    }

    @Override
    public void accept(Object target) {
        // Kinds 0 to 2 only cast the target, so a wrong type throws ClassCastException and null
        // throws NullPointerException, but no listener is called; kind 11 reports a release
        // timeout as a player error; any other kind reports a processed seek.
        switch (this.kind) {
            case 0:
                ((ValueHolder) target).getClass();
                return;
            case 1:
                ((ValueHolder) target).getClass();
                return;
            case 2:
                ((ValueHolder) target).getClass();
                return;
            case 11:
                PlayerListener listener = (PlayerListener) target;
                ReleaseTimeoutException timeout = new ReleaseTimeoutException("Player release timed out.");
                listener.onPlayerError(new PlaybackError(2, timeout, 1003));
                return;
            default:
                ((PlayerListener) target).onSeekProcessed();
                return;
        }
    }

    @Override
    public boolean canHandle(int first, int second, int third, int fourth, int fifth) {
        return false;
    }

    @Override
    public void close(Object target) {
        // Kind 3 stops a connection monitor, kind 19 shuts down an executor, and every other kind
        // releases a player, so the target's type must match the kind or the cast throws.
        switch (this.kind) {
            case 3:
                ((ConnectionMonitor) target).stop();
                return;
            case 19:
                ((ExecutorService) target).shutdown();
                return;
            default:
                ((MainThreadPlayer) target).release();
                return;
        }
    }

    @Override
    public int rankCodec(Object target) {
        // Names starting with either prefix rank 1 on every API level; below API 26 the one exact
        // decoder name listed ranks -1; any other name, and that name from API 26 on, ranks 0.
        String name = ((CodecInfo) target).name;
        if (name.startsWith("OMX.google") || name.startsWith("c2.android")) {
            return 1;
        }
        return (Build.VERSION.SDK_INT >= 26 || !name.equals("OMX.MTK.AUDIO.DECODER.RAW")) ? 0 : -1;
    }

    public Constructor getExtractorConstructor() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        Constructor<? extends ContainerExtractor> constructor = null;
        // Kind 4 returns the FLAC extractor's int constructor only when FlacLibrary.isAvailable()
        // returns true, and null otherwise; every other kind returns the MIDI extractor's
        // no-argument constructor. Classes are looked up by name at call time, so a missing module
        // reaches the caller as ClassNotFoundException.
        switch (this.kind) {
            case 4:
                if (Boolean.TRUE.equals(Class.forName("androidx.media3.decoder.flac.FlacLibrary").getMethod("isAvailable", new Class[0]).invoke(null, new Object[0]))) {
                    constructor = Class.forName("androidx.media3.decoder.flac.FlacExtractor").asSubclass(ContainerExtractor.class).getConstructor(Integer.TYPE);
                }
                return constructor;
            default:
                return Class.forName("androidx.media3.decoder.midi.MidiExtractor").asSubclass(ContainerExtractor.class).getConstructor(new Class[0]);
        }
    }

    @Override
    public void deliver(ClientStub clientStub, int value) throws RemoteException {
        // Kinds 24 and 25 only check that the stub is non-null and send nothing; other kinds
        // forward the value, and a RemoteException from the stub passes up to the caller.
        switch (this.kind) {
            case 24:
                clientStub.getClass();
                return;
            case 25:
                clientStub.getClass();
                return;
            default:
                clientStub.sendValue(value);
                return;
        }
    }

    @Override
    public Object create(ObjectSource source, ObjectContext context, int flags) {
        switch (this.kind) {
            case 27:
                source.getClass();
                throw new ClassCastException();
            default:
                source.getClass();
                throw new ClassCastException();
        }
    }

    @Override
    public Object apply(Object input) {
        switch (this.kind) {
            case 7: {
                Track track = (Track) input;
                track.getClass();
                Bundle bundle = new Bundle();
                // Each group becomes its own Bundle in list order, and the list is stored under
                // KEY_GROUPS, so group order is kept.
                ArrayBackedList groups = track.groups;
                ArrayList list = new ArrayList<>(groups.count);
                ListCursor cursor = groups.listIterator(0);
                while (cursor.hasNext()) {
                    list.add(((TrackGroupInfo) cursor.next()).toBundle());
                }
                bundle.putParcelableArrayList(Track.KEY_GROUPS, list);
                return bundle;
            }
            case 10:
                return new Dispatcher2((DecoderInput) input);
            case 13: {
                KeyValue entry = (KeyValue) input;
                // An entry with key "lang" and value "en" gives "lang: en"; a null key or value
                // prints as null.
                return entry.key + ": " + entry.value;
            }
            case 15: {
                PlaybackEngine engine = (PlaybackEngine) input;
                // The engine's thread check runs before currentTracks is read.
                engine.verifyThread();
                Track tracks = engine.currentTracks;
                ArrayFilter filter = new ArrayFilter(1);
                return ReadOnlyList.copyOf(IterableUtil.filter(tracks.groups, filter));
            }
            case 21: {
                Version version = (Version) input;
                version.getClass();
                BaseBundle bundle = new Bundle();
                // Zero components are left out, so version 2.0.5 writes only the major and patch
                // keys; a reader that takes a missing key as 0 gets the same version back.
                int major = version.major;
                if (major != 0) {
                    bundle.putInt(Version.FIELD_MAJOR, major);
                }
                int minor = version.minor;
                if (minor != 0) {
                    bundle.putInt(Version.FIELD_MINOR, minor);
                }
                int patch = version.patch;
                if (patch != 0) {
                    bundle.putInt(Version.FIELD_PATCH, patch);
                }
                return bundle;
            }
            case 22: {
                MediaEntry mediaEntry = (MediaEntry) input;
                mediaEntry.getClass();
                Bundle bundle = new Bundle();
                // The uri is always written, while null strings and a zero width or height are
                // left out; the default branch restores them as null and 0.
                bundle.putParcelable(MediaEntry.FIELD_URI, mediaEntry.uri);
                String title = mediaEntry.title;
                if (title != null) {
                    bundle.putString(MediaEntry.FIELD_TITLE, title);
                }
                String subtitle = mediaEntry.subtitle;
                if (subtitle != null) {
                    bundle.putString(MediaEntry.FIELD_SUBTITLE, subtitle);
                }
                int width = mediaEntry.width;
                if (width != 0) {
                    bundle.putInt(MediaEntry.FIELD_WIDTH, width);
                }
                int height = mediaEntry.height;
                if (height != 0) {
                    bundle.putInt(MediaEntry.FIELD_HEIGHT, height);
                }
                String mimeType = mediaEntry.mimeType;
                if (mimeType != null) {
                    bundle.putString(MediaEntry.FIELD_MIME_TYPE, mimeType);
                }
                String token = mediaEntry.token;
                if (token != null) {
                    bundle.putString(MediaEntry.FIELD_TOKEN, token);
                }
                return bundle;
            }
            default: {
                Bundle bundle = (Bundle) input;
                // Reverses kind 22: the uri is required, and the getClass call on the next line
                // throws NullPointerException when the Bundle has none; every other field falls
                // back to null or 0.
                Uri uri = (Uri) bundle.getParcelable(MediaEntry.FIELD_URI);
                uri.getClass();
                String title = bundle.getString(MediaEntry.FIELD_TITLE);
                String subtitle = bundle.getString(MediaEntry.FIELD_SUBTITLE);
                int width = bundle.getInt(MediaEntry.FIELD_WIDTH, 0);
                int height = bundle.getInt(MediaEntry.FIELD_HEIGHT, 0);
                String mimeType = bundle.getString(MediaEntry.FIELD_MIME_TYPE);
                String token = bundle.getString(MediaEntry.FIELD_TOKEN);
                MediaEntryBuilder builder = new MediaEntryBuilder();
                builder.uri = uri;
                // Only the title goes through TextUtil.normalize; the other strings go into the
                // builder as read.
                builder.title = TextUtil.normalize(title);
                builder.subtitle = subtitle;
                builder.width = width;
                builder.height = height;
                builder.mimeType = mimeType;
                builder.token = token;
                return new MediaEntry(builder);
            }
        }
    }
}
