/*
 * JAXB-mapped profile or template that can be exported to XML and read back. Export metadata goes
 * in root attributes. Identity, dates, type, owner, an optional nested template, attribute lists
 * and starts are written as elements. toXML and fromXml both go through JAXBContextFactory. The
 * XAppProfile constructor copies only identity fields and works out the owner type.
 */
package com.weldero.connectivity.etx.core.model.profile;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.utils.JAXBContextFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * With access type NONE, only annotated fields take part in XML, so getters and setters are
 * ignored and formatted is never written.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="Profile")
public class Profile {

	/**
	 * Values stored in the type field; TYPE_TEMPLATE marks a template.
	 */
	public static final int TYPE_PROFILE = 0;
	
	public static final int TYPE_TEMPLATE = 1;
	
	/**
	 * Values for ownerType; the XAppProfile constructor picks one based on whether a user id is
	 * present.
	 */
	public static final int OWNER_TYPE_USER = 0;
	
	public static final int OWNER_TYPE_GROUP = 1;
	
	@XmlAttribute(name="systemVersion")
	private String systemVersion;
	
	@XmlAttribute(name="databaseVersion")
	private String databaseVersion;
	
	@XmlAttribute(name="exportFormat")
	private int exportFormat;
	
	@XmlAttribute(name="exportDate")
	private Date exportDate;
	
	/**
	 * The adapter writes the id as its string form.
	 */
	@XmlJavaTypeAdapter(value=ETXIDAdapter.class)
	@XmlElement(name="id")
	private ETXID id;
	
	@XmlElement(name="Name")
	private String name;
	
	@XmlElement(name="Created")
	private Date created;
	
	@XmlElement(name="Updated")
	private Date updated;
	
	@XmlElement(name="IconURI")
	private String iconURI;
	
	@XmlElement(name="Type")
	private int type;
	
	@XmlElement(name="OwnerType")
	private int ownerType;
	
	@XmlElement(name="OwnerName")
	private String ownerName;
	
	/**
	 * A nested Profile element, so a template is serialized with the same structure as the profile
	 * itself.
	 */
	@XmlElement(name="Template")
	private Profile template;
	
	@XmlElementWrapper(name="Attributes")
	@XmlElement(name="Attr")
	private List<Attr> attributes;
	
	/**
	 * Uses the same Attr element name as attributes, but sits inside its own wrapper, so the two
	 * lists stay apart in XML.
	 */
	@XmlElementWrapper(name="XStartTemplate")
	@XmlElement(name="Attr")
	private List<Attr> startTemplate;
	
	@XmlElementWrapper(name="XStarts")
	@XmlElement(name="XStart")
	private List<Start> starts;
	
	/**
	 * Controls only whether toXML indents its output; it is not persisted.
	 */
	private boolean formatted;
	
	public Profile() {
		
	}
	
	/**
	 * Name, id, icon and type come from p. A non-null user id makes the owner a user, and anything
	 * else makes it a group. Dates, owner name and lists stay unset.
	 */
	public Profile(XAppProfile p) {
		this.id = p.getId();
		this.name = p.getName();
		this.iconURI = p.getIconURI();
		this.type = p.getType();
		this.ownerType = p.getUserId() != null ? OWNER_TYPE_USER : OWNER_TYPE_GROUP;
	}

	public String getSystemVersion() {
		return systemVersion;
	}

	public void setSystemVersion(String systemVersion) {
		this.systemVersion = systemVersion;
	}

	public static int getTypeProfile() {
		return TYPE_PROFILE;
	}

	public int getExportFormat() {
		return exportFormat;
	}

	public void setExportFormat(int exportFormat) {
		this.exportFormat = exportFormat;
	}

	public Date getExportDate() {
		return exportDate;
	}

	public void setExportDate(Date exportDate) {
		this.exportDate = exportDate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public String getIconURI() {
		return iconURI;
	}

	public void setIconURI(String iconURI) {
		this.iconURI = iconURI;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getOwnerType() {
		return ownerType;
	}

	public void setOwnerType(int ownerType) {
		this.ownerType = ownerType;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public Profile getTemplate() {
		return template;
	}

	public void setTemplate(Profile template) {
		this.template = template;
	}

	public List<Attr> getAttributes() {
		// Creates and keeps an empty list on first access so that callers can add to it directly.
		// getStartTemplate does not do this and may return null.
		return attributes == null ? attributes = new ArrayList<Attr>() : attributes;
	}

	public void setAttributes(List<Attr> attributes) {
		this.attributes = attributes;
	}

	public List<Attr> getStartTemplate() {
		return startTemplate;
	}

	public void setStartTemplate(List<Attr> startTemplate) {
		this.startTemplate = startTemplate;
	}

	public List<Start> getStarts() {
		return starts == null ? starts = new ArrayList<Start>() : starts;
	}

	public void setStarts(List<Start> starts) {
		this.starts = starts;
	}
	
	public boolean isFormatted() {
		return formatted;
	}

	public void setFormatted(boolean formatted) {
		this.formatted = formatted;
	}

	public String toXML() throws Exception {
		
		// Sets the JAXB formatted-output property from isFormatted() before marshalling this
		// profile to a string.
		return JAXBContextFactory.getInstance().setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, isFormatted()).marshal(this);
	}
	
	public static Profile fromXml(String xml) throws Exception {
		
		// Parses the whole string as a Profile root element, and any JAXB parsing failure is
		// passed up to the caller.
		return JAXBContextFactory.getInstance().unmarshal(xml, Profile.class);
	}

	public ETXID getId() {
		return id;
	}

	public void setId(ETXID id) {
		this.id = id;
	}

	public String getDatabaseVersion() {
		return databaseVersion;
	}

	public void setDatabaseVersion(String databaseVersion) {
		this.databaseVersion = databaseVersion;
	}
}
