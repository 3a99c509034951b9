package com.weldero.connectivity.etx.core.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Jackson mix-in; its annotations apply to whichever role class it is registered for.
 */
public abstract class RoleMixIn extends EntityMixInV1 {
	
	// a role is marshalled as its name value only
	@JsonValue
	public abstract String getName();
	
}
