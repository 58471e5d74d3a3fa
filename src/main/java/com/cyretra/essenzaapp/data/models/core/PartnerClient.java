/*
 * Holds the partner client's settings map, asset list and module list, and answers lookups over
 * the modules. Each lookup walks the module list in order and returns the first match or null.
 * Alias and system-type matches ignore case. The home page lookup also checks the user's roles
 * through User.isInRoles, while the notification history and login lookups look at the system type
 * alone.
 */
package com.cyretra.essenzaapp.data.models.core;

import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The partner client whose app this is: its modules, global assets and settings.
 */
public class PartnerClient {
    private int id;
    private String name;
    private Map<String, String> settings;
    /**
     * Start as empty lists, so the loops below have a list to walk when no assets or modules were
     * set.
     */
    private ArrayList<Asset> assets = new ArrayList<>();
    private ArrayList<PartnerClientModule> modules = new ArrayList<>();

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<PartnerClientModule> getModules() {
        return modules;
    }

    public List<Asset> getAssets() {
        return assets;
    }

    public String getSettingValue(String key) {
        // A missing settings map answers null, the same as a missing key.
        return settings == null ? null : settings.get(key);
    }

    /**
     * True when every asset's recorded version is its current version.
     */
    public boolean areAllAssetsDownloaded(Map<Integer, Integer> assetVersions) {
        // An empty asset list returns true. Otherwise the first asset whose id has no entry, or
        // whose entry differs from its version, returns false. For example, {7→2} against an asset
        // with id 7 and version 3 gives false.
        for (Asset asset : assets) {
            Integer version = assetVersions.get(asset.getID());
            // The null check comes first, so an asset absent from the map ends the loop with
            // false.
            if (version == null || version != asset.getVersion()) {
                return false;
            }
        }
        return true;
    }

    public PartnerClientModule getPartnerClientModuleById(int id) {
        for (PartnerClientModule module : modules) {
            if (module.getID() == id) {
                return module;
            }
        }
        return null;
    }

    public PartnerClientModule getPartnerClientModuleByAlias(String alias) {
        for (PartnerClientModule module : modules) {
            // Modules without an alias are skipped. A null alias argument matches nothing, so the
            // method returns null.
            if (module.getAlias() != null && module.getAlias().equalsIgnoreCase(alias)) {
                return module;
            }
        }
        return null;
    }

    /**
     * The first module of that system type that the user may see, or null.
     */
    public PartnerClientModule getPartnerClientModuleBySystemType(String systemType, User user) {
        for (PartnerClientModule module : modules) {
            PartnerClientModule.ModuleRoles roles = module.getRoleObject();
            // systemType is the receiver, so a module with a null system type simply fails to
            // match. The role check decides among modules of the same type, so a later module can
            // be returned when the user is denied an earlier one.
            if (systemType.equalsIgnoreCase(module.getSystemType()) && user.isInRoles(roles.getGrant(), roles.getDeny(), roles.getView())) {
                return module;
            }
        }
        return null;
    }

    public PartnerClientModule getHomePagePartnerClientModule(User user) {
        return getPartnerClientModuleBySystemType(PartnerClientModule.HOME_PAGE_SYSTEM_TYPE, user);
    }

    public boolean hasHomePagePartnerClientModule(User user) {
        return getHomePagePartnerClientModule(user) != null;
    }

    public PartnerClientModule getNotificationHistoryPartnerClientModule() {
        return getModuleOfSystemType(PartnerClientModule.NOTIFICATION_HISTORY_SYSTEM_TYPE);
    }

    public boolean hasNotificationHistoryPartnerClientModule() {
        return getNotificationHistoryPartnerClientModule() != null;
    }

    public boolean hasLoginPartnerClientModule() {
        return getModuleOfSystemType("login") != null;
    }

    /**
     * Unlike getPartnerClientModuleBySystemType, this ignores roles, so a module is found even if
     * no role of the user would let them open it.
     */
    private PartnerClientModule getModuleOfSystemType(String systemType) {
        for (PartnerClientModule module : modules) {
            if (systemType.equalsIgnoreCase(module.getSystemType())) {
                return module;
            }
        }
        return null;
    }
}
