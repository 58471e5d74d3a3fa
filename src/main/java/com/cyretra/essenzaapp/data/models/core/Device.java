package com.cyretra.essenzaapp.data.models.core;

/**
 * This device as the API knows it: its unique id, its roles and its unread notifications.
 */
public class Device {
    private String essenzaUniqueId;
    private String[] roles;
    private int unreadNotificationCount;

    public String getEssenzaUniqueId() {
        return essenzaUniqueId;
    }

    /**
     * Returns the stored array itself, so a caller who changes it changes this device.
     */
    public String[] getRolesArray() {
        return roles;
    }

    public int getUnreadNotificationCount() {
        return unreadNotificationCount;
    }
}
