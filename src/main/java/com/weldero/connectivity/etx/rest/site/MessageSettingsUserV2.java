/*
 * Holds per-user notification switches as a Jackson and Swagger bean. Three fields travel under
 * JSON keys that differ from their Java names, while invitedToJoinSession stays Java-only.
 */
package com.weldero.connectivity.etx.rest.site;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

public class MessageSettingsUserV2 implements Serializable {

	@JsonIgnore
	private Boolean invitedToJoinSession;
	@JsonProperty("profileEditedByAdmin")
	@ApiModelProperty(name="profileEditedByAdmin")
	private Boolean profileEditedAdmin;
	@JsonProperty("apiKeyCreated")
	@ApiModelProperty(name="apiKeyCreated")
	private Boolean restTokenGenerated;
	@JsonProperty("accountLockedOut")
	@ApiModelProperty(name="accountLockedOut")
	private Boolean accountLocked;

	public Boolean getInvitedToJoinSession() {
		return invitedToJoinSession;
	}

	public void setInvitedToJoinSession(Boolean invitedToJoinSession) {
		this.invitedToJoinSession = invitedToJoinSession;
	}

	public Boolean getProfileEditedAdmin() {
		return profileEditedAdmin;
	}

	public void setProfileEditedAdmin(Boolean profileEditedAdmin) {
		this.profileEditedAdmin = profileEditedAdmin;
	}

	public Boolean getRestTokenGenerated() {
		return restTokenGenerated;
	}

	public void setRestTokenGenerated(Boolean restTokenGenerated) {
		this.restTokenGenerated = restTokenGenerated;
	}

	public Boolean getAccountLocked() {
		return accountLocked;
	}

	public void setAccountLocked(Boolean accountLocked) {
		this.accountLocked = accountLocked;
	}
}
