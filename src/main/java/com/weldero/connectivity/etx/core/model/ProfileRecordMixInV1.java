/*
 * Jackson mix-in: annotating both getter and setter keeps the user and group proxy properties out
 * of written JSON and ignored when reading it.
 */
package com.weldero.connectivity.etx.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract class ProfileRecordMixInV1 extends EntityMixInV1 { 

	// ensure that these proxy properties aren't marshalled
	@JsonIgnore
	public abstract String getUserIdProxy();
	@JsonIgnore
	public abstract String getGroupIdProxy();

	@JsonIgnore
	public abstract void setUserIdProxy(String userId);
	@JsonIgnore
	public abstract void setGroupIdProxy(String groupId);
	
}
