package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for the Nearby messages client: subscriptions answer at once (API_NOT_CONNECTED
 * while the client is not connected), and handleIntent reads a sighting from the intent that
 * started the app's receiver: the message's type and namespace in the "type" and "namespace"
 * extras, its content in "content", and the boolean "lost" for a message that went away.
 */
public class Messages {
    /**
     * The filter and intent are ignored and nothing is subscribed, unlike the library.
     */
    public PendingResult<Status> subscribe(GoogleApiClient client, PendingIntent pendingIntent, SubscribeOptions options) {
        return answer(client);
    }

    public PendingResult<Status> unsubscribe(GoogleApiClient client, PendingIntent pendingIntent) {
        return answer(client);
    }

    private static PendingResult<Status> answer(GoogleApiClient client) {
        return PendingResults.immediatePendingResult(new Status(client.isConnected() ? CommonStatusCodes.SUCCESS : CommonStatusCodes.API_NOT_CONNECTED));
    }

    public void handleIntent(Intent intent, MessageListener listener) {
        byte[] content = intent.getByteArrayExtra("content");
        if (content == null) {
            return;
        }
        Message message = new Message(content, intent.getStringExtra("namespace"), intent.getStringExtra("type"));
        if (intent.getBooleanExtra("lost", false)) {
            listener.onLost(message);
        } else {
            listener.onFound(message);
        }
    }
}
