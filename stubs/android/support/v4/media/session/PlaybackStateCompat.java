// Stand-in for android.support.v4.media.session.PlaybackStateCompat: wraps a framework PlaybackState.
package android.support.v4.media.session;

public class PlaybackStateCompat {
    private final Object a;

    private PlaybackStateCompat(Object state) { a = state; }

    /**
     * Stores it; library also reads fields.
     */
    public static PlaybackStateCompat a(Object state) {
        return state == null ? null : new PlaybackStateCompat(state);
    }
}
