/*
 * Converts between the core model objects (app profiles, start entries, attributes, users, roles,
 * settings, groups, node records) and the V1/V2 REST representations, in both directions. Each
 * converter builds a fresh target, detaches nested lists or child objects from the source, runs
 * BeanUtils.copyProperties for the flat properties, then converts the detached children with the
 * matching helper in this class and attaches them. Because of that detaching step, most converters
 * leave the caller's source object with those nested fields set to null afterwards. The profile,
 * start-entry and attribute converters call each other in a fixed chain, with a dirty flag passed
 * down when the input is a Post or Put payload.
 */
package com.weldero.connectivity.etx.rest;

import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.AttributeCollection;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.Group;
import com.weldero.connectivity.etx.core.model.NodeGroup;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.PermissionStatus;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.UserNtfSettings;
import com.weldero.connectivity.etx.core.model.UserSettings;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.core.model.XStart;
import com.weldero.connectivity.etx.core.model.attributes.Meta;
import com.weldero.connectivity.etx.core.model.grids.UserRecord;
import com.weldero.connectivity.etx.rest.node.NodeGroupRecordV2;
import com.weldero.connectivity.etx.rest.node.NodeRecordV2;
import com.weldero.connectivity.etx.rest.site.SiteSettingsV2Put;
import com.weldero.connectivity.etx.rest.ugm.GroupSimpleV2;
import com.weldero.connectivity.etx.rest.ugm.GroupV2;
import com.weldero.connectivity.etx.rest.ugm.PermissionV2;
import com.weldero.connectivity.etx.rest.ugm.RoleDetailV2;
import com.weldero.connectivity.etx.rest.ugm.RoleV1;
import com.weldero.connectivity.etx.rest.ugm.RoleV2;
import com.weldero.connectivity.etx.rest.ugm.UserLoginV2;
import com.weldero.connectivity.etx.rest.ugm.UserNtfSettingsV2;
import com.weldero.connectivity.etx.rest.ugm.UserSettingsV2;
import com.weldero.connectivity.etx.rest.ugm.UserSettingsV2Put;
import com.weldero.connectivity.etx.rest.ugm.UserSimpleV2;
import com.weldero.connectivity.etx.rest.ugm.UserV2;
import com.weldero.connectivity.etx.rest.ugm.UserV2Post;
import com.weldero.connectivity.etx.rest.ugm.UserV2Put;
import com.weldero.connectivity.etx.rest.xappprofile.AttributeV2;
import com.weldero.connectivity.etx.rest.xappprofile.XAppProfileV2;
import com.weldero.connectivity.etx.rest.xappprofile.XAppProfileV2Post;
import com.weldero.connectivity.etx.rest.xappprofile.XAppProfileV2Put;
import com.weldero.connectivity.etx.rest.xappprofile.XStartV2;
import com.weldero.connectivity.etx.rest.xappprofile.XStartV2Post;
import com.weldero.connectivity.etx.rest.xappprofile.XStartV2Put;
import com.weldero.connectivity.etx.utils.BeanUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stateless utility with only static methods; nothing is shared between calls except the source
 * objects, which several methods modify in place.
 */
