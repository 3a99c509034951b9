/*
 * Jackson mix-in that hides getModifiedCollection from JSON output.
 */
package com.weldero.connectivity.etx.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract class AttributeCollectionMixIn extends EntityMixInV1 {
    @JsonIgnore abstract AttributeCollection getModifiedCollection();
}
