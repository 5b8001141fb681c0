/*
 * Static forwarders to Notification.Builder methods from API 21, covering category, accent color,
 * lock-screen visibility, the public version, sound with audio attributes and people. Each returns
 * the builder it was given, and callers must check the SDK level before calling.
 */
package compat;

import android.app.Notification;
import android.media.AudioAttributes;
import android.net.Uri;

public final class Api21Impl {
    private Api21Impl() {
    }

    public static Notification.Builder setCategory(Notification.Builder builder, String category) {
        return builder.setCategory(category);
    }

    public static Notification.Builder setColor(Notification.Builder builder, int argb) {
        return builder.setColor(argb);
    }

    public static Notification.Builder setVisibility(Notification.Builder builder, int visibility) {
        return builder.setVisibility(visibility);
    }

    public static Notification.Builder setPublicVersion(Notification.Builder builder, Notification n) {
        return builder.setPublicVersion(n);
    }

    /**
     * Suppressed because setSound is deprecated in later releases, where a notification channel
     * carries the sound.
     */
    @SuppressWarnings("deprecation")
    public static Notification.Builder setSound(Notification.Builder builder, Uri sound, AudioAttributes audioAttributes) {
        return builder.setSound(sound, audioAttributes);
    }

    @SuppressWarnings("deprecation")
    public static Notification.Builder addPerson(Notification.Builder builder, String uri) {
        return builder.addPerson(uri);
    }
}
