/*
 * Forwards two API 29 builder calls, one allowing system-generated contextual actions and one
 * attaching bubble metadata; callers must check the SDK level first.
 */
package compat;

import android.app.Notification;

public final class Api29Impl {
    private Api29Impl() {
    }

    public static Notification.Builder setAllowSystemGeneratedContextualActions(Notification.Builder builder, boolean allowed) {
        return builder.setAllowSystemGeneratedContextualActions(allowed);
    }

    public static Notification.Builder setBubbleMetadata(Notification.Builder builder, Notification.BubbleMetadata data) {
        return builder.setBubbleMetadata(data);
    }
}
