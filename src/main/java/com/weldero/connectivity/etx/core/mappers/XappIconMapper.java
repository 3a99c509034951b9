/*
 * MyBatis mapper for XappIcon records: counts and Query-driven listings of icons and their uses,
 * enabling, disabling, deleting and resetting profile icons, and a set of CPI template methods
 * keyed by an ETXID or an XappIcon. KeyValuePair results pair icons with usage data.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.KeyValuePair;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.XappIcon;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface XappIconMapper {

    int countProfileIcons();

    int countLinkedProfiles(String filter);

    List<XappIcon> getXappIcons(Query query);

    /**
     * MyBatis exposes a single unnamed List argument under the names list and collection.
     */
    List<KeyValuePair> getXappIconsUses(List<String> iconUris);

    List<KeyValuePair> getAllProfileIconsUses();

    List<XappIcon> getXappIconsSortByUses(Query query);

    List<XappIcon> getActiveProfileIcons();

    List<XappIcon> getCustomProfileIcons();

    int insertTmpCPITemplate(XappIcon icon);

    void deleteCPITemplate(ETXID id);

    XappIcon getTempCPITemplate(ETXID id);

    void updateCPITemplate(XappIcon icon);

    void setCPITemplateReady(ETXID id);

    void deleteProfileIcon(ETXID id);

    void disableProfileIcon(ETXID id);

    void enableProfileIcon(ETXID id);

    void setProfileIconToDefault(XappIcon icon);

    ETXID getXappIconIdByName(@Param("fileUriSmall") String file_uri_small, @Param("fileUriBig") String file_uri_big);

}
