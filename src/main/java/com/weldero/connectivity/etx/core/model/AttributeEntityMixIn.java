/*
 * Jackson mix-in that writes getMeta as the JSON property meta and getValue as value.
 */
package com.weldero.connectivity.etx.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class AttributeEntityMixIn extends EntityMixInV1 {
    @JsonProperty("meta")
    abstract AttrMeta getMeta();

    @JsonProperty("value")
    abstract String getValue();
}
