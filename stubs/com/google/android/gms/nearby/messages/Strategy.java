package com.google.android.gms.nearby.messages;

/**
 * Stand-in for how Nearby looks for messages; only Bluetooth Low Energy is used here.
 */
public class Strategy {
    public static final Strategy BLE_ONLY = new Strategy();

    private Strategy() {
    }
}
