/*
 * Carries a profile's header fields, its loaded attributes and start commands, and in-memory
 * helpers used while a change is checked: the stored source, the template, check flags, an update
 * marker and a Context. fillBasicInfo merges an update with the stored profile by forcing the
 * fields an update may not change and filling gaps from the stored values. The copy constructor
 * duplicates references, so a copy and its origin share lists, dates and nested objects. The
 * helpers are left out of JSON by @JsonIgnore on their getters, and getContext creates a Context
 * on first use.
 */
package com.weldero.connectivity.etx.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * An XApp profile (type 0), template (type 1) or a user's linked copy of a group profile
 * (type 2), owned by a user or a group. Its values live in the attribute collection
 * attrCollectionId; startup mode, window mode and runtime version are copied from them.
 */
public class XAppProfile extends NamedEntity {

    private static final long serialVersionUID = 1L;

    /**
     * How the profile reached the service call, which relaxes some checks.
     */
    public static class Context implements Serializable {

        private static final long serialVersionUID = 1L;

        private boolean createXapp;
        private boolean copyXapp;
        private boolean rpcCall;

        public boolean isCreateXapp() {
            return createXapp;
        }

        public void setCreateXapp(boolean createXapp) {
            this.createXapp = createXapp;
        }

        public boolean isCopyXapp() {
            return copyXapp;
        }

        public void setCopyXapp(boolean copyXapp) {
            this.copyXapp = copyXapp;
        }

        public boolean isRpcCall() {
            return rpcCall;
        }

        public void setRpcCall(boolean rpcCall) {
            this.rpcCall = rpcCall;
        }
    }

    /**
     * Left null, this makes getXAppId answer the entity id instead.
     */
    private ETXID xAppId;
    /**
     * 0 is a profile, 1 a template and 2 a linked copy; setType(Integer) turns a missing value
     * into 0.
     */
    private int type;
    private ETXID userId;
    private ETXID groupId;
    private ETXID templateId;
    private String templateName;
    /**
     * fillBasicInfo always replaces this from the stored profile, so an update cannot point the
     * profile at another collection.
     */
    private ETXID attrCollectionId;
    private String iconURI;
    private Date created;
    private Date updated;
    private String systemVersion;
    private String versionRuntime;
    private String startupMode;
    /**
     * Primitive int and boolean fields default to 0 or false, and fillBasicInfo never fills them,
     * so an update that omits windowMode, clientType or global carries those defaults.
     */
    private int windowMode;
    private int clientType;
    private boolean global;
    private String access;
    private String screen;
    private String xstartInputParams;
    private List<AttributeEntity> attributes;
    private List<XStart> xstarts;
    private AttributeCollection xstartTemplate;
    private List<AttributeEntity> xstartTemplateAttributes;
    /**
     * The copy constructor does not copy this, so a copy starts with no source even when the
     * original has one.
     */
    private XAppProfile source;
    private XAppProfile template;
    private boolean checkLocker;
    private boolean checkPermission;
    private boolean update;
    /**
     * Null until getContext or setContext runs; the copy constructor shares the other profile's
     * instance.
     */
    private Context context;
    private ETXID customizedXAppId;

    public XAppProfile() {
    }

    /**
     * A shallow copy of all fields of another profile except its source.
     */
    public XAppProfile(XAppProfile other) {
        // Id and name belong to NamedEntity and are reached through its setters.
        setId(other.getId());
        setName(other.getName());
        xAppId = other.xAppId;
        type = other.type;
        userId = other.userId;
        groupId = other.groupId;
        templateId = other.templateId;
        templateName = other.templateName;
        attrCollectionId = other.attrCollectionId;
        iconURI = other.iconURI;
        created = other.created;
        updated = other.updated;
        systemVersion = other.systemVersion;
        versionRuntime = other.versionRuntime;
        startupMode = other.startupMode;
        windowMode = other.windowMode;
        clientType = other.clientType;
        global = other.global;
        access = other.access;
        screen = other.screen;
        xstartInputParams = other.xstartInputParams;
        attributes = other.attributes;
        xstarts = other.xstarts;
        xstartTemplate = other.xstartTemplate;
        xstartTemplateAttributes = other.xstartTemplateAttributes;
        template = other.template;
        checkLocker = other.checkLocker;
        checkPermission = other.checkPermission;
        update = other.update;
        // If other.context is still null, the copy later gets its own Context from getContext.
        // Once set, both profiles read and change the same flags.
        context = other.context;
        customizedXAppId = other.customizedXAppId;
    }

