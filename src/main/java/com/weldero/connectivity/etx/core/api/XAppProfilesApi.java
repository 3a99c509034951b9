/*
 * Declares profile and template lists by filter or Query, single-profile lookups with optional
 * detail and permission checks, creation, copying, saving, removal and distribution to users or
 * groups, validation at two depths, per-collection attribute values, and repair passes over stored
 * attributes, template locks and window-mode settings.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.core.model.XAppTemplate;
import com.weldero.connectivity.etx.core.model.attributes.Component;
import com.weldero.connectivity.etx.core.model.attributes.Meta;

import java.util.List;
import java.util.Map;

/**
 * Profiles and templates: lists, creation, distribution, validation and attribute values.
 */
public interface XAppProfilesApi {

    List<XAppProfile> getXApp(String filter);

    List<XAppProfile> getXAppProfiles(String filter);

    /**
     * There are three overloads of getXAppProfile: by id alone, with a checkPermission flag, and
     * with detail and filterOutLocker flags as well.
     */
    XAppProfile getXAppProfile(ETXID xAppId);

    XAppProfile getXAppProfile(ETXID xAppId, boolean checkPermission);

    XAppProfile getXAppProfile(ETXID xAppId, boolean detail, boolean filterOutLocker, boolean checkPermission);

    /**
     * removeXAppProfile by object takes checkPermission and returns a boolean; by id it returns an
     * int.
     */
    boolean removeXAppProfile(XAppProfile profile, boolean checkPermission);

    int removeXAppProfile(ETXID xAppId);

    List<XAppTemplate> getXAppTemplates(String filter, ETXID userId);

    void updateProfile(XAppProfile dst, Map<String, Object> attributes);

    XAppProfile createOrCopyXAppProfile(XAppProfile src, String name, User user, Map<String, Object> attributes);

    void validateSimple(XAppProfile profile);

    void validateAll(XAppProfile profile);

    void validateAttributes(int profileType, Component component, List<AttributeEntity> attributes);

    /**
     * Takes a source profile id, a target user id, a group id, and the flags reuseTemplate and
     * deleteOriginal; returns a list of profiles.
     */
    List<XAppProfile> distributeXAppProfile(ETXID xAppId, ETXID userId, ETXID groupId, boolean reuseTemplate, boolean deleteOriginal);

    XAppProfile saveProfile(XAppProfile xapp, boolean checkPermission);

    QueryResult<XAppProfile> getProfiles(Query query);

    AttributeEntity getAttrValue(ETXID collectionId, Integer metaId);

    List<AttributeEntity> getAttrValues(Integer metaId);

    void saveAttrValue(ETXID collectionId, Meta meta, String value);

    void deleteCollectionValue(ETXID collectionId, Meta meta);

    void adjustAttributes();

    void fixTemplateLockHierarchy();

    void fixWindowModeSettingsForGUI();

    void removeXAppXStart(ETXID xAppId, ETXID xStartId);
}
