// Stand-in for android.support.v4.media.MediaMetadataCompat: wraps a framework MediaMetadata.
package android.support.v4.media;

public class MediaMetadataCompat {
    private final Object a;

    private MediaMetadataCompat(Object metadata) { a = metadata; }

    /**
     * Stores it; library also copies keys.
     */
    public static MediaMetadataCompat a(Object metadata) {
        return metadata == null ? null : new MediaMetadataCompat(metadata);
    }
}
