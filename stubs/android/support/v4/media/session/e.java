// Stand-in for obfuscated android.support.v4.media.session.e: adapts framework MediaController.Callback events to a_2.
package android.support.v4.media.session;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import java.util.List;

public class e {
    public interface a_2 {
        void a();
        void a(String event, Bundle extras);
        void a(Object state);
        void b(Object metadata);
        void a(List<?> queue);
        void a(CharSequence title);
        void a(Bundle extras);
        void a(int type, int flags, int controlType, int max, int current);
    }

    public static MediaController.Callback a(final a_2 cb) {
        return new MediaController.Callback() {
            @Override public void onSessionDestroyed() { cb.a(); }
            @Override public void onSessionEvent(String ev, Bundle x) { cb.a(ev, x); }
            @Override public void onPlaybackStateChanged(PlaybackState s) { cb.a(s); }
            @Override public void onMetadataChanged(MediaMetadata m) { cb.b(m); }
            @Override public void onQueueChanged(List<MediaSession.QueueItem> q) { cb.a(q); }
            @Override public void onQueueTitleChanged(CharSequence t) { cb.a(t); }
            @Override public void onExtrasChanged(Bundle x) { cb.a(x); }
            @Override public void onAudioInfoChanged(MediaController.PlaybackInfo i) {
                // Passes the audio attributes' flags second, where the support library's proxy
                // passes a legacy stream type.
                cb.a(i.getPlaybackType(), i.getAudioAttributes().getFlags(), i.getVolumeControl(),
                        i.getMaxVolume(), i.getCurrentVolume());
            }
        };
    }
}
