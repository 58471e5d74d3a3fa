package com.cyretra.essenzaapp.data.models.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The person using the app: name, id, data stored by modules and the roles that decide which
 * modules they may open.
 */
public class User {
    /**
     * The role of a user the API does not know yet.
     */
    public static final String UNKNOWN_ROLE = "Unknown";

    private String name;
    private String id;
    private Map<String, String> data = new HashMap<>();
    /**
     * Null after parsing when the JSON has no roles. getRoleList creates an empty list on first
     * use.
     */
    private List<String> roleList;

    public static User getDefaultUser() {
        User user = new User();
        user.ensureRoleListPopulated();
        return user;
    }

    /**
     * A user without roles gets the unknown role.
     */
    public void ensureRoleListPopulated() {
        if (roleList == null || roleList.isEmpty()) {
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and a
            // later add or remove would throw.
            roleList = new ArrayList<>(Arrays.asList(UNKNOWN_ROLE));
        }
    }

    /**
     * True when the user holds none of the deny roles and one of the grant or view roles. A null
     * or empty list matches no role.
     */
    public boolean isInRoles(List<String> grant, List<String> deny, List<String> view) {
        // Deny is checked first, so a user holding both a deny role and a grant role is refused.
        if (hasAnyRole(deny)) {
            return false;
        }
        return hasAnyRole(grant) || hasAnyRole(view);
    }

    private boolean hasAnyRole(List<String> roles) {
        if (roles == null) {
            return false;
        }
        for (String role : roles) {
            if (getRoleList().contains(role)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the given roles, then adds the others that the user does not hold yet; either list
     * may be null.
     */
    public void addRemoveUserRoles(List<String> addRoleNames, List<String> removeRoleNames) {
        if (removeRoleNames != null) {
            // removeAll drops every copy of each named role.
            getRoleList().removeAll(removeRoleNames);
        }
        if (addRoleNames != null) {
            for (String role : addRoleNames) {
                // Adds only roles not already held, so this method never creates duplicates.
                if (!getRoleList().contains(role)) {
                    getRoleList().add(role);
                }
            }
        }
    }

    public List<String> getRoleList() {
        if (roleList == null) {
            roleList = new ArrayList<>();
        }
        return roleList;
    }

    public void setRoleList(String[] roles) {
        // A growable copy, so role changes never write into the caller's array.
        this.roleList = roles == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(roles));
    }

    public String getRolesString() {
        // For example, roles Unknown and Admin give "Unknown, Admin", and no roles give an empty
        // string.
        return String.join(", ", getRoleList());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * A null value removes the key.
     */
    public void setData(String key, String value) {
        // Null when the JSON sets data to null, since the field's initial map is then replaced.
        if (data == null) {
            data = new HashMap<>();
        }
        if (value == null) {
            data.remove(key);
        } else {
            data.put(key, value);
        }
    }
}
