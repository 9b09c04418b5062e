package com.prinolix.cmx.android.utility;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers messages on the main thread, in order. While in background the messages wait and are delivered when
 * the queue comes back to foreground.
 */
public abstract class MessagesQueue {

    private final List<Message> pending = new ArrayList<Message>();

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            MessagesQueue.this.handleMessage(msg);
        }
    };

    private boolean inBackground;

    protected abstract void handleMessage(Message msg);

    /**
     * Queues a copy of the message: the caller may pass the one being dispatched.
     */
    public synchronized void sendMessage(final Message msg) {
        final Message copy = Message.obtain(msg);
        if (inBackground) {
            pending.add(copy);
        } else {
            handler.sendMessage(copy);
        }
    }

    public synchronized void setInBackground(final boolean inBackground) {
        this.inBackground = inBackground;
        if (!inBackground) {
            for (final Message msg : pending) {
                handler.sendMessage(msg);
            }
            pending.clear();
        }
    }
}
