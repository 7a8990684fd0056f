// Stand-in for android.support.v4.media.session.ParcelableVolumeInfo: the five int fields c.java reads.
package android.support.v4.media.session;

public class ParcelableVolumeInfo {
    public int a, b, c, d, e;
}
