package com.google.android.gms.nearby.messages;

/**
 * Stand-in for the Nearby listener of messages found and lost.
 */
public abstract class MessageListener {
    public void onFound(Message message) {
    }

    public void onLost(Message message) {
    }
}
