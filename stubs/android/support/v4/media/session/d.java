// Stand-in for obfuscated android.support.v4.media.session.d: volume/playback info values.
package android.support.v4.media.session;

public class d {
    public final int a, b, c, d, e;

    public d(int type, int flags, int controlType, int max, int current) {
        a = type; b = flags; c = controlType; d = max; e = current;
    }
}
