// Stand-in for obfuscated android.support.v4.media.session.a_2: a_3 is the legacy controller-callback base c.c_2 extends.
package android.support.v4.media.session;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import java.util.List;

public interface a_2 {
    abstract class a_3 {
        public abstract void a();
        public abstract void a(int x);
        public abstract void a(Bundle extras);
        public abstract void a(MediaMetadataCompat metadata);
        public abstract void a(ParcelableVolumeInfo info);
        public abstract void a(PlaybackStateCompat state);
        public abstract void a(CharSequence title);
        public abstract void a(String event, Bundle extras);
        public abstract void a(List<MediaSessionCompat$QueueItem> queue);
        public abstract void a(boolean x);
        public abstract void b(int x);
        public abstract void b(boolean x);
    }
}
