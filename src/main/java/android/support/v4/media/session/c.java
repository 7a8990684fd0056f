/*
 * An abstract callback base whose empty methods subclasses override to receive session events: a
 * custom event with extras, playback state, metadata, queue, title, volume values, extras, and a
 * no-argument hook that binder death also triggers. Two nested forwarders hold the callback only
 * through a WeakReference, so they never keep it alive. b_2 converts raw objects into compat types
 * and calls the callback directly, while c_2 turns each event into a numbered Message for the
 * handler field a. The constructor picks one forwarder by API level and keeps it in c, the object
 * that is registered with a session controller.
 */
package android.support.v4.media.session;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class c implements IBinder.DeathRecipient {
    /**
     * When set, b_2 drops playback-state updates and passes custom events only on API 23 or later.
     */
    boolean b;
    /**
     * Handler that c_2-routed messages go to; while it is null, a(int, Object, Bundle) discards
     * every message.
     */
    a_2 a;
    /**
     * The forwarder built by the constructor: a framework MediaController.Callback on API 21 and
     * above, else a c_2.
     */
    final Object c;
    public void a(String event, Bundle extras) {
    }
    public void a(PlaybackStateCompat state) {
    }
    public void a(MediaMetadataCompat metadata) {
    }
    public void a(List<MediaSessionCompat$QueueItem> queue) {
    }
    public void a(CharSequence title) {
    }
    /**
     * Runs when the watched binder's process dies and routes to the same no-argument hook that
     * b_2.a() calls, so subclasses handle both cases in one place.
     */
    @Override
    public void binderDied() {
        a();
    }

    public void a() {
    }
    /**
     * Forwarder used on API 21 and above; every method looks up the callback first and does
     * nothing once it has been collected.
     */
    private static class b_2
            implements e.a_2
    {
        private final WeakReference<c> a;
        @Override
        public void a() {
            c callback = a.get();
            if (callback != null) {
                callback.a();
            }
        }
        @Override
        public void a(int type, int flags, int controlType, int max, int current) {
            c callback = a.get();
            if (callback != null) {
                callback.a(new d(type, flags, controlType, max, current));
            }
        }
        @Override
        public void a(Bundle extras) {
            c callback = a.get();
            if (callback != null) {
                callback.a(extras);
            }
        }
        @Override
        public void a(CharSequence title) {
            c callback = a.get();
            if (callback != null) {
                callback.a(title);
            }
        }
        /**
         * x is converted by PlaybackStateCompat.a only when the callback exists and b is false, so
         * no conversion work is done otherwise.
         */
        @Override
        public void a(Object x) {
            c callback = a.get();
            if (callback != null && !callback.b) {
                callback.a(PlaybackStateCompat.a(x));
            }
        }
        @Override
        public void a(String event, Bundle extras) {
            c callback = a.get();
            // Events pass when b is false, and on API 23 or later they pass whatever b holds.
            if (callback != null && (!callback.b || Build.VERSION.SDK_INT >= 23)) {
                callback.a(event, extras);
            }
        }
        @Override
        public void a(List<?> queue) {
            c callback = a.get();
            if (callback != null) {
                callback.a(MediaSessionCompat$QueueItem.a(queue));
            }
        }
        @Override
        public void b(Object x) {
            c callback = a.get();
            if (callback != null) {
                callback.a(MediaMetadataCompat.a(x));
            }
        }
        b_2(c callback) {
            super();
            a = new WeakReference<>(callback);
        }
    }

    /**
     * Forwarder for older API levels that posts message codes instead of calling the callback: 1
     * event with extras as data, 2 playback state, 3 metadata, 4 volume, 5 queue, 6 title, 7
     * extras, 8 no-argument, 9 and 12 int values, 10 and 11 boolean values.
     */
    static class c_2
            extends android.support.v4.media.session.a_2.a_3
    {
        private final WeakReference<c> a;
        @Override
        public void a() {
            c callback = a.get();
            if (callback != null) {
                callback.a(8, null, null);
            }
        }
        @Override
        public void a(int x) {
            c callback = a.get();
            if (callback != null) {
                callback.a(12, Integer.valueOf(x), null);
            }
        }
        @Override
        public void a(Bundle x) {
            c callback = a.get();
            if (callback != null) {
                callback.a(7, x, null);
            }
        }
        @Override
        public void a(MediaMetadataCompat x) {
            c callback = a.get();
            if (callback != null) {
                callback.a(3, x, null);
            }
        }
        @Override
        public void a(ParcelableVolumeInfo info) {
            c callback = a.get();
            if (callback != null) {
                // A null info gives a null payload rather than an exception, so message 4 may
                // carry null.
                d local = info != null
                        ? new d(info.a, info.b, info.c, info.d, info.e)
                        : null;
                callback.a(4, local, null);
            }
        }
        @Override
        public void a(PlaybackStateCompat x) {
            c callback = a.get();
            if (callback != null) {
                callback.a(2, x, null);
            }
        }
        @Override
        public void a(CharSequence x) {
            c callback = a.get();
            if (callback != null) {
                callback.a(6, x, null);
            }
        }
        @Override
        public void a(String x, Bundle y) {
            c callback = a.get();
            if (callback != null) {
                callback.a(1, x, y);
            }
        }
        @Override
        public void a(List<MediaSessionCompat$QueueItem> x) {
            c callback = a.get();
            if (callback != null) {
                callback.a(5, x, null);
            }
        }
        @Override
        public void a(boolean x) {
            c callback = a.get();
            if (callback != null) {
                callback.a(10, Boolean.valueOf(x), null);
            }
        }
        @Override
        public void b(int x) {
            c callback = a.get();
            if (callback != null) {
                callback.a(9, Integer.valueOf(x), null);
            }
        }
        @Override
        public void b(boolean x) {
            c callback = a.get();
            if (callback != null) {
                callback.a(11, Boolean.valueOf(x), null);
            }
        }
        c_2(c callback) {
            super();
            a = new WeakReference<>(callback);
        }
    }

    /**
     * obtainMessage binds the message to handler a, so sendToTarget delivers it on that handler's
     * thread; only code 1 supplies a data bundle, and the rest pass null.
     */
    void a(int what, Object obj, Bundle data) {
        if (a != null) {
            Message msg = a.obtainMessage(what, obj);
            msg.setData(data);
            msg.sendToTarget();
        }

    }

    private class a_2 extends Handler {

    }

    public void a(final d info) {
    }
    public void a(Bundle extras) {
    }
    /**
     * On API 21 and above the b_2 forwarder is handed to e.a; below that a c_2 is built instead.
     * Either result is kept in c.
     */
    public c() {
        if (Build.VERSION.SDK_INT >= 21) {
            b_2 proxy = new b_2(this);
            c = e.a(proxy);
        }
        else {
            c = new c_2(this);
        }

    }
}
