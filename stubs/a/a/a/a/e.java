// Stand-in for obfuscated a.a.a.a.e: nested b_2 is the notification builder, delegating to NotificationCompat.Builder.
package a.a.a.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

public class e {
    public static class b_2 {
        private final NotificationCompat.Builder n;
        public b_2(Context c, String channelId) { n = new NotificationCompat.Builder(c, channelId); }
        public void c(int icon) { n.setSmallIcon(icon); }
        public void b(CharSequence t) { n.setContentTitle(t); }
        public void a(CharSequence t) { n.setContentText(t); }
        public void a(int d) { n.setDefaults(d); }
        public void b(int p) { n.setPriority(p); }
        public void a(boolean v) { n.setAutoCancel(v); }
        public void a(PendingIntent i) { n.setContentIntent(i); }
        public void b(boolean v) { n.setOngoing(v); }
        public void c(boolean v) { n.setOnlyAlertOnce(v); }
        public Notification a() { return n.build(); }
    }
}
