/*
 * Carries per-session notification switches and their numeric limits as a plain bean that Jackson
 * reads and writes under the keys named in each @JsonProperty, with Swagger documenting the same
 * keys. Each field is a boxed Boolean or Integer, reached through a getter and setter named after
 * the Java field rather than the JSON key. A key missing from incoming JSON leaves its field null,
 * not false or zero. No method checks or relates values; callers decide what each one means.
 */
package com.weldero.connectivity.etx.rest.site;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

public class MessageSettingsSessionV2 implements Serializable {

	/**
	 * Goes out as proxyCrash, while the getter and setter keep the longer Java name.
	 */
	@JsonProperty("proxyCrash")
	@ApiModelProperty(name="proxyCrash")
	private Boolean proxyCrashMessage;
	@JsonProperty("sessionTerminatedByAdmin")
	@ApiModelProperty(name="sessionTerminatedByAdmin")
	private Boolean terminatedAdmin;
	@JsonProperty("sessionSuspendedByAdmin")
	@ApiModelProperty(name="sessionSuspendedByAdmin")
	private Boolean suspendedAdmin;
	@JsonProperty("sessionAutoSuspended")
	@ApiModelProperty(name="sessionAutoSuspended")
	private Boolean suspendedAuto;
	@JsonProperty("sessionSuspended")
	@ApiModelProperty(name="sessionSuspended")
	private Boolean suspendedMore;
	/**
	 * Integer limit sent as sessionSuspendedLimit. Nothing here ties it to suspendedMore or bounds
	 * it, so zero, negative or null values pass through unchanged.
	 */
	@JsonProperty("sessionSuspendedLimit")
	@ApiModelProperty(name="sessionSuspendedLimit")
	private Integer suspendedMoreHours;
	@JsonProperty("sessionSuspendedRemind")
	@ApiModelProperty(name="sessionSuspendedRemind")
	private Boolean remindSuspendedMore;
	/**
	 * Pairs by name with remindSuspendedMore. Only the JSON key carries the Minutes suffix; the
	 * Java name says Timer instead.
	 */
	@JsonProperty("sessionSuspendedRemindLimitMinutes")
	@ApiModelProperty(name="sessionSuspendedRemindLimitMinutes")
	private Integer remindSuspendedMoreTimer;
	@JsonProperty("suspendedSessionTerminatedTimeout")
	@ApiModelProperty(name="suspendedSessionTerminatedTimeout")
	private Boolean terminatedInactivity;
	@JsonProperty("suspendedSessionTerminatedTimeoutWarning")
	@ApiModelProperty(name="suspendedSessionTerminatedTimeoutWarning")
	private Boolean willTerminatedInactivity;
	/**
	 * Sent as suspendedSessionTerminatedTimeoutWarningMinutes, while the Java name says Advance
	 * for the same value, so search by JSON key when tracing what clients send.
	 */
	@JsonProperty("suspendedSessionTerminatedTimeoutWarningMinutes")
	@ApiModelProperty(name="suspendedSessionTerminatedTimeoutWarningMinutes")
	private Integer willTerminatedInactivityAdvance;
	@JsonProperty("suspendedSessionTerminatedTimeoutRemind")
	@ApiModelProperty(name="suspendedSessionTerminatedTimeoutRemind")
	private Boolean remindTerminatedInactivity;
	@JsonProperty("suspendedSessionTerminatedTimeoutRemindMinutes")
	@ApiModelProperty(name="suspendedSessionTerminatedTimeoutRemindMinutes")
	private Integer remindTerminatedInactivityTimer;
	/**
	 * Kept apart from terminatedInactivity: this field maps to activeSessionTerminatedTimeout and
	 * that one to suspendedSessionTerminatedTimeout.
	 */
	@JsonProperty("activeSessionTerminatedTimeout")
	@ApiModelProperty(name="activeSessionTerminatedTimeout")
	private Boolean activeTerminatedInactivity;
	/**
	 * The only field whose Java name equals its JSON key.
	 */
	@JsonProperty("sessionReassigned")
	@ApiModelProperty(name="sessionReassigned")
	private Boolean sessionReassigned;