public class ObjectConverter {
    /**
     * Returns null for null input; otherwise the result's attributes, xstarts and template are
     * each null unless the source list had at least one element, because empty lists are never
     * converted.
     */
    public static XAppProfileV2 toXAppProfileV2(XAppProfile xappFrom) {
        if(xappFrom == null)
            return null;
        XAppProfileV2 xappTarget = new XAppProfileV2();

        //Attributes
        List<AttributeV2> attributes = null;
        // Attributes are converted before the source's list is cleared below, so this order must
        // stay; clearing first would lose them.
        if (xappFrom.getAttributes()!=null && xappFrom.getAttributes().size()>0) {
            attributes = toAttributeV2List(xappFrom.getAttributes());
        }

        //xstarts
        List<XStartV2> xstarts = null;
        if (xappFrom.getXstarts()!=null && xappFrom.getXstarts().size()>0) {
            xstarts = toXStartV2List(xappFrom.getXstarts());
        }

        //xstart Template Attributes
        List<AttributeV2> xstartTemplate = null;
        // The flat template attribute list wins; the template collection's attributes are used
        // only when that list is null or empty, e.g. an empty flat list plus a template holding
        // two attributes gives those two.
        if (xappFrom.getXstartTemplateAttributes() != null && xappFrom.getXstartTemplateAttributes().size() > 0) {
            xstartTemplate = toAttributeV2List(xappFrom.getXstartTemplateAttributes());
        } else if (xappFrom.getXstartTemplate() != null && xappFrom.getXstartTemplate().getAttributes().size() > 0) {
            xstartTemplate = toAttributeV2List(xappFrom.getXstartTemplate().getAttributes());
        }

        //Clear the nested lists of the old XAppProfile before copying
        xappFrom.setAttributes(null);
        // The source profile is modified here and keeps null attributes, xstarts and template
        // after the call returns.
        xappFrom.setXstarts(null);
        xappFrom.setXstartTemplate(null);
        // The copy runs after the nested fields are nulled, and the converted lists are set
        // afterwards so they replace whatever the copy produced.
        BeanUtils.copyProperties(xappTarget, xappFrom, true);
        xappTarget.setAttributes(attributes);
        xappTarget.setXstarts(xstarts);
        xappTarget.setXstartTemplate(xstartTemplate);

        return xappTarget;
    }


    /**
     * Raw List so that any bean type can be passed; each element is copied into a new AttributeV2,
     * and a null or empty input returns null, not an empty list.
     */
    public static List<AttributeV2> toAttributeV2List(List attrsFrom){
        List<AttributeV2> attrsTarget = null;
        // An empty list gives null rather than an empty list, which the callers above depend on
        // when they decide whether to set a field.
        if (attrsFrom!=null && attrsFrom.size()>0) {
            attrsTarget = new ArrayList<AttributeV2>();
            for(Object obj : attrsFrom) {
                AttributeV2 attr = new AttributeV2();
                BeanUtils.copyProperties(attr, obj, true);
                attrsTarget.add(attr);
            }
        }
        return attrsTarget;
    }


    /**
     * For each XStart, both attribute sources are converted before they are cleared on the source,
     * then the flat properties are copied into a new XStartV2.
     */
    public static List<XStartV2> toXStartV2List(List<XStart> xstartsFrom){
        List<XStartV2> xstartTarget = null;
        if (xstartsFrom!=null && xstartsFrom.size()>0) {
            xstartTarget = new ArrayList<XStartV2>();
            for(XStart obj : xstartsFrom) {

                List<AttributeV2> xstartAttrs = null;
                List<AttributeV2> xstartAttrList = null;

                // Converts the flat attribute list; a null or empty list yields null, which is
                // what makes the fallback below pick the collection.
                xstartAttrList = ObjectConverter.toAttributeV2List(obj.getAttributeList());

                // The attribute collection wrapper may be absent, so its inner list is read only
                // when the wrapper is non-null.
                List attrs = obj.getAttributes()!=null ? obj.getAttributes().getAttributes() : null;
                xstartAttrs = ObjectConverter.toAttributeV2List(attrs);

                //Clear the nested lists of the old XStart before copying
                obj.setAttributeList(null);
                obj.setAttributes(null);
                // The source XStart now has both attribute fields nulled, and stays that way after
                // the call.
                XStartV2 xs = new XStartV2();
                BeanUtils.copyProperties(xs, obj, true);
                // Prefer the attribute list over the attribute collection
                if (xstartAttrList != null) {
                    // Example: an XStart with an empty attribute list and a collection of three
                    // attributes ends up with those three, since the empty list converts to null.
                    xs.setAttributes(xstartAttrList);
                } else {
                    xs.setAttributes(xstartAttrs);
                }
                xstartTarget.add(xs);
            }
        }
        return xstartTarget;
    }

