package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the filter of a Nearby subscription: the app's own message types and the Eddystone
 * namespaces (with an optional instance) to listen for.
 */
public class MessageFilter {
    private final boolean allMyTypes;
    private final List<String> eddystoneUids;

    private MessageFilter(boolean allMyTypes, List<String> eddystoneUids) {
        this.allMyTypes = allMyTypes;
        this.eddystoneUids = eddystoneUids;
    }

    public static class Builder {
        private boolean allMyTypes;
        private final List<String> eddystoneUids = new ArrayList<>();

        public Builder includeAllMyTypes() {
            allMyTypes = true;
            return this;
        }

        /**
         * The namespace is 20 hex characters, the instance null or 12 hex characters.
         */
        public Builder includeEddystoneUids(String hexNamespace, String hexInstance) {
            if (hexNamespace == null || !hexNamespace.matches("[0-9A-Fa-f]{20}") || (hexInstance != null && !hexInstance.matches("[0-9A-Fa-f]{12}"))) {
                throw new IllegalArgumentException("Not an Eddystone UID: " + hexNamespace + " " + hexInstance);
            }
            eddystoneUids.add(hexInstance == null ? hexNamespace : hexNamespace + hexInstance);
            return this;
        }

        public MessageFilter build() {
            return new MessageFilter(allMyTypes, new ArrayList<>(eddystoneUids));
        }
    }
}
