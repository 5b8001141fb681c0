/*
 * Thin static forwarders to Notification.Builder setters that the platform added in API 20,
 * covering local-only, group, sort key and group summary; each returns the builder it was given,
 * so calls chain, and callers must check the SDK level first.
 */
package compat;

import android.app.Notification;

public final class Api20Impl {
    private Api20Impl() {
    }

    public static Notification.Builder setLocalOnly(Notification.Builder builder, boolean localOnly) {
        return builder.setLocalOnly(localOnly);
    }

    public static Notification.Builder setGroup(Notification.Builder builder, String groupKey) {
        return builder.setGroup(groupKey);
    }

    public static Notification.Builder setSortKey(Notification.Builder builder, String sortKey) {
        return builder.setSortKey(sortKey);
    }

    public static Notification.Builder setGroupSummary(Notification.Builder builder, boolean isGroupSummary) {
        return builder.setGroupSummary(isGroupSummary);
    }
}