    /**
     * Accepts an XAppProfileV2, XAppProfileV2Post or XAppProfileV2Put as Object; any other type
     * still goes through the property copy but gets no nested lists.
     */
    public static XAppProfile toXAppProfile(Object xappFrom){
        if(xappFrom == null)
            return null;
        XAppProfile xappTarget = new XAppProfile();


        List profileAttrs = null;
        List profileXstarts = null;
        List xstartTemplateAttrs = null;
        // Stays null for a plain XAppProfileV2 and becomes true for Post or Put payloads; null
        // tells toAttributeEntityList to leave each attribute's dirty flag as copied.
        Boolean dirtyXApp = null;

        //profileAttrs, profileXstarts,xstartTemplateAttrs
        if (xappFrom instanceof XAppProfileV2) {
            // Nested lists are captured before the source fields are nulled below, so the later
            // property copy sees no nested lists.
            profileAttrs = ((XAppProfileV2) xappFrom).getAttributes();
            profileXstarts = ((XAppProfileV2) xappFrom).getXstarts();
            xstartTemplateAttrs = ((XAppProfileV2) xappFrom).getXstartTemplate();

            //Clear the nested lists of the old XAppProfileV2 before copying
            ((XAppProfileV2) xappFrom).setAttributes(null);
            ((XAppProfileV2) xappFrom).setXstarts(null);
            ((XAppProfileV2) xappFrom).setXstartTemplate(null);
        }//end if
        else if (xappFrom instanceof XAppProfileV2Post) {
            profileAttrs = ((XAppProfileV2Post) xappFrom).getAttributes();
            profileXstarts = ((XAppProfileV2Post) xappFrom).getXstarts();
            xstartTemplateAttrs = ((XAppProfileV2Post) xappFrom).getXstartTemplate();

            //Clear the nested lists of the old XAppProfileV2Post before copying
            ((XAppProfileV2Post) xappFrom).setAttributes(null);
            ((XAppProfileV2Post) xappFrom).setXstarts(null);
            ((XAppProfileV2Post) xappFrom).setXstartTemplate(null);

            // Post payloads mark every converted profile-level attribute and template attribute as
            // dirty.
            dirtyXApp = true;
        }//end if
        // A plain if rather than else-if, so the Put check runs independently of the two branches
        // above.
        if (xappFrom instanceof XAppProfileV2Put) {
            profileAttrs = ((XAppProfileV2Put) xappFrom).getAttributes();
            profileXstarts = ((XAppProfileV2Put) xappFrom).getXstarts();
            xstartTemplateAttrs = ((XAppProfileV2Put) xappFrom).getXstartTemplate();

            //Clear the nested lists of the old XAppProfileV2Put before copying
            ((XAppProfileV2Put) xappFrom).setAttributes(null);
            ((XAppProfileV2Put) xappFrom).setXstarts(null);
            ((XAppProfileV2Put) xappFrom).setXstartTemplate(null);

            dirtyXApp = true;
        }//end if

        //Attributes
        List<AttributeEntity> attributes = null;
        // Null or empty input leaves the profile attributes null.
        if(profileAttrs!=null && profileAttrs.size()>0){
            attributes = toAttributeEntityList(profileAttrs,dirtyXApp);
        }
        //xstarts
        List<XStart> xstarts = null;
        // Each element may be an XStartV2, XStartV2Post or XStartV2Put; its attributes are pulled
        // off first, then the remaining properties are copied into a new XStart.
        if(profileXstarts!=null && profileXstarts.size()>0){
            Boolean dirtyXStart = null;
            xstarts = new ArrayList<XStart>();
            xstarts = new ArrayList<XStart>();
            for(Object xs: profileXstarts) {
                XStart xStart = new XStart();
                AttributeCollection ac = new AttributeCollection();
                List<AttributeEntity> attrs = null;


                List xsAttributes = null, xsAttributeList = null;
                // Same capture-then-clear order as for the profile: the attribute fields must be
                // read before they are nulled.
                if (xs instanceof XStartV2) {
                    xsAttributes = ((XStartV2) xs).getAttributes();
                    xsAttributeList = ((XStartV2) xs).getAttributeList();

                    //Clear the nested lists of the old XStartV2 before copying
                    ((XStartV2) xs).setAttributeList(null);
                    ((XStartV2) xs).setAttributes(null);
                } else
                if (xs instanceof XStartV2Post) {
                    xsAttributes = ((XStartV2Post) xs).getAttributes();
                    xsAttributeList = ((XStartV2Post) xs).getAttributeList();

                    //Clear the nested lists of the old XStartV2Post before copying
                    ((XStartV2Post) xs).setAttributeList(null);
                    ((XStartV2Post) xs).setAttributes(null);

                    dirtyXStart = true;
                } else
                if (xs instanceof XStartV2Put) {
                    xsAttributes = ((XStartV2Put) xs).getAttributes();
                    xsAttributeList = ((XStartV2Put) xs).getAttributeList();

                    //Clear the nested lists of the old XStartV2Put before copying
                    ((XStartV2Put) xs).setAttributeList(null);
                    ((XStartV2Put) xs).setAttributes(null);

                    dirtyXStart = true;
                }

                // The attributes field is preferred; the attribute list is used only when
                // attributes is null, so an empty but non-null attributes list takes precedence
                // and converts to null.
                if (xsAttributes != null) {
                    attrs = toAttributeEntityList(xsAttributes, dirtyXStart);
                } else if (xsAttributeList != null){
                    attrs = toAttributeEntityList(xsAttributeList, dirtyXStart);
                }

                // Every resulting XStart gets a non-null AttributeCollection, even when its inner
                // list is null.
                ac.setAttributes(attrs);

                // Runs after the attribute fields were cleared on the source, and the collection
                // is set afterwards so it overrides the copied value.
                BeanUtils.copyProperties(xStart,xs,true);
                xStart.setAttributes(ac);
                xstarts.add(xStart);
            }

        }
        //xstartTemplate
        AttributeCollection xstartTemplate = new AttributeCollection();
        // Unlike attributes and xstarts, the template is always a non-null AttributeCollection;
        // with no template input its inner list simply stays unset.
        if(xstartTemplateAttrs!=null && xstartTemplateAttrs.size()>0){
            List<AttributeEntity> xsTemplateAttrs = null;
            xsTemplateAttrs = toAttributeEntityList(xstartTemplateAttrs,dirtyXApp);
            xstartTemplate.setAttributes(xsTemplateAttrs);
        }

        // The source object now has its nested fields nulled, so the copy only transfers flat
        // properties.
        BeanUtils.copyProperties(xappTarget, xappFrom, true);
        xappTarget.setAttributes(attributes);
        xappTarget.setXstarts(xstarts);
        xappTarget.setXstartTemplate(xstartTemplate);

        return xappTarget;
    }


