// Stand-in for the support library's notification builder: collects what the caller sets and
// builds the framework Notification from it. The caller may set sound and audioStreamType on n.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class bb {
    public Notification n = new Notification();
    private final Notification.Builder builder;

    public bb(Context context, String channelId) {
        builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
    }

    public bb a(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    public bb a(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    public bb b(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    public bb b(int priority) {
        builder.setPriority(priority);
        return this;
    }

    public bb c(CharSequence ticker) {
        builder.setTicker(ticker);
        return this;
    }

    public bb a(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
        return this;
    }

    public bb a(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    public bb a(ba style) {
        builder.setStyle(new Notification.BigTextStyle().bigText(style.text));
        return this;
    }

    @SuppressWarnings("deprecation")
    public Notification a() {
        Notification notification = builder.build();
        notification.sound = n.sound;
        notification.audioStreamType = n.audioStreamType;
        return notification;
    }
}
