/*
 * Holds the payload's app-wide settings and only exposes getters; this class never sets the
 * fields. Unset strings read as null, unset numbers as 0 and the unset flag as false.
 */
package com.cyretra.essenzaapp.data.models.core;

import java.util.Map;

/**
 * The app-wide settings of the payload; colours are keyed by their use (see HomeTileColors).
 */
public class AppSettings {
    private boolean allowOfflineGPS;
    private String defaultShareText;
    private String defaultCommerceButtonText;
    private String androidHeroImageFileLocation;
    private String leftNavHeaderImageFileLocation;
    private String helpTutorialZipFileLocation;
    /**
     * Location reporting thresholds: a distance in metres, and a minimum and a maximum interval in
     * minutes.
     */
    private int minimumDeviceLocationMetersToReport;
    private int minimumDeviceLocationMinutesToReport;
    private int maximumDeviceLocationMinutesToReport;
    /**
     * May be absent from the payload, which getColor allows for.
     */
    private Map<String, String> colors;

    public boolean isAllowOfflineGPS() {
        return allowOfflineGPS;
    }

    public String getDefaultShareText() {
        return defaultShareText;
    }

    public String getDefaultCommerceButtonText() {
        return defaultCommerceButtonText;
    }

    public String getAndroidHeroImageFileLocation() {
        return androidHeroImageFileLocation;
    }

    public String getLeftNavHeaderImageFileLocation() {
        return leftNavHeaderImageFileLocation;
    }

    public String getHelpTutorialZipFileLocation() {
        return helpTutorialZipFileLocation;
    }

    public int getMinimumDeviceLocationMetersToReport() {
        return minimumDeviceLocationMetersToReport;
    }

    public int getMinimumDeviceLocationMinutesToReport() {
        return minimumDeviceLocationMinutesToReport;
    }

    public int getMaximumDeviceLocationMinutesToReport() {
        return maximumDeviceLocationMinutesToReport;
    }

    /**
     * The colour string for a use, or null when the payload gives none.
     */
    public String getColor(String use) {
        // A missing map and a missing key both give null, which HomeTileColors treats as "use the
        // default". For example, getColor("icon") on a map without "icon" returns null.
        return colors == null ? null : colors.get(use);
    }
}