    /**
     * Copies each element into a new AttributeEntity, fills a missing id from the Meta registry by
     * name, and applies the dirty flag when one is given; null or empty input returns null.
     */
    public static List<AttributeEntity> toAttributeEntityList(List attrsFrom, Boolean dirty){
        List<AttributeEntity> attrsTarget = null;
        if (attrsFrom!=null && attrsFrom.size()>0) {
            attrsTarget = new ArrayList<AttributeEntity>();
            for(Object obj : attrsFrom) {
                AttributeEntity attr = new AttributeEntity();
                BeanUtils.copyProperties(attr, obj, true);

                // Resolve a missing id from the attribute name
                if (attr.getId() == 0 && attr.getName() != null) {
                    // Example: an attribute copied with id 0 and a name known to Meta gets that
                    // Meta id; an unknown name leaves the id at 0.
                    Meta meta = Meta.get(attr.getName());
                    if (meta !=null) {
                        attr.setId(meta.getId());
                    }
                }

                // A null flag keeps whatever dirty value the copy set; true or false overwrites it
                // on every element.
                if (dirty != null) {
                    attr.setDirty(dirty);
                }

                attrsTarget.add(attr);
            }
        }
        return attrsTarget;
    }


    /**
     * Only XStartV2Put elements get their attributes converted here, always marked dirty; any
     * other element type relies entirely on the property copy.
     */
    public static List<XStart> toXStartList(List xstartsFrom){
        List<XStart> xstartsTarget = null;
        if (xstartsFrom!=null && xstartsFrom.size()>0) {
            xstartsTarget = new ArrayList<XStart>();
            for(Object xstartFrom : xstartsFrom) {
                XStart xstartTarget = new XStart();

                List<AttributeEntity> xstartAttrsFrom = null;

                // Convert the attributes first
                if (xstartFrom instanceof XStartV2Put) {
                    // Reads getAttributes only, so a Put payload that carries just an attribute
                    // list has that list cleared without being converted.
                    xstartAttrsFrom = ObjectConverter.toAttributeEntityList(((XStartV2Put)xstartFrom).getAttributes(), true);

                    //Clear the nested lists of the old XStartV2Put before copying
                    ((XStartV2Put) xstartFrom).setAttributeList(null);
                    ((XStartV2Put) xstartFrom).setAttributes(null);
                }

                // Runs after the Put's nested fields were cleared, so the copy cannot set
                // attributes from them.
                BeanUtils.copyProperties(xstartTarget, xstartFrom, true);

                // If the copy left no attributes, use the converted ones
                if (xstartAttrsFrom != null && xstartTarget.getAttributes()== null) {
                    AttributeCollection attributeTarget = new AttributeCollection();
                    attributeTarget.setAttributes(xstartAttrsFrom);
                    xstartTarget.setAttributes(attributeTarget);
                }

                // Always overwritten, so for non-Put elements the attribute list ends up null
                // regardless of what the copy set.
                xstartTarget.setAttributeList(xstartAttrsFrom);
                xstartsTarget.add(xstartTarget);
            }
        }
        return xstartsTarget;
    }