	/**
	 * Accessors follow no field order and return the stored box as is. That box may be null, so
	 * callers unboxing to boolean or int must check for null first or get a NullPointerException.
	 */
	public Boolean getSessionReassigned() {
		return sessionReassigned;
	}

	public void setSessionReassigned(Boolean sessionReassigned) {
		this.sessionReassigned = sessionReassigned;
	}

	public Boolean getActiveTerminatedInactivity() {
		return activeTerminatedInactivity;
	}

	public void setActiveTerminatedInactivity(Boolean activeTerminatedInactivity) {
		this.activeTerminatedInactivity = activeTerminatedInactivity;
	}

	public Boolean getProxyCrashMessage() {
		return proxyCrashMessage;
	}

	public void setProxyCrashMessage(Boolean proxyCrashMessage) {
		this.proxyCrashMessage = proxyCrashMessage;
	}

	public Boolean getTerminatedAdmin() {
		return terminatedAdmin;
	}

	public void setTerminatedAdmin(Boolean terminatedAdmin) {
		this.terminatedAdmin = terminatedAdmin;
	}

	public Boolean getTerminatedInactivity() {
		return terminatedInactivity;
	}

	public void setTerminatedInactivity(Boolean terminatedInactivity) {
		this.terminatedInactivity = terminatedInactivity;
	}

	public Boolean getWillTerminatedInactivity() {
		return willTerminatedInactivity;
	}

	public void setWillTerminatedInactivity(Boolean willTerminatedInactivity) {
		this.willTerminatedInactivity = willTerminatedInactivity;
	}

	public Integer getSuspendedMoreHours() {
		return suspendedMoreHours;
	}

	public void setSuspendedMoreHours(Integer suspendedMoreHours) {
		this.suspendedMoreHours = suspendedMoreHours;
	}

	public Integer getWillTerminatedInactivityAdvance() {
		return willTerminatedInactivityAdvance;
	}

	/**
	 * Stores the reference as given, with no range check.
	 */
	public void setWillTerminatedInactivityAdvance(
			Integer willTerminatedInactivityAdvance) {
		this.willTerminatedInactivityAdvance = willTerminatedInactivityAdvance;
	}



	public Boolean getSuspendedMore() {
		return suspendedMore;
	}

	public void setSuspendedMore(Boolean suspendedMore) {
		this.suspendedMore = suspendedMore;
	}

	public Boolean getSuspendedAdmin() {
		return suspendedAdmin;
	}

	public void setSuspendedAdmin(Boolean suspendedAdmin) {
		this.suspendedAdmin = suspendedAdmin;
	}

	public Boolean getSuspendedAuto() {
		return suspendedAuto;
	}

	public void setSuspendedAuto(Boolean suspendedAuto) {
		this.suspendedAuto = suspendedAuto;
	}

	public Boolean getRemindSuspendedMore() {
		return remindSuspendedMore;
	}

	public void setRemindSuspendedMore(Boolean remindSuspendedMore) {
		this.remindSuspendedMore = remindSuspendedMore;
	}

	public Integer getRemindSuspendedMoreTimer() {
		return remindSuspendedMoreTimer;
	}

	public void setRemindSuspendedMoreTimer(Integer remindSuspendedMoreTimer) {
		this.remindSuspendedMoreTimer = remindSuspendedMoreTimer;
	}

	public Boolean getRemindTerminatedInactivity() {
		return remindTerminatedInactivity;
	}

	public void setRemindTerminatedInactivity(Boolean remindTerminatedInactivity) {
		this.remindTerminatedInactivity = remindTerminatedInactivity;
	}

	public Integer getRemindTerminatedInactivityTimer() {
		return remindTerminatedInactivityTimer;
	}

	public void setRemindTerminatedInactivityTimer(
			Integer remindTerminatedInactivityTimer) {
		this.remindTerminatedInactivityTimer = remindTerminatedInactivityTimer;
	}




}
