package com.cyretra.essenzaapp.data.models.core;

import java.io.File;

/**
 * A global file of the partner client, kept under the cache's assets folder in the same
 * sub-folder it has on the file server.
 */
public class Asset {
    private int id;
    private int version;
    private String fileLocation;
    private String fileNameOnDevice;

    /**
     * Transient, so Gson neither reads nor writes them; they stay null until calculateFilePaths
     * runs.
     */
    private transient String localDirectory;
    private transient String fullFileUrl;

    public int getID() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public String getFileNameOnDevice() {
        return fileNameOnDevice;
    }

    /**
     * The same value as getFileNameOnDevice.
     */
    public String getFileNameToSave() {
        return fileNameOnDevice;
    }

    /**
     * Sets the local folder and the download address; "client/theme.css" goes to
     * "<assetsPath>client/" and comes from "<assetFileServerUrl>client/theme.css".
     */
    public void calculateFilePaths(String assetsPath, String assetFileServerUrl) {
        // getParent is null for a bare name such as "theme.css", which then goes straight into
        // assetsPath.
        String folder = new File(fileLocation).getParent();
        localDirectory = folder == null ? assetsPath : assetsPath + folder + "/";
        // Joined by plain concatenation, so both paths must end with a slash.
        fullFileUrl = assetFileServerUrl + fileLocation;
    }

    public String getLocalDirectory() {
        return localDirectory;
    }

    public String getFullFileUrl() {
        return fullFileUrl;
    }

    public String getFullLocalFilePath() {
        // calculateFilePaths must run first, or the local directory is still null.
        return localDirectory + fileNameOnDevice;
    }

    public boolean doesFileExistOnDisk() {
        return new File(getFullLocalFilePath()).exists();
    }
}