    /**
     * Returns null for null input; otherwise copies the settings into a new UserSettingsV2.
     */
    public static UserSettingsV2 toUserSettingV2(UserSettings userSettingsFrom) {
        if (userSettingsFrom == null)
            return null;

        UserSettingsV2 userSettingsV2Target = new UserSettingsV2();
        BeanUtils.copyProperties(userSettingsV2Target, userSettingsFrom, true);

        // Set explicitly after the copy from the is-style accessor, so the value reaches the
        // target whatever the copy did with it.
        userSettingsV2Target.setDownloadFullSnapshot(userSettingsFrom.isDownloadFullSnapshot());

        return userSettingsV2Target;
    }

    /**
     * Merges V2 settings into an existing target, creating one when the target is null; a null
     * source returns the target unchanged, which may be null.
     */
    public static UserSettings toUserSettings(UserSettings userSettingsTarget, UserSettingsV2 userSettingsV2From) {
        if (userSettingsV2From == null)
            return userSettingsTarget;

        if (userSettingsTarget == null)
            userSettingsTarget = new UserSettings();

        BeanUtils.copyProperties(userSettingsTarget, userSettingsV2From, true);

        if (userSettingsV2From instanceof UserSettingsV2) {
            // A null snapshot flag in the input leaves the target's current value as it was, so a
            // partial update does not reset it.
            if (userSettingsV2From.getDownloadFullSnapshot() != null) {
                userSettingsTarget.setDownloadFullSnapshot(userSettingsV2From.getDownloadFullSnapshot());
            }
        } else if (userSettingsV2From instanceof UserSettingsV2Put) {
            if (((UserSettingsV2Put) userSettingsV2From).getDownloadFullSnapshot() != null) {
                userSettingsTarget.setDownloadFullSnapshot(((UserSettingsV2Put) userSettingsV2From).getDownloadFullSnapshot());
            }
        }

        return userSettingsTarget;
    }

    /**
     * Returns null for null input; otherwise the result holds only what the property copy
     * transfers.
     */
    public static UserNtfSettingsV2 toUserNtfSettingV2(UserNtfSettings settingsFrom) {
        if (settingsFrom == null)
            return null;

        UserNtfSettingsV2 settingsV2Target = new UserNtfSettingsV2();
        BeanUtils.copyProperties(settingsV2Target, settingsFrom, true);

        return settingsV2Target;
    }

    /**
     * Merge into an existing target; a null source returns the given target as is, and a null
     * target is replaced by a new instance.
     */
    public static UserNtfSettings toUserNtfSettings(UserNtfSettings userSettingsTarget, UserNtfSettingsV2 settingsV2From) {
        if (settingsV2From == null)
            return userSettingsTarget;

        if (userSettingsTarget == null)
            userSettingsTarget = new UserNtfSettings();

        BeanUtils.copyProperties(userSettingsTarget, settingsV2From, true);

        return userSettingsTarget;
    }

    /**
     * Same merge as the overload above, but the notification settings are taken from a site
     * settings Put payload.
     */
    public static UserNtfSettings toUserNtfSettings(UserNtfSettings userSettingsTarget, SiteSettingsV2Put settingsV2From) {
        if (settingsV2From == null)
            return userSettingsTarget;

        if (userSettingsTarget == null)
            userSettingsTarget = new UserNtfSettings();

        BeanUtils.copyProperties(userSettingsTarget, settingsV2From, true);

        return userSettingsTarget;
    }


