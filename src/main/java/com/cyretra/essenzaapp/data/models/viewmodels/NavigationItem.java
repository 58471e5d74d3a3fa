/*
 * Holds one navigation entry: icon name, display name, item type, and an optional module. It also
 * builds the lists the drawer and home grid show. getModuleNavigationFromModuleList turns the
 * modules the user's roles allow into NORMAL items, skipping ignored system types and modules
 * hidden for the requested screen. getDrawerNavigationFromModuleList wraps that list with Home
 * first and then fixed entries for divider, refresh, settings, help, about, optional debug,
 * sandbox logout and padding. The debug-view switch is stored in PreferenceStore under
 * ENABLE_DEBUG_VIEW_KEY.
 */
package com.cyretra.essenzaapp.data.models.viewmodels;

import android.content.Context;

import com.cyretra.essenzaapp.data.models.core.User;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;

import config.DefaultSettings;

import session.AppSession;

import java.util.ArrayList;

import app.download.PreferenceStore;

import org.hope.mobileup.R;

public class NavigationItem {
    private String icon;
    private NavigationItemType itemType;
    private String name;
    private PartnerClientModule partnerClientModule;
    /**
     * Preference key read by isEnableDebugView and written by setEnableDebugView.
     */
    public static final String ENABLE_DEBUG_VIEW_KEY = "enableDebugView";

    public NavigationItem() {
        super();
    }

    /**
     * The fixed-entry factories set no module, so the adapters never show loading text or a badge
     * for these rows.
     */
    private static NavigationItem getAboutNavigationItem(Context context) {
        NavigationItem item = new NavigationItem();
        item.setIcon("fa-info-circle");
        item.setName(context.getResources().getString(R.string.action_about));
        item.setItemType(NavigationItemType.ABOUT);

        return item;
    }

    private static NavigationItem getDebugNavigationItem(Context context) {
        NavigationItem item = new NavigationItem();
        item.setIcon("fa-bug");
        // Unlike the other fixed entries, this name is a literal string, not a localized resource.
        item.setName("Debug");
        item.setItemType(NavigationItemType.DEBUG);

        return item;
    }

    /**
     * Has no icon or name; the drawer adapter draws it with the divider layout and makes it
     * unclickable.
     */
    private static NavigationItem getDividerNavigationItem() {
        NavigationItem item = new NavigationItem();
        item.setItemType(NavigationItemType.DIVIDER);

        return item;
    }

    /**
     * Returns false for a null user, for a logged-out session, for a user with the "Unknown" role,
     * or when the partner client has no login module. The user and session checks come first, so
     * the role list and current payload are read only once both pass.
     */
    private static boolean shouldShowLogout(User user) {
        if (user == null) {
            return false;
        }

        if (!AppSession.isLoggedIn()) {
            return false;
        }

        // Only show logout for a known user when the partner client has a login module
        if (user.getRoleList().contains("Unknown") || !AppSession.getCurrentPayload().getPartnerClient().hasLoginPartnerClientModule()) {
            return false;
        }

        return true;
    }

    public static ArrayList<NavigationItem> getDrawerNavigationFromModuleList(ArrayList<PartnerClientModule> pcModules, User user, Context context) {
        // Modules flagged hide-from-left-nav are dropped, and the home-nav flag is ignored. user
        // must be non-null whenever the module list is non-empty.
        ArrayList<NavigationItem> items = getModuleNavigationFromModuleList(pcModules, user, false, true);

        // Add the "home" navigation item
        items.add(0, getHomeNavigationItem(context));

        // Add a divider
        items.add(getDividerNavigationItem());

        // Add the "refresh" navigation item
        items.add(getRefreshNavigationItem(context));

        // Add the "settings" navigation item
        items.add(getSettingsNavigationItem(context));

        // Add help Item
        items.add(getHelpNavigationItem(context));

        // Add the "about" navigation item
        items.add(getAboutNavigationItem(context));

        // Example: with two allowed modules, debug off and no sandbox, the result is [Home, A, B,
        // divider, Refresh, Settings, Help, About, padding], nine entries, with padding always
        // last.
        if (isEnableDebugView()) {
            items.add(getDebugNavigationItem(context));
        }

        // If this is a sandbox user, add a logout item
        if (AppSession.isSandboxMode()) {
            // Add a divider
            items.add(getDividerNavigationItem());

            // Add sandbox logout button
            items.add(getSandboxLogoutNavigationItem(context));
        }

        // Add padding item
        items.add(getPaddingNavigationItem());

        return items;
    }

