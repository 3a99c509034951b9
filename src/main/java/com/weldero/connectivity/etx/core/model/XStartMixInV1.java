/*
 * Jackson mix-in whose @JsonIgnore markers keep the attribute list and the collection id proxy out
 * of JSON for the type it is registered on.
 */
package com.weldero.connectivity.etx.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

public abstract class XStartMixInV1 extends EntityMixInV1 {

  @JsonIgnore
  public abstract List<AttributeEntity> getAttributeList();

  @JsonIgnore
  public abstract void setAttributeList(List<AttributeEntity> attributeList);

  @JsonIgnore
  public abstract String getCollectionIdProxy();

  @JsonIgnore
  public abstract void setCollectionIdProxy(String collectionId);

}
// end of XStartMixInV1
