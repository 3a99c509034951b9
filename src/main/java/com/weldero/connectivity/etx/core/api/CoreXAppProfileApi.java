/*
 * Extends XAppProfileApi with profile operations for reading profile data by ETXID, updating a
 * profile together with its attribute collection and starts, saving a profile under an id, writing
 * attribute and lock values, and looking up or writing xApp icon templates.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.AttributeCollection;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.core.model.XAppProfileData;
import com.weldero.connectivity.etx.core.model.XStart;
import com.weldero.connectivity.etx.core.model.XappIcon;

import java.util.List;

public interface CoreXAppProfileApi extends XAppProfileApi{

    XAppProfileData getXAppProfileData(ETXID id);
    
    /**
     * Takes the profile with its attribute collection and start list in one call and returns an
     * XAppProfile.
     */
    XAppProfile updateXAppImpl(XAppProfile profile, AttributeCollection attributeCollection,
            List<XStart> xstarts);

    XAppProfile saveProfile(ETXID id, XAppProfile sourceProfile);

    void insertCollectionValue(AttributeEntity attr);

    void insertLockValue(AttributeEntity attr);

    void saveLockValue(AttributeEntity attr);

    /**
     * Looks the icon up by name within the scope of the given user id.
     */
    ETXID getXappIconIdByName(String name, String userId);

    void insertTmpCPITemplate(XappIcon tmpIcon);

    void updateCPITemplate(XappIcon icon);

    
	
}