    /**
     * Takes from the stored profile what an update cannot change (type, collection, creation)
     * and whatever the update leaves unset.
     */
    public void fillBasicInfo(XAppProfile stored) {
        // With no stored profile nothing is merged, and the update keeps all its own values.
        if (stored == null) {
            return;
        }
        // These three are overwritten unconditionally: an update sending type 1 for a stored type
        // 0 profile ends up with type 0.
        type = stored.type;
        attrCollectionId = stored.attrCollectionId;
        created = stored.created;
        // From here on, only null fields are filled, and an empty string counts as a value and is
        // kept. Fields not listed, such as access, screen and updated, keep whatever the update
        // holds.
        if (xAppId == null) xAppId = stored.xAppId;
        if (getName() == null) setName(stored.getName());
        if (userId == null) userId = stored.userId;
        if (groupId == null) groupId = stored.groupId;
        if (templateId == null) templateId = stored.templateId;
        if (templateName == null) templateName = stored.templateName;
        if (iconURI == null) iconURI = stored.iconURI;
        if (systemVersion == null) systemVersion = stored.systemVersion;
        if (versionRuntime == null) versionRuntime = stored.versionRuntime;
        if (startupMode == null) startupMode = stored.startupMode;
    }

    /**
     * The id of the profile the values belong to; the profile's own id unless set apart.
     */
    public ETXID getXAppId() {
        // With xAppId null and entity id 42 the result is 42; with both null it is null.
        return xAppId != null ? xAppId : getId();
    }

    /**
     * The user's own linked copy (type 2) whose changes were merged into this profile.
     */
    public ETXID getCustomizedXAppId() {
        return customizedXAppId;
    }

    public void setCustomizedXAppId(ETXID customizedXAppId) {
        this.customizedXAppId = customizedXAppId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Boxed overload for sources that may give no value; null maps to 0, the plain profile type.
     */
    public void setType(Integer type) {
        this.type = type == null ? 0 : type;
    }

    public ETXID getUserId() {
        return userId;
    }

    public void setUserId(ETXID userId) {
        this.userId = userId;
    }

    public ETXID getGroupId() {
        return groupId;
    }

    public void setGroupId(ETXID groupId) {
        this.groupId = groupId;
    }

    public ETXID getTemplateId() {
        return templateId;
    }

    public void setTemplateId(ETXID templateId) {
        this.templateId = templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public ETXID getAttrCollectionId() {
        return attrCollectionId;
    }

    public void setAttrCollectionId(ETXID attrCollectionId) {
        this.attrCollectionId = attrCollectionId;
    }

    public String getIconURI() {
        return iconURI;
    }

    public void setIconURI(String iconURI) {
        this.iconURI = iconURI;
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

    public String getSystemVersion() {
        return systemVersion;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getVersionRuntime() {
        return versionRuntime;
    }

    public void setVersionRuntime(String versionRuntime) {
        this.versionRuntime = versionRuntime;
    }

    public String getStartupMode() {
        return startupMode;
    }

    public void setStartupMode(String startupMode) {
        this.startupMode = startupMode;
    }

    public int getWindowMode() {
        return windowMode;
    }

    public void setWindowMode(int windowMode) {
        this.windowMode = windowMode;
    }

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public boolean isGlobal() {
        return global;
    }

    public void setGlobal(boolean global) {
        this.global = global;
    }

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public String getXstartInputParams() {
        return xstartInputParams;
    }

    public void setXstartInputParams(String xstartInputParams) {
        this.xstartInputParams = xstartInputParams;
    }

    public List<AttributeEntity> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<AttributeEntity> attributes) {
        this.attributes = attributes;
    }

    public List<XStart> getXstarts() {
        return xstarts;
    }

    public void setXstarts(List<XStart> xstarts) {
        this.xstarts = xstarts;
    }

    public AttributeCollection getXstartTemplate() {
        return xstartTemplate;
    }

    public void setXstartTemplate(AttributeCollection xstartTemplate) {
        this.xstartTemplate = xstartTemplate;
    }

    public List<AttributeEntity> getXstartTemplateAttributes() {
        return xstartTemplateAttributes;
    }

    public void setXstartTemplateAttributes(List<AttributeEntity> xstartTemplateAttributes) {
        this.xstartTemplateAttributes = xstartTemplateAttributes;
    }

    /**
     * The stored state of the profile that an update is checked against.
     */
    @JsonIgnore
    public XAppProfile getSource() {
        return source;
    }

    public void setSource(XAppProfile source) {
        this.source = source;
    }

    /**
     * Left out of JSON like source, and shared by reference through the copy constructor.
     */
    @JsonIgnore
    public XAppProfile getTemplate() {
        return template;
    }

    public void setTemplate(XAppProfile template) {
        this.template = template;
    }

    @JsonIgnore
    public boolean isCheckLocker() {
        return checkLocker;
    }

    public void setCheckLocker(boolean checkLocker) {
        this.checkLocker = checkLocker;
    }

    @JsonIgnore
    public boolean isCheckPermission() {
        return checkPermission;
    }

    public void setCheckPermission(boolean checkPermission) {
        this.checkPermission = checkPermission;
    }

    @JsonIgnore
    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    @JsonIgnore
    public Context getContext() {
        // Created lazily so callers can set flags without a null check, and a fresh Context has
        // all three flags false. setContext(null) makes the next call create a new one.
        if (context == null) {
            context = new Context();
        }
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
