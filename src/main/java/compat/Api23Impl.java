/*
 * Forwards the API 23 setLargeIcon overload that takes an Icon; callers must check the SDK level
 * first.
 */
package compat;

import android.app.Notification;
import android.graphics.drawable.Icon;

public final class Api23Impl {
    private Api23Impl() {
    }

    public static Notification.Builder setLargeIcon(Notification.Builder builder, Icon icon) {
        return builder.setLargeIcon(icon);
    }
}
