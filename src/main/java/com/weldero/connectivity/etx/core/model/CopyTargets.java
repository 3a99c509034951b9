package com.weldero.connectivity.etx.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a profile distribution produced: the new profiles, and the group names and user logins
 * they went to.
 */
public class CopyTargets {

    private final List<XAppProfile> created = new ArrayList<>();
    private final List<String> groups = new ArrayList<>();
    private final List<String> users = new ArrayList<>();

    public List<XAppProfile> getCreated() {
        return created;
    }

    public List<String> getGroups() {
        return groups;
    }

    public List<String> getUsers() {
        return users;
    }
}
