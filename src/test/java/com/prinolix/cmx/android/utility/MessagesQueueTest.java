/*
 * Checks that a MessagesQueue in background mode delivers nothing, even after the main looper
 * runs. Once background mode is switched off, the held messages and a new one must reach
 * handleMessage in the order they were sent.
 */
package com.prinolix.cmx.android.utility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagesQueueTest {

    @Test
    public void holdsMessagesWhileInBackgroundAndDeliversThemInOrder() {
        final List<Integer> delivered = new ArrayList<Integer>();
        MessagesQueue queue = new MessagesQueue() {
            @Override
            protected void handleMessage(Message msg) {
                delivered.add(msg.what);
            }
        };

        queue.setInBackground(true);
        // callers pass the message they are dispatching, and it is reused afterwards
        Message msg = Message.obtain();
        msg.what = 201;
        queue.sendMessage(msg);
        // The same Message instance is changed and sent again, so 201 can only appear in the
        // result if the queue keeps its own copy of what it was given.
        msg.what = 43;
        queue.sendMessage(msg);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, delivered.size());

        queue.setInBackground(false);
        queue.sendMessage(Message.obtain(null, 208));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[201, 43, 208]", delivered.toString());
    }
}
