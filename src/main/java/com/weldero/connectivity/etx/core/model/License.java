/*
 * JAXB maps the root element and both nested classes through their fields, not their getters, so
 * the element names default to the field names. The getters only read, and only licenseXml has a
 * setter. That field is left out of mapping and has to be set by hand after reading.
 */
package com.weldero.connectivity.etx.core.model;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A licence file: the details and the signature of their text. Read with JAXB; licenseXml keeps
 * the text as received.
 */
@XmlRootElement(name = "license")
@XmlAccessorType(XmlAccessType.FIELD)
public class License {

	private Details details;
	private String signature;
	@XmlTransient
	private String licenseXml;

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Details {
		private EtxLicense etxLicense;

		public EtxLicense getEtxLicense() {
			return etxLicense;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class EtxLicense {
		private String productName;
		private String productId;
		private String productVersion;
		private String version;
		/**
		 * The element text is mapped onto the LicenseData.Type constants.
		 */
		private LicenseData.Type type;
		/**
		 * Primitive, so it reads 0 when the element is absent.
		 */
		private int count;
		/**
		 * The two date fields differ in case, so their elements are named startdate and endDate
		 * exactly.
		 */
		private Date startdate;
		private Date endDate;

		public String getProductName() {
			return productName;
		}

		public String getProductId() {
			return productId;
		}

		public String getProductVersion() {
			return productVersion;
		}

		public String getVersion() {
			return version;
		}

		public LicenseData.Type getType() {
			return type;
		}

		public int getCount() {
			return count;
		}

		public Date getStartdate() {
			return startdate;
		}

		public Date getEndDate() {
			return endDate;
		}
	}

	public Details getDetails() {
		return details;
	}

	public String getSignature() {
		return signature;
	}

	public String getLicenseXml() {
		return licenseXml;
	}

	public void setLicenseXml(String licenseXml) {
		this.licenseXml = licenseXml;
	}
}
