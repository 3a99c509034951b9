/*
 * Declares the operations on one profile and its template: reading attribute collections, updating
 * a profile or template together with its XStarts, populating linked attributes, launching or
 * listing nodes for a launch, exporting a profile to a String and importing one from it, and
 * reading or updating an AttrCollection.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.AttrCollection;
import com.weldero.connectivity.etx.core.model.AttributeCollection;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LaunchParams;
import com.weldero.connectivity.etx.core.model.LaunchResult;
import com.weldero.connectivity.etx.core.model.XApp;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.core.model.XStart;
import com.weldero.connectivity.etx.core.model.attributes.Component;
import com.weldero.connectivity.etx.core.model.attributes.Meta;

import java.util.List;

/**
 * One profile: attributes, import and export, launch; CoreXAppProfileApi adds lower-level storage.
 */
public interface XAppProfileApi {

    AttributeCollection getXAppAttributes(ETXID xAppId);

    AttributeCollection getXTemplateAttributes(ETXID xAppId);

    XApp getXApp(ETXID xAppId);

    ETXID updateXApp(XAppProfile profile, AttributeCollection modifiedCollection, List<XStart> xStarts);

    List<XAppProfile> getUserLinkedXApps(ETXID userId);

    /**
     * populateLinkedAttributes has three overloads: on one profile, on a collection's attribute
     * list for a user, and generically on any list of data; the first and the last take a
     * deepPopulate flag.
     */
    XAppProfile populateLinkedAttributes(XAppProfile profile, boolean deepPopulate);

    List<AttributeEntity> populateLinkedAttributes(ETXID collectionId, ETXID userId, List<AttributeEntity> attributes);

    List<AttributeEntity> getAttributesByCollectionId(ETXID collectionId);

    <T> void populateLinkedAttributes(List<T> data, boolean deepPopulate);

    void saveAttributeCollection(XAppProfile profile, AttributeCollection modified, Component type, Boolean dirtyOnly, Boolean template);

    ETXID updateXAppTemplate(XAppProfile profile, AttributeCollection modifiedCollection, List<XStart> xStarts, AttributeCollection xStartTemplate);

    /**
     * launch takes the user session topic, an auth token and a password; listNode takes the user's
     * login and IP instead. Both take LaunchParams and return a LaunchResult.
     */
    LaunchResult launch(String userSessionTopic, ETXID xAppId, String authToken, String password, LaunchParams launchParams);

    LaunchResult listNode(ETXID xAppId, String userLogin, String userIP, LaunchParams launchParams);

    AttributeEntity getXAppAttrByXSession(ETXID xSessionId, Meta attrMeta);

    String exportXApp(ETXID xAppId);

    XAppProfile importXApp(String data, String nameFormat, String userComment, Boolean profileOnly);

    AttrCollection getAttrCollection(ETXID collectionId);

    int updateAttrCollection(AttrCollection c);
}
