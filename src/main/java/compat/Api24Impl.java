/*
 * Forwards the API 24 setRemoteInputHistory call and returns the builder; callers must check the
 * SDK level first.
 */
package compat;

import android.app.Notification;

public final class Api24Impl {
    private Api24Impl() {
    }

    public static Notification.Builder setRemoteInputHistory(Notification.Builder builder, CharSequence[] text) {
        return builder.setRemoteInputHistory(text);
    }
}
