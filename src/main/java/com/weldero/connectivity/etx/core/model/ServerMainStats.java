/*
 * Serializable snapshot of server state for the status page: flags for the EULA, maintenance,
 * password change and service mode, memory figures, the datastore tuning values and the HTTPS
 * cipher list. It only holds values. The code that builds it fills each field through the setters,
 * and any field left unset keeps its Java default of false, 0 or null.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * Server process figures for the status page.
 */
public class ServerMainStats implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean eulaAccepted;
	private boolean maintenanceMode;
	/**
	 * Not tied to maintenanceMode; either can be set without the other.
	 */
	private String maintenanceModeMessage;
	private boolean passwordChangeRequired;
	private boolean serviceMode;
	/**
	 * The three memory figures are stored as given, and none is checked against another.
	 */
	private long totalMemory;
	private long freeMemory;
	private long maxMemory;
	/**
	 * Same names as the etxdb settings in ServerSettings, where the defaults are 128, 8 and 4;
	 * here all three start at 0 until set.
	 */
	private int etxdbShmSize;
	private int etxdbMaxWorkerProcess;
	private int etxdbWorkMemory;
	/**
	 * Same name as ServerSettings.httpsCipherSuites, whose default there is empty; here it stays
	 * null until set.
	 */
	private String httpsCipherSuites;

	public boolean isEulaAccepted() {
		return eulaAccepted;
	}

	public void setEulaAccepted(boolean eulaAccepted) {
		this.eulaAccepted = eulaAccepted;
	}

	public boolean isMaintenanceMode() {
		return maintenanceMode;
	}

	public void setMaintenanceMode(boolean maintenanceMode) {
		this.maintenanceMode = maintenanceMode;
	}

	public String getMaintenanceModeMessage() {
		return maintenanceModeMessage;
	}

	public void setMaintenanceModeMessage(String maintenanceModeMessage) {
		this.maintenanceModeMessage = maintenanceModeMessage;
	}

	public boolean isPasswordChangeRequired() {
		return passwordChangeRequired;
	}

	public void setPasswordChangeRequired(boolean passwordChangeRequired) {
		this.passwordChangeRequired = passwordChangeRequired;
	}

	public boolean isServiceMode() {
		return serviceMode;
	}

	public void setServiceMode(boolean serviceMode) {
		this.serviceMode = serviceMode;
	}

	public long getTotalMemory() {
		return totalMemory;
	}

	public void setTotalMemory(long totalMemory) {
		this.totalMemory = totalMemory;
	}

	public long getFreeMemory() {
		return freeMemory;
	}

	public void setFreeMemory(long freeMemory) {
		this.freeMemory = freeMemory;
	}

	public long getMaxMemory() {
		return maxMemory;
	}

	public void setMaxMemory(long maxMemory) {
		this.maxMemory = maxMemory;
	}

	public int getEtxdbShmSize() {
		return etxdbShmSize;
	}

	public void setEtxdbShmSize(int etxdbShmSize) {
		this.etxdbShmSize = etxdbShmSize;
	}

	public int getEtxdbMaxWorkerProcess() {
		return etxdbMaxWorkerProcess;
	}

	public void setEtxdbMaxWorkerProcess(int etxdbMaxWorkerProcess) {
		this.etxdbMaxWorkerProcess = etxdbMaxWorkerProcess;
	}

	public int getEtxdbWorkMemory() {
		return etxdbWorkMemory;
	}

	public void setEtxdbWorkMemory(int etxdbWorkMemory) {
		this.etxdbWorkMemory = etxdbWorkMemory;
	}

	public String getHttpsCipherSuites() {
		return httpsCipherSuites;
	}

	public void setHttpsCipherSuites(String httpsCipherSuites) {
		this.httpsCipherSuites = httpsCipherSuites;
	}
}
