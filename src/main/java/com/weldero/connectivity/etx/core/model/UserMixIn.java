package com.weldero.connectivity.etx.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Jackson mix-in; these getters match the user class by name and signature.
 */
public abstract class UserMixIn extends EntityMixInV1 {

	/* keeps these attributes out of the marshalled user */
	@JsonIgnore
	public abstract long getRoleId();
	
	@JsonIgnore
	public abstract String getToken();

	@JsonIgnore
	public abstract String getUniqueName();
}
