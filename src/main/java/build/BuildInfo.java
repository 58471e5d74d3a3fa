package build;

/**
 * Facts about this build of the app.
 */
public class BuildInfo {
    /**
     * Fixed in the source; it does not follow the package's version code.
     */
    private static final int BUILD_NUMBER = 1;
    private static final BuildInfo instance = new BuildInfo();

    public static BuildInfo getInstance() {
        return instance;
    }

    public int getBuildNumber() {
        return BUILD_NUMBER;
    }
}