    /**
     * Role, user settings and notification settings are detached from the source before the flat
     * copy, then converted one by one, so the caller's User is left without them afterwards.
     */
    public static UserV2 toUserV2(User userFrom){
        if (userFrom==null){
            return null;
        }

        UserV2 userV2Target = new UserV2();

        // The source's role is nulled right after being read, so the copy does not transfer it;
        // the converted RoleV2 is set below.
        Role roleFrom = userFrom.getRole();
        userFrom.setRole(null);
        UserSettings userSettings = userFrom.getUserSettings();
        userFrom.setUserSettings(null);
        UserNtfSettings userNtfSettings = userFrom.getUserNotificationSettings();
        userFrom.setUserNotificationSettings(null);

        BeanUtils.copyProperties(userV2Target, userFrom, true);

        RoleV2 roleV2Target = ObjectConverter.toRoleV2(roleFrom);
        userV2Target.setRole(roleV2Target);

        UserSettingsV2 userSettingsV2 = toUserSettingV2(userSettings);
        userV2Target.setUserSettings(userSettingsV2);

        UserNtfSettingsV2 userNtfSettingsV2 = toUserNtfSettingV2(userNtfSettings);
        userV2Target.setUserNotificationSettings(userNtfSettingsV2);

        // Groups are not detached, so each one is converted here from the source's list; a null
        // list gives null groups.
        userV2Target.setGroups(toGroupV2List(userFrom.getGroups()));

        // Lock state is derived only from whether a locked time is present: any non-null time
        // gives true, and null gives false.
        if (userFrom.getLockedTime() != null) {
            userV2Target.setAccountLockedOut(true);
        }//end if
        else {
            userV2Target.setAccountLockedOut(false);
        }//end if

        return userV2Target;
    }

    /**
     * Both settings objects are detached from the V2 user before the copy and then set again on
     * the login result, so the input UserV2 is left without them.
     */
    public static UserLoginV2 toUserLoginV2(UserV2 userFrom){
        if (userFrom==null){
            return null;
        }

        UserLoginV2 userV2Target = new UserLoginV2();

        // The same settings instances are moved to the result rather than converted, so the input
        // and the result do not both keep them.
        UserSettingsV2 userSettings = userFrom.getUserSettings();
        userFrom.setUserSettings(null);
        UserNtfSettingsV2 userNtfSettings = userFrom.getUserNotificationSettings();
        userFrom.setUserNotificationSettings(null);

        BeanUtils.copyProperties(userV2Target, userFrom, true);
        userV2Target.setUserSettings(userSettings);
        userV2Target.setUserNotificationSettings(userNtfSettings);
        // The group list reference is passed through unchanged, so the input and the result share
        // one list.
        userV2Target.setGroups(userFrom.getGroups());

        return userV2Target;
    }


    /**
     * Returns null for null input; otherwise the result holds only what the property copy
     * transfers.
     */
    public static RoleV2 toRoleV2(Role from) {
        if (from == null)
            return null;

        RoleV2 target = new RoleV2();
        BeanUtils.copyProperties(target, from, true);

        return target;
    }

    /**
     * Produces one entry for every active permission, marked enabled when the role has exactly
     * that permission and disabled otherwise, sorted by name.
     */
    public static RoleDetailV2 toRoleDetailV2(Role from) {
        if (from == null)
            return null;

        RoleDetailV2 target = new RoleDetailV2();
        BeanUtils.copyProperties(target, from, true);

        // The list covers all active permissions, not only the role's own, so a client sees the
        // full set with its status.
        List<PermissionV2> perms = new ArrayList<PermissionV2>();
        for (Permission p : Permission.getActivePermissions()){
            PermissionV2 permissionV2 = new PermissionV2();
            permissionV2.setName(p.name());
            // Only an exact match counts as enabled; no other form of match is checked here.
            if (from.hasExactPermission(p))
                permissionV2.setStatus(PermissionStatus.enabled);
            else
                permissionV2.setStatus(PermissionStatus.disabled);

            perms.add(permissionV2);
        }
        // Sorted by name string, e.g. active permissions named B then A come out as A, B; a null
        // name would fail the comparison.
        Collections.sort(perms, new Comparator<PermissionV2>() {
            @Override
            public int compare(PermissionV2 p1, PermissionV2 p2) {
                return p1.getName().compareTo(p2.getName());
            }
        });

        target.setPermissions(perms);

        return target;
    }

