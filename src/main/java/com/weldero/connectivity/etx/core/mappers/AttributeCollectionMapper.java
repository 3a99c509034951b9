/*
 * MyBatis mapper for attribute collections. It covers the collection rows, their attribute values,
 * lock values, dynamic values, permissions and the linked per-user copies. Values are looked up by
 * xAppId, collection id, template id or meta id, often narrowed by a component type. Methods that
 * return int receive MyBatis's affected-row count for their insert, update or delete.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.weldero.connectivity.etx.core.model.AttrCollection;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Query;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AttributeCollectionMapper {

    /**
     * The templated variant below takes a template id in place of componentType.
     */
    List<AttributeEntity> selectXAppAttributeCollection(@Param("xAppId") ETXID xAppId, @Param("componentType") int componentType);

    List<AttributeEntity> selectXAppAttributeCollectionWithTemplate(@Param("xAppId") ETXID xAppId, @Param("templateId") ETXID templateId);

    List<AttributeEntity> selectXTemplateAttributeCollection(@Param("xAppId") ETXID xAppId, @Param("componentType") int componentType);

    List<AttributeEntity> selectAttributeCollection(ETXID collectionId);

    List<AttributeEntity> selectXAppAttributesByCollectionId(ETXID collectionId);

    List<AttributeEntity> selectAttributesListByXAppId(@Param("xAppId") ETXID xAppId, @Param("componentType") int componentType);

    /**
     * Unlike the single-id variant, this takes no component type; the list is bound under the name
     * xAppIds.
     */
    List<AttributeEntity> selectAttributesListByXAppIds(@Param("xAppIds") List<ETXID> xAppIds);

    List<AttributeEntity> selectAttributesListByXStartId(@Param("collectionId") ETXID collectionId, @Param("skipDefaults") boolean skipDefaults, @Param("componentType") int componentType);

    List<AttributeEntity> selectAttributesListByXStartIdForImport(@Param("collectionId") ETXID collectionId, @Param("componentType") int componentType);

    List<AttributeEntity> selectAttributesListByXStartIdAndMeta(@Param("collectionId") ETXID collectionId, @Param("attrMetaId") int attrMetaId, @Param("componentType") int componentType);

    List<AttributeEntity> selectAttributesListByXStartIdAndTemplateId(@Param("collectionId") ETXID collectionId,
                                                                      @Param("templateId") ETXID templateId);

    List<AttributeEntity> selectAttributesListHiddenXStart(@Param("name") String name, @Param("componentType") int componentType);

    List<AttributeEntity> selectXAppAttrByXAppId(@Param("xAppId") ETXID xAppId, @Param("attrMetaId") int attrMetaId);

    AttributeEntity selectMetaDefault(int metaId);

    int insertCollectionValue(AttributeEntity attr);

    int updateCollectionValue(AttributeEntity attr);

    /**
     * Takes no collection id, only a meta id with the old and new value, and returns the
     * affected-row count.
     */
    int replaceCollectionValue(@Param("metaId") int metaId, @Param("oldValue") String oldValue, @Param("newValue") String newValue);

    int insertLockValue(AttributeEntity attr);

    int deleteLockValue(AttributeEntity attr);

    int updateLockValue(AttributeEntity attr);

    int deleteCollectionLocks(ETXID collectionId);

    int insertAttrCollection(AttrCollection collection);

    int deleteAttrCollection(ETXID collectionId);

    AttrCollection selectAttrCollection(@Param("collectionId")ETXID collectionId);

    AttrCollection getLinkedAttrCollection(@Param("collectionId")ETXID collectionId, @Param("userId")ETXID userId);

    AttrCollection selectAttrCollectionByXAppId(@Param("xAppId") ETXID xAppId);

    int updateAttrCollection(AttrCollection collection);

    int deleteCollectionValues(ETXID collectionId);

    int deleteCollectionValue(AttributeEntity attr);

    int deleteAttributes(@Param("metaId") int metaId);

    int deleteAttrPermissions(@Param("metaId") int metaId);

    /**
     * Both copy methods take the source first and the target second, named fromCollectionId and
     * toCollectionId for the statement.
     */
    int copyAttrCollection(@Param("fromCollectionId") ETXID fromCollectionId, @Param("toCollectionId") ETXID toCollectionId);

    int copyAttrPermission(@Param("fromCollectionId") ETXID fromCollectionId, @Param("toCollectionId") ETXID toCollectionId);

    List<AttributeEntity> getCollectionLockValues(@Param("collectionId") ETXID collectionId);

    /**
     * Narrows a collection's lock values to the meta ids in metaIdListTemp, which is bound under
     * the name tempTable.
     */
    List<AttributeEntity> getFilteredCollectionLockValues(@Param("collectionId") ETXID collectionId,
                                                          @Param("tempTable") List<Integer> metaIdListTemp);

    /**
     * The whole Query is bound as q, so the statement reads its fields through that prefix.
     */
    List<AttributeEntity> getAttrCollectionsLocks(@Param("q") Query q);

    List<AttributeEntity> selectDynamicAttributeCollection(ETXID collectionId);

    int insertDynamicValue(AttributeEntity attr);

    int updateDynamicValue(AttributeEntity attr);

    int deleteDynamicValue(AttributeEntity attr);

    int deleteMetaAttributePermission(int metaId);

    int deleteMetaAttributeValue(int metaId);

    /**
     * The value is bound as client_version, not under its Java name runtimeVersion.
     */
    void resetRuntimeVersionToDefault(@Param("client_version") String runtimeVersion);

    /**
     * Here metaId is a boxed Integer, as it is in getLockValueOnlyIfLockedForCollection, while the
     * other meta-id parameters are primitive int.
     */
    AttributeEntity getAttrValue(@Param("collectionId") ETXID collectionId,
                                        @Param("metaId") Integer metaId);

    List<AttributeEntity> getAttrValues(@Param("metaId") int metaId);

    List<AttributeEntity> getAllTemplateLockValuesForOneMeta(@Param("metaId") int metaId);

    List<AttributeEntity> getLockValueOnlyIfLockedForCollection(@Param("collectionId") ETXID collectionId,
                                                                       @Param("metaId") Integer metaId);

    List<AttributeEntity> getAttributesByCollectionId(@Param("collectionId") ETXID collectionId);

    /**
     * The linked lookups key on both collection and user, while the two deletes below take only a
     * user id.
     */
    List<AttributeEntity> getLinkedAttributes(@Param("collectionId")ETXID collectionId, @Param("userId")ETXID userId);

    List<AttrCollection> getLinkedAttrCollections(@Param("collectionId")ETXID collectionId, @Param("userId")ETXID userId);

    int deleteLinkedAttributes(ETXID userId);

    int deleteLinkedAttrCollections(ETXID userId);
}
