/*
 * Holds one notification with its id and target package, queued for the side channel.
 */
package compat;

import android.app.Notification;

/** A notification to hand to the side channel. */
public final class NotifyTask {
    final String packageName;
    final int id;
    final Notification notif;

    public NotifyTask(String packageName, int id, Notification notif) {
        this.packageName = packageName;
        this.id = id;
        this.notif = notif;
    }

    /**
     * Leaves the notification out, so SideChannelManager's log line shows only package and id.
     */
    @Override
    public String toString() {
        return "NotifyTask[packageName:" + packageName + ", id:" + id + "]";
    }
}
