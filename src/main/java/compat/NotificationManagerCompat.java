package compat;

import android.app.NotificationManager;
import android.content.Context;

/** Posts notifications through the platform manager; holds the one shared side channel. */
public final class NotificationManagerCompat {
    /**
     * Hold this lock while reading or creating sSideChannelManager, so at most one gets made.
     */
    public static final Object sLock = new Object();
    public static SideChannelManager sSideChannelManager;

    public final NotificationManager mNotificationManager;

    public NotificationManagerCompat(Context context) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
