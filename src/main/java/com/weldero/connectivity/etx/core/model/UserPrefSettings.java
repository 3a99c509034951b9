/*
 * Holds a user's preferred client, favourite profile ids and dashboard sort flag. The favourites
 * live in one comma-separated string, and favoriteList splits it on demand. isFavorite and
 * addFavorite both work from that same text, so no separate list has to be kept in step with it.
 */
package com.weldero.connectivity.etx.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's own preferences, stored as "UserPrefSettings.&lt;field&gt;" rows: the preferred client,
 * the favorite profile ids (comma-separated) and the dashboard sort order.
 */
public class UserPrefSettings extends UserSettingsBase {

    private static final long serialVersionUID = 1L;

    @PropertyMapOp
    private CoreConstants.ClientOptions clientPreference;
    @PropertyMapOp
    private String favorites;
    /**
     * Starts true, so a new instance sorts A to Z until set otherwise.
     */
    @PropertyMapOp
    private boolean sortAZ = true;

    public boolean isFavorite(ETXID profileId) {
        // Compares the id's toString against each trimmed entry, so "a, b" matches b. A null
        // profileId throws NullPointerException.
        return favoriteList().contains(profileId.toString());
    }

    /** Adds the profile to the favorites unless it is there. */
    public void addFavorite(ETXID profileId) {
        if (!isFavorite(profileId)) {
            // A null or blank favorites value is replaced outright rather than appended to, which
            // avoids a stored value such as ",id".
            favorites = favorites == null || favorites.trim().isEmpty() ? profileId.toString() : favorites + "," + profileId;
        }
    }

    private List<String> favoriteList() {
        List<String> ids = new ArrayList<>();
        if (favorites != null) {
            // Splitting an empty string yields one empty entry, so a favorites value of "" lists
            // [""] rather than nothing.
            for (String id : favorites.split(",")) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    public CoreConstants.ClientOptions getClientPreference() {
        return clientPreference;
    }

    public void setClientPreference(CoreConstants.ClientOptions clientPreference) {
        this.clientPreference = clientPreference;
    }

    public String getFavorites() {
        return favorites;
    }

    public void setFavorites(String favorites) {
        this.favorites = favorites;
    }

    public boolean isSortAZ() {
        return sortAZ;
    }

    public void setSortAZ(boolean sortAZ) {
        this.sortAZ = sortAZ;
    }
}
