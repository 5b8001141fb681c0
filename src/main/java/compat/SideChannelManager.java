package compat;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

/**
 * Takes notifications meant for side-channel listeners on its own thread. Those listeners are
 * other apps on a device; with none here, a task is only logged.
 */
public final class SideChannelManager implements Handler.Callback {
    public static final int MSG_QUEUE_TASK = 0;

    public final Handler mHandler;

    public SideChannelManager(Context context) {
        // Messages are handled on this thread, not the caller's, so queuing a task never waits on
        // handling.
        HandlerThread thread = new HandlerThread("NotificationManagerCompat");
        thread.start();
        mHandler = new Handler(thread.getLooper(), this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what != MSG_QUEUE_TASK) {
            // Returning false lets the Handler pass the message on to its own handleMessage.
            return false;
        }
        Log.d("NotifManCompat", "side channel task " + msg.obj);
        return true;
    }
}
