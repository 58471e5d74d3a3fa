package com.google.android.gms.nearby;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.Feature;
import com.google.android.gms.nearby.messages.Messages;
import com.google.android.gms.nearby.messages.MessagesOptions;

import java.lang.reflect.Proxy;
import java.util.Collections;

/**
 * Stand-in for Google Play services' Nearby API, which is not served: MESSAGES_API can be added
 * to a GoogleApiClient (its client never connects, as Nearby is not on this device) and Messages
 * is the stand-in messages client.
 */
public final class Nearby {
    public static final Api<MessagesOptions> MESSAGES_API = new Api<>("Nearby.MESSAGES_API",
            new Api.AbstractClientBuilder<Api.Client, MessagesOptions>() {
                @Override
                public Api.Client buildClient(Context context, Looper looper, ClientSettings settings, MessagesOptions options,
                                              ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
                    // This client never connects, unlike the Play services one, which connects
                    // where Nearby is available.
                    return unavailableClient();
                }
            }, new Api.ClientKey<Api.Client>());

    public static final Messages Messages = new Messages();

    /**
     * A client whose every call answers "no": not connected, nothing required, no features.
     */
    private static Api.Client unavailableClient() {
        return (Api.Client) Proxy.newProxyInstance(Api.Client.class.getClassLoader(), new Class<?>[]{Api.Client.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return false;
                    } else if (type == int.class) {
                        return 0;
                    } else if (type == Feature[].class) {
                        return new Feature[0];
                    } else if (type == java.util.Set.class) {
                        return Collections.<Scope>emptySet();
                    }
                    return null;
                });
    }
}
