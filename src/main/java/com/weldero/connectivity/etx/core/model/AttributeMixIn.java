/*
 * Jackson mix-in whose @JsonValue makes an object serialize as only its getValue result.
 */
package com.weldero.connectivity.etx.core.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

public abstract class AttributeMixIn extends EntityMixInV1 {
    @JsonValue
    public abstract Serializable getValue();
}
