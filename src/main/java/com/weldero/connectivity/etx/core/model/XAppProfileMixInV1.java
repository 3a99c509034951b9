/*
 * Declares Jackson mix-in accessors. Once the mix-in is registered for a target type, each
 * accessor marked @JsonIgnore drops that property from JSON reading and writing: the attribute and
 * xstart lists, the four id proxies and the reference profile id.
 */
package com.weldero.connectivity.etx.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

public abstract class XAppProfileMixInV1 extends EntityMixInV1 {

  @JsonIgnore
  public abstract List<AttributeEntity> getAttributes();

  @JsonIgnore
  public abstract List<XStart> getXstarts();

  @JsonIgnore
  public abstract void setAttributes(List<AttributeEntity> attributes);

  @JsonIgnore
  public abstract void setXstarts(List<XStart> xstarts);

  @JsonIgnore
  public abstract String getUserIdProxy();

  @JsonIgnore
  public abstract String getGroupIdProxy();

  @JsonIgnore
  public abstract String getTemplateIdProxy();

  @JsonIgnore
  public abstract String getAttrCollectionIdProxy();

  @JsonIgnore
  public abstract String getReferenceProfileId();

  @JsonIgnore
  public abstract void setUserIdProxy(String userId);

  @JsonIgnore
  public abstract void setGroupIdProxy(String groupId);

  @JsonIgnore
  public abstract void setTemplateIdProxy(String templateId);

  @JsonIgnore
  public abstract void setAttrCollectionIdProxy(String attrCollectionId);

  @JsonIgnore
  public abstract void setReferenceProfileId(String referenceProfileId);

  /**
   * The XApp id and id accessors carry no annotation here, so they stay ordinary JSON properties
   * under the mix-in.
   */
  public abstract String getXAppId();

  public abstract void setXAppId(String xAppId);

  public abstract String getId();

  public abstract void setId(String id);

}
// end of XAppProfileMixInV1
