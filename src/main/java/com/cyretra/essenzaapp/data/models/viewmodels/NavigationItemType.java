package com.cyretra.essenzaapp.data.models.viewmodels;

/**
 * What a drawer or home-grid entry is: a module (NORMAL), one of the app's own screens or
 * actions, or a row that only lays the list out.
 */
public enum NavigationItemType {
    /**
     * A NORMAL item carries a module, and the drawer opens that module. Every other type is passed
     * to the activity as it is.
     */
    NORMAL,
    HOME,
    REFRESH,
    SETTINGS,
    HELP,
    ABOUT,
    DEBUG,
    LOGOUT,
    SANDBOX_LOGOUT,
    DIVIDER,
    PADDING
}