    private static NavigationItem getHelpNavigationItem(Context context) {
        NavigationItem item = new NavigationItem();
        item.setIcon("fa-question-circle");
        item.setName(context.getResources().getString(R.string.action_help));
        item.setItemType(NavigationItemType.HELP);

        return item;
    }

    private static NavigationItem getHomeNavigationItem(Context context) {
        NavigationItem item = new NavigationItem();
        item.setIcon("fa-home");
        item.setName(context.getResources().getString(R.string.title_home));
        item.setItemType(NavigationItemType.HOME);

        return item;
    }

    private static NavigationItem getLogoutNavigationItem(Context context) {
        NavigationItem item = new NavigationItem();
        item.setIcon("fa-lock");
        item.setName(context.getResources().getString(R.string.action_logout));
        item.setItemType(NavigationItemType.LOGOUT);

        return item;
    }

    /**
     * A null module list gives an empty list, so the drawer still gets its fixed entries.
     * Otherwise input order is kept, and each kept module becomes a NORMAL item that holds a
     * reference to the module.
     */
    public static ArrayList<NavigationItem> getModuleNavigationFromModuleList(ArrayList<PartnerClientModule> pcModules, User user, boolean hideFromHomeNav, boolean hideFromLeftNav) {
        ArrayList<NavigationItem> navigationItems = new ArrayList<>();

        if (pcModules == null) {
            return navigationItems;
        }

        for (PartnerClientModule module: pcModules) {
            // A hide flag only excludes a module when the matching argument is true. Example: with
            // hideFromHomeNav false, a module whose isHideFromHomeNav is true is still kept.
            if (user.isInRoles(module.getRoleObject().getGrant(), module.getRoleObject().getDeny(), module.getRoleObject().getView()) && !module.isIgnoredSystemType() &&
                    !(hideFromHomeNav && module.isHideFromHomeNav()) && !(hideFromLeftNav && module.isHideFromLeftNav())) {
                NavigationItem item = new NavigationItem();
                item.setIcon(module.getIcon());
                item.setName(module.getName());
                item.setPartnerClientModule(module);
                item.setItemType(NavigationItemType.NORMAL);

                navigationItems.add(item);
            }
        }

        return navigationItems;
    }

    private static NavigationItem getPaddingNavigationItem() {
        NavigationItem item = new NavigationItem();
        item.setItemType(NavigationItemType.PADDING);

        return item;
    }

    private static NavigationItem getRefreshNavigationItem(Context context) {
        NavigationItem item = new NavigationItem();
        item.setIcon("fa-refresh");
        item.setName(context.getResources().getString(R.string.action_refresh));
        item.setItemType(NavigationItemType.REFRESH);

        return item;
    }

    private static NavigationItem getSandboxLogoutNavigationItem(Context context) {
        NavigationItem item = new NavigationItem();
        item.setIcon("fa-eject");
        item.setName(context.getResources().getString(R.string.action_sandbox_logout));
        item.setItemType(NavigationItemType.SANDBOX_LOGOUT);

        return item;
    }

    private static NavigationItem getSettingsNavigationItem(Context context) {
        NavigationItem item = new NavigationItem();
        item.setIcon("fa-cog");
        item.setName(context.getResources().getString(R.string.action_settings));
        item.setItemType(NavigationItemType.SETTINGS);

        return item;
    }

    public static boolean isEnableDebugView() {
        // Falls back to DefaultSettings.ENABLE_DEBUG_VIEW_DEFAULT when the preference has never
        // been stored.
        return PreferenceStore.getBoolean(ENABLE_DEBUG_VIEW_KEY,
                DefaultSettings.ENABLE_DEBUG_VIEW_DEFAULT);
    }

    public static void setEnableDebugView(boolean enableDebugView) {
        PreferenceStore.putBoolean(ENABLE_DEBUG_VIEW_KEY, enableDebugView);
    }

    public String getIcon() {
        // Replaces every "fa-users" substring with "fa-group", so "fa-users" becomes "fa-group"; a
        // null icon is returned as null.
        return icon != null ? icon.replace("fa-users", "fa-group") : icon;
    }

    public NavigationItemType getItemType() {
        return itemType;
    }

    public String getName() {
        return name;
    }

    public PartnerClientModule getPartnerClientModule() {
        return partnerClientModule;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setItemType(NavigationItemType itemType) {
        this.itemType = itemType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPartnerClientModule(PartnerClientModule partnerClientModule) {
        this.partnerClientModule = partnerClientModule;
    }
}
