/*
 * Describes one module: its ids, name, icon, version, package location, navigation flags and
 * home-tile colors, plus a nested manifest of files and a nested set of role lists. PartnerClient
 * finds modules by getID, alias and system type, and passes the three ModuleRoles lists to
 * User.isInRoles to decide whether a user may open a module.
 */
package com.cyretra.essenzaapp.data.models.modules;

import java.util.ArrayList;
import java.util.List;

/**
 * A module of the partner client: a small web app whose package is downloaded and run in a
 * Cordova WebView.
 */
public class PartnerClientModule {
    /**
     * System types are compared ignoring case, both here and in PartnerClient, so "HomePage"
     * matches as well.
     */
    public static final String HOME_PAGE_SYSTEM_TYPE = "homePage";
    public static final String NOTIFICATION_HISTORY_SYSTEM_TYPE = "notificationHistory";

    /**
     * The id that PartnerClient.getPartnerClientModuleById matches, and that EssenzaCordovaPlugin
     * and NavigationDrawerFragment call pcmid.
     */
    private int id;
    private int moduleID;
    private String name;
    private String icon;
    private String alias;
    private String systemType;
    private int version;
    private String path;
    private String packageName;
    private boolean hideFromHomeNav;
    private boolean hideFromLeftNav;
    private boolean allowPinchZoom;
    private String homeTileBackgroundColor;
    private String homeTileReverseBackgroundColor;
    private String homeTileForegroundColor;
    private String homeTileReverseForegroundColor;
    /**
     * Manifest and roles start as empty objects rather than null.
     */
    private ModuleManifest manifest = new ModuleManifest();
    private ModuleRoles roles = new ModuleRoles();

    public int getID() {
        return id;
    }

    public int getModuleID() {
        return moduleID;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getAlias() {
        return alias;
    }

    public String getSystemType() {
        return systemType;
    }

    public boolean isHomePageSystemType() {
        // The constant is the receiver, so a null systemType gives false instead of throwing.
        return HOME_PAGE_SYSTEM_TYPE.equalsIgnoreCase(systemType);
    }

    /**
     * The home page and notification history modules are reached in their own ways, not as tiles
     * or drawer items.
     */
    public boolean isIgnoredSystemType() {
        // Either of the two system types counts, in any letter case.
        return isHomePageSystemType() || NOTIFICATION_HISTORY_SYSTEM_TYPE.equalsIgnoreCase(systemType);
    }

    public int getVersion() {
        return version;
    }

    public String getPath() {
        return path;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isHideFromHomeNav() {
        return hideFromHomeNav;
    }

    public boolean isHideFromLeftNav() {
        return hideFromLeftNav;
    }

    public boolean isAllowPinchZoom() {
        return allowPinchZoom;
    }

    public String getHomeTileBackgroundColor() {
        return homeTileBackgroundColor;
    }

    public String getHomeTileReverseBackgroundColor() {
        return homeTileReverseBackgroundColor;
    }

    public String getHomeTileForegroundColor() {
        return homeTileForegroundColor;
    }

    public String getHomeTileReverseForegroundColor() {
        return homeTileReverseForegroundColor;
    }

    public ModuleManifest getManifestObject() {
        return manifest;
    }

    public ModuleRoles getRoleObject() {
        return roles;
    }

    /**
     * The module's main file and the files its package holds.
     */
    public static class ModuleManifest {
        private String main;
        private List<ModuleFile> files = new ArrayList<>();

        public String getMain() {
            return main;
        }

        public List<ModuleFile> getFiles() {
            return files;
        }
    }

    /**
     * Only a file name is kept per manifest entry.
     */
    public static class ModuleFile {
        private String name;

        public String getName() {
            return name;
        }
    }

    /**
     * The roles that may open the module, that may not, and that may see it but must log in.
     */
    public static class ModuleRoles {
        /**
         * A null list matches no role in User.isInRoles. A role in deny hides the module even when
         * the same role is also in grant or view. For example, a user with [Member] facing grant
         * [Member] and deny [Member] is refused.
         */
        private List<String> grant;
        private List<String> deny;
        private List<String> view;

        public List<String> getGrant() {
            return grant;
        }

        public List<String> getDeny() {
            return deny;
        }

        public List<String> getView() {
            return view;
        }
    }
}
