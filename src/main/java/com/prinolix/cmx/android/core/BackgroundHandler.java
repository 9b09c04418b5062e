/*
 * Process-wide singleton that owns one named HandlerThread and a Handler on its looper, and
 * forwards every message to the BackgroundProcessor currently attached. getInstance creates and
 * starts it on first use, and start builds the thread and handler only when they are missing. A
 * message that arrives with no processor attached is logged and answered with false. sendMessage
 * and sendMessageAtFrontOfQueue post through whatever handler is current, and stop clears that
 * handler.
 */
package com.prinolix.cmx.android.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.prinolix.cmx.android.logging.LLog;

public final class BackgroundHandler {

    private static final String THREAD_NAME = "BackgroundHandler";

    private Handler handler;
    private BackgroundProcessor backgroundProcessor = null;

    private final HandlerThread handlerThread;
    private static BackgroundHandler instance;

    /**
     * Only builds the thread; start must run before a handler exists to post to.
     */
    protected BackgroundHandler() {
        handlerThread = new HandlerThread(THREAD_NAME);
    }

    /**
     * Returns the processor's result, or false when none is attached. It runs on the background
     * thread and reads the processor through the synchronized getter.
     */
    private boolean handleMessage(final Message msg) {
        BackgroundProcessor processor = getBackgroundProcessor();
        if (processor != null) {
            return processor.handleMessage(msg);
        } else {
            LLog.w("LYNX-ASSERT", "BackgroundHandler - handleMessage called, but no background processor attached msg=" + msg.what);
        }
        return false;
    }

    public static synchronized BackgroundHandler getInstance() {
        if (instance == null) {
            instance = new BackgroundHandler();
            instance.start();
        }
        return instance;
    }

    /**
     * Can be called at any time; later messages go to the new processor, and null detaches so
     * later messages are only logged.
     */
    public synchronized void attachBackgroundProcessor(BackgroundProcessor backgroundProcessor) {
        synchronized (BackgroundHandler.instance) {
            this.backgroundProcessor = backgroundProcessor;
        }
    }

    private synchronized BackgroundProcessor getBackgroundProcessor() {
        synchronized (BackgroundHandler.instance) {
            return backgroundProcessor;
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public synchronized void start() {
        if (!handlerThread.isAlive()) {
            // The thread must be running before getLooper, which waits until the thread's looper
            // is prepared.
            handlerThread.start();
        }
        if (handler == null) {
            handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(final Message msg) {
                    return BackgroundHandler.this.handleMessage(msg);
                }
            });
        }
    }

    public synchronized void stop() {
        // Quitting the looper stops delivery of pending messages, and the handler field is nulled
        // with it.
        handlerThread.quit();
        handler = null;
    }

    public boolean sendMessage(Message msg) {
        return getHandler().sendMessage(msg);
    }

    public boolean sendMessageAtFrontOfQueue(Message msg) {
        // Puts the message ahead of everything already queued, so it is handled next.
        return getHandler().sendMessageAtFrontOfQueue(msg);
    }
}
