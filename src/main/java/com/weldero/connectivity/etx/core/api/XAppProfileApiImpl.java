/*
 * Stores XApp profiles, templates and their XStart sub-profiles as attribute collections, and
 * launches sessions from them, on top of BaseXAppProfilesApiImpl and the injected MyBatis mapper
 * wrappers. Saving goes through saveProfile or updateXAppImpl: each creates or updates the profile
 * row, writes attributes through saveAttributeCollection and saveAttributes, reconciles XStarts in
 * updateXStarts, then recomputes derived attributes and headers from what was stored. Launching
 * goes through launch and processLaunch: attributes are flattened into an XAppProfileData, an
 * XLaunchContext gathers mode, platform, target and user data, and a TXPM query either picks a
 * node or returns node, group or session choices. A reply handler waits for the Started event and
 * then launches each XStart with its own JSON profile. When linking is allowed, a user's linked
 * copy overlays its unlocked attribute values onto the shared profile.
 */
package com.weldero.connectivity.etx.core.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.inject.Inject;
import com.weldero.connectivity.etx.config.DatastoreConfig;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.daemons.RuntimeDeployer;
import com.weldero.connectivity.etx.core.daemons.RuntimeDeployerApi;
import com.weldero.connectivity.etx.core.events.CoreSessionEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.mappers.AppDiscoveryMapper;
import com.weldero.connectivity.etx.core.mappers.AttributeCollectionMapperWrapper;
import com.weldero.connectivity.etx.core.mappers.NodeGroupMapperWrapper;
import com.weldero.connectivity.etx.core.mappers.SimpleNodeMapperWrapper;
import com.weldero.connectivity.etx.core.mappers.XappIconMapper;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.AttrCollection;
import com.weldero.connectivity.etx.core.model.AttrType;
import com.weldero.connectivity.etx.core.model.Attribute;
import com.weldero.connectivity.etx.core.model.AttributeCollection;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.AttributeMixIn;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LaunchParams;
import com.weldero.connectivity.etx.core.model.LaunchReply;
import com.weldero.connectivity.etx.core.model.LaunchResult;
import com.weldero.connectivity.etx.core.model.LicenseData;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.NodeConfig;
import com.weldero.connectivity.etx.core.model.NodeGroup;
import com.weldero.connectivity.etx.core.model.NodeGroupConfig;
import com.weldero.connectivity.etx.core.model.NotificationType;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.PlatformType;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.RuntimeItem;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.core.model.TargetNode;
import com.weldero.connectivity.etx.core.model.TaskResult;
import com.weldero.connectivity.etx.core.model.UndocFlagsHandler;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.UserNtfSettings;
import com.weldero.connectivity.etx.core.model.UserPrefSettings;
import com.weldero.connectivity.etx.core.model.UserSettings;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.core.model.XApp;
import com.weldero.connectivity.etx.core.model.XAppLicenseContext;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.core.model.XAppProfileData;
import com.weldero.connectivity.etx.core.model.XSession;
import com.weldero.connectivity.etx.core.model.XStart;
import com.weldero.connectivity.etx.core.model.XappIcon;
import com.weldero.connectivity.etx.core.model.appdiscovery.Application;
import com.weldero.connectivity.etx.core.model.appdiscovery.NodeApplication;
import com.weldero.connectivity.etx.core.model.attributes.Component;
import com.weldero.connectivity.etx.core.model.attributes.Meta;
import com.weldero.connectivity.etx.core.model.attributes.Mode;
import com.weldero.connectivity.etx.core.model.grids.ProfileRecord;
import com.weldero.connectivity.etx.core.model.profile.Profile;
import com.weldero.connectivity.etx.core.utils.Crypto;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMEvent;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;
import com.weldero.connectivity.etx.utils.AttributeUtils;
import com.weldero.connectivity.etx.utils.ScriptExecutor;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.mybatis.guice.transactional.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XAppProfileApiImpl extends BaseXAppProfilesApiImpl implements CoreXAppProfileApi {

    private static final Logger logger = LoggerFactory.getLogger(XAppProfileApiImpl.class);

    /**
     * Mapper for attribute collections, lock values and per-session dynamic values; most attribute
     * reads and writes in this class go through it.
     */
    @Inject private AttributeCollectionMapperWrapper _attrMapper;
    @Inject private XappIconMapper _xappIconMapper;
    @Inject private SimpleNodeMapperWrapper _nodeMapper;
    @Inject private NodeGroupMapperWrapper _nodeGroupMapper;
    @Inject private AppDiscoveryMapper _discoveryMapper;

    /**
     * Mutable state for a single launch. createXLaunchContext fills mode, platform, target and
     * XStart data, setUser adds the caller's identity, and setSession is called once a real
     * session exists. Node selection, reuse matching and XStart JSON building read it, and the
     * launch reply handler passes the same instance into its background task.
     */
    private static class XLaunchContext {
        Mode mode;
        /**
         * Copied from the ReuseProxy attribute; the code compares it with "auto", "user" and
         * "none".
         */
        String reuse;
        CoreConstants.ClientType clientType;
        PlatformType platform;
        /**
         * Defaults to type Any with no name when the profile has no TargetNode attribute;
         * processCustomTargetNode may rewrite its type and name after a script runs.
         */
        TargetNode targetNode;
        boolean privateSession;
        boolean shareSuspended;
        boolean launchXStarts;
        /**
         * True for windowsdesktop mode; addXstarts can also switch it on for passive profiles
         * whose XStarts use start method 11 or 12.
         */
        boolean rdp;

        XSession session;
        SimpleNode node;
        /**
         * The auth token split on ':' and indexed by the ordinals of the Auth enum below.
         */
        String[] userAuth;
        String clientIP;
        ETXID userId;
        String userLogin;
        /**
         * Holds the caller's plain password until setSession replaces it with the value encrypted
         * for the session.
         */
        String password;
        String kerberosDelegate;
        NodeConfig config;
        /**
         * Extra entries merged into each XStart JSON. Only keys that the XStart's own attributes
         * have not set are added.
         */
        Map<String, Attribute> undocFlags;

        /**
         * Every XStart of the profile, including the hidden ones; launchXStarts filters them by
         * mode.
         */
        List<XStart> starts;

        ETXID applicationId;
        ETXID templateId;
        ETXID profileId;
        String profileName;
        /**
         * A "host:port" string taken from the first XStart that carries an application id; when
         * set it pins application mode to that node.
         */
        String applicationNode;
        /**
         * Starts as "name_id_" and gains an "xstart_" or "xstart_reused_" prefix through
         * updateAppNamePrefix.
         */
        String appNamePrefix;

        boolean appOnLocal = false;
        boolean windowsApp = false;
        boolean directAppMode = false;
        boolean hasXstart = false;
        boolean runOnNode = false;

        /**
         * Returns an empty string rather than null before a session is attached, so password
         * encryption and reply logging can use it directly.
         */
        public String getXSessionId() {
            if (session != null && session.getId() != null)
                return session.getId().toString();
            return "";
        }

        public CoreConstants.ClientType getClientType() {
            return clientType;
        }

        public void setClientType(CoreConstants.ClientType clientType) {
            this.clientType = clientType;
        }

        ETXID getTemplateId() {
            return templateId;
        }

        void setTemplateId(ETXID templateId) {
            this.templateId = templateId;
        }

        public ETXID getProfileId() {
            return profileId;
        }

        public String getProfileName() {
            return profileName;
        }

        public boolean isDirectAppMode() {
            return directAppMode;
        }

        public void setDirectAppMode(boolean directAppMode) {
            this.directAppMode = directAppMode;
        }

        public void setProfileName(String profileName) {
            this.profileName = profileName;
        }

        public void setProfileId(ETXID profileId) {
            this.profileId = profileId;
        }

        public boolean hasXstart() {
            return hasXstart;
        }

        void setHasXstart(boolean hasXstart) {
            this.hasXstart = hasXstart;
        }

        boolean isWindowsApp() {
            return windowsApp;

        }

        void setWindowsApp(boolean windowsApp) {
            this.windowsApp = windowsApp;
        }

        boolean isAppOnLocal() {
            return appOnLocal;
        }

        void setAppOnLocal(boolean appOnLocal) {
            this.appOnLocal = appOnLocal;
        }

        public boolean isRunOnNode() {
            return runOnNode;
        }

        /**
         * Derives the launch flags from the flattened profile. Mode.valueOf throws if the stored
         * Mode string is not a Mode constant, so the profile must carry a valid Mode.
         */
        void setProfileData(XAppProfileData profileData) {
            reuse = profileData.getStrAttr(Meta.ReuseProxy);
            mode = Mode.valueOf(profileData.getStrAttr(Meta.Mode));
            // Only these four modes launch XStarts after the session starts; broadcast, query and
            // windowsdirect do not.
            launchXStarts = (mode == Mode.passive
                    || mode == Mode.application
                    || mode == Mode.windowsdesktop || mode == Mode.windowsapp);

            Attribute platformAttr = profileData.get(Meta.TargetPlatform);
            platform = PlatformType.parse(platformAttr == null ? null : platformAttr.toString());

            // The mode overrides the parsed TargetPlatform: broadcast and query may run anywhere,
            // and Windows-only modes are pinned to Windows.
            if (mode == Mode.broadcast || mode == Mode.query) {
                platform = PlatformType.Any;
            } else if (mode == Mode.windowsdirect || mode == Mode.windowsapp) {
                // Windows direct access and Windows app modes always run on Windows
                platform = PlatformType.Windows;
            }

            rdp = mode == Mode.windowsdesktop;
            Attribute targetNodeAttr = profileData.get(Meta.TargetNode);
            // A TargetNode value is parsed into a type and a name; a missing attribute means any
            // node.
            if (targetNodeAttr != null) {
                targetNode = new TargetNode(targetNodeAttr.toString());
            } else {
                targetNode = new TargetNode(TargetNode.Type.Any, null);
            }

            // Each of these integer attributes counts as enabled when it is non-zero.
            privateSession = profileData.getIntAttr(Meta.PrivateSession) != 0;
            shareSuspended = profileData.getIntAttr(Meta.ShareSuspended) != 0;
            runOnNode = profileData.getIntAttr(Meta.RunOnNode) != 0;
            directAppMode = profileData.getIntAttr(Meta.DirectAppMode) != 0;
        }

        /**
         * Takes identity from the security context. split with limit -1 keeps trailing empty
         * fields so ordinals stay aligned: "a:b:::" yields five elements. The token must not be
         * null.
         */
        void setUser(SecurityContext securityContext, String userAuthToken, String password) {
            clientIP = securityContext.getUserIP();
            userLogin = securityContext.getUserLogin();
            userId = securityContext.getUserId();
            kerberosDelegate = securityContext.getKerberosDelegate();
            userAuth = userAuthToken.split(":", -1);
            this.password = password;
        }

        /**
         * Same as the other setUser but from explicit values; the kerberos delegate stays null on
         * this path.
         */
        void setUser(ETXID userId, String userLogin, String userIP, String userAuthToken, String password) {
            clientIP = userIP;
            this.userLogin = userLogin;
            this.userId = userId;
            userAuth = userAuthToken.split(":", -1);
            this.password = password;
        }

        /**
         * Must run after setUser, because it encrypts the stored plain password with the session
         * id and login. Calling it a second time would encrypt the already encrypted value.
         */
        void setSession(XSession xSession) {
            session = xSession;
            node = xSession.getNode();
            password = Crypto.encryptXStartPassword(this.password, xSession.getXSessionId(), userLogin);
        }

        /**
         * In application mode, the first XStart that carries an application id supplies
         * applicationId and applicationNode. In passive mode, any non-hidden XStart with start
         * method 11 or 12 turns rdp on.
         */
        void addXstarts(List<XStart> starts) {
            this.starts = starts;

            for (XStart start : starts) {
                if (mode == Mode.application) {
                    if (start.getApplicationId() != null) {
                        applicationId = start.getApplicationId();
                        applicationNode = start.getApplicationNode();
                        break;
                    }
                } else if (mode == Mode.passive
                        && !"#etxWindowsDesktopXStart".equals(start.getName())
                        && !"#etxApplicationXStart".equals(start.getName())
                        && !"#etxWindowsAppXStart".equals(start.getName())) {
                    rdp |= start.getStartMethod() == 11 || start.getStartMethod() == 12;
                }
            }
        }

        /**
         * Example: prefix "Calc_42_" becomes "xstart_Calc_42_" for a new session or
         * "xstart_reused_Calc_42_" for a reused one. Each call adds another prefix, so it is
         * called once per launch.
         */
        void updateAppNamePrefix(boolean reused) {
            appNamePrefix = (reused ? "xstart_reused_" : "xstart_") + appNamePrefix;
        }

        /**
         * Returns the token field at the component's ordinal, or "" when the token is shorter. For
         * "u:n:1000:100:/home/u:/bin/sh", Uid gives "1000" and Shell gives "/bin/sh".
         */
        String getAuthComponent(Auth component) {
            return userAuth != null && userAuth.length > component.ordinal() ? userAuth[component.ordinal()] : "";
        }

        /**
         * The order of these constants is the field order of the auth token; reordering them
         * breaks getAuthComponent.
         */
        private enum Auth {
            Login,
            Name,
            Uid,
            Gid,
            Home,
            Shell,
        }
    }

    /**
     * Thin transactional delegates to the attribute and icon mappers.
     */
    @Override
    @Transactional
    public void insertCollectionValue(final AttributeEntity e) {
        _attrMapper.insertCollectionValue(e);
    }

    @Override
    @Transactional
    public void insertLockValue(final AttributeEntity e) {
        _attrMapper.insertLockValue(e);
    }

    @Override
    @Transactional
    public void saveLockValue(final AttributeEntity e) {
        // Upserts, unlike insertLockValue, so it works whether or not a lock row already exists.
        _attrMapper.upsertLockValue(e);
    }

    @Override
    @Transactional
    public ETXID getXappIconIdByName(String fileUriSmall, String fileUriBig) {
        return _xappIconMapper.getXappIconIdByName(fileUriSmall, fileUriBig);
    }

    @Override
    @Transactional
    public void insertTmpCPITemplate(final XappIcon icon) {
        _xappIconMapper.insertTmpCPITemplate(icon);
    }

    @Override
    public void updateCPITemplate(final XappIcon icon) {
        _xappIconMapper.updateCPITemplate(icon);
    }

    /**
     * Wraps the XApp's attribute rows without setting a collection id on the result.
     */
    @Override
    public AttributeCollection getXAppAttributes(ETXID xAppId) {
        AttributeCollection ret = new AttributeCollection();
        List<AttributeEntity> data = _attrMapper.selectXAppAttributeCollection(xAppId);
        ret.setAttributes(data);
        return ret;
    }

    /**
     * Reads only the XApp-component attributes of the given template.
     */
    @Override
    public AttributeCollection getXTemplateAttributes(ETXID xAppId) {
        AttributeCollection ret = new AttributeCollection();
        List<AttributeEntity> data = _attrMapper.selectXTemplateAttributeCollection(xAppId, AttributeCollectionMapperWrapper.XAPP_COMPONENT);
        ret.setAttributes(data);
        return ret;
    }

    /**
     * Builds a preview of the profile as if it used newTemplateId: attributes are read merged
     * against the new template, and the template id and name are set only on the in-memory
     * profile. newTemplateId must name an existing profile, because its name is read without a
     * null check. Returns null when profileId is not found.
     */
    @Transactional
    public XApp changeProfileTemplate(ETXID profileId, ETXID newTemplateId) {
        XAppProfile p = _xMapper.getXAppProfileById(profileId);
        if (p != null) {
            XAppProfile t = _xMapper.getXAppProfileById(newTemplateId);
            List<AttributeEntity> data = _attrMapper.selectXAppAttributeCollectionWithTemplate(p.getId(), newTemplateId);
            AttributeCollection appAttributes = new AttributeCollection();
            appAttributes.setAttributes(data);
            appAttributes.setId(p.getAttrCollectionId());

            p.setTemplateId(newTemplateId);
            p.setTemplateName(t.getName());

            return new XApp(p, appAttributes, null);
        }
        return null;
    }

    @Override
    @Transactional
    public XApp getXApp(ETXID xAppId) {
        return getXApp(xAppId, false);
    }

    /**
     * Loads the profile for the current user, with attributes and XStarts, through the base class.
     * With checkPermission set, canRead runs before the null test.
     */
    @Transactional
    public XApp getXApp(ETXID xAppId, boolean checkPermission) {
        XAppProfile p = getXAppProfile(SecurityContext.getCurrentUserId(), xAppId, true, false);
        if (checkPermission) {
            canRead(p);
        }

        if (p != null) {

            AttributeCollection appAttributes = new AttributeCollection();
            appAttributes.setAttributes(p.getAttributes());
            appAttributes.setId(p.getAttrCollectionId());

            return new XApp(p, appAttributes, p.getXstarts());
        }
        return null;
    }

    /**
     * Creates a new attribute collection owned by the current user and fills it from the source
     * template's collection, or from meta defaults for both components when there is no template.
     * The profile is then inserted as a template with no group or template of its own, and the
     * creation is audited.
     */
    @Transactional
    private void createTemplate(XAppProfile profile) {
        AttrCollection c = new AttrCollection();
        c.setReferenceId(null);
        c.setName(profile.getName());
        c.setUserOwnerId(SecurityContext.getCurrentUserId());
        _attrMapper.insertAttrCollection(c);


        XAppProfile template = _xMapper.getXAppProfileById(profile.getTemplateId());

        if (template != null) {
            _attrMapper.copyAttrCollection(template.getAttrCollectionId(), c.getId());
            // Startup mode, window mode and runtime version are inherited from the template along
            // with its attributes.
            profile.setStartupMode(template.getStartupMode());
            profile.setWindowMode(template.getWindowMode());
            profile.setVersionRuntime(template.getVersionRuntime());
        } else {
            _attrMapper.copyMetaAttributes(c.getId(), AttributeCollectionMapperWrapper.XAPP_COMPONENT);
            _attrMapper.copyMetaAttributes(c.getId(), AttributeCollectionMapperWrapper.XSTART_COMPONENT);
        }
        // The new collection id must be set on the profile before the insert, because the profile
        // row references it.
        profile.setType(Profile.TYPE_TEMPLATE);
        profile.setAttrCollectionId(c.getId());
        profile.setUserId(SecurityContext.getCurrentUserId());
        profile.setGroupId(null);
        profile.setTemplateId(null);
        _xMapper.insertXAppProfile(profile);

        CoreFactory.getInstance().audit().logEvent(LogMessage.TEMPLATE_CREATED,
                SecurityContext.getCurrentUserId(),
                SecurityContext.getCurrentUserIP(),
                profile.getName(), profile.getId());
    }

    @Override
    public ETXID updateXApp(XAppProfile profile, AttributeCollection modifiedCollection, List<XStart> xStarts) {
        // An owner id that no longer names a user is replaced with the current user before
        // validation.
        if (profile.getUserId() != null) {
            User u = core.users().getUser(profile.getUserId());
            if (u == null) {
                profile.setUserId(SecurityContext.getCurrentUserId());
            }
        }       
        // Source and template are loaded before validateAll and updateXAppImpl, which compare the
        // profile against them.
        ensureXAppSourceAndTemplate(profile);
        profile.setXstarts(xStarts);
        validateAll(profile);

        // The update flag is read by saveAttributeCollection to choose an update rather than an
        // insert for each attribute row.
        profile.setUpdate(true);
        XAppProfile xAppProfile = updateXAppImpl(profile, modifiedCollection, xStarts);

        sendNotification(xAppProfile);

        return profile.getId();

    }

    /*
     * Saves all XApp and XStart attributes, not only the modified ones
     */
    @Override
    @Transactional
    public XAppProfile saveProfile(ETXID userId, XAppProfile profile) {
        // Full save. Unlike updateXAppImpl it writes every attribute, not just dirty ones, skips
        // the template-change handling, checks links for the given user rather than the security
        // context, and does not push values to running sessions.
        AttributeCollection modifiedCollection = new AttributeCollection();
        modifiedCollection.setAttributes(profile.getAttributes());
        List<XStart> xStarts = profile.getXstarts();
        User u = core.users().getUser(userId);

        boolean addHiddenXStart = false;
        boolean saveDirtyOnly = false;
        XAppProfile saveXApp = profile;
        // A missing id means a new profile: create permission is checked, and the hidden XStart is
        // added after attributes are saved. The collection id is read from the original profile
        // object after createXAppProfile.
        if (profile.getId() == null) {
            if (profile.isCheckPermission()) {
                canCreate(profile.getType());
            }
            addHiddenXStart = true;

            saveXApp = createXAppProfile(profile);
            saveXApp = ensureXAppSourceAndTemplate(saveXApp);
            modifiedCollection.setId(profile.getAttrCollectionId());
        } else {

            if (profile.isCheckPermission()) {
                canEdit(profile);
            }
            ensureXAppSourceAndTemplate(profile);

            // When the user edits a shared profile through a link, values go into the user's
            // linked copy. checkLocker first rejects any dirty locked attribute with 403.
            if (isForXAppLink(u, profile)) {
                profile.setAttributes(modifiedCollection.getAttributes());
                if (profile.isCheckLocker()) {
                    checkLocker(profile.getAttrCollectionId(), profile.getAttributes());
                }
                saveXApp = saveXAppLink(userId, profile, true);
            } else {
                _xMapper.updateXAppProfile(saveXApp);
            }
        }

        logger.debug("Saving XApp id {} {} {}", profile, modifiedCollection, xStarts);

        // Template profiles save with the template flag, which also writes lock values for each
        // attribute.
        if (modifiedCollection != null) {
            saveAttributeCollection(saveXApp, modifiedCollection, Component.XAPP, saveDirtyOnly, (saveXApp.getType() == Profile.TYPE_TEMPLATE));
        }

        // The hidden XStart is added to the list before updateXStarts, so it is persisted in the
        // same pass.
        if (addHiddenXStart) {
            addHiddenXStarts(saveXApp, xStarts);
        }

        updateXStarts(saveXApp, xStarts);

        // Derived attributes and headers are recomputed only after the XStarts are stored, because
        // adjustXAppSpecialAttributes reads the saved XStarts back.
        adjustXAppSpecialAttributes(saveXApp);
        adjustXAppHeader(saveXApp);

        audit(saveXApp);

        return saveXApp;
    }

    @Override
    @Transactional
    public XAppProfile updateXAppImpl(XAppProfile profile, AttributeCollection modifiedCollection, List<XStart> xStarts) {
        // Incremental save: only dirty attributes are written. For a new profile, update stays
        // false so no values are pushed to running sessions.
        boolean addHiddenXStart = false;
        boolean saveDirtyOnly = true;
        boolean update = true;

        XAppProfile saveXApp = profile;
        if (profile.getId() == null) {
            if (profile.isCheckPermission()) {
                canCreate(profile.getType());
            }
            addHiddenXStart = true;
            update = false;
            saveXApp = createXAppProfile(profile);
            saveXApp = ensureXAppSourceAndTemplate(saveXApp);
            modifiedCollection.setId(profile.getAttrCollectionId());
        } else {
            if (profile.isCheckPermission()) {
                canEdit(profile);
            }

            // Uses the security-context overload of the link check, unlike saveProfile, which
            // passes the loaded user.
            if (isForXAppLink(profile)) {
                profile.setAttributes(modifiedCollection.getAttributes());
                if (profile.isCheckLocker()) {
                    checkLocker(profile.getAttrCollectionId(), profile.getAttributes());
                }
                saveXApp = saveXAppLink(SecurityContext.getCurrentUserId(), profile, true);
            }else {
                // TemplateId has been changed
                if (saveXApp.getSource() != null && !Objects.equals(saveXApp.getTemplateId(), saveXApp.getSource().getTemplateId())) {
                    // The template was switched: the template is re-applied and the collection's
                    // referenceId is pointed at the new template's collection, so inherited values
                    // resolve against it.
                    AttrCollection c = _attrMapper.selectAttrCollection(saveXApp.getAttrCollectionId());
                    XAppProfile template = applyTemplate(saveXApp);
                    if( template != null){
                        c.setReferenceId( template.getAttrCollectionId());
                    }
                    _attrMapper.updateAttrCollection(c);
                }                
                _xMapper.updateXAppProfile(saveXApp);
            }
        }

        logger.debug("Saving XApp id {} {} {}", profile, modifiedCollection, xStarts);

        if (modifiedCollection != null) {
            saveAttributeCollection(saveXApp, modifiedCollection, Component.XAPP, saveDirtyOnly,
                    (saveXApp.getType() == Profile.TYPE_TEMPLATE));
        }

        if (addHiddenXStart) {
            addHiddenXStarts(saveXApp, xStarts);
        }

        updateXStarts(saveXApp, xStarts);

        adjustXAppSpecialAttributes(saveXApp);
        adjustXAppHeader(saveXApp);

        audit(saveXApp);

        // Only edits of existing profiles push suspend-timeout changes to live sessions.
        if (update && modifiedCollection != null)
            updateXappSessionsDynamicValues(saveXApp.getXAppId(), modifiedCollection.getAttributes());

        return saveXApp;
    }

    /**
     * Computes the new SuspendTimeout for live sessions. An explicit TerminateSuspendedDelay wins.
     * Otherwise TerminateSuspended "1" uses the stored delay and any other value sends null. With
     * neither attribute present, nothing is updated. Example: only TerminateSuspended "0" →
     * sessions of this XApp get a null SuspendTimeout.
     */
    private void updateXappSessionsDynamicValues(ETXID xappId, List<AttributeEntity> attrs) {
        AttributeEntity tsDelay = CoreUtils.getAttribute(attrs, Meta.TerminateSuspendedDelay.name());
        AttributeEntity ts = CoreUtils.getAttribute(attrs, Meta.TerminateSuspended.name());
        String actualValue = null;
        boolean update = false;

        if (tsDelay != null) {
            update = true;
            actualValue = tsDelay.getValue();
        } else if (ts != null) {
            update = true;
            if ("1".equals(ts.getValue())) {
                actualValue = getXAppAttribute(xappId, Meta.TerminateSuspendedDelay.getId());
            }
        }

        if (update)
            core.xSession().updateXappSessionsDynamicValue(xappId, Meta.SuspendTimeout, actualValue);

    }

    /**
     * Finds or creates the user's linked copy: type 2, owned by userId, with no group. It copies
     * basic fields when they were customised and writes the profile's dirty attributes into the
     * link's own collection. Both callers here pass preserveUnchanged true; false would first
     * empty that collection.
     */
    private XAppProfile saveXAppLink(ETXID userId, XAppProfile profile, boolean preserveUnchanged) {
        ETXID profileId = profile.getId();
        XAppProfile linkedXApp = getUserLinkedXApp(userId, profileId, profile.getAttrCollectionId());
        XAppProfile exsitingProfile = profile.getSource();

        if (linkedXApp == null) {
            XAppProfile xApp = new XAppProfile(profile);
            xApp.setUserId(userId);
            // Type 2 is the value this class also tests for in updateXStarts and
            // saveAttributeCollection to handle linked profiles.
            xApp.setType(2);
            xApp.setGroupId(null);
            linkedXApp = createXAppProfile(xApp);
        }
        linkedXApp.setContext(profile.getContext());
        linkedXApp = ensureXAppSourceAndTemplate(linkedXApp);
        // The profile row is updated only when copyXAppBasicInfoCuszomized reports a change.
        boolean changed = copyXAppBasicInfoCuszomized(profile, exsitingProfile, linkedXApp);
        if (changed) {
            _xMapper.updateXAppProfile(linkedXApp);
        }

        AttributeCollection linkedAttrCollection = new AttributeCollection();
        linkedAttrCollection.setId(linkedXApp.getAttrCollectionId());
        linkedAttrCollection.setAttributes(profile.getAttributes());
        if (!preserveUnchanged)
            _attrMapper.deleteCollectionValues(linkedXApp.getAttrCollectionId());

        saveAttributeCollection(linkedXApp, linkedAttrCollection, Component.XAPP, true, false);

        return linkedXApp;
    }

    /**
     * Collects dirty attributes whose meta is not locked in the collection, and throws 403 with
     * IsLockedAttribute on the first dirty locked one. Unchanged attributes pass whatever their
     * lock state.
     */
    private List<AttributeEntity> checkLocker(ETXID collectionId, List<AttributeEntity> attributes) {
        LockChecker lockChecker = LockChecker.getChecker(_attrMapper, collectionId);
        List<AttributeEntity> result = new ArrayList<AttributeEntity>();

        if (attributes != null) {
            for (AttributeEntity ae : attributes) {
                if (ae.isDirty()) {
                    if (lockChecker.isLocked(ae.getMetaId())) {
                        throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.IsLockedAttribute.name(), ae.getMeta());
                    } else {
                        result.add(ae);
                    }
                }

            }
        }

        return result;

    }

    /**
     * Returns null for a null profile, so callers can pass an unresolved profile straight through.
     */
    public XAppProfile getLinkedXApp(ETXID userId, XAppProfile profile) {
        XAppProfile xAppLink = null;
        if (profile != null) {
            xAppLink = getUserLinkedXApp(userId, profile.getId(), profile.getAttrCollectionId());
        }
        return xAppLink;
    }

    @Override
    public List<XAppProfile> getUserLinkedXApps(ETXID userId) {
        return super.getUserLinkedXApps(userId);
    }

    public List<AttributeEntity> getLinkedAttributes(ETXID userId, ETXID collectionId) {
        return _attrMapper.getLinkedAttributes(collectionId, userId);
    }

    @Override
    public XAppProfile populateLinkedAttributes(XAppProfile profile, boolean deepPopulate) {
        return populateLinkedAttributes(SecurityContext.getCurrentUserId(), profile, deepPopulate, false);
    }

    /**
     * Overlays the current user's linked values onto attributes, but only for ids already present
     * in the list and only for metas the shared collection does not lock. The list is changed in
     * place and returned.
     */
    private List<AttributeEntity> populateLinkedAttributes(XAppProfile profile, List<AttributeEntity> attributes) {
        if (!allowLinkProfile(SecurityContext.getCurrentUserId())) {
            return attributes;
        }
        XAppProfile linkedXApp = getLinkedXApp(SecurityContext.getCurrentUserId(), profile);
        if (linkedXApp != null && linkedXApp.getAttributes() != null && linkedXApp.getAttributes().size() > 0) {
            LockChecker lockChecker = LockChecker.getChecker(_attrMapper, profile.getAttrCollectionId());
            for (AttributeEntity ae : linkedXApp.getAttributes()) {
                if (lockChecker.isLocked(ae.getMetaId())) {
                    continue;
                }
                if (CoreUtils.getAttributeValue(attributes, ae.getId()) != null) {
                    populateValue(attributes, ae);
                }
            }
        }

        return attributes;
    }

    /**
     * Overlays every unlocked linked value for the collection onto the list, unlike the private
     * overload, which only touches ids already present.
     */
    @Override
    public List<AttributeEntity> populateLinkedAttributes(ETXID collectionId, ETXID userId, List<AttributeEntity> attributes) {
        if (allowLinkProfile(userId)) {
            List<AttributeEntity> linkedAttributes = getLinkedAttributes(userId, collectionId);
            if (linkedAttributes != null && linkedAttributes.size() > 0) {
                LockChecker lockChecker = LockChecker.getChecker(_attrMapper, collectionId);

                for (AttributeEntity ae : linkedAttributes) {
                    if (lockChecker.isLocked(ae.getMetaId())) {
                        continue;
                    }
                    populateValue(attributes, ae);
                }
            }
        }
        return attributes;
    }

    @Override
    public List<AttributeEntity> getAttributesByCollectionId(ETXID collectionId) {
        return _attrMapper.getAttributesByCollectionId(collectionId);
    }

    /**
     * Applies the link overlay to every XAppProfile in data, once for each linked profile the user
     * has. ProfileRecord elements are left unchanged: a matching, named linked template only ends
     * the inner scan early.
     */
    @Override
    public <T> void populateLinkedAttributes(List<T> data, boolean deepPopulate) {
        if (allowLinkProfile(SecurityContext.getCurrentUserId())) {
            List<XAppProfile> linkedXApps = getUserLinkedXApps(SecurityContext.getCurrentUserId());
            if (linkedXApps != null) {
                for (XAppProfile xAppProfile : linkedXApps) {
                    for (T element : data) {
                        if (element instanceof ProfileRecord) {
                            if (xAppProfile.getTemplateId() != null && xAppProfile.getTemplateId().equals(((ProfileRecord) element).getId())) {
                                if (StringUtils.isNotEmpty(xAppProfile.getName())) {
                                    break;
                                }
                            }
                        } else if (element instanceof XAppProfile) {
                            populateLinkedAttributes((XAppProfile) element, deepPopulate);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the reserved hidden XStart for a non-template profile in windowsdesktop or application
     * mode, unless the list already holds one with the matching name. The mode is read from the
     * stored attributes by profile id, so the profile's attributes must already be saved.
     */
    private Mode addHiddenXStarts(XAppProfile profile, List<XStart> xStarts) {
        Mode mode = getMode(profile);

        if (profile.getType() == Profile.TYPE_TEMPLATE || (mode != Mode.windowsdesktop && mode != Mode.application)) {
            return mode;
        }

        boolean addSpecial = true;
        if (xStarts != null) {
            for (XStart xs : xStarts) {
                if ((mode == Mode.windowsdesktop) && "#etxWindowsDesktopXStart".equals(xs.getName())) {
                    addSpecial = false;
                    break;
                }
                if ((mode == Mode.application) && "#etxApplicationXStart".equals(xs.getName())) {
                    addSpecial = false;
                    break;
                }
                if ((mode == Mode.windowsapp) && "#etxWindowsAppXStart".equals(xs.getName())) {
                    addSpecial = false;
                    break;
                }
            }
        }
        if (addSpecial) {
            if (xStarts == null) {
                xStarts = new ArrayList<XStart>();
            }
            XStart xs = new XStart();
            if (mode == Mode.windowsdesktop) {
                xs.setName("#etxWindowsDesktopXStart");
            } else if (mode == Mode.application) {
                xs.setName("#etxApplicationXStart");
            } else {
                xs.setName("#etxWindowsAppXStart");
            }

            AttributeCollection c = new AttributeCollection();
            // The hidden XStart gets the template's XStart-component attributes and no collection
            // id, so updateXStarts treats it as new.
            c.setAttributes(_attrMapper.selectXTemplateAttributeCollection(profile.getTemplateId(), AttributeCollectionMapperWrapper.XSTART_COMPONENT));
            xs.setAttributes(c);
            xStarts.add(xs);
        }
        return mode;

    }

    /**
     * Returns null when the profile has no stored Mode; an unknown value makes valueOf throw.
     */
    private Mode getMode(XAppProfile profile) {
        Mode mode = null;
        List<AttributeEntity> attrs = _attrMapper.selectAttributesListByXAppId(profile.getId());
        AttributeEntity tmpMode = CoreUtils.getAttribute(attrs, Meta.Mode.name());
        if (tmpMode != null)
            mode = Mode.valueOf(tmpMode.getValue());
        return mode;
    }

    /**
     * A linked profile may only carry XStarts that match its template's XStarts, by id or, when
     * the undocumented setting allows it, by name. Otherwise 403, except for hidden XStarts. A
     * per-user linked collection is created on first use and updated afterwards.
     */
    private XStart updateLinkedXStart(XAppProfile linkedXApp, XStart xstart) {
        List<XStart> allowedXStarts = linkedXApp.getTemplate().getXstarts();
        boolean allowNameMatch = core.getSettings().getUndocBooleanValue(CoreConstants.ServerUndoc.allowRESTXstartNameMatching);
        XStart xStart = getXStart(xstart, allowedXStarts, allowNameMatch);
        if (xStart == null) {
            if (!isHiddenXStart(xstart)) {
                throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.notAllowAddGroupXStart.name(), xstart.getName());
            } else {
                xStart = xstart;
            }
        }
        AttrCollection linkedAttrCollection = _attrMapper.getLinkedAttrCollection(xStart.getCollectionId(), SecurityContext.getCurrentUserId());
        xstart.setId(linkedXApp.getId());
        if (linkedAttrCollection == null) {
            xstart = createXStart(linkedXApp, xStart.getCollectionId(), xstart);
            _xMapper.updateXStart(xstart);
        } else {
            xstart = updateXStart(xstart, linkedAttrCollection);
            xstart.setReferenceId(linkedAttrCollection.getReferenceId());
        }
        return xstart;
    }

    /**
     * Only hidden XStarts are de-duplicated by name; ordinary XStarts sharing a name are all
     * processed.
     */
    private boolean isDuplicatedHiddenXStart(HashSet<String> addedXStarts, XStart xs) {
        if (isHiddenXStart(xs) && addedXStarts.contains(xs.getName())) {
            return true;
        }
        return false;
    }

    /**
     * Reconciles the submitted XStarts with the source profile's current ones. Matched originals
     * are removed from current, and the leftovers are deleted when removeDiff holds. Example:
     * current {A,B}, submitted [A with its collection id] → removeDiff false, B kept. Submitted
     * [new C without an id] while creating an XApp → A and B deleted.
     */
    private void updateXStarts(XAppProfile profile, List<XStart> xStarts) {

        if (xStarts != null) {
            boolean saveDirtyOnly = false;

            // existing XSTarts
            List<XStart> current = profile.getSource().getXstarts();
            HashSet<String> savedXStarts = new HashSet<String>();
            boolean removeDiff = true;
            int total = xStarts.size();
            boolean allowNameMatch = core.admin().getCoreSettings()
                    .getUndocBooleanValue(CoreConstants.ServerUndoc.allowRESTXstartNameMatching);
            for (XStart xs : xStarts) {
                if (isDuplicatedHiddenXStart(savedXStarts, xs)) {
                    continue;
                }
                // Profiles skip XStarts with a negative start order.
                if (profile.getType() == Profile.TYPE_PROFILE && xs.getStartOrder() < 0 ) {
                    continue;
                }

                AttrCollection attrCollection = null;
                // A given collection id must exist. A missing id is allowed only with name
                // matching, when creating an XApp, or for RPC calls; otherwise 400.
                if (xs.getCollectionId() != null) {
                    attrCollection = _attrMapper.selectAttrCollection(xs.getCollectionId());
                    if (attrCollection == null) {
                        throw ApiErrors.notFoundXStart.throwBusiness(xs.getCollectionId());
                    }
                    removeDiff = false;
                } else if (!allowNameMatch && !profile.getContext().isCreateXapp() && !profile.getContext().isRpcCall()) {
                    throw ApiErrors.emptyXStartCollectionId.throwBusinessWithHttpError(400);
                }

                // When name matching is on and exactly one XStart is submitted, the lookup may
                // match the single existing one.
                boolean allowOnlyOneMatch = allowNameMatch && total == 1;

                XStart original = getXStart(xs, current, allowNameMatch, allowOnlyOneMatch, true);
                if (profile.getType() == 2) {
                    xs = updateLinkedXStart(profile, xs);
                } else if (original == null) {
                    saveDirtyOnly = false;
                    // A new XStart references the template collection: a template's own
                    // collection, or for a profile the referenceId of its XApp collection.
                    ETXID referenceId = profile.getAttrCollectionId();
                    if (profile.getType() != Profile.TYPE_TEMPLATE) {
                        AttrCollection xappCollection = _attrMapper.selectAttrCollection(profile.getAttrCollectionId());
                        referenceId = xappCollection.getReferenceId();
                    }
                    xs = createXStart(profile, referenceId, xs);
                } else {
                    // Existing XStarts save dirty attributes only, and their presence stops
                    // leftover deletion.
                    saveDirtyOnly = true;
                    if (xs.getCollectionId() == null) {
                        xs.setCollectionId(original.getCollectionId());
                        attrCollection = _attrMapper.selectAttrCollection(xs.getCollectionId());
                    }
                    updateXStart(xs, attrCollection);
                    removeDiff = false;
                }

                if (original != null) {
                    // Removing the match from the source's list is what leaves only the
                    // not-resubmitted XStarts for deletion.
                    current.remove(original);
                }
                if (profile.getType() == Profile.TYPE_TEMPLATE) {
                    updateXStartLock(xs.getCollectionId(), xs.isLocked());
                }

                AttributeCollection modified = xs.getAttributes();
                // Attributes may arrive as a collection or as a plain list; the list is wrapped so
                // both are saved the same way.
                if (modified == null && xs.getAttributeList() != null && xs.getAttributeList().size() > 0) {
                    modified = new AttributeCollection();
                    modified.setAttributes(xs.getAttributeList());
                }
                if (modified != null) {
                    modified.setId(xs.getCollectionId());
                    modified.setReferenceId(xs.getReferenceId());
                    saveAttributeCollection(profile, modified, Component.XSTART, saveDirtyOnly, false);
                    // The hidden Windows desktop XStart's Host value is also copied to the XApp
                    // header through adjustXAppHost.
                    if ("#etxWindowsDesktopXStart".equalsIgnoreCase(xs.getName())) {
                        AttributeEntity host = CoreUtils.getAttribute(modified.getAttributes(), Meta.Host.getId());
                        if (host != null) {
                            boolean isTemplate = profile.getType() == Profile.TYPE_TEMPLATE;
                            _xMapper.adjustXAppHost(host, profile.getAttrCollectionId(), isTemplate);
                        }
                    }
                }
                savedXStarts.add(xs.getName());
            }


            // RPC calls replace the whole set, so leftovers are deleted even when known XStarts
            // were submitted.
            if( profile.getContext().isRpcCall()){
                removeDiff = true;
            }
            // remove existing xstarts not longer configured
            if (removeDiff && current != null && current.size() > 0) {
                deleteXStarts(profile, current, false, savedXStarts);
            }
        }
    }

    /**
     * Recomputes attributes derived from XStarts. In passive mode, the first non-hidden XStart
     * supplies StartMethod and platform. In windowsdesktop mode, platform becomes Any and the host
     * comes from the hidden desktop XStart. RdpHost is deleted unless such a host was found.
     * Example: windowsdesktop with Host "srv:3389" → TargetPlatform Any, RdpHost "srv:3389".
     */
    private void adjustXAppSpecialAttributes(XAppProfile profile) {
        AttributeEntity xappMode = getXAppAttrByXAppId(profile.getId(), Meta.Mode);
        PlatformType platform = null;
        AttributeEntity startMethod = null;
        AttributeEntity host = null;

        if (xappMode != null) {
            if (Mode.passive.name().equalsIgnoreCase(xappMode.getValue())) {
                List<XStart> saved = _xMapper.getXStarts(profile);

                for (XStart start : saved) {
                    if (isHiddenXStart(start)) {
                        continue;
                    }
                    startMethod = getXStartAttrByXAppId(start.getCollectionId(), Meta.StartMethod);
                    platform = getPlatformType(start);
                    break;
                }
            } else if (Mode.windowsdesktop.name().equalsIgnoreCase(xappMode.getValue())) {
                platform = PlatformType.Any;

                //Get host
                List<XStart> saved = _xMapper.getXStarts(profile);
                XStart xStart = getXStart("#etxWindowsDesktopXStart", saved);
                if (xStart != null)
                    host = getXStartAttrByXAppId(xStart.getCollectionId(), Meta.Host);
            }
        }

        ETXID collectionId = profile.getAttrCollectionId();
        if (platform != null) {
            saveAttribute(collectionId, Meta.TargetPlatform, platform.name());
        }
        if (startMethod != null) {
            // Finding a StartMethod rewrites Mode to passive, the mode it was read under.
            saveAttribute(collectionId, Meta.Mode, Mode.passive.name());
        }
        if (host != null) {
            saveAttribute(collectionId, Meta.RdpHost, host.getValue());
        } else {
            AttributeEntity e = new AttributeEntity();
            e.setIdByMeta(Meta.RdpHost);
            e.setCollectionId(collectionId);
            _attrMapper.deleteCollectionValue(e);
        }
    }

    /**
     * For each attribute, copies the matching template value into its meta default when the two
     * differ ignoring case. Example: template "1", meta default "0" → default becomes "1". The
     * meta object is changed in place.
     */
    private void adjustAttributesDefaultValue(List<AttributeEntity> attrs, List<AttributeEntity> defaultAttrs) {
        if (attrs != null && defaultAttrs != null) {
            for (AttributeEntity ae : attrs) {
                for (AttributeEntity defae : defaultAttrs) {
                    if (ae.getId() == defae.getId() && ae.getMeta() != null
                            && !StringUtils.equalsIgnoreCase(defae.getValue(), ae.getMeta().getDefaultValue())) {
                        ae.getMeta().setDefaultValue(defae.getValue());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void saveAttributeCollection(XAppProfile profile, AttributeCollection modified, Component type, Boolean dirtyOnly,
            Boolean template) {

        // The update flag set by updateXApp decides whether saveAttributeEntity updates or inserts
        // rows.
        boolean update = profile.isUpdate();

        // XApp attributes go to the profile's collection and XStart attributes to the collection
        // in modified. When neither is set, collectionId stays null and each entity keeps its own
        // collection id.
        ETXID collectionId = null;
        if (Component.XAPP == type) {
            if (profile.getAttrCollectionId() != null) {
                collectionId = profile.getAttrCollectionId();
            }
        } else {
            if (modified.getId() != null) {
                collectionId = modified.getId();
            }
        }

        boolean isTemplate = template != null ? template : (profile.getType() == Profile.TYPE_TEMPLATE);
        List<AttributeEntity> defaultTemplateAttributes = null;
        // Regular profiles take defaults from the template's attributes of the same component.
        // Linked profiles take them from the template's XApp attributes, or from the referenced
        // XStart collection.
        if (profile.getType() == Profile.TYPE_PROFILE) {
            if (profile.getTemplateId() != null && type != null) {
                defaultTemplateAttributes = _attrMapper.selectXTemplateAttributeCollection(profile.getTemplateId(), type.getId());
                adjustAttributesDefaultValue(modified.getAttributes(), defaultTemplateAttributes);
            }
        } else if (profile.getType() == 2) {
            if (profile.getTemplateId() != null && type != null) {
                if (type == Component.XAPP) {
                    defaultTemplateAttributes = _attrMapper.selectXAppAttributeCollection(profile.getTemplateId());
                } else {
                    defaultTemplateAttributes = _attrMapper.selectAttributesListByXStartId(modified.getReferenceId(), false);
                }
                adjustAttributesDefaultValue(modified.getAttributes(), defaultTemplateAttributes);
            }
        }
        saveAttributes(collectionId, modified.getAttributes(), type, update, dirtyOnly, isTemplate);

    }

    /**
     * Writes each attribute whose meta is known and whose component equals type, and only dirty
     * ones when dirtyOnly is true. Templates also store lock values. Returns the entities for
     * which the attribute write or the lock write reported rows.
     */
    public List<AttributeEntity> saveAttributes(ETXID collectionId, List<AttributeEntity> attributes, Component type, boolean update, Boolean dirtyOnly,
            boolean isTemplate) {
        List<AttributeEntity> results = new ArrayList<AttributeEntity>();
        List<Meta> defMetaLockers = Meta.getLockers(type);

        for (AttributeEntity e : attributes) {
            if (collectionId != null) {
                e.setCollectionId(collectionId);
            }
            Meta m = Meta.get(e.getId());
            if (m != null) {
                int result = 0;
                if (e.getId() == Meta.Password.getId()) {
                    String v = e.getValue();
                    // A null password is never written. An empty or already prefixed value is kept
                    // as is, so an unchanged password coming back from the client is not encrypted
                    // twice.
                    if (v == null) {
                        continue;
                    } else if (v.length() == 0 || v.startsWith(Crypto.PREFIX)) {
                        // Don't re-encrypt. This can happen if the client data is unchanged
                    } else {
                        // Example: "secret" is stored as Crypto.PREFIX followed by its encrypted
                        // text, and the prefix check above skips it on the next save.
                        e.setValue(Crypto.PREFIX + Crypto.encryptDBPassword(v, DatastoreConfig.getCryptoPass()));
                    }
                } else if (e.getId() == Meta.XStartLock.getId()) {
                    // The XStart lock flag is stored through updateXStartLock, not as an
                    // attribute.
                    continue; // Excluded from saving in attribute collection
                }
                // The component filter drops attributes of the other component, for example XStart
                // attributes passed with type XAPP.
                if ((dirtyOnly == null || !dirtyOnly || e.isDirty()) && type == m.getComponent()) {

                    result = _attrMapper.saveAttributeEntity(e, update, isTemplate);
                    int savedLock = 0;
                    if (isTemplate) {
                        savedLock = _attrMapper.saveLockValue(e, update, defMetaLockers);
                    }
                    // Entities whose write changed nothing are left out of the result.
                    if (result <= 0 && savedLock <= 0) {
                        continue;
                    }
                    results.add(e);
                }
            }
        }
        return results;
    }

    @Override
    @Transactional
    public ETXID updateXAppTemplate(XAppProfile profile, AttributeCollection modifiedCollection, List<XStart> xStarts, AttributeCollection xStartTemplate) {
        // With xStartTemplate, the XApp is saved without XStarts, the template's XStart defaults
        // are saved dirty-only into the profile's collection as a template, and each submitted
        // XStart's meta defaults are refreshed from them before updateXStarts runs.
        ETXID result = null;

        if (xStartTemplate != null) {
            result = updateXApp(profile, modifiedCollection, null);
            if (xStartTemplate.getId() == null) {
                xStartTemplate.setId(profile.getAttrCollectionId());
            }
            saveAttributeCollection(profile, xStartTemplate, Component.XSTART, true, true);
            if (xStarts != null) {
                for (XStart xs : xStarts) {
                    adjustAttributesDefaultValue(xs.getAttributeList(), xStartTemplate.getAttributes());
                }
                // we might add a new start
                updateXStarts(profile, xStarts);
            }
        } else {
            result = updateXApp(profile, modifiedCollection, xStarts);
        }

        return result;
    }

    private XAppProfileData getXAppProfileData(ETXID userId, XAppProfile profile, String launchId, UserSettings us,
            Map<String, Attribute> xStartUndocFlags) {
        // Builds the flattened launch profile, keeps the source rows, then applies user, role,
        // server and notification policy on top of the stored values.
        XAppProfileData ret = getXAppProfileFromDatabase(profile, true);

        // StartMethod mirrors the mode
        ret.put(Meta.StartMethod, ret.getStrAttr(Meta.Mode));
        // DirectWindowsAccess is forced off for every mode except windowsdirect.
        if (Mode.valueOf(ret.getStrAttr(Meta.Mode)) != Mode.windowsdirect) {
            ret.put(Meta.DirectWindowsAccess, 0);
        }
        ret.put(Meta.XAppName, profile.getName());
        ret.put(Meta.XAppID, String.valueOf(profile.getId()));
        // "User" when the profile has an owning user, otherwise "Group".
        ret.put(Meta.XAppType, (profile.getUserId() != null) ? "User" : "Group");
        ret.put(Meta.OwnerID, String.valueOf(userId));
        ret.put(Meta.LaunchID, launchId);
        ret.put(Meta.UserLoginName, SecurityContext.getCurrentUserLogin());
        ret.put(Meta.UserEmail, SecurityContext.getCurrentUserEmail());

        Role r = core.roles().getCurrentUserRole();

        // Holders of SMAccess count as administrators and bypass the user restrictions below.
        boolean hasAdminRole = (r != null) ? r.hasPermission(Permission.SMAccess) : false;

        ret.put(Meta.ViewSessionLog, hasAdminRole || us.isViewSessionLog());
        ret.put(Meta.ShareSession, us.isShareSession());

        // Resume session anywhere
        if (!hasAdminRole && !us.isResumeSession()) {
            // Non-admin users without the resume right get ResumeSessionAnywhere forced off;
            // otherwise the profile value stays.
            ret.put(Meta.ResumeSessionAnywhere, false);
        }

        int actionOnClose = ret.getIntAttr(Meta.ActionOnClose);
        if (actionOnClose == 1) {
            ret.put(Meta.SuspendOnExit, 1);
        }
        int actionOnIdle = ret.getIntAttr(Meta.ActionOnIdle);
        int idleTimer = ret.getIntAttr(Meta.IdleTimer);
        // ActionOnIdle picks which timer gets IdleTimer. Example with IdleTimer 30: action 0 →
        // both 0; action 1 → AutoSuspendTimeout 30, MaxIdleTime 0; any other action → MaxIdleTime
        // 30, AutoSuspendTimeout 0.
        switch (actionOnIdle) {
            case 0: // Never
                ret.put(Meta.MaxIdleTime, 0);
                ret.put(Meta.AutoSuspendTimeout, 0);
                break;
            case 1: // Suspend session
                ret.put(Meta.MaxIdleTime, 0);
                ret.put(Meta.AutoSuspendTimeout, idleTimer);
                break;
            default: // Terminate session
                ret.put(Meta.MaxIdleTime, idleTimer);
                ret.put(Meta.AutoSuspendTimeout, 0);
                break;
        }

        // A non-admin user's suspend-idle delay overrides the profile. Example: action 1,
        // IdleTimer 30, user delay 10 → 10 < 30, so suspend after 10. A user delay of 45 changes
        // nothing. For other actions the user delay always applies and MaxIdleTime is cleared, so
        // a terminate policy becomes suspend.
        if (!hasAdminRole && us.isSuspendIdle() && us.getSuspendIdleDelay() > 0) {
            int suspendMin = us.getSuspendIdleDelay();
            Attribute autoSuspend = ret.get(Meta.AutoSuspendTimeout);
            // The cast relies on the integer put into AutoSuspendTimeout by the switch above.
            int curT = (Integer) autoSuspend.getValue();

            if (actionOnIdle == 1) {
                // apply the user setting when it is shorter than the profile timers
                if ((curT == 0 || suspendMin < curT) && (idleTimer == 0 || idleTimer > suspendMin)) {
                    ret.put(Meta.AutoSuspendTimeout, suspendMin);
                    ret.put(Meta.MaxIdleTime, 0);
                }
            } else {
                ret.put(Meta.AutoSuspendTimeout, suspendMin);
                ret.put(Meta.MaxIdleTime, 0);
            }
        }

        // user settings
        CoreSettings settings = core.getSettings();
        // The helper combines the server, user and XApp delays; a zero result leaves the profile's
        // SuspendTimeout untouched.
        int terminateTimeout = getTerminateSuspendedDelay(settings.getActualTerminateSuspendedDelay(), us.getActualTerminateSuspendedDelay(),
                getXappTerminateSuspendedDelay(ret.getSource()), hasAdminRole);

        if (terminateTimeout != 0) {
            ret.put(Meta.SuspendTimeout, terminateTimeout);
        }

        // notification settings
        UserNtfSettings ntfSettings = core.users().getUserNtfSettings(userId);
        ret.put(Meta.SuspendKillWarn, ntfSettings.getActualWillTerminatedInactivityAdvance());
        ret.put(Meta.SuspendKillWarnRepeat, ntfSettings.getActualRemindTerminatedInactivityTimer());
        ret.put(Meta.WarnOnSuspendTimerHours, ntfSettings.isSuspendedMore() ? ntfSettings.getSuspendedMoreHours() : 0);
        ret.put(Meta.WarnOnSuspendTimerRepeat, ntfSettings.getActualRemindSuspendedMoreTimer());

        // DSCP is 0 whenever QoS is off, whatever value is configured.
        ret.put(Meta.DSCPValue, settings.isQosEnabled() ? settings.getDscpValue() : 0);
        ret.put(Meta.SSLDesktop, settings.isSslDesktop());
        ret.put(Meta.EnableFIPS, settings.isEnableFIPS());
        ret.put(Meta.EnableProxyFallBackUser, settings.isEnableProxyFallbackUser());
        ret.put(Meta.ProxyFallBackUser, settings.getProxyFallbackUser());

        ret.put(Meta.EnableClientNodeFileTransfer, settings.isEnableClientNodeFileTransfer());
        if (settings.isEnableClientNodeFileTransfer()) {
            ret.put(Meta.ClientNodeFileTransferMaxSize, settings.getClientNodeFileTransferMaxSize());
        }

        // Bandwidth target is zeroed when restriction is off. The cast requires
        // RestrictSessionBandwidth to be present as an integer.
        if (((Integer) ret.get(Meta.RestrictSessionBandwidth).getValue()).intValue() == 0) {
            ret.put(Meta.BandwidthTargetMbps, 0);
        }

        String undoc = ret.getStrAttr(Meta.UndocumentedFlags);
        UndocFlagsHandler ufh = new UndocFlagsHandler();
        ufh.setPrefix("");
        ufh.setPartPrefixes(new String[] { "proxy.", "xstart." });

        // The profile's flags are parsed before server overrides are prepended, so this map holds
        // only the profile's own entries.
        Map<String, String> undocFlags = ufh.convertToMap(undoc == null ? "" : undoc);

        // For each key in the server override list, the server value is set directly and also
        // prepended to the flags text as "server:proxy.<key>=<value>".
        for (String key : CoreConstants.serverUndocProxyOverrides) {
            String value = settings.getUndocFlag("undoc.proxy." + key);
            if (value != null) {
                ret.put(key, new Attribute.AttributeStr(true, value));
                undoc = "server:proxy." + key + "=" + value + "\n" + (undoc == null ? "" : undoc);
            }
        }
        ret.put(Meta.UndocumentedFlags, undoc);

        // Profile "proxy." flags fill only keys not already set, so real attributes and server
        // overrides win: "proxy.foo=1" becomes key "foo". "xstart." flags go to xStartUndocFlags
        // with the prefix stripped, for later merging into each XStart.
        for (Map.Entry<String, String> entry : undocFlags.entrySet()) {
            if (entry.getKey().startsWith("proxy.")) {
                String key = entry.getKey().substring("proxy.".length());
                if (!ret.containsKey(key)) {
                    ret.put(key, new Attribute.AttributeStr(true, entry.getValue()));
                }
            } else if (entry.getKey().startsWith("xstart.") && xStartUndocFlags != null) {
                xStartUndocFlags.put(entry.getKey().substring("xstart.".length()), new Attribute.AttributeStr(false, entry.getValue()));
            }
        }

        return ret;
    }

    @Override
    public XAppProfileData getXAppProfileData(ETXID xAppId) {
        // Unlike the launch variant, this keeps no source rows and applies no user or server
        // policy.
        XAppProfile p = _xMapper.getXAppProfileById(xAppId);
        XAppProfileData ret = null;
        if (p != null) {
            ret = getXAppProfileFromDatabase(p, false);
            ret.put(Meta.XAppName, p.getName());
        }
        return ret;
    }

    /**
     * Flattens a profile's attribute rows into XAppProfileData by meta name and type, after
     * overlaying linked values for linkable profiles. Returns null when there are no rows.
     */
    private XAppProfileData getXAppProfileFromDatabase(XAppProfile profile, boolean withSource) {
        XAppProfileData ret = null;
        List<AttributeEntity> entities = _attrMapper.selectAttributesListByXAppId(profile.getId());
        if (isForLinkableXApp(profile)) {
            populateLinkedAttributes(profile, entities);
        }

        if (entities.size() > 0) {
            ret = new XAppProfileData();
            // The source rows are kept for launches: they seed the client type and are written
            // back as per-session dynamic values.
            ret.setSource(withSource ? entities : null);

            String suffix_lock = "_Lock";
            for (AttributeEntity e : entities) {
                String name = e.getMeta().getName();
                if (name != null) {
                    String value = e.getValue();
                    ret.put(name, AttributeUtils.attributeFromStrValue(value, e.getMeta().getType(), e.getMeta().isReuseMatch()));

                    // These three bandwidth and quality attributes also get a "<name>_Lock" entry;
                    // e.g. a locked RestrictSessionBandwidth adds "RestrictSessionBandwidth_Lock"
                    // = "1".
                    if (e.getId() == Meta.RestrictSessionBandwidth.getId()) {
                        ret.put(name + suffix_lock, AttributeUtils.attributeFromStrValue(e.isLocked() ? "1" : "0", AttrType.STRING, false));
                    } else if (e.getId() == Meta.BandwidthTargetMbps.getId()) {
                        ret.put(name + suffix_lock, AttributeUtils.attributeFromStrValue(e.isLocked() ? "1" : "0", AttrType.STRING, false));
                    } else if (e.getId() == Meta.QualityVsFPS.getId()) {
                        ret.put(name + suffix_lock, AttributeUtils.attributeFromStrValue(e.isLocked() ? "1" : "0", AttrType.STRING, false));
                    }
                } else {
                    logger.debug("Meta {} name is null", e.getMeta().getId());
                }
            }
        }

        logger.debug("For XApp id {} found {} attributes", profile.getId(), entities.size());
        return ret;
    }

    public String convertXAppProfileToJson(XAppProfileData profile) {
        // A new Jackson mapper per call, with indented output and AttributeMixIn controlling how
        // each Attribute is written; IOException is rethrown unchecked.
        ObjectMapper m = new ObjectMapper();
        m.configure(SerializationFeature.INDENT_OUTPUT, true);
        m.addMixIn(Attribute.class, AttributeMixIn.class);

        try {
            return m.writeValueAsString(profile);
        } catch (IOException e) {
            throw new RuntimeException("getXAppProfileAsJson", e);
        }
    }

    @Override
    public LaunchResult launch(String userSessionTopic, ETXID xAppId, String authToken, String password, final LaunchParams launchParams) {
        // Reusing a chosen session keeps its id; otherwise a fresh ETXID becomes the id the node
        // will report in its Started event.
        String sessionId = null;
        LaunchParams realLaunchParams = launchParams; 
        if(launchParams == null){
            realLaunchParams = new LaunchParams();
        }
        if(realLaunchParams.isLaunchSelected()){
            sessionId = realLaunchParams.getSelectedXsessionId().toString();
        } else{
            sessionId = ETXID.generate().toString();
        }
        return processLaunch(xAppId, sessionId, userSessionTopic, authToken, password, realLaunchParams);
    }

    @Override
    public LaunchResult listNode(ETXID xAppId, String userLogin, String userIP,final LaunchParams launchParams) {

        // Forces ask-for-targets mode, so launchParams must not be null.
        String xSessionId = ETXID.generate().toString();
        launchParams.setAskForTargets(true);
        return selectNode_Unprotected(xAppId, xSessionId, userLogin, userIP, launchParams);
    }

    /**
     * Counts the latch down when a Started event carries the given session id. The caller must
     * unregister the listener; processLaunch does so in its task's finally block.
     */
    private TXPMService.EventListener registerEvtStartedListener(String newXSessionId, CountDownLatch latch) {
        TXPMService.EventListener listener = new TXPMService.EventListener() {
            @Override
            public void onEvent(TXPMEvent event) {
                if (event.getEventType() == TXPMConstants.EventType.Started) {
                    if (newXSessionId.equals(event.getSessionId().toString())) {
                        logger.debug("Received SessionStarted for session {}", event.getSessionId());
                        latch.countDown();
                    }
                }
            }
        };
        TXPMService.getInstance().registerEventListener(listener);
        return listener;
    }

    private NodeSelection getNodeSelectionConstraint(XLaunchContext ctx, XAppProfileData profileData) {
        profileData.getSource();
        // RDP launches drop the platform filter, and only Web clients require the web adaptor
        // feature.
        NodeSelection result = new NodeSelection();
        result.setPlatform(ctx.platform);
        result.setRdp(ctx.rdp);
        if (ctx.rdp) {
            result.setPlatform(null);
        }
        if (CoreConstants.ClientType.Web == ctx.getClientType()) {
            result.setFeatureWebAdaptor(true);
        } else {
            result.setFeatureWebAdaptor(false);
        }
        return result;
    }

    /**
     * Runs the same profile, runtime and target checks as processLaunch, but for an explicit login
     * and IP instead of the security context, and stops after the query to return the candidate
     * nodes and node groups. The profile must have PromptUserToSelectNode above 0.
     */
    private LaunchResult selectNode_Unprotected(ETXID xAppId, String newXSessionId, String userLogin, String userIP, final LaunchParams launchParams) {
        if( launchParams != null  && launchParams.isAskForTargets() ){
            User user = core.users().getUser(userLogin);
            if (user == null) {
                throw ApiErrors.InvalidUserLogin.throwBusiness();
            }

            ETXID userId = user.getId();
            UserSettings us = core.users().getUserSettings(userId);
            Map<String, Attribute> xStartUndocFlags = new HashMap<String, Attribute>();
            XAppProfile profile = _xMapper.getUserXAppProfileById(xAppId, userId);
            validateLaunchProfie(xAppId, profile);

            XAppProfileData profileData = getXAppProfileData(userId, profile, newXSessionId, us, xStartUndocFlags);
            validateLaunchProfieData(profileData);
            XLaunchContext ctx = createXLaunchContext(userId, profile, profileData, xStartUndocFlags, launchParams);
            // With an empty auth token, every auth component except Login reads as "".
            ctx.setUser(user.getId(), userLogin, userIP, "", "");

            RuntimeItem proxy_runtime = getRuntimeItem(profile, profileData);

            int selectNodeAttribute = profileData.getIntAttr(Meta.PromptUserToSelectNode);
            if( selectNodeAttribute <=0)
                throw ApiErrors.NotAskUserSelectNode.throwBusiness();
            
            processLaunchProfileData(ctx, profileData, profile);
            processCustomTargetNode(ctx, profile);

            NodeSelection commonConstraints = getNodeSelectionConstraint(ctx, profileData);
            validateLaunchParams(ctx, launchParams);

            TXPMQuery launchQuery = createLaunchQuery(xAppId, ctx, launchParams, profileData, proxy_runtime, commonConstraints);

            processLaunchProfileData(ctx, profileData, launchQuery);

            // The result carries the caller's fresh session id with display number 0; no session
            // is started.
            XSession session = new XSession(0, null);
            session.setId(ETXID.fromString(newXSessionId));
            return new LaunchResult(LaunchResult.Type.SelectNodes, session, launchQuery.getNodes(), launchQuery.getNodeGroups());
        } else{
            throw ApiErrors.SessionLaunchError.throwBusiness();
        }    
    }
    
    /**
     * Copies UseLoginCredentials and RDPSignOut from the mode's hidden XStart into the launch
     * data. Both attributes must be present, since Integer.valueOf would throw on null. In
     * windowsdesktop and windowsdirect modes the last matching XStart wins.
     */
    private void processLaunchProfileData(XLaunchContext ctx, XAppProfileData profileData, XAppProfile profile) {
        List<XStart> xStarts = ctx.starts;
        XStart rdpstart = null;
        if (xStarts == null) {
            xStarts = _xMapper.getXStartsForXAppProfile(profile.getId(), null);
        }

        if (xStarts != null) {
            switch (ctx.mode) {
                case windowsdesktop:
                case windowsdirect:
                    for (XStart start : xStarts) {
                        if ("#etxWindowsDesktopXStart".equals(start.getName()))
                            rdpstart = start;
                    }
                    break;
                case application:
                    rdpstart = getXStart("#etxApplicationXStart", xStarts);
                    break;
                case windowsapp:
                    rdpstart = getXStart("#etxWindowsAppXStart", xStarts);
                    break;
                default:
            }
        }

        if (rdpstart != null) {
            List<AttributeEntity> entities = _attrMapper.selectAttributesListByXStartId(rdpstart.getCollectionId(), false);

            if (isForLinkableXApp(profile)) {
                populateLinkedAttributes(rdpstart.getCollectionId(), SecurityContext.getCurrentUserId(), entities);
            }
            Integer useLoginCredentials = Integer.valueOf(CoreUtils.getAttributeValue(entities, Meta.UseLoginCredentials.name()));
            profileData.put(Meta.UseLoginCredentials, useLoginCredentials.intValue());

            Integer rdpSignOut = Integer.valueOf(CoreUtils.getAttributeValue(entities, Meta.RDPSignOut.name()));
            profileData.put(Meta.RDPSignOut, rdpSignOut.intValue());

        }

        // "@U" is normalised to "@u" and then replaced by the login; e.g. "xdm-@u" with login
        // "ann" gives "xdm-ann".
        String xdmcpQueryHost = profileData.getStrAttr(Meta.XdmQueryHost);
        if (xdmcpQueryHost != null) {
            if (xdmcpQueryHost.contains("@U")) {
                xdmcpQueryHost = xdmcpQueryHost.replaceAll("@U", "@u");
            }
            if (xdmcpQueryHost.contains("@u")) {
                xdmcpQueryHost = xdmcpQueryHost.replace("@u", ctx.userLogin);
                profileData.put(Meta.XdmQueryHost, xdmcpQueryHost);
            }
        }
    }

    private LaunchResult processLaunch(ETXID xAppId, String newXSessionId, String userSessionTopic, String userAuthToken, String password, final LaunchParams launchParams) {
        // Main launch path for the logged-in caller: validate the profile and mode, build the
        // context, pick a runtime, optionally reuse or offer sessions, then query a node and
        // handle its reply asynchronously.
        SecurityContext securityContext = SecurityContext.get();
        ETXID userId = securityContext.getUserId();
        String userLogin = securityContext.getUserLogin();
        String userIP = securityContext.getUserIP();
        UserSettings us = core.users().getUserSettings(userId);
        Map<String, Attribute> xStartUndocFlags = new HashMap<String, Attribute>();
        XAppProfile profile = _xMapper.getUserXAppProfileById(xAppId, userId);
        validateLaunchProfie(xAppId, profile);

        XAppProfileData profileData = getXAppProfileData(userId, profile, newXSessionId, us, xStartUndocFlags);
        
        validateLaunchProfieData(profileData);
        validateLaunchProfileReuse(profileData, launchParams);
        
        XLaunchContext ctx = createXLaunchContext(userId, profile, profileData, xStartUndocFlags, launchParams);
        ctx.setUser(securityContext, userAuthToken, password);

        RuntimeItem proxy_runtime = getRuntimeItem(profile, profileData);
        int promptSelectNode = profileData.getIntAttr(Meta.PromptUserToSelectNode);
        // From here launchParams is used without null checks; launch always passes a non-null
        // object. Without a prior selection and with prompting enabled, the launch switches to
        // asking for targets.
        boolean alreadySelectedTarget = launchParams!=null ?launchParams.isSelectedTarget(ctx.targetNode.getType()) : false;
        if( !alreadySelectedTarget && promptSelectNode > 0)
            launchParams.setAskForTargets(true);
          
        // Application mode with a fixed application node never asks for a target.
        if(ctx.mode == Mode.application && !StringUtils.isEmpty(ctx.applicationNode)){
            launchParams.setAskForTargets(false);
        }
        
        XAppLicenseContext xAppLicenseContext = createXAppLicenseContext(ctx);
        // The license is checked now only when a launch will actually proceed; in ask mode it is
        // left for the next call.
        if( alreadySelectedTarget || promptSelectNode <= 0){
            core.ensureLicense(xAppLicenseContext);
        }
        processLaunchProfileData(ctx, profileData, profile);
        processCustomTargetNode(ctx, profile);

        NodeSelection commonConstraints = getNodeSelectionConstraint(ctx, profileData);
        validateLaunchParams(ctx, launchParams);

        // calculate the digest of the profile
        if(ctx.mode == Mode.passive || ctx.mode == Mode.application){
            // The digest covers reuse-match attributes only and is stored so that compatible
            // running sessions can be found by it.
            String digest = calculateDigest(profileData);
            profileData.put(Meta.XAppDigest, digest);
            
            // now search
            if(launchParams.isForReuse(ctx.reuse, ctx.targetNode.getType(), promptSelectNode)){
                // A non-null result is either a reused session or a list of sessions for the user
                // to choose from.
                LaunchResult passiveResult = createReuseXSessionLaunchResult(profile, ctx, launchParams, profileData, proxy_runtime, commonConstraints, digest, userSessionTopic);
                if( passiveResult!=null){
                    // either find proper session to reuse or session list to choose from
                    return passiveResult;
                }
            }
        }

        // The session limit is checked only for new sessions; reuse returned above without it.
        validateUserTotalSessions(userId, null);

        TXPMQuery launchQuery = createLaunchQuery(xAppId, ctx, launchParams, profileData, proxy_runtime, commonConstraints);
        processLaunchProfileData(ctx, profileData, launchQuery);

        // In ask mode a pseudo session id is returned with the candidates, and an empty candidate
        // list is an error.
        if( launchParams.isAskForTargets()){
            XSession session = new XSession(0, null);
            session.setId(CoreConstants.PSEUDO_SELECT_SESSION_XSESSION_ID);
            LaunchResult launchResult = null;
            if( ctx.targetNode.getType() == TargetNode.Type.AnyGroup){
                launchResult = new LaunchResult(LaunchResult.Type.SelectNodeGroups, session);
                launchResult.setNodeGroups(launchQuery.getNodeGroups());
                if(launchResult.getNodeGroups().size() ==0)
                    throw ApiErrors.NodeGroupUnavailable.throwBusiness();
            }
            else{
                launchResult = new LaunchResult(LaunchResult.Type.SelectNodes, session);
                launchResult.setNodes(launchQuery.getNodes());
                if(launchResult.getNodes().size()==0)
                    throw ApiErrors.NodeUnavailable.throwBusiness();
            }
            return launchResult;
        }
        
        // The owner string is "userId/login"; windowsdirect appends "/user/password" from
        // makeupDirectAccessCredentials.
        String txpOwnerId_slash_userLogin = userId + "/" + userLogin;
        if (ctx.mode == Mode.windowsdirect) {
            txpOwnerId_slash_userLogin = makeupDirectAccessCredentials(txpOwnerId_slash_userLogin, profile, userLogin, password);
        }
        CoreFactory.getInstance().audit().logEvent(LogMessage.SESSION_LAUNCH,
                userId,
                userIP,
                profile.getName(),
                profile.getId());
        // The query carries the session id, the JSON profile, the runtime and the owner string.
        launchQuery.params(newXSessionId, convertXAppProfileToJson(profileData), proxy_runtime, txpOwnerId_slash_userLogin);
        ctx.node = launchQuery.getNode();

        // Reply handler that can deploy a missing runtime once. On the first RUNTIME_NOT_FOUND it
        // publishes DeployingRuntime, deploys the runtime to the node, waits up to 60 s and reruns
        // the same query with itself. A second RUNTIME_NOT_FOUND resets the counter and falls
        // through to failure reporting.
        class IOnReplyAutoDeploy implements TXPMQuery.IOnReply {
            private int runtimeDeployed = 0;
            private TXPMQuery ourlaunchQuery;

            IOnReplyAutoDeploy(TXPMQuery launchQuery) {
                this.ourlaunchQuery = launchQuery;
            }

            @Override
            public void onReply(TXPMQuery q, TXPMReply response) {

                if (response.getReplyCode() == TXPMConstants.ReplyCode.RUNTIME_NOT_FOUND) {
                    if (runtimeDeployed == 0) {
                        CoreSessionEvent event = new CoreSessionEvent(EventType.DeployingRuntime, newXSessionId);
                        core.coreEventsService().publishEvent("/user/" + userSessionTopic, event);
                        RuntimeDeployerApi rtApi = RuntimeDeployer.getApiInstance();
                        Future<TaskResult> future = rtApi.urgentPackageDeploy(q.getNode(), proxy_runtime);
                        // When no future comes back or it has already finished, no rerun happens
                        // and the reply is reported as a failure below.
                        if (future != null && !future.isDone() && !future.isCancelled()) {
                            TaskResult result = null;
                            try {
                                result = future.get(60, TimeUnit.SECONDS);
                                if (result.isResult()) {
                                    ++runtimeDeployed;
                                    ourlaunchQuery.run(this);
                                    return;
                                }
                            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                                logger.error("Ondemand runtime deployment during launch failed: ", e);
                            }
                        }
                    } else {
                        logger.error("Ondemand runtime deployment during launch failed: a previous deployment attempt failed");
                        runtimeDeployed = 0;
                    }
                }

                // Failures publish SessionLaunchFailure, with DEPLOY_FAILED for a missing runtime
                // and "<code>(<cmd>)" otherwise, add an audit entry, and cache a LaunchReply for
                // the node.
                if (response.getReplyCode() != TXPMConstants.ReplyCode.SUCCESS) {
                    String code = response.getReplyCode().name() + "(" + q.getCmd() + ")";
                    CoreSessionEvent event;
                    if (response.getReplyCode() == TXPMConstants.ReplyCode.RUNTIME_NOT_FOUND) {
                        event = new CoreSessionEvent(EventType.SessionLaunchFailure, newXSessionId, TXPMConstants.ReplyCode.DEPLOY_FAILED.name(),
                                response.getReplyData());
                    } else {
                        event = new CoreSessionEvent(EventType.SessionLaunchFailure, newXSessionId, code, response.getReplyData());
                    }
                    ETXID targetNodeId = null;
                    if (q.getNode() != null) {
                        event.setEventData(q.getNode().getHostname());
                        targetNodeId = q.getNode().getId();
                    }
                    core.coreEventsService().publishEvent("/user/" + userSessionTopic, event);

                    CoreFactory.getInstance().audit().logEvent(LogMessage.SESSION_LAUNCH_FAILED,
                            userId,
                            userIP,
                            targetNodeId,
                            null,
                            null,
                            0L,
                            code,
                            ctx.getProfileId());
                    
                    LaunchReply launchReply = new LaunchReply(q.getNode().getNameAndPort(), ctx.targetNode.getType(), profile.getXAppId());
                    launchReply.setReplyCode(response.getReplyCode().name());
                    TXPMService.getInstance().addLaunchReplyToCache(launchReply);
                    
                    return;
                }

                logger.debug("Launch response received for {}: {} ", newXSessionId, response);

                // The Started listener is registered on the reply thread before the task is
                // queued, and the task removes it in its finally block.
                final CountDownLatch latch = new CountDownLatch(1);
                final TXPMService.EventListener listener = registerEvtStartedListener(newXSessionId, latch);
                core.execute(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            XSession xSession = waitAndRetrieveXSession(newXSessionId, userSessionTopic, ctx, xAppLicenseContext, latch);
                            // A null session means a timeout or a failed license or limit check; a
                            // "TimeOut" reply is cached for the node.
                            if (xSession == null) {
                                LaunchReply launchReply = new LaunchReply(q.getNode().getNameAndPort(), ctx.targetNode.getType(), profile.getXAppId());
                                launchReply.setReplyCode("TimeOut");
                                TXPMService.getInstance().addLaunchReplyToCache(launchReply);
                                return;
                            }

                            // Dynamic attributes are stored per session, keyed by the session id,
                            // using the possibly overridden values from profileData rather than
                            // the stored ones.
                            List<AttributeEntity> profileAttr = profileData.getSource();
                            for (AttributeEntity attr : profileAttr) {
                                if (attr.getMeta().isDynamic()) {
                                    attr.setCollectionId(xSession.getId());
                                    attr.setValue(profileData.get(attr.getMeta().getName()).toString());
                                    _attrMapper.upsertDynamicValue(attr);
                                }
                            }

                            sessionNotification(securityContext); 

                            // XStarts are launched on the node from the reply, which setSession
                            // then copies into ctx.node.
                            if (ctx.launchXStarts) {
                                xSession.setNode(q.getNode());
                                ctx.setSession(xSession);
                                ctx.updateAppNamePrefix(false);
                                launchXStarts(ctx, userSessionTopic, launchParams);
                            }
                        } catch (Exception e) {
                            logger.error("xStart launch error", e);
                        } finally {
                            TXPMService.getInstance().unregisterEventListener(listener);
                        }
                    }

                });
            }
        }

        IOnReplyAutoDeploy ireadyAutoDeploy = new IOnReplyAutoDeploy(launchQuery);
        launchQuery.run(ireadyAutoDeploy);

        // The result is built straight away with the node the query chose; the launch outcome
        // reaches the client as events on the user topic.
        XSession session = new XSession(0, launchQuery.getNode());
        session.setId(ETXID.fromString(newXSessionId));
        return new LaunchResult(LaunchResult.Type.Launch, session);
    }

    /**
     * Rejects selections the profile forbids. A chosen session needs ReuseProxy "user" in passive
     * or application mode. Ask mode takes no preselected node or group. Any and Single targets
     * take no group, and Single takes no node. AnyGroup and Group targets take no node, and Group
     * takes no group.
     */
    private void validateLaunchParams(XLaunchContext ctx, LaunchParams launchParams) {
        if( launchParams !=null){   
            if ((ctx.mode == Mode.passive || ctx.mode == Mode.application) && !"user".equals(ctx.reuse)
                    && launchParams.isSelectedSession()) {
                throw ApiErrors.NotCompatibleProfileSettings.throwBusinessWithHttpError(400, "ReuseSessionId");
            }
            if (launchParams.isAskForTargets()) {
                if (launchParams.getSelectedNodeGroupId() != null) {
                    throw ApiErrors.NotCompatibleProfileSettings.throwBusinessWithHttpError(400, "SelectedNodeGroupId");
                } else if (launchParams.getSelectedNodeId() != null) {
                    throw ApiErrors.NotCompatibleProfileSettings.throwBusinessWithHttpError(400, "SelectedNodeId");
                }
            }else if (ctx.targetNode.getType() == TargetNode.Type.Any || ctx.targetNode.getType() == TargetNode.Type.Single) {
                if (launchParams.getSelectedNodeGroupId() != null) {
                    throw ApiErrors.NotCompatibleProfileSettings.throwBusinessWithHttpError(400, "SelectedNodeGroupId");
                }else if (ctx.targetNode.getType() == TargetNode.Type.Single){
                    if (launchParams.getSelectedNodeId() != null) {
                        throw ApiErrors.NotAskUserSelectNode.throwBusinessWithHttpError(400, "NotAskUserSelectNode");
                    }
                }
            } else if(ctx.targetNode.getType() == TargetNode.Type.AnyGroup ||
                      ctx.targetNode.getType() == TargetNode.Type.Group) {
                
                if (launchParams.getSelectedNodeId() != null) {
                    throw ApiErrors.NotCompatibleProfileSettings.throwBusinessWithHttpError(400, "SelectedNodeId");
                } else if (ctx.targetNode.getType() == TargetNode.Type.Group) {
                    if (launchParams.getSelectedNodeGroupId() != null) {
                        throw ApiErrors.NotAskUserSelectNodeGroup.throwBusinessWithHttpError(400, "NotAskUserSelectNodeGroup");
                    }
                }
            }
        }
    }

    /**
     * Before creation (sessionId null), count >= limit fails: limit 3 with 3 sessions rejects.
     * After creation the count includes the new session, so only count > limit fails, and then
     * only if isFirstOneOfOverLimits does not allow this session.
     */
    public void validateUserTotalSessions(ETXID userId, ETXID sessionId){
        UserSettings us = core.users().getUserSettings(userId);
        if (us.isLimitSessionNumber()) {
            int totalUserSessionsCount = _xMapper.getSessionsCount(userId);
            if( sessionId == null){
                if( totalUserSessionsCount >= us.getLimitSessionNumberCount()){
                    throw ApiErrors.SessionsNumberExceeded.throwBusiness(us.getLimitSessionNumberCount());
                }
            }
            else  if( totalUserSessionsCount > us.getLimitSessionNumberCount() &&
                    ! core.xSessions().isFirstOneOfOverLimits(us.getLimitSessionNumberCount(), sessionId, userId, null )){
                throw ApiErrors.SessionsNumberExceeded.throwBusiness(us.getLimitSessionNumberCount());                    
            }
        }
    }
    
    /**
     * Works out the group constraint for the target type and validates any selection, then looks
     * for a running session to reuse. Returns null when a new session should be launched.
     */
    private LaunchResult createReuseXSessionLaunchResult(XAppProfile profile, XLaunchContext ctx, LaunchParams launchParams, XAppProfileData profileData,
            RuntimeItem proxy_runtime, NodeSelection commonConstraints, String digest, String userSessionTopic) {
        ETXID userId = ctx.userId;
        String userIP = ctx.clientIP;
        ETXID groupId = null;
        
        // Passive profiles targeting a group search only that group, and a selected group must be
        // the same one.
        if (ctx.mode == Mode.passive && ctx.targetNode.getType() == TargetNode.Type.Group) {
            groupId = fetchTargetGroup(ctx.targetNode.getTargetName()).getId();
            if( launchParams.getSelectedNodeGroupId()!=null && groupId.compareTo(launchParams.getSelectedNodeGroupId())!=0){
                throw ApiErrors.SelectedLaunchNodeGroupNotAllowed.throwBusinessWithHttpErrorCode(400,
                        launchParams.getSelectedNodeGroupId().toString());        
            }
        } else if (ctx.targetNode.getType() == TargetNode.Type.AnyGroup) {
            if (launchParams.isLaunchNew(ctx.reuse))
                return null;
            
            if( launchParams.getSelectedNodeGroupId()!=null){
                NodeGroup ng = fetchTargetGroup(launchParams.getSelectedNodeGroupId());
                if(ng != null){
                    groupId = ng.getId();
                }
            }
            else
                groupId = CoreConstants.ALL_USERS_GROUP_ID;
        } else if(ctx.targetNode.getType() == TargetNode.Type.Single){
            // A single target is validated up front, and a selected node must be that node.
            SimpleNode nodeCheck = fetchAndValidateTargetNode(ctx.targetNode.getTargetName(), ctx, launchParams, profileData, proxy_runtime, commonConstraints);
            if(launchParams.getSelectedNodeId() !=null && nodeCheck.getId().compareTo(launchParams.getSelectedNodeId())!=0){
                throw ApiErrors.SelectedLaunchNodeNotAllowed.throwBusinessWithHttpErrorCode(400,
                        launchParams.getSelectedNodeId().toString());        
                            
            }
        }else if(ctx.targetNode.getType() == TargetNode.Type.Any){
            if (launchParams.isLaunchNew(ctx.reuse))
                return null;
                
            if(launchParams.getSelectedNodeId()!=null){
                fetchTargetNode(launchParams.getSelectedNodeId(), ctx, launchParams, profileData, proxy_runtime, commonConstraints);
            }
        }

        // "auto" reuse matches sessions from the same client IP with the same digest and takes the
        // first fit; with no digest it never reuses.
        if ("auto".equals(ctx.reuse)) {
            if (digest != null) {
                List<XSession> sessions = _xMapper.getCompatibleXSessions(userId, userIP, digest, ctx.applicationId, groupId, true);
                LaunchResult result = findCompatibleXSession(ctx, launchParams, sessions );
                
                XSession session = result.getSession();
                if (session != null ) {
                    CoreFactory.getInstance().audit().logEvent(LogMessage.SESSION_LAUNCH,
                            userId,
                            userIP,
                            session.getNode().getId(),
                            Integer.valueOf(session.getDisplayNumber()),
                            session.getId(),
                            0L,
                            profile.getName(),
                            profile.getId());

                    ctx.setSession(session);
                    ctx.updateAppNamePrefix(true);
                    launchXStarts(ctx, userSessionTopic, launchParams);
                    return new LaunchResult(LaunchResult.Type.LaunchReuse, session);
                }
            }
        } else if ("user".equals(ctx.reuse)) {
            // "user" reuse ignores the client IP and may return a list for the user to choose from
            // instead of one session.
            List<XSession> sessions = _xMapper.getCompatibleXSessions(userId, null, digest, ctx.applicationId, groupId, false);
            LaunchResult result = findCompatibleXSession(ctx, launchParams, sessions );
            
            XSession session = result.getSession();
            if ( session != null ) {
                CoreFactory.getInstance().audit().logEvent(LogMessage.SESSION_LAUNCH,
                        userId,
                        userIP,
                        session.getNode().getId(),
                        Integer.valueOf(session.getDisplayNumber()),
                        session.getId(),
                        0L,
                        profile.getName(),
                        profile.getId());

                ctx.setSession(session);
                ctx.updateAppNamePrefix(true);
                launchXStarts(ctx, userSessionTopic, launchParams);
                return new LaunchResult(LaunchResult.Type.LaunchReuse, session);
            }
            if( result.getTargetSessions()!=null && result.getTargetSessions().size()>0) {
                return result;
            }
        }
        return null;
    }

    /**
     * Filters candidate sessions by client type, matching direct-app mode, node readiness and
     * connection, node compatibility and privacy. Sessions whose DirectWindowsAccess is "2" are
     * skipped. In select mode all fits are collected; otherwise the first fit, or the chosen
     * session or node, is taken.
     */
    private LaunchResult findCompatibleXSession(XLaunchContext ctx, LaunchParams launchParams,
            List<XSession> sessions) {
        if(launchParams == null)
            launchParams = new LaunchParams();
        if(launchParams.isLaunchNew(ctx.reuse))
            return new LaunchResult();
        boolean isSelectSession = launchParams.isSelectSession(ctx.reuse); 
        LaunchResult result = isSelectSession? new LaunchResult(LaunchResult.Type.SelectSession):new LaunchResult();
        CoreConstants.ClientType clientType = ctx.getClientType();
        for (XSession session : sessions) {
            if( (clientType != null && clientType!=CoreConstants.ClientType.Any) && !clientType.match( session.getClientType()))
                continue;
            if( (session.isDirectAppMode() && ! ctx.isDirectAppMode()) ||
                    (!session.isDirectAppMode() && ctx.isDirectAppMode())){
                continue;
            }  
            
            SimpleNode node = session.getNode();
            if (session.isNodeReady() && TXPMService.getInstance().isConnected(node)) {

                // A private launch may only reuse private sessions; a non-private launch may reuse
                // either kind.
                if (canReuseOnNode(ctx, node)
                        && (!ctx.privateSession || session.isPrivateSession())
                        && !"2".equalsIgnoreCase(session.getDirectWindowsAccess())) {
                    if(isSelectSession){
                        result.addTargetSession(session);
                    }else{
                        if( launchParams.isSelectedSession()){
                            if(!launchParams.getSelectedXsessionId().equals(session.getId()))
                                continue;
                            result.setSession(session);
                        }
                        else{
                            if(launchParams.getSelectedNodeId()!=null && !launchParams.getSelectedNodeId().equals( session.getNodeId()))
                                continue;
                            result.setSession(session);
                        }
                        break;
                            
                    }
                }
            }
        }
        // A launch aimed at a specific session fails when that session was not among the
        // compatible ones.
        if( launchParams.isLaunchSelected() &&
            result.getSession() == null && (result.getTargetSessions()==null || result.getTargetSessions().size()==0)){
            throw ApiErrors.NotCompatibleReuseSessionId.throwBusiness(launchParams.getSelectedXsessionId().toString());        
        }
        return result;
    }

    private void processLaunchProfileData(XLaunchContext ctx, XAppProfileData profileData, TXPMQuery launchQuery){
        // processLaunch calls this after computing the digest, so the digest sees the stored Mode
        // rather than getActual().
        if (ctx.mode == Mode.application && launchQuery!=null && launchQuery.getNode()!=null ) {
            profileData.put(Meta.ApplicationPlatform, launchQuery.getNode().getPlatform());
        }
        profileData.put(Meta.Mode, ctx.mode.getActual());  
    }
    
    /**
     * Tells a missing profile apart from one that exists but is not visible to the user, which
     * gets 403.
     */
    private void validateLaunchProfie(ETXID xAppId, XAppProfile profile){
        if (profile == null) {
            if (_xMapper.getXAppProfileById(xAppId) == null) {
                throw ApiErrors.ProfileNotAvailable.throwBusiness();
            }

            throw ApiErrors.ProfileAccessDenied.throwBusinessWithHttpError(403);
        }        
    }
    
    /**
     * Each mode has a switch attribute that must equal 1; a mode without a switch is treated as
     * disabled.
     */
    private void validateLaunchProfieData(XAppProfileData profileData){
        String mode = profileData.getStrAttr(Meta.Mode);
        Meta modeSwitch = AttributeUtils.getStartupModeSwitchMeta(mode);
        if (modeSwitch == null) {
            throw ApiErrors.modeDisabled.throwBusiness(mode);
        }

        boolean modeAllowed = String.valueOf(profileData.getIntAttr(modeSwitch)).equals("1");
        if (!modeAllowed) {
            throw ApiErrors.modeDisabled.throwBusiness(mode);
        }        
    }

    /**
     * A caller-supplied session id is allowed only when ReuseProxy is neither "none" nor "auto".
     * ReuseProxy must be present, since equals is called on it.
     */
    private void validateLaunchProfileReuse(XAppProfileData profileData, LaunchParams launchParams){
        if(launchParams.isUserSpecifiedSessionId() && profileData!=null){
            String reuse = profileData.getStrAttr(Meta.ReuseProxy);
            if( reuse.equals("none") || reuse.equals("auto"))
                throw ApiErrors.NotCompatibleReuseSessionId.throwBusinessWithHttpError(403,launchParams.getSelectedXsessionId().toString());
        }
        
    }
    private TXPMQuery createLaunchQuery(ETXID xAppId, XLaunchContext ctx,
            LaunchParams launchParams, XAppProfileData profileData, RuntimeItem proxy_runtime,
            NodeSelection commonConstraints) {
        
        TXPMQuery launchQuery=null;
        // With a preselected node or group outside ask mode, the selection is validated against
        // the target type and prompting setting, optionally re-verified against the candidate
        // list, and launched there.
        if( launchParams!=null &&  !launchParams.isAskForTargets() && (launchParams.getSelectedNodeId() !=null || launchParams.getSelectedNodeGroupId()!=null)){
            int selectNodeAttribute = profileData.getIntAttr(Meta.PromptUserToSelectNode);
            if( ctx.targetNode.getType() == TargetNode.Type.Any && selectNodeAttribute <= 0 ){
                if( launchParams.getSelectedNodeId()!=null)
                    throw ApiErrors.NotAskUserSelectNode.throwBusiness();
                throw ApiErrors.SelectedLaunchNodeGroupNotAllowed.throwBusinessWithHttpError(400,launchParams.getSelectedNodeGroupId().toString());
            }
            if( ctx.targetNode.getType() == TargetNode.Type.AnyGroup && selectNodeAttribute <=0 ){
                if( launchParams.getSelectedNodeId()!=null)
                    throw ApiErrors.SelectedLaunchNodeNotAllowed.throwBusinessWithHttpError(400,launchParams.getSelectedNodeId().toString());
                throw ApiErrors.NotAskUserSelectNodeGroup.throwBusiness();
            }
            if(ctx.targetNode.getType() == TargetNode.Type.Single || ctx.targetNode.getType() == TargetNode.Type.Any){
                SimpleNode dstNode = fetchTargetNode(launchParams.getSelectedNodeId(), ctx, launchParams, profileData, proxy_runtime, commonConstraints);
                if(launchParams.isVerifySelectedTarget()){
                    verifySelectedTarget(commonConstraints, dstNode);
                }
                launchQuery = core.getCoreNodesApi().executeTXPM(QueryType.LaunchXApp, dstNode);
            } else if(ctx.targetNode.getType() == TargetNode.Type.Group || ctx.targetNode.getType() == TargetNode.Type.AnyGroup){
                NodeGroup dstGroup = fetchTargetGroup(launchParams.getSelectedNodeGroupId());
                if(launchParams.isVerifySelectedTarget())
                    verifySelectedTarget(commonConstraints, dstGroup);
                launchQuery =  createLaunchQueryNodeGroup(xAppId, ctx, launchParams, dstGroup, proxy_runtime);
            }
            
        }else{
            // Application mode either lets node selection find a node for the application id, or
            // uses the fixed application node after checking that it has the application enabled.
            if (ctx.mode == Mode.application) {
                if (ctx.applicationNode == null || ctx.applicationNode.trim().length() == 0) {
                    NodeSelection constraint = new NodeSelection(proxy_runtime.getProxyApiLevel(), null, ctx.applicationId, ctx.platform, false, xAppId, ctx.getClientType());
                    launchQuery = core.getCoreNodesApi().executeTXPM(QueryType.LaunchXApp, constraint);
                } else {
                    ctx.node = fetchApplicationTargetNode(ctx.applicationNode, proxy_runtime);
                    if (ctx.node == null) {
                        throw ApiErrors.ApplicationTargetNodeNotAvailable.throwBusiness(ctx.applicationNode);
                    }

                    List<NodeApplication> nas = _discoveryMapper.getEnabledNodeApplicationAppId(ctx.applicationId, ctx.node.getId());
                    if (nas.size() == 0) {
                        throw ApiErrors.ApplicationTargetNodeNotAvailable.throwBusiness(ctx.applicationNode);
                    }
                    launchQuery = core.getCoreNodesApi().executeTXPM(QueryType.LaunchXApp, ctx.node);                    
                }
            } else {
                // Other modes choose by target type: a validated single node, the named group, a
                // named or any group, or any node.
                if (ctx.targetNode.getType() == TargetNode.Type.Single) {
                    SimpleNode dstNode = fetchAndValidateTargetNode(ctx.targetNode.getTargetName(), ctx, launchParams, profileData, proxy_runtime, commonConstraints);
                    core.nodes().validateTotalSessions(dstNode);
                    
                    launchQuery = core.getCoreNodesApi().executeTXPM(QueryType.LaunchXApp, dstNode);
                } else if (ctx.targetNode.getType() == TargetNode.Type.Group) {
                    launchQuery =  createLaunchQueryNodeGroup(xAppId, ctx, launchParams, null, proxy_runtime);
                } else if (ctx.targetNode.getType() == TargetNode.Type.AnyGroup) {
                    NodeGroup dstGroup = fetchTargetGroup(ctx.targetNode.getTargetName());
                    if (dstGroup != null) {
                        launchQuery =  createLaunchQueryNodeGroup(xAppId, ctx, launchParams, dstGroup, proxy_runtime);    
                    } else { 
                        launchQuery = createLaunchQueryAnyNodeGroup(xAppId, ctx, launchParams, proxy_runtime);
                    }
                } else {
                    launchQuery = createLaunchQueryAnyNode(xAppId, ctx, launchParams, proxy_runtime);
                }
            }
        }      
        return launchQuery;
    }

    /**
     * Re-runs selection in ask mode and accepts the target only if it is among the candidates,
     * otherwise 403. This sets askForTargets on the shared constraint object.
     */
    private void verifySelectedTarget(NodeSelection constraint, SimpleNode target){
        constraint.setAskForTargets(true);
        TXPMQuery launchResult = core.getCoreNodesApi().executeTXPM(QueryType.LaunchXApp, constraint);
        if(launchResult!=null && launchResult.getNodes()!=null){
            for(SimpleNode n : launchResult.getNodes()){
                if( n.getId().equals(target.getId())){
                    return;
                }
            }
        }
        throw ApiErrors.SelectedLaunchNodeNotAllowed.throwBusinessWithHttpError(403, target.getId());
    }

    private void verifySelectedTarget(NodeSelection constraint, NodeGroup target){
        constraint.setAskForTargets(true);
        TXPMQuery launchResult = core.getCoreNodesApi().executeTXPM(QueryType.LaunchXApp, constraint);
        if(launchResult!=null && launchResult.getNodeGroups()!=null){
            for(NodeGroup ng : launchResult.getNodeGroups()){
                if( ng.getId().equals(target.getId())){
                    return;
                }
            }
        }
        throw ApiErrors.SelectedLaunchNodeGroupNotAllowed.throwBusinessWithHttpError(403, target.getId());
    }
    
    private TXPMQuery createLaunchQueryAnyNode(ETXID xAppId, XLaunchContext ctx, LaunchParams launchParams,
            RuntimeItem proxy_runtime) {
        
        // Builds the any-node constraint from runtime API level, platform, RDP, client and target
        // type, plus mode and Windows-app flags.
        NodeSelection constraint = new NodeSelection(proxy_runtime.getProxyApiLevel(), null, null, ctx.platform, ctx.rdp, xAppId, ctx.getClientType(), ctx.targetNode.getType());
        if (core.getLicenseType() == LicenseData.Type.Windows) {
            constraint.setPlatform(ctx.platform);
        }
        constraint.setMode(ctx.mode);
        constraint.setAppOnLocal(ctx.isAppOnLocal());
        constraint.setWindowsApp(ctx.isWindowsApp());
        constraint.setAskForTargets(launchParams.isAskForTargets());
        
        return core.getCoreNodesApi().executeTXPM(QueryType.LaunchXApp, constraint).transferable();
    }
    
    private TXPMQuery createLaunchQueryAnyNodeGroup(ETXID xAppId, XLaunchContext ctx, LaunchParams launchParams,
            RuntimeItem proxy_runtime) {
        return createLaunchQueryAnyNode(xAppId, ctx, launchParams, proxy_runtime);
    }

    private TXPMQuery createLaunchQueryNodeGroup(ETXID xAppId, XLaunchContext ctx, LaunchParams launchParams,
            NodeGroup dstGroup, RuntimeItem proxy_runtime) {
        if(dstGroup == null)
            dstGroup = fetchTargetGroup(ctx.targetNode.getTargetName());
        NodeSelection constraint = new NodeSelection(proxy_runtime.getProxyApiLevel(), dstGroup, null, ctx.platform, ctx.rdp, xAppId, ctx.getClientType());
        if (core.getLicenseType() == LicenseData.Type.Windows) {
            constraint.setPlatform(ctx.platform);
        }
        // windowsdirect pins group launches to Windows nodes.
        if (ctx.mode == Mode.windowsdirect) {
            constraint.setPlatform(PlatformType.Windows);
        }
        constraint.setMode(ctx.mode);
        constraint.setAppOnLocal(ctx.isAppOnLocal());
        constraint.setWindowsApp(ctx.isWindowsApp());
        constraint.setAskForTargets(launchParams.isAskForTargets());

        return core.getCoreNodesApi().executeTXPM(QueryType.LaunchXApp, constraint).transferable();
    }

    /**
     * Passive reuse needs a compatible platform (Windows only on Windows, any other platform only
     * off Windows) and, for a single target, the same name and port. Other modes only require a
     * match with applicationNode when it is set.
     */
    private boolean canReuseOnNode(XLaunchContext ctx, SimpleNode node) {
        if (ctx.mode == Mode.passive) {
            if (ctx.platform != PlatformType.Any) {
                PlatformType targetNodePlatform = PlatformType.parseNodeValue(node.getPlatform());
                if (ctx.platform == PlatformType.Windows) {
                    if (targetNodePlatform != PlatformType.Windows)
                        return false;
                } else {
                    if (targetNodePlatform == PlatformType.Windows)
                        return false;
                }
            }
          return !(ctx.targetNode.getType() == TargetNode.Type.Single && !ctx.targetNode.getTargetName().equals(node.getNameAndPort()));
        }
        return !(ctx.applicationNode != null && !ctx.applicationNode.isEmpty()
                && !ctx.applicationNode.equals(node.getNameAndPort()));

    }

    /**
     * Picks the proxy runtime: the profile's version, or the server default when empty or
     * "default". Without a default, "%" is used, which the warning describes as any available
     * runtime. A disabled or missing matching item falls back to a default runtime item and is
     * audited.
     */
    private RuntimeItem getRuntimeItem(XAppProfile profile, XAppProfileData profileData) {
        String clientVersion = profileData.getStrAttr(Meta.client_version);
        if (clientVersion == null || clientVersion.isEmpty() || clientVersion.equalsIgnoreCase("default")) {
            clientVersion = core.runtime().getDefaultRuntime();
        }
        if (clientVersion == null) {
            logger.warn("No runtime version is defined as default, xApp profile will launch with any available runtime.");
            clientVersion = "%";
        }

        String proxyRuntimePkgId = core.runtime().getMatchingProxyRuntimeList(clientVersion);
        if (proxyRuntimePkgId == null) {
            throw ApiErrors.SessionLaunchRuntimeError.throwBusiness(clientVersion, "MATCHING_RUNTIME_NOT_FOUND");
        }
        profileData.put(Meta.proxy_runtime_pkg_id, proxyRuntimePkgId);

        RuntimeItem proxyRuntime = core.runtime().getRuntimeItem(proxyRuntimePkgId);
        if (proxyRuntime != null && !proxyRuntime.isEnabled()) {
            proxyRuntime = null;
        }
        if (proxyRuntime == null) {
            // The text after the first '-' is logged as the version, e.g. "pkg-1.2" → "1.2";
            // without '-' the whole id is used.
            String runtimeVersion = proxyRuntimePkgId.substring(proxyRuntimePkgId.indexOf("-") + 1);
            CoreFactory.getInstance().audit().logEvent(
                    LogMessage.SESSION_LAUNCH_RUNTIME_FALLBACK,
                    SecurityContext.getCurrentUserId(),
                    SecurityContext.getCurrentUserIP(),
                    runtimeVersion, profile.getId());

            proxyRuntime = core.runtime().getDefaultRuntimeItem(1);
            if (proxyRuntime == null) {
                throw ApiErrors.SessionLaunchRuntimeError.throwBusiness(proxyRuntimePkgId, "DEFAULT_RUNTIME_ITEM_NOT_FOUND");
            }
        }
        profileData.put(Meta.proxy_runtime_api_level, proxyRuntime.getProxyApiLevel());
        return proxyRuntime;
    }

    /**
     * The value must be exactly "host:port" with a numeric port. "node1" fails to parse and is
     * rejected, and a value with more colons is rejected too. The node must be known, enabled,
     * connected and at the runtime's proxy API level.
     */
    private SimpleNode fetchApplicationTargetNode(String targetNode, RuntimeItem proxy_runtime) {
        String[] url = targetNode.split(":");
        int port = -1;
        try {
            port = Integer.parseInt(url[1]);
        } catch (Exception e) {
        }

        if (url.length != 2 || port == -1) {
            throw ApiErrors.ApplicationTargetNodeNotAvailable.throwBusiness(targetNode);
        }

        SimpleNode dstNode = _nodeMapper.getProxySimpleNodeByHost(url[0], port);
        if (dstNode == null || !dstNode.isEnabled() || !TXPMService.getInstance().isConnected(dstNode)) {
            throw ApiErrors.ApplicationTargetNodeNotAvailable.throwBusiness(targetNode);
        }

        if (!dstNode.getProxyApiLevel().equals(proxy_runtime.getProxyApiLevel())) {
            logger.warn("XAPP target node {} proxy API level {} incompatible, required {}", dstNode.getNameAndPort(), dstNode.getProxyApiLevel(), proxy_runtime.getProxyApiLevel());
            throw ApiErrors.ApplicationTargetNodePackageIncompatible.throwBusiness(targetNode, proxy_runtime.getVersion());
        }
        return dstNode;
    }

    /**
     * Resolves a selected node id to its "name:port" and applies the same checks as a configured
     * target, plus the node's session limit.
     */
    private SimpleNode fetchTargetNode(ETXID selectedNodeId, XLaunchContext ctx, LaunchParams launchParams, XAppProfileData profileData,
            RuntimeItem proxy_runtime, NodeSelection commonConstraints){
        Node node = _nodeMapper.getNode(selectedNodeId);
        if( node == null)
        {
            throw ApiErrors.SelectedLaunchNodeNotAllowed.throwBusinessWithHttpErrorCode(403, ApiErrors.notFoundNode.name(), selectedNodeId);
        }
        SimpleNode dstNode = fetchAndValidateTargetNode(node.getNameAndPort(), ctx, launchParams, profileData, proxy_runtime, commonConstraints);
        core.nodes().validateTotalSessions(dstNode);
        
        return dstNode;
    }
    
    private SimpleNode fetchAndValidateTargetNode(String targetNode, XLaunchContext ctx, LaunchParams launchParams,
            XAppProfileData profileData, RuntimeItem proxy_runtime, NodeSelection nodeSelectionConstraints) {
        if (targetNode.contains("@u")) {
            targetNode = targetNode.replace("@u", ctx.userLogin);
        } else if (targetNode.contains("@U")) {
            targetNode = targetNode.replace("@U", ctx.userLogin);
        }

        Attribute tmp = profileData.get(Meta.ForceTargetNode);
        boolean forcedTargetNode = tmp != null && "1".equals(tmp.toString());

        int idx = targetNode.lastIndexOf(":");
        int port = -1;
        try {
            port = Integer.parseInt(targetNode.substring(idx + 1));
        } catch (Exception e) {
        }
        String hostname = null;
        if (idx > -1) {
            hostname = targetNode.substring(0, idx);
        }
        if( StringUtils.isEmpty(hostname) || port==-1){
            throw ApiErrors.TargetNodeFormat.throwBusinessWithHttpError(400,targetNode);
        }
        SimpleNode dstNode = _nodeMapper.getProxySimpleNodeByHost(hostname, port);
        // ForceTargetNode "1" allows a disabled node, but the node must still be connected.
        if (dstNode == null || ( !dstNode.isEnabled() && !forcedTargetNode) || !TXPMService.getInstance().isConnected(dstNode)) {
            throw ApiErrors.TargetNodeNotAvailable.throwBusinessWithHttpError(400, targetNode);
        }
        if (!dstNode.getProxyApiLevel().equals(proxy_runtime.getProxyApiLevel())) {
            logger.warn("XAPP target node {} proxy API level {} incompatible, required {}", dstNode.getNameAndPort(), dstNode.getProxyApiLevel(), proxy_runtime.getProxyApiLevel());
            throw ApiErrors.TargetNodePackageIncompatible.throwBusinessWithHttpError(403, targetNode, proxy_runtime.getVersion());
        }
        if (nodeSelectionConstraints != null) {
            if (nodeSelectionConstraints.isRdp()
                    && (PlatformType.Linux != PlatformType.parseNodeValue(dstNode.getPlatform()))
                    && (PlatformType.Windows != PlatformType.parseNodeValue(dstNode.getPlatform()))) {
                throw ApiErrors.TargetNodeNotSupportStartupMode.throwBusinessWithHttpError(403, targetNode);
            }
            if (PlatformType.Linux == nodeSelectionConstraints.getPlatform()
                    && (PlatformType.Windows == PlatformType.parseNodeValue(dstNode.getPlatform()))) {
                throw ApiErrors.TargetNodeNotSupportStartupMethod.throwBusinessWithHttpError(403, targetNode);
            }
            if (nodeSelectionConstraints.isWindowsApp() && nodeSelectionConstraints.isAppOnLocal()
                    && !"1".equalsIgnoreCase(dstNode.getFeatureWindowsServer())) {
                throw ApiErrors.ApplicationTargetNodeInvalid.throwBusinessWithHttpError(403, targetNode);
            }
            if (nodeSelectionConstraints.isFeatureWebAdaptor() && (!"1".equals(dstNode.getFeatureWebAdaptor())
                    || (dstNode.isEnableWebAdaptor() != null && !dstNode.isEnableWebAdaptor()))) {
                throw ApiErrors.TargetNodeNotSupportClientType.throwBusinessWithHttpError(403, targetNode);
            }
        }
        return dstNode;
    }

    /**
     * Looks a group up by its unique name and attaches its config. An empty name yields null, and
     * an unknown name makes checkNotFound throw.
     */
    private NodeGroup fetchTargetGroup(String targetGroup) {
        if( StringUtils.isEmpty(targetGroup)) return null;
        NodeGroup tmp = new NodeGroup();
        tmp.setName(targetGroup);

        NodeGroup dstGroup = _nodeGroupMapper.getNodeGroupByName(tmp.getUniqueName());
        checkNotFound(dstGroup,ApiErrors.notFoundNodeGroup, targetGroup);

        NodeGroupConfig ngcfg = core.nodeGroups().getNodeGroupConfig(dstGroup.getId());
        dstGroup.setConfig(ngcfg);
        return dstGroup;
    }

    private NodeGroup fetchTargetGroup(ETXID targetGroupId) {
        if( targetGroupId==null) return null;
        NodeGroup dstGroup = _nodeGroupMapper.getNodeGroupById(targetGroupId);
        checkNotFound(dstGroup,ApiErrors.notFoundNodeGroup, targetGroupId);

        NodeGroupConfig ngcfg = core.nodeGroups().getNodeGroupConfig(dstGroup.getId());
        dstGroup.setConfig(ngcfg);
        return dstGroup;
    }

    /**
     * Tracks the per-user session limit notification. At exactly limit+1 the history is reset, so
     * each new crossing can notify again. Example with limit 5: the sixth session resets and may
     * notify, the seventh does not reset. At or below the limit, or with the feature off, history
     * is cleared.
     */
    private void sessionNotification(SecurityContext securityContext) {
        if (core.getNtfSettings().isUserSessions()) {
            int totalSessionsCount = _xMapper.getSessionsCount(securityContext.getUserId());
            String login = securityContext.getUserLogin();
            int limit = core.getNtfSettings().getUserSessionsLimit();
            if (totalSessionsCount > limit) {
                if (totalSessionsCount == limit + 1) {
                    core.getNotificationHistory().reset(NotificationType.UserSessions, login);
                }
                if (core.getNotificationHistory().verifyAndSet(NotificationType.UserSessions, login)
                        && !core.roles().getCurrentUserRole().hasPermission(Permission.SMAccess)) {
                    core.getCoreMessagesApi().sendAdminNotification(NotificationType.UserSessions, login, String.valueOf(limit));
                }
            } else {
                core.getNotificationHistory().reset(NotificationType.UserSessions, login);
            }
        } else {
            core.getNotificationHistory().resetAll(NotificationType.UserSessions);
        }
    }

    /**
     * Launches each eligible XStart on the session. windowsdesktop runs only the hidden desktop
     * XStart and windowsapp only the hidden Windows app one, while other modes skip both.
     * Application mode needs an application id, and passive skips hidden XStarts. A failure
     * publishes XStartFailure and the loop continues.
     */
    private void launchXStarts(XLaunchContext ctx, String userSessionTopic, LaunchParams launchParams) {
        int count = 1;
        for (XStart start : ctx.starts) {
            if ((ctx.mode == Mode.windowsdesktop) != "#etxWindowsDesktopXStart".equals(start.getName())) {
                continue;
            }
            if (((ctx.mode == Mode.windowsapp) != "#etxWindowsAppXStart".equals(start.getName()))) {
                continue;
            }
            if (ctx.mode == Mode.application && start.getApplicationId() == null) {
                continue;
            }
            if (ctx.mode == Mode.passive && isHiddenXStart(start)) {
                continue;
            }
            try {
                List<AttributeEntity> entities = _attrMapper.selectAttributesListByXStartId(start.getCollectionId(), false);
                populateLinkedAttributes(start.getCollectionId(), ctx.userId, entities);

                String xStartProfileJSON = getXStartProfileJSON(entities, ctx, start, launchParams);

                // Names look like "xstart_Calc_42_1_Main": prefix, a counter that only increases
                // for attempted XStarts, and the collection name when it is not blank.
                String currentName = ctx.appNamePrefix + count;
                AttrCollection attrCollection = _attrMapper.selectAttrCollection(start.getCollectionId());
                if ((attrCollection != null) && (attrCollection.getName() != null) && (attrCollection.getName().trim().length() != 0)) {
                    currentName += "_" + attrCollection.getName();
                }
                count++;
                launchXStart(ctx, xStartProfileJSON, userSessionTopic, currentName, start.getName());
            } catch (Exception ex) {
                logger.warn("Xstart {} failed for session {} with exception {}", start.getName(), ctx.session.getXSessionId(), ex);
                logger.error("error", ex);
                CoreSessionEvent e = new CoreSessionEvent(EventType.XStartFailure, ctx.session.getId(), start.getName(), ex.getMessage());
                core.coreEventsService().publishEvent("/user/" + userSessionTopic, e);
            }
        }
    }
    
    /**
     * Hashes the reuse-match attributes in key order, so the same values always give the same hex
     * MD5 string. Returns null when none qualify or hashing fails, and reuse lookups are then
     * skipped.
     */
    private String calculateDigest(XAppProfileData profile) {
        
        try{
            List<Map.Entry<String, Attribute>> attrs = new ArrayList<Map.Entry<String,Attribute>>(profile.entrySet());
            Collections.sort(attrs, new Comparator<Map.Entry<String, Attribute>>() {

                @Override
                public int compare(Map.Entry<String, Attribute> o1, Map.Entry<String, Attribute> o2) {
                    return o1.getKey().compareTo(o2.getKey());
                }
            });
            StringBuilder sb = new StringBuilder();
            
            for(Map.Entry<String, Attribute> attr :attrs){
                if(attr.getValue().isReuseMatch()){
                    Attribute.updateDigest(sb, attr.getKey());
                    attr.getValue().updateDigest(sb);
                }
            }
            if( sb.length() <=0)
                return null;
            // now md5
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(sb.toString().getBytes());
            
            return Crypto.bytesToHex(digest);
        }catch(Exception e ){
            logger.warn("Can't calculate profile digest {}", e.getMessage());
        }
        return null;
    }
    
    /**
     * Waits up to 15 s for Started but then relies on the database row either way. With a row, the
     * license and both session limits are checked against the real session id; a failure
     * terminates the started session and returns null.
     */
    private XSession waitAndRetrieveXSession(String xSessionId, String userTopic, XLaunchContext ctx, XAppLicenseContext xAppLicenseContext, CountDownLatch latch) {
        if (xSessionId == null) {
            return null;
        }

        try {
            latch.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.error("Session creation interrupted for the launch ID {}!", xSessionId);
            Thread.currentThread().interrupt();
        }

        // Check if xSession is there as safety net against hanging forever
        XSession xSession = _xMapper.getXSession(ETXID.fromString(xSessionId));

        if (xSession == null) {
            logger.error("Session creation timed out for the launch ID {}!", xSessionId);
            CoreSessionEvent e = new CoreSessionEvent(EventType.SessionCrashed, xSessionId);
            core.coreEventsService().publishEvent("/user/" + userTopic, e);
        } else {
            try {
                xAppLicenseContext.setSessionId(xSession.getId());
                core.ensureLicense(xAppLicenseContext);

                // Validate total user sessions
                validateUserTotalSessions(ctx.userId, xSession.getId());
                core.nodes().validateTotalSessions(ctx.node, xSession.getId(), ctx.userId);
            } catch (Exception ex) {
                logger.error("Session launch failure for the launch ID {} : {}", xSessionId, ex.getMessage());
                CoreSessionEvent e = new CoreSessionEvent(EventType.SessionLaunchFailure, xSession.getId(), "API_ERROR", ex.getMessage());
                core.coreEventsService().publishEvent("/user/" + userTopic, e);

                core.getCoreNodesApi().executeTXPM(QueryType.Terminate, ctx.node) //Terminating the started session
                        .params(xSessionId, (byte) 3, ctx.userLogin).run();

                return null;
            }

            // Privacy and suspended-sharing flags are applied to the returned session object
            // before SessionLaunched is published.
            xSession.setPrivateSession(ctx.privateSession);
            xSession.setShareSuspended(ctx.shareSuspended);
            CoreSessionEvent e = new CoreSessionEvent(EventType.SessionLaunched, xSession.getId());
            core.coreEventsService().publishEvent("/user/" + userTopic, e);
            logger.debug("waitAndRetrieveXSession: 'Started' has been processed, xSession:{}, launchId:{}, Runtime:{}",
                    xSession.getId(),
                    xSessionId,
                    xSession.getVersion());

        }

        return xSession;
    }

    /**
     * Builds one XStart's JSON from its attributes, then adds application command data,
     * start-method adjustments, credentials, user and node context, undocumented flags and server
     * settings. Callers catch exceptions per XStart.
     */
    private String getXStartProfileJSON(List<AttributeEntity> entities, XLaunchContext ctx, XStart start, final LaunchParams launchParams) {
        XAppProfileData ret = new XAppProfileData();
        if (entities.size() > 0) {
            for (AttributeEntity e : entities) {
                String name = e.getMeta().getName();
                String value = e.getValue();
                // Empty values are left out, so an empty password is never encrypted or sent.
                if (StringUtils.isEmpty(value)) {
                    continue;
                }

                switch (Meta.get(e.getId())) {
                    case Password: {
                        // Decrypt
                        if (value.startsWith(Crypto.PREFIX)) {
                            value = value.substring(Crypto.PREFIX.length());
                            value = Crypto.decryptDBPassword(value, DatastoreConfig.getCryptoPass());
                        }

                        // Encrypt
                        value = Crypto.encryptXStartPassword(value, ctx.getXSessionId(), ctx.userLogin);
                        break;
                    }
                    case StartMethod:
                        // Start method 12 becomes 10 on Unix or Linux platforms, and 10 becomes 12
                        // on Windows.
                        if (ctx.platform == PlatformType.Unix || ctx.platform == PlatformType.Linux) {
                            if (String.valueOf(12).equalsIgnoreCase(value)) {
                                value = String.valueOf(10);
                            }
                        } else if (ctx.platform == PlatformType.Windows) {
                            if (String.valueOf(10).equalsIgnoreCase(value)) {
                                value = String.valueOf(12);
                            }
                        }
                        break;

                    default:
                }

                ret.put(name, AttributeUtils.attributeFromStrValue(value, e.getMeta().getType(), false));
            }
        }
        
        if(launchParams !=null && launchParams.getCommandMacro()!= null){
            ret.put("CommandMacro", AttributeUtils.attributeFromStrValue(launchParams.getCommandMacro(), AttrType.STRING, false));
        }
        
        // Uses the first enabled node application on ctx.node. On Windows it sends path, arguments
        // (parameters preferred) and working directory; elsewhere parameters, when present,
        // replace the path as the whole command.
        if (ctx.applicationId != null) {
            List<NodeApplication> nas = _discoveryMapper.getEnabledNodeApplicationAppId(ctx.applicationId, ctx.node.getId());
            // use the first enabled node application
            for (NodeApplication na : nas) {
                if( !na.isEnabled())
                    continue;
                if (na.getPlatform() == PlatformType.Windows) {
                    ret.put(Meta.Command, na.getPath());
                    if (na.getParameters() != null) {
                        ret.put(Meta.CommandArguments, na.getParameters());
                    } else if (na.getArguments() != null) {
                        ret.put(Meta.CommandArguments, na.getArguments());
                    } else
                        ret.put(Meta.CommandArguments, "");
                    ret.put(Meta.WorkingDirectory, na.getWorkDir() != null ? na.getWorkDir() : "");
                } else {
                    if (na.getParameters() != null) {
                        ret.put(Meta.Command, na.getParameters());
                    } else {
                        ret.put(Meta.Command, na.getPath());
                    }
                }
                break;
            }
        }

        if (start != null) {
            ret.put(Meta.RDPLocal, start.getStartMethod() == 12);
            if ("#etxWindowsDesktopXStart".equals(start.getName())) {
                // UseLoginCredentials 2 turns off the local user and password prompts for the
                // desktop XStart.
                if (ret.getIntAttr(Meta.UseLoginCredentials) == 2) {
                    ret.put(Meta.LocalPromptUID, 0);
                    ret.put(Meta.LocalPromptPassword, 0);
                }
            } else {
                if (start.getStartMethod() == 12)
                    ret.put(Meta.LocalPromptHost, 0);
                if (start.getStartMethod() == 11) {
                    ret.put(Meta.StartMethod, 12);
                }
            }
        }

        Attribute reuseLogin = ret.get(Meta.UseLoginCredentials);
        // UseLoginCredentials 1 sends the user's login and the session-encrypted password as the
        // XStart credentials.
        if (reuseLogin != null && ((Integer) reuseLogin.val()).intValue() == 1) {
            ret.put(Meta.UserId, Attribute.wrap(false, ctx.userLogin));
            ret.put(Meta.Password, Attribute.wrap(false, ctx.password));
        }

        // System attributes, not part of attribute collection
        ret.put(Meta.OriginalClientIP, ctx.clientIP);
        ret.put(Meta.ClientIPByServer, ctx.clientIP);
        ret.put(Meta.UserHomeDir, ctx.getAuthComponent(XLaunchContext.Auth.Home));
        ret.put(Meta.UserDefaultShell, ctx.getAuthComponent(XLaunchContext.Auth.Shell));
        // Uid and Gid must be numeric token fields; an empty field makes parseInt throw, which
        // fails this XStart only.
        ret.put(Meta.Uid, Integer.parseInt(ctx.getAuthComponent(XLaunchContext.Auth.Uid)));
        ret.put(Meta.Gid, Integer.parseInt(ctx.getAuthComponent(XLaunchContext.Auth.Gid)));

        if( ctx.kerberosDelegate!=null && ctx.kerberosDelegate.trim().length() > 0){
            ret.put(Meta.KerberosDelegate, ctx.kerberosDelegate);
        }
        ret.put(Meta.LocalUserId, ctx.userLogin);

        // The node config is fetched once and cached in the context for the remaining XStarts.
        if (ctx.node != null) {
            if (ctx.config == null) {
                ctx.config = core.nodes().getNodeConfig(ctx.node.getId());
            }

            NodeConfig c = ctx.config;
            if (!AttributeUtils.isEmpty(c.getSshCommand()))
                ret.put(Meta.SSHCommand, c.getSshCommand());
            if (!AttributeUtils.isEmpty(c.getKerberosLib()))
                ret.put(Meta.ETXKRB5Library, c.getKerberosLib());
            if (!AttributeUtils.isEmpty(c.getGssLib()))
                ret.put(Meta.ETXGSSLibrary, c.getGssLib());
        }

        if (ctx.undocFlags != null) {
            for (Map.Entry<String, Attribute> flag : ctx.undocFlags.entrySet()) {
                if (!ret.containsKey(flag.getKey())) {
                    ret.put(flag.getKey(), flag.getValue());
                }
            }
        }

        CoreSettings settings = core.getSettings();
        String fallbackLinuxUserOverride = settings.getFallbackLinuxUser();
        // A blank XinitUserName is filled from the server's fallback Linux user, or else the
        // login.
        if (ret.get(Meta.XinitUserName) == null || "".equals(ret.getStrAttr(Meta.XinitUserName).trim())) {//x start user name
            if (fallbackLinuxUserOverride != null && !"".equals(fallbackLinuxUserOverride)) {//fallback linux user
                ret.put(Meta.XinitUserName, fallbackLinuxUserOverride);
            } else {
                ret.put(Meta.XinitUserName, ctx.userLogin);
            }
        }

        ret.put(Meta.EnableXstartFallBackUser, Attribute.wrap(false, settings.isEnableXstartFallbackUser() ? 1 : 0));
        ret.put(Meta.XstartFallBackUser, Attribute.wrap(false, settings.getXstartFallbackUser()));

        ret.put(Meta.DisableUnsecureLaunchMethods, Attribute.wrap(false, settings.isDisableUnsecureLaunchMethods() ? 1 : 0));
        ret.put(Meta.DefaultDomainName, Attribute.wrap(false, settings.getDefaultDomainName()));
        ret.put(Meta.UserNameFormat, Attribute.wrap(false, settings.getUserNameFormat()));
        ret.put(Meta.AuthSHASessionCred, Attribute.wrap(false, settings.isAuthSHASessionCred() ? 1 : 0));
        ret.put(Meta.RunOnNode, ctx.isRunOnNode());

        String userLanguage = getUserLanguage(ctx.userId);
        ret.put("userLanguage", AttributeUtils.attributeFromStrValue(userLanguage, AttrType.STRING, false));

        String jcfg = convertXAppProfileToJson(ret);
        logger.trace("Combined XStartProfileJSON {}", jcfg);
        return jcfg;
    }

    private String getUserLanguage(ETXID userId) {
        User user = core.users().getUser(userId);
        if (user != null && !StringUtils.isEmpty(user.getLocale())) {
            return user.getLocale();
        }
        return core.getSettings().getDefaultSiteLocale();
    }

    /**
     * Sends the XStart to the session's node. Failures publish XStartFailure and are audited only
     * when a user topic exists, which the internal launch does not pass. Every reply is cached as
     * a LaunchReply.
     */
    private void launchXStart(XLaunchContext ctx, String xStartJSON, final String userTopic, String XAppName, final String xStartName) {
        final XSession xs = ctx.session;
        logger.debug("Launching XStart on session {} state: {}", xs.getXSessionId(), xs.getState());
        core.getCoreNodesApi().executeTXPM(QueryType.LaunchXStart, ctx.node)
                .params(ctx.getXSessionId(), xStartJSON, XAppName)
                .run(new TXPMQuery.IOnReply() {
                    @Override
                    public void onReply(TXPMQuery q, TXPMReply response) {
                        if (response.getReplyCode() != TXPMConstants.ReplyCode.SUCCESS) {
                            if (userTopic != null) {
                                CoreSessionEvent e = new CoreSessionEvent(EventType.XStartFailure, xs.getId(), xStartName, response.getReplyCode().name());
                                core.coreEventsService().publishEvent("/user/" + userTopic, e);

                                ETXID targetNodeId = null;
                                if(q.getNode()!=null)
                                    targetNodeId = q.getNode().getId();
                                CoreFactory.getInstance().audit().logEvent(LogMessage.SESSION_LAUNCH_FAILED,
                                        ctx.userId,
                                        ctx.clientIP,
                                        targetNodeId,
                                        null,
                                        null,
                                        0L,
                                        response.getReplyCode().name(),
                                        ctx.getProfileId());
                            }
                        }
                        
                        TargetNode.Type type = null;
                        if(ctx.targetNode!=null){
                            type = ctx.targetNode.getType();
                        }
                        LaunchReply launchReply = new LaunchReply(q.getNode().getNameAndPort(), type, ctx.session.getProfileId());
                        launchReply.setReplyCode(response.getReplyCode().name());
                        TXPMService.getInstance().addLaunchReplyToCache(launchReply);
                        
                        logger.debug("XStart {}. Cookie:{} ReqId:{}", response.getReplyCode(), ctx.getXSessionId(), response.getRequestId());
                    }
                });
    }

    public static void shutdown() {
    }

    /**
     * Launches a hidden XStart by name on an existing session with a synthetic local context. The
     * token splits to Login "tmp", Uid and Gid "-1", Home "/tmp" and Shell "/bin/sh". Flags become
     * undocumented flags, and errors are only logged.
     */
    public void launch(XSession xSession, String xStartName, Map<String, String> flags) {
        try {
            final String userAuthToken = "tmp:tmp:-1:-1:/tmp:/bin/sh:";
            List<AttributeEntity> xStart = _attrMapper.selectAttributesListHiddenXStart(xStartName);
            XLaunchContext ctx = new XLaunchContext();
            ctx.clientIP = "127.0.0.1";
            ctx.node = xSession.getNode();
            ctx.userAuth = userAuthToken.split("\n")[0].split(":", -1);
            ctx.session = xSession;

            ctx.userLogin = "etxCurrentUser";
            ctx.password = "";
            ctx.undocFlags = new HashMap<String, Attribute>();
            if (flags != null) {
                for (String key : flags.keySet()) {
                    ctx.undocFlags.put(key, Attribute.wrap(false, flags.get(key)));
                }
            }

            String xStartProfileJSON = getXStartProfileJSON(xStart, ctx, null, null);
            logger.trace(xStartProfileJSON.replace("\n", " "));
            String xThisAppName = "xstart_" + xStartName;
            launchXStart(ctx, xStartProfileJSON, null, xThisAppName, xStartName);
        } catch (Exception ignore) {
            logger.warn("Error in launch {} ", xStartName, ignore);
        }
    }

    /**
     * Returns the first match and logs duplicates. A profile that is not found gives an empty
     * list, since a null profile yields no link, so the result is null.
     */
    @Override
    public AttributeEntity getXAppAttrByXSession(ETXID xSessionId, Meta attrMeta) {
        XAppProfile xApp = _xMapper.getXAppProfileBySessionId(xSessionId);
        List<AttributeEntity> res = new ArrayList<AttributeEntity>();
        if (xApp != null) {
            res = _attrMapper.selectXAppAttrByXAppId(xApp.getId(), attrMeta.getId());
        }
        populateLinkedAttributes(xApp, res);
        if (res.size() > 1) {
            logger.warn("Duplicate attribute id {} in session id {}", attrMeta, xSessionId);
        }
        return res.size() == 0 ? null : res.get(0);
    }

    private AttributeEntity getXAppAttrByXAppId(ETXID xAppId, Meta attrMeta) {
        List<AttributeEntity> res =  _attrMapper.selectXAppAttrByXAppId(xAppId, attrMeta.getId());
        if (res.size() > 1) {
            logger.warn("Duplicate attribute id {} in xapp id {}", attrMeta, xAppId);
        }
        return res.size() == 0 ? null : res.get(0);
    }

    private AttributeEntity getXStartAttrByXAppId(ETXID xStartd, Meta attrMeta) {
        List<AttributeEntity> res =  _attrMapper.selectAttributesListByXStartIdAndMeta(xStartd, attrMeta.getId());
        if (res.size() > 1) {
            logger.warn("Duplicate attribute id {} in xstart id {}", attrMeta, xStartd);
        }
        return res.size() == 0 ? null : res.get(0);
    }

    /**
     * Requires read permission, exports through ExternalProfile as formatted XML, rethrows
     * business errors as they are and wraps the rest.
     */
    @Override
    public String exportXApp(ETXID xAppId) {
        try {
            XAppProfile p = getXAppProfile(SecurityContext.getCurrentUserId(), xAppId, true, false);
            checkProfileAvaiable(p, ApiErrors.notFoundProfile, xAppId);
            canRead(p);
            ExternalProfile util = GuiceInjector.get().getInstance(ExternalProfile.class);
            Profile profile = util.doExport(p);
            profile.setFormatted(true);
            return profile.toXML();
        } catch (Exception e) {
            logger.debug("Failed to export profile", e);
            ApiErrors.rethrowBusinessApiError(e);
            throw new RuntimeException("exportXApp", e);
        }
    }

    /**
     * Rejects database versions below 11.5.5, and templates when profileOnly is set. Success
     * audits the created template and target; an import error comes back as a profile with a null
     * id and the error text as its name.
     */
    @Override
    public XAppProfile importXApp(String data, String nameFormat, String userComment, Boolean profileOnly) {
        try {
            Profile profile = Profile.fromXml(data);
            if (profile.getDatabaseVersion() != null) {
                VersionNumber profileVersion = VersionNumber.toVersion(profile.getDatabaseVersion());
                VersionNumber minVersion = VersionNumber.toVersion("11.5.5");
                if (profileVersion != null && profileVersion.compare(minVersion) < 0) {
                    throw ApiErrors.ProfileImportUnsupportedVersion.throwBusiness();
                }
            }
            ExternalProfile util = GuiceInjector.get().getInstance(ExternalProfile.class);
            if (nameFormat != null) {
                util.setImportNameTemplate(nameFormat);
            }
            if (profileOnly && profile.getType() == Profile.TYPE_TEMPLATE) {
                throw ApiErrors.ProfileImportWrongType.throwBusiness();
            }

            ExternalProfile.ImportResult result = util.doImport(profile, userComment);
            if (result.error == null) {
                if (result.template != null) {
                    CoreFactory.getInstance().audit().logEvent(LogMessage.TEMPLATE_CREATED,
                            SecurityContext.getCurrentUserId(),
                            SecurityContext.getCurrentUserIP(),
                            result.template.getName(), result.template.getId());
                }
                CoreFactory.getInstance().audit().logEvent(
                        result.target.getType() == Profile.TYPE_TEMPLATE ? LogMessage.TEMPLATE_CREATED : LogMessage.PROFILE_CREATED,
                        SecurityContext.getCurrentUserId(),
                        SecurityContext.getCurrentUserIP(),
                        result.target.getName(), result.target.getId());

                return result.target;
            }
            XAppProfile error = new XAppProfile();
            error.setId(null);
            error.setName(result.error);
            return error;
        } catch (Exception e) {
            logger.debug("Failed to import profile", e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Builds "owner/user/password" for windowsdirect. With the hidden desktop XStart set to
     * UseLoginCredentials "0", its stored UserId and Password are used; otherwise the caller's
     * own, with the default domain added. Errors are logged and whatever was resolved is used.
     */
    private String makeupDirectAccessCredentials(String txpOwnerId_slash_userLogin, XAppProfile profile, String currentUserLogin, String currentPassword) {
        List<XStart> xStarts = _xMapper.getXStartsForXAppProfile(profile.getId(), null);
        String directAccessUsername = "";
        String directAccessPassword = "";
        XStart xstartDirect = CoreUtils.getXStartByName(xStarts, "#etxWindowsDesktopXStart");
        boolean appendDomain = false; 
        try {
            if (xstartDirect != null) {
                List<AttributeEntity> xstartAttrs = _attrMapper.selectAttributesListByXStartId(xstartDirect.getCollectionId(), false);

                if (isForLinkableXApp(profile)) {
                    populateLinkedAttributes(xstartDirect.getCollectionId(), SecurityContext.getCurrentUserId(), xstartAttrs);
                }
                String useLoginCredentials = CoreUtils.getAttributeValue(xstartAttrs, Meta.UseLoginCredentials.name());
                if ("0".equalsIgnoreCase(useLoginCredentials)) {
                    directAccessUsername = CoreUtils.getAttributeValue(xstartAttrs, Meta.UserId.name());
                    directAccessPassword = CoreUtils.getAttributeValue(xstartAttrs, Meta.Password.name());
                } else {
                    appendDomain = true;
                    directAccessUsername = SecurityContext.getCurrentUserLogin();
                    directAccessPassword = SecurityContext.getCurrentUserPassword();
                }
            } else {
                directAccessUsername = SecurityContext.getCurrentUserLogin();
                directAccessPassword = SecurityContext.getCurrentUserPassword();
            }

            if (appendDomain) {
                CoreSettings coreSettings = core.getSettings();
                String defaultDomainName = coreSettings.getDefaultDomainName();
                int userNameFormat = coreSettings.getUserNameFormat();
                if (!StringUtils.isEmpty(defaultDomainName) && !StringUtils.isEmpty(directAccessUsername)) {
                    if (!StringUtils.isEmpty(directAccessUsername) && (!directAccessUsername.contains("@") && !directAccessUsername.contains("\\"))) {
                        // A name without '@' or '\' gets the domain: "ann" with "corp" gives
                        // "ann@corp" for format 0, otherwise "corp\ann".
                        if (0 == userNameFormat) {
                            directAccessUsername = directAccessUsername + "@" + defaultDomainName;
                        } else {
                            directAccessUsername = defaultDomainName + "\\" + directAccessUsername;
                        }
                    }
                }
            }
            if (!StringUtils.isEmpty(directAccessPassword) && directAccessPassword.startsWith(Crypto.PREFIX)) {
                
                directAccessPassword = directAccessPassword.substring(Crypto.PREFIX.length());
                directAccessPassword = Crypto.decryptDBPassword(directAccessPassword, DatastoreConfig.getCryptoPass());
            }
        } catch (Exception e) {
            logger.error("error:", e);
        }
        if (!StringUtils.isEmpty(directAccessPassword) && StringUtils.isEmpty(directAccessUsername)) {
        }
        txpOwnerId_slash_userLogin = txpOwnerId_slash_userLogin + "/" + directAccessUsername + "/" + directAccessPassword;
        return txpOwnerId_slash_userLogin;
    }

    private XLaunchContext createXLaunchContext(ETXID userId, XAppProfile profile, XAppProfileData profileData, Map<String, Attribute> xStartUndocFlags,
            LaunchParams launchParams) {
        // Client type comes from the launch params, else the profile's attribute, else the user's
        // preference, and checkClientType validates it. XStart start methods then set the
        // Windows-app flags, application mode checks the application exists, and a Windows license
        // forces the Windows platform.
        XLaunchContext ctx = new XLaunchContext();
        if( launchParams.getClientType() != null){
            ctx.setClientType(launchParams.getClientType());
        }else{
            // The source rows are set on the profile first because getClientType reads them.
            profile.setAttributes(profileData.getSource());        
            ctx.setClientType(CoreConstants.ClientType.parse(Integer.valueOf(profile.getClientType()), true));
        }
        CoreConstants.ClientOptions clientOption = null;
        if (ctx.getClientType() == null) {
            UserPrefSettings userSettings = core.users().getUserPrefSettings(userId);
            clientOption = userSettings.getClientPreference();
            ctx.setClientType(CoreConstants.ClientType.parse(clientOption));
        }
        checkClientType(ctx.getClientType(), clientOption);
        ctx.setProfileData(profileData);
        ctx.setWindowsApp(false);
        
        ctx.setHasXstart(false);
        if (ctx.launchXStarts) {
            String profileName = profile.getName();
            if (profileName == null) {
                profileName = "";
            }
            // Example: profile "Calc" with id 42 gives "Calc_42_".
            ctx.appNamePrefix = profileName + "_" + profile.getId() + "_";
            ctx.undocFlags = xStartUndocFlags;
            ctx.addXstarts(_xMapper.getXStartsForXAppProfile(profile.getId(), null));

            for (XStart start : ctx.starts) {
                if (!isHiddenXStart(start)) {
                    // check if xstart of start might have a app or local start method
                    List<AttributeEntity> entities = _attrMapper.selectAttributesListByXStartId(start.getCollectionId(), false);
                    if (isForLinkableXApp(profile)) {
                        populateLinkedAttributes(start.getCollectionId(), userId, entities);
                    }
                    // StartMethod must be present, since Integer.valueOf would throw on null. 12
                    // means local Windows app and 11 remote; the last non-hidden XStart wins.
                    Integer startMethod = Integer.valueOf(CoreUtils.getAttributeValue(entities, Meta.StartMethod.name()));
                    if (12 == startMethod.intValue()) {
                        ctx.setAppOnLocal(true);
                        ctx.setWindowsApp(true);
                    } else if (11 == startMethod.intValue()) {
                        ctx.setAppOnLocal(false);
                        ctx.setWindowsApp(true);
                    }
                    ctx.setHasXstart(true);
                }
            }
        }
        if (ctx.mode == Mode.application) {
            if (ctx.applicationId == null) {
                throw ApiErrors.ApplicationNotAvailable.throwBusiness();
            }
            Application application = _discoveryMapper.getUserApplication(ctx.applicationId, userId);
            if (application == null) {
                throw ApiErrors.ApplicationNotAvailable.throwBusiness();
            }
            ctx.platform = application.getPlatform();
            if (ctx.platform != null) {
                profileData.put(Meta.ApplicationPlatform, ctx.platform.name());
            }
            if (PlatformType.Windows == application.getPlatform()) {
                ctx.setAppOnLocal(false);
                ctx.setWindowsApp(true);
            }

        } else if (ctx.mode == Mode.windowsapp) {
            ctx.setAppOnLocal(true);
            ctx.setWindowsApp(true);
        }
        if (LicenseData.Type.Windows == core.getLicenseType()) {
            ctx.platform = PlatformType.Windows;
        }
        
        ctx.setTemplateId(profile.getTemplateId());
        ctx.setProfileId(profile.getId());
        ctx.setProfileName(profile.getName());
        return ctx;
    }
    
    /**
     * Windows licensing applies to Windows apps and the Windows modes; a passive profile with no
     * visible XStart is flagged separately.
     */
    private XAppLicenseContext createXAppLicenseContext(XLaunchContext ctx){
        XAppLicenseContext xAppLicenseContext = new XAppLicenseContext();
        if (ctx.isWindowsApp() || ctx.mode == Mode.windowsdesktop || ctx.mode == Mode.windowsdirect || ctx.mode == Mode.windowsapp) {
            xAppLicenseContext.setWindowsApp(true);
        } else {
            xAppLicenseContext.setWindowsApp(false);
        }
        if (!ctx.hasXstart && ctx.mode == Mode.passive) {
            xAppLicenseContext.setPassiveAppWithEmptyXstart(true);
        }
        return xAppLicenseContext;
    }
    
    public String getXAppAttribute(ETXID xAppId, int attrId) {
        return getXAppAttr(xAppId, attrId);
    }

    /**
     * A single target containing "@=" runs the script named after the first two characters, which
     * must be on the allow list, with server, user, IP and profile in its environment. Its output
     * sets the target. Example: "NODE build7:5510" sets that name and keeps type Single; "NODE
     * ANY" switches to any node; "NODEGROUP g" switches to group g.
     */
    private void processCustomTargetNode(XLaunchContext ctx, XAppProfile profile) {
        if (ctx.targetNode.getType() == TargetNode.Type.Single && ctx.targetNode.getTargetName().contains("@=")) {
            String nodeName = ctx.targetNode.getTargetName();
            String[] command = { nodeName.substring(2) };
            Map<String, String> env = new HashMap<String, String>();
            env.put("ETX_SERVER", core.getServerHostname());
            env.put("ETX_USERNAME", ctx.userLogin);
            env.put("ETX_CLIENT_IP", ctx.clientIP);
            env.put("ETX_PROFILE", profile.getName());

            if (command == null || command.length == 0) {
                throw ApiErrors.scriptNotExist.throwBusiness("");
            }
            String script = command[0];
            allowedCustomTargetNodeScript(command);
            String target = ScriptExecutor.execute(command, env);

            if (ScriptExecutor.SCRIPT_NOT_EXIST.equalsIgnoreCase(target)) {
                throw ApiErrors.scriptNotExist.throwBusiness(script);
            } else if (ScriptExecutor.SCRIPT_ACCESS_DENIED.equalsIgnoreCase(target)) {
                throw ApiErrors.scriptAccessDenied.throwBusiness(script);
            } else if (ScriptExecutor.SCRIPT_NO_RESPONSE.equalsIgnoreCase(target)) {
                throw ApiErrors.scriptNoResponse.throwBusiness(script);
            } else if (ScriptExecutor.SCRIPT_INVALID.equalsIgnoreCase(target)) {
                throw ApiErrors.scriptInvalid.throwBusiness(script);
            } else if (target == null) {
                throw ApiErrors.GeneralError.throwBusiness("");
            } else if (target.startsWith("ERROR ")) {
                throw ApiErrors.scriptErrorReturn.throwBusiness(target.substring(6).trim());
            } else if ("NODE ANY".equalsIgnoreCase(target.trim())) {
                ctx.targetNode.setType(TargetNode.Type.Any);
                return;
            } else if (target.startsWith("NODE ")) {
                target = target.substring(5).trim();
                CoreUtils.checkNodeFormat(target);
                target = CoreUtils.formatHostnameAndPort(target);
                ctx.targetNode.setTargetName(target);
                return;
            } else if (target.startsWith("NODEGROUP ")) {
                target = target.substring(10).trim();
                ctx.targetNode.setType(TargetNode.Type.Group);
                ctx.targetNode.setTargetName(target);
                return;
            } else {
                throw ApiErrors.scriptErrorReturn.throwBusiness(target);
            }
        }
    }

    /**
     * The allow list is comma-separated and compared exactly with no trimming, so "/a.sh, /b.sh"
     * does not allow "/b.sh". Throws when the script is not listed.
     */
    private Boolean allowedCustomTargetNodeScript(String[] command) {
        boolean allowedScriptCommand = false;
        CoreSettings settings = core.getSettings();
        String customScriptList = settings.getUndocFlag(CoreConstants.ServerUndoc.LBCustomScriptList);
        String[] scriptList = null;
        if (customScriptList != null) {
            scriptList = customScriptList.split(",");
        }
        if (scriptList != null) {
            for (String allowedScript : scriptList) {
                if (allowedScript.equals(command[0])) {
                    allowedScriptCommand = true;
                    break;
                }
            }
        }
        if (!allowedScriptCommand) {
            throw ApiErrors.scriptNotInLBCustomScriptList.throwBusiness(command[0]);
        }
        return allowedScriptCommand;
    }

    /**
     * Refreshing a template's header also refreshes the header of every profile that uses the
     * template.
     */
    public void adjustXAppHeader(XAppProfile profile) {
        _xMapper.adjustXAppHeader(profile);

        if (profile.getType() == Profile.TYPE_TEMPLATE) {
            Query q = new Query();
            q.setETXUUIDFilter("templateId", profile.getId());

            List<XAppProfile> profiles = _xMapper.getTemplateLinkedXAppProfiles(q);

            for (XAppProfile theProfile : profiles) {
                _xMapper.adjustXAppHeader(theProfile);
            }
        }
    }

    @Override
    public AttrCollection getAttrCollection(ETXID collectionId) {
        return _attrMapper.selectAttrCollection(collectionId);
    }

    @Override
    public int updateAttrCollection(AttrCollection c) {
        return _attrMapper.updateAttrCollection(c);
    }

}
