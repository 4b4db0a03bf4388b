/*
 * Callback object whose behaviour is chosen by the integer kind fixed at construction. apply reads
 * fields or builds a list from its argument, release runs one player or codec operation, and
 * create answers a session command. hasFourCc ignores kind and relies on its own first argument.
 * notifyList gives the same result for every kind, and onEvent does nothing. Arguments are cast to
 * the type each kind expects, so passing the wrong object type for a kind throws
 * ClassCastException.
 */
package app.core;

import java.util.List;

public final class CallbackDispatcher implements SampleSink, ValueCreator, ResultFunction, FourCcMatcher, ListNotifier, EventSink {
    /**
     * Selects the branch taken in apply, release and create; it never changes after construction.
     */
    public final int kind;

    public CallbackDispatcher(int i) {
        this.kind = i;
    }

    @Override
    public boolean hasFourCc(int i, int i2, int i3, int i4, int i5) {
        // True when i2, i3 and i4 match one of two fixed triples and i5 matches that triple's
        // fourth value; i == 2 waives the i5 check. Example: (2, 67, 79, 77, 0) returns true,
        // while (0, 67, 79, 77, 0) returns false.
        if ((i2 != 67 || i3 != 79 || i4 != 77 || (i5 != 77 && i != 2)) && (i2 != 77 || i3 != 76 || i4 != 76 || (i5 != 84 && i != 2))) {
            return false;
        }
        return true;
    }

    @Override
    public void onEvent(AirPlayEvent event) {
    }

    @Override
    public Object apply(Object obj) {
        // Kinds 23 and 24 return fields b and c of a SampleRun. Kind 25 passes the TrackSource's
        // track set b, with an ArrayFilter(1), through ArrayUtils.W and wraps the outcome with
        // ImmutableLists.k. Any other kind returns the argument cast to Item.
        switch (this.kind) {
            case 23:
                return ((SampleRun) obj).b;
            case 24:
                return ((SampleRun) obj).c;
            case 25:
                TrackSet trackSet = ((TrackSource) obj).f();
                ArrayFilter arrayFilter = new ArrayFilter(1);
                return ImmutableLists.k(ArrayUtils.W(trackSet.b, arrayFilter));
            default:
                return (Item) obj;
        }
    }

    @Override
    public void release(Object obj) {
        // Kinds 1 and 11 behave identically. The explicitly listed codec cases and every unlisted
        // kind, such as 10 or 12, all fall to default and release the CodecWrapper2's b.
        switch (this.kind) {
            case 0:
                ((MainThreadPlayer) obj).seekToPrevious();
                return;
            case 1:
                // checkLooper runs before wrappedPlayer is touched, here and in kinds 11 and 19.
                MainThreadPlayer mainThreadPlayer = (MainThreadPlayer) obj;
                mainThreadPlayer.checkLooper();
                mainThreadPlayer.wrappedPlayer.U0();
                return;
            case 2:
                ((MainThreadPlayer) obj).R();
                return;
            case 3:
            case 6:
            case 9:
            case 13:
            case 15:
            case 18:
            case 20:
            default:
                ((CodecWrapper2) obj).b.release();
                return;
            case 4:
                ((MainThreadPlayer) obj).V();
                return;
            case 5:
                ((MainThreadPlayer) obj).previous();
                return;
            case 7:
                ((MainThreadPlayer) obj).M();
                return;
            case 8:
                ((MainThreadPlayer) obj).J();
                return;
            case 11:
                MainThreadPlayer mainThreadPlayer2 = (MainThreadPlayer) obj;
                mainThreadPlayer2.checkLooper();
                mainThreadPlayer2.wrappedPlayer.U0();
                return;
            case 14:
                ((MainThreadPlayer) obj).release();
                return;
            case 16:
                ((MainThreadPlayer) obj).c();
                return;
            case 17:
                ((MainThreadPlayer) obj).X();
                return;
            case 19:
                MainThreadPlayer mainThreadPlayer3 = (MainThreadPlayer) obj;
                mainThreadPlayer3.checkLooper();
                mainThreadPlayer3.wrappedPlayer.f0();
                return;
        }
    }

    @Override
    public Object create(SessionCommandHost host, ExtractorInput2 extractorInput2, int i) {
        // For kinds 6, 13, 15, 18 and 20, getClass throws NullPointerException on a null host;
        // otherwise ClassCastException is thrown unconditionally.
        switch (this.kind) {
            case 3:
                return host.o(extractorInput2);
            case 6:
                host.getClass();
                throw new ClassCastException();
            case 9:
                // Kind 9 and the default both pass the input to host.t, null-check host.e, and
                // answer with a CommandResult carrying -6.
                host.t(extractorInput2);
                host.e.getClass();
                return MediaHelper.ofNullable(new CommandResult(-6));
            case 13:
                host.getClass();
                throw new ClassCastException();
            case 15:
                host.getClass();
                throw new ClassCastException();
            case 18:
                host.getClass();
                throw new ClassCastException();
            case 20:
                host.getClass();
                throw new ClassCastException();
            default:
                host.t(extractorInput2);
                host.e.getClass();
                return MediaHelper.ofNullable(new CommandResult(-6));
        }
    }

    @Override
    public void notifyList(MainThreadPlayer mainThreadPlayer, ExtractorInput2 extractorInput2, List list) {
        // Both branches call addMediaItem, so the result is the same for every kind.
        switch (this.kind) {
            case 10:
                mainThreadPlayer.addMediaItem(list);
                return;
            default:
                mainThreadPlayer.addMediaItem(list);
                return;
        }
    }

    /**
     * The extra constructor arguments are not stored; only kind is kept.
     */
    public CallbackDispatcher(int i, Object obj) {
        this.kind = i;
    }

    public CallbackDispatcher(Object obj, Object obj2, int i) {
        this.kind = i;
    }

    /**
     * Ignores all of its arguments and always sets kind 13.
     */
    public CallbackDispatcher(String str, int i, int i2, SessionSpec sessionSpec) {
        this.kind = 13;
    }
}
