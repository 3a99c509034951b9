/*
 * Holds one host's license state. This covers its identity (consumer id, host, site id), its
 * allocation figures (license type, available, allocated, maxDynamic, allocation type) and its
 * status (master online, dates, version, usage, connected). Access type NONE makes JAXB map only
 * the @XmlElement fields, so host, siteId, consumer id, usage, connected, updated and
 * licenseAvailable are left out of fromXml/toXml. toLicenseSummary projects the allocation figures
 * into a LicenseSummary. Each instance also owns a lock that callers can take around their
 * updates.
 */
package com.weldero.connectivity.etx.core.licensing.impl;

import com.weldero.connectivity.etx.core.licensing.LicenseSummary;
import com.weldero.connectivity.etx.core.model.AllocationType;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LicenseData;
import com.weldero.connectivity.etx.utils.JAXBContextFactory;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement
public class HostLicense implements Serializable {
    private static final long serialVersionUID = -1;
    private ETXID licenseConsumerId;
    private String licenseConsumerVersion;
    private String host;
    private String siteId;

    @XmlElement
    private LicenseData.Type licenseType = LicenseData.Type.LicenseServerRequest;

    @XmlElement
    private int available;

    /**
     * Starts at -1, while the other counts start at 0. Copies and summaries carry the value over
     * unchanged.
     */
    @XmlElement
    private int maxDynamic = -1;

    @XmlElement
    private AllocationType allocationType = AllocationType.None;

    @XmlElement
    private int allocated;

    private boolean masterOnline;

    @XmlElement
    private Date masterAvailable;

    /**
     * This field is not marshalled. getLicenseAvailable falls back to masterAvailable while it is
     * null.
     */
    private Date licenseAvailable;

    @XmlElement
    private String version;

    private int usage;

    private Date updated;
    private boolean connected;
    /**
     * Each instance gets its own fresh lock, and the copy constructor does not share the lock with
     * its source.
     */
    private Lock updateLock = new ReentrantLock();

    public ETXID getLicenseConsumerId() {
        return licenseConsumerId;
    }

    public void setLicenseConsumerId(ETXID licenseConsumerId) {
        this.licenseConsumerId = licenseConsumerId;
    }

    public String getLicenseConsumerVersion() {
        return licenseConsumerVersion;
    }

    public void setLicenseConsumerVersion(String licenseConsumerVersion) {
        this.licenseConsumerVersion = licenseConsumerVersion;
    }

    public HostLicense() {
    }

    public HostLicense(String host) {
        this.host = host;
    }

    public HostLicense(ETXID licenseConsumerId, String host, String siteid) {
        this.licenseConsumerId = licenseConsumerId;
        this.host = host;
        this.siteId = siteid;
    }

    /**
     * Copies every field except licenseAvailable and the lock. On the copy, getLicenseAvailable
     * therefore returns the copied masterAvailable. Date objects are shared by reference, not
     * cloned. A null source leaves all fields at their defaults, with maxDynamic at -1 and
     * allocationType at None.
     */
    public HostLicense(HostLicense src) {
        if (src != null) {
            this.host = src.host;
            this.siteId = src.siteId;
            this.licenseType = src.licenseType;
            this.available = src.available;
            this.maxDynamic = src.maxDynamic;
            this.allocationType = src.allocationType;
            this.allocated = src.allocated;
            this.masterOnline = src.masterOnline;
            this.masterAvailable = src.masterAvailable;
            this.version = src.version;
            this.usage = src.usage;
            this.updated = src.updated;
            this.connected = src.connected;
            this.licenseConsumerId = src.licenseConsumerId;
            this.licenseConsumerVersion = src.licenseConsumerVersion;
        }
    }

    public Date getLicenseAvailable() {
        // Example: if licenseAvailable was never set and masterAvailable holds a date, that master
        // date is returned.
        if (this.licenseAvailable == null) return this.masterAvailable;
        return this.licenseAvailable;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public void setLicenseAvailable(Date licenseAvailable) {
        this.licenseAvailable = licenseAvailable;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public LicenseData.Type getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(LicenseData.Type licenseType) {
        this.licenseType = licenseType;
    }

    public int getAvailable() {
        return available;
    }

    public void setAvailable(int available) {
        this.available = available;
    }

    public int getMaxDynamic() {
        return maxDynamic;
    }

    public void setMaxDynamic(int maxDynamic) {
        this.maxDynamic = maxDynamic;
    }

    public AllocationType getAllocationType() {
        return allocationType;
    }

    public void setAllocationType(AllocationType allocationType) {
        this.allocationType = allocationType;
    }

    public int getAllocated() {
        return allocated;
    }

    public void setAllocated(int allocated) {
        this.allocated = allocated;
    }

    public boolean isMasterOnline() {
        return masterOnline;
    }

    public void setMasterOnline(boolean masterOnline) {
        this.masterOnline = masterOnline;
    }

    public Date getMasterAvailable() {
        return masterAvailable;
    }

    public void setMasterAvailable(Date masterAvailable) {
        this.masterAvailable = masterAvailable;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getUsage() {
        return usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isMaster() {
        // Exact, case-sensitive match on the literal host string. A null host gives false.
        return "host:MasterServer".equals(this.host);
    }

    public Lock getUpdateLock() {
        return updateLock;
    }

    public static HostLicense fromXml(String xml) throws JAXBException {
        // Null or blank input returns null instead of reaching the unmarshaller, so callers must
        // check the result.
        if ((xml == null) || (xml.trim().isEmpty())) return null;
        return JAXBContextFactory.getInstance().unmarshal(xml, HostLicense.class);
    }

    public String toXml() throws JAXBException {
        return JAXBContextFactory.getInstance().marshal(this);
    }

    /**
     * Only type, available, allocated, maxDynamic, allocation type and version are carried over.
     * Usage, dates and connection state are dropped.
     */
    public LicenseSummary toLicenseSummary() {
        LicenseSummary license = new LicenseSummary();
        license.setType(this.getLicenseType());
        license.setAvailable(this.getAvailable());
        license.setAllocated(this.getAllocated());
        license.setMaxDynamic(this.getMaxDynamic());
        license.setAllocationType(this.getAllocationType());
        license.setVersion(this.getVersion());
        return license;
    }
    
    @Override
    public boolean equals(Object o) {
    	// Two records are equal when their site ids match or their hosts match, each compared only
    	// when the other record's value is non-null. Because && binds tighter than ||, either
    	// match alone is enough. Example: site "s1"/host "h1" equals site "s1"/host "h2" through
    	// the site id.
    	if (o instanceof HostLicense) { 
    		HostLicense hl = (HostLicense)o;
    		return hl.getSiteId() != null && hl.getSiteId().equals(this.getSiteId())
        				|| hl.getHost() != null && hl.getHost().equals(this.getHost());
    	}
    	return false;
    }
}
