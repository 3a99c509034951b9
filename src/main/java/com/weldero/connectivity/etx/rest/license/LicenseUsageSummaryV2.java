package com.weldero.connectivity.etx.rest.license;

/**
 * Plain summary bean for license usage. Every field is an Integer, so an unset figure stays null
 * rather than 0.
 */
public class LicenseUsageSummaryV2 {
	private Integer totalLicensesInstalled;// sum of licenses installed in the license server
	private Integer totalStaticLicensesAllocated;// sum of static licenses allocated
	private Integer totalLicensesInUse;// sum of licenses in use
	private Integer totalLicensesFree;// sum of licenses that are not assigned to any client site
	
	/**
	 * Nothing here keeps connected plus disconnected equal to the total, or installed equal to in
	 * use plus free. The code that fills the bean must keep these figures consistent.
	 */
	private Integer totalClientSites;// sum of client sites registered
	private Integer totalClientSitesConnected;// client sites currently connected
	private Integer totalClientSitesDisconnected;// client sites currently disconnected

	/**
	 * @return the totalLicensesInstalled
	 */
	public Integer getTotalLicensesInstalled() {
		return totalLicensesInstalled;
	}

	/**
	 * @param totalLicensesInstalled the totalLicensesInstalled to set
	 */
	public void setTotalLicensesInstalled(Integer totalLicensesInstalled) {
		this.totalLicensesInstalled = totalLicensesInstalled;
	}

	/**
	 * @return the totalStaticLicensesAllocated
	 */
	public Integer getTotalStaticLicensesAllocated() {
		return totalStaticLicensesAllocated;
	}

	/**
	 * @param totalStaticLicensesAllocated the totalStaticLicensesAllocated to set
	 */
	public void setTotalStaticLicensesAllocated(Integer totalStaticLicensesAllocated) {
		this.totalStaticLicensesAllocated = totalStaticLicensesAllocated;
	}

	/**
	 * @return the totalLicensesInUse
	 */
	public Integer getTotalLicensesInUse() {
		return totalLicensesInUse;
	}

	/**
	 * @param totalLicensesInUse the totalLicensesInUse to set
	 */
	public void setTotalLicensesInUse(Integer totalLicensesInUse) {
		this.totalLicensesInUse = totalLicensesInUse;
	}

	/**
	 * @return the totalLicensesFree
	 */
	public Integer getTotalLicensesFree() {
		return totalLicensesFree;
	}

	/**
	 * @param totalLicensesFree the totalLicensesFree to set
	 */
	public void setTotalLicensesFree(Integer totalLicensesFree) {
		this.totalLicensesFree = totalLicensesFree;
	}

	/**
	 * @return the totalClientSites
	 */
	public Integer getTotalClientSites() {
		return totalClientSites;
	}

	/**
	 * @param totalClientSites the totalClientSites to set
	 */
	public void setTotalClientSites(Integer totalClientSites) {
		this.totalClientSites = totalClientSites;
	}

	/**
	 * @return the totalClientSitesConnected
	 */
	public Integer getTotalClientSitesConnected() {
		return totalClientSitesConnected;
	}

	/**
	 * @param totalClientSitesConnected the totalClientSitesConnected to set
	 */
	public void setTotalClientSitesConnected(Integer totalClientSitesConnected) {
		this.totalClientSitesConnected = totalClientSitesConnected;
	}

	/**
	 * @return the totalClientSitesDisconnected
	 */
	public Integer getTotalClientSitesDisconnected() {
		return totalClientSitesDisconnected;
	}

	/**
	 * @param totalClientSitesDisconnected the totalClientSitesDisconnected to set
	 */
	public void setTotalClientSitesDisconnected(Integer totalClientSitesDisconnected) {
		this.totalClientSitesDisconnected = totalClientSitesDisconnected;
	}
}