    /**
     * Returns null for null input; otherwise the result holds only what the property copy
     * transfers.
     */
    public static RoleV1 toRoleV1(Role roleFrom){
        if (roleFrom==null){
            return null;
        }
        RoleV1 roleV1Target = new RoleV1();
        BeanUtils.copyProperties(roleV1Target, roleFrom, true);
        return roleV1Target;
    }

    /**
     * Copies a V2 user payload into an existing User; the payload's settings, groups and role are
     * cleared first so the copy does not transfer them, and the role is rebuilt separately.
     */
    public static User toUser(User userTarget, UserV2 userV2From){
        if (userV2From==null){
            return userTarget;
        }

        // Read before any clearing, then read again from the Put or Post view; both return the
        // same role.
        RoleV2 roleV2From = userV2From.getRole();
        if (userV2From instanceof UserV2Put){
            ((UserV2Put) userV2From).setUserSettings(null);
            ((UserV2Put) userV2From).setGroups(null);
            ((UserV2Put) userV2From).setUserNotificationSettings(null);
            roleV2From = ((UserV2Put) userV2From).getRole();
            ((UserV2Put) userV2From).setRole(null);

        } else if (userV2From instanceof UserV2Post) {
            ((UserV2Post) userV2From).setUserSettings(null);
            ((UserV2Post) userV2From).setGroups(null);
            ((UserV2Post) userV2From).setUserNotificationSettings(null);
            roleV2From = ((UserV2Post) userV2From).getRole();
            ((UserV2Post) userV2From).setRole(null);
        }
        // Runs for every payload type, so the role, settings and groups are always null on the
        // source when the copy runs.
        userV2From.setRole(null);
        userV2From.setUserSettings(null);
        userV2From.setGroups(null);

        BeanUtils.copyProperties(userTarget, userV2From, true);
        // A new Role is always built, so an existing role on the target is replaced; a null role
        // in the payload sets the target's role to null, because toRole returns null in that case.
        userTarget.setRole(toRole(new Role(), roleV2From));

        return userTarget;
    }


    /**
     * Defaults to silent mode, where permission names that cannot be resolved are kept without an
     * error.
     */
    public static Role toRole(Role roleTarget, RoleV2 from){
        return toRole(roleTarget,from, true);
    }

    /**
     * Returns null when there is no source, not the given target; otherwise copies into roleTarget
     * and returns that same instance.
     */
    public static Role toRole(Role roleTarget, RoleV2 from, boolean silent){
        if (from == null) {
            return null;
        }

        BeanUtils.copyProperties(roleTarget, from, true);
        // The type is derived from the role name; when the name parses to Unknown, the type left
        // by the copy is kept.
        Role.Type type = Role.Type.parse(roleTarget.getName());
        if(type != Role.Type.Unknown ) {
            roleTarget.setType(type);
        }

        // Only a RoleDetailV2 replaces the permission list; a plain RoleV2 leaves the permissions
        // the copy produced, and a detail with a null list yields an empty list.
        if (from instanceof RoleDetailV2) {
            List<Role.IPermission> permissions = new ArrayList<Role.IPermission>();
            List<PermissionV2> rolePerms = ((RoleDetailV2) from).getPermissions();
            if (rolePerms != null) {
                if (silent){
                    for (PermissionV2 p : rolePerms){
                        // A null status counts as enabled, so an entry with name X and no status
                        // is granted, while an explicitly disabled entry is dropped.
                        if(p.getStatus() != null && PermissionStatus.enabled != p.getStatus())
                            continue;
                        Role.PermissionEntity pe = new Role.PermissionEntity(p.getName(), true);
                        permissions.add(pe);
                    }
                } else {
                    // Non-silent mode follows the same filter but rejects names that resolve to
                    // Unknown.
                    for (PermissionV2 p : rolePerms){
                        if(p.getStatus() != null && PermissionStatus.enabled != p.getStatus())
                            continue;
                        Role.PermissionEntity pe = new Role.PermissionEntity(p.getName(), true);
                        // Raises the business error with HTTP 400 and the offending name, so no
                        // partial permission list is set on the role.
                        if (Permission.Unknown.name().equals(pe.get().name())){
                            throw ApiErrors.unknownRolePermission.throwBusinessWithHttpError(400, p.getName());
                        }

                        permissions.add(pe);
                    }
                }
            }
            roleTarget.setPermissions(permissions);
        }
        return roleTarget;
    }

