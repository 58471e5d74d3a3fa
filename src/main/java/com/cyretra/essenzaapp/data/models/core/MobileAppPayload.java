package com.cyretra.essenzaapp.data.models.core;

/**
 * What the API answers when the app starts: its settings, the partner client with its modules
 * and assets, and this device.
 */
public class MobileAppPayload {
    private AppSettings appSettings;
    private PartnerClient partnerClient;
    private Device device;
    private String fileServerUrl;
    private String assetFileServerUrl;
    private boolean sandbox;

    public AppSettings getAppSettings() {
        return appSettings;
    }

    public PartnerClient getPartnerClient() {
        return partnerClient;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * The device is the only part that can be replaced after parsing. Everything else stays as the
     * API sent it.
     */
    public void setDevice(Device device) {
        this.device = device;
    }

    public String getFileServerUrl() {
        return fileServerUrl;
    }

    public String getAssetFileServerUrl() {
        return assetFileServerUrl;
    }

    public boolean isSandbox() {
        return sandbox;
    }
}
