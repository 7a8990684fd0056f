// Stand-in for android.support.v4.media.session.MediaSessionCompat$QueueItem (top level: c.java names it with the $):
// wraps framework queue items.
package android.support.v4.media.session;

import java.util.ArrayList;
import java.util.List;

public class MediaSessionCompat$QueueItem {
    private final Object a;

    private MediaSessionCompat$QueueItem(Object item) { a = item; }

    public static List<MediaSessionCompat$QueueItem> a(List<?> items) {
        if (items == null) return null;
        List<MediaSessionCompat$QueueItem> r = new ArrayList<>(items.size());
        for (Object o : items) r.add(new MediaSessionCompat$QueueItem(o));
        return r;
    }
}