    /**
     * Groups on the record are cleared before the copy and rebuilt from the separately supplied
     * group list, so the record's own groups are never used and are left null.
     */
    public static UserSimpleV2 toUserSimpleV2(UserRecord userFrom, List<Group> groupsFrom){
        if (userFrom==null){
            return null;
        }
        UserSimpleV2 userSimpleV2Target = new UserSimpleV2();
        // Mutates the caller's record: its groups stay null after this call.
        userFrom.setGroups(null);
        BeanUtils.copyProperties(userSimpleV2Target, userFrom, true);
        // Null or empty groupsFrom leaves the result's groups unset; a null element in the list
        // becomes a null entry.
        if (groupsFrom!= null && groupsFrom.size()>0){
            List<GroupSimpleV2> groupSimpleV2s = new ArrayList<GroupSimpleV2>();
            for (Group groupFrom : groupsFrom){
                groupSimpleV2s.add(toGroupSimpleV2(groupFrom));
            }
            userSimpleV2Target.setGroups(groupSimpleV2s);
        }

        return userSimpleV2Target;
    }


    private static GroupSimpleV2 toGroupSimpleV2(Group groupFrom){
        if (groupFrom==null){
            return null;
        }
        GroupSimpleV2 groupSimpleV2Target = new GroupSimpleV2();
        BeanUtils.copyProperties(groupSimpleV2Target, groupFrom, true);
        return groupSimpleV2Target;
    }

    /**
     * Null input gives null, but an empty list gives an empty list, unlike the attribute
     * converters; null elements come through as null entries.
     */
    public static List<GroupV2> toGroupV2List(List<Group> groupListFrom){
        List<GroupV2> groupV2ListTargets = null;
        // Order is kept: the output has one entry per input at the same position.
        if (groupListFrom != null) {
            groupV2ListTargets = new ArrayList<GroupV2>();
            for (Group group : groupListFrom) {
                GroupV2 groupV2Target = toGroupV2(group);
                groupV2ListTargets.add(groupV2Target);
            }
        }
        return groupV2ListTargets;
    }

    private static GroupV2 toGroupV2(Group groupFrom){
        if (groupFrom==null){
            return null;
        }
        GroupV2 groupV2Target = new GroupV2();
        BeanUtils.copyProperties(groupV2Target, groupFrom, true);
        return groupV2Target;
    }

    /**
     * Null input gives null; each element is converted in order with a fresh NodeRecordV2, so the
     * output has the same size as the input.
     */
    public static List<NodeRecordV2> toNodeRecordV2List(List<? extends SimpleNode> src) {
        List<NodeRecordV2> targets = null;
        if (src != null) {
            targets = new ArrayList<NodeRecordV2>();
            for (SimpleNode record : src) {
                NodeRecordV2 target = toNodeRecordV2(record);

                targets.add(target);
            }
        }
        return targets;
    }

    /**
     * Creates the target and copies the node's properties into it; there is no null check on src.
     */
    public static NodeRecordV2 toNodeRecordV2(SimpleNode src) {
        NodeRecordV2 target = new NodeRecordV2();

        BeanUtils.copyProperties(target, src, true);
        return target;
    }

    /**
     * Null input gives null; otherwise one record per node group, in input order.
     */
    public static List<NodeGroupRecordV2> toNodeGroupRecordV2List(List<NodeGroup> src) {
        List<NodeGroupRecordV2> targets = null;
        if (src != null) {
            targets = new ArrayList<NodeGroupRecordV2>();
            for (NodeGroup record : src) {
                NodeGroupRecordV2 target = toNodeGroupRecordV2(record);

                targets.add(target);
            }
        }
        return targets;
    }

    /**
     * Creates the target and copies the node group's properties into it; there is no null check on
     * src.
     */
    public static NodeGroupRecordV2 toNodeGroupRecordV2(NodeGroup src) {
        NodeGroupRecordV2 target = new NodeGroupRecordV2();

        BeanUtils.copyProperties(target, src, true);
        return target;
    }
}
