/*
 * Decides whether a profile matches an XApp template by comparing three layers of attributes: the
 * app-level component attributes, the start-template component attributes, and the attributes of
 * each start in turn. Both compare overloads load the template side through the injected mappers
 * and hand each pair of lists to isDifferent, returning false at the first difference found. For
 * an XAppProfile both sides are loaded by id with the same mapper calls. For a Profile the target
 * lists come from the object itself, and its system version is passed along. Starts are paired by
 * position, so the same start names in a different order count as a mismatch.
 */
package com.weldero.connectivity.etx.core.api;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.mappers.AttributeCollectionMapperWrapper;
import com.weldero.connectivity.etx.core.mappers.XMapperWrapper;
import com.weldero.connectivity.etx.core.model.AttrType;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.core.model.XAppTemplate;
import com.weldero.connectivity.etx.core.model.XStart;
import com.weldero.connectivity.etx.core.model.attributes.IAttribute;
import com.weldero.connectivity.etx.core.model.attributes.Meta;
import com.weldero.connectivity.etx.core.model.profile.Profile;
import com.weldero.connectivity.etx.core.model.profile.Start;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileComparator {

    private static Logger logger = LoggerFactory.getLogger(ProfileComparator.class);

    @Inject private AttributeCollectionMapperWrapper _attrMapper;

    @Inject private XMapperWrapper _xMapper;

    public boolean compare(XAppProfile target, XAppTemplate template) {

        List<AttributeEntity> attrs = _attrMapper.selectXTemplateAttributeCollection(template.getId(),
                AttributeCollectionMapperWrapper.XAPP_COMPONENT);

        List<AttributeEntity> targetAttrs = _attrMapper.selectXTemplateAttributeCollection(target.getId(),
                AttributeCollectionMapperWrapper.XAPP_COMPONENT);

        if (isDifferent(null, targetAttrs, attrs, true))
            return false;

        List<AttributeEntity> xStartTemplate = _attrMapper.selectXTemplateAttributeCollection(template.getId(),
                AttributeCollectionMapperWrapper.XSTART_COMPONENT);

        List<AttributeEntity> targetStartTemplate = _attrMapper.selectXTemplateAttributeCollection(target.getId(),
                AttributeCollectionMapperWrapper.XSTART_COMPONENT);

        if (isDifferent(null, targetStartTemplate, xStartTemplate, true))
            return false;

        List<XStart> targetStarts = _xMapper.getXStartsForXAppTemplate(target.getId());
        List<XStart> xStarts = _xMapper.getXStartsForXAppTemplate(template.getId());
        
        // Equal counts are needed before the index loop, because the loop reads both lists at the
        // same index.
        if (xStarts.size() != targetStarts.size())
            return false;

        for (int i = 0; i < targetStarts.size(); i++) {
            
            XStart xs = xStarts.get(i);
            XStart targetXs = targetStarts.get(i);
            
            // Names must match at the same position; a start that was only reordered still fails
            // here.
            if (!xs.getName().equals(targetXs.getName())) {
                return false;
            }

            List<AttributeEntity> xStart = _attrMapper.selectAttributesListByXStartId(xs.getCollectionId(), false);
            List<AttributeEntity> targetStart = _attrMapper.selectAttributesListByXStartId(targetXs.getCollectionId(), false);

            // Per-start lists are compared with compareLocks false, so only values matter at this
            // level.
            if (isDifferent(null, targetStart, xStart, false))
                return false;
        }

        return true;
    }

    public boolean compare(Profile target, XAppTemplate template) {

        List<AttributeEntity> attrs = _attrMapper.selectXTemplateAttributeCollection(template.getId(),
                AttributeCollectionMapperWrapper.XAPP_COMPONENT);

        // The profile's system version is parsed once for each call and handed to isDifferent
        // alongside the target lists.
        if (isDifferent(VersionNumber.toVersion(target.getSystemVersion()), target.getAttributes(), attrs, true))
            return false;

        List<AttributeEntity> xStartTemplate = _attrMapper.selectXTemplateAttributeCollection(template.getId(),
                AttributeCollectionMapperWrapper.XSTART_COMPONENT);

        if (isDifferent(VersionNumber.toVersion(target.getSystemVersion()), target.getStartTemplate(), xStartTemplate, true))
            return false;

        List<Start> targetStarts = target.getStarts();
        List<XStart> xStarts = _xMapper.getXStartsForXAppTemplate(template.getId());
        
        if (xStarts.size() != targetStarts.size())
            return false;

        for (int i = 0; i < targetStarts.size(); i++) {
            
            XStart xs = xStarts.get(i);
            Start targetXs = targetStarts.get(i);
            
            if (!xs.getName().equals(targetXs.getName())) {
                return false;
            }

            // The import variant of the start-attribute query is used here, since the target side
            // is an in-memory Profile rather than a stored collection.
            List<AttributeEntity> xStart = _attrMapper.selectAttributesListByXStartIdForImport(xs.getCollectionId());

            if (isDifferent(VersionNumber.toVersion(target.getSystemVersion()), targetXs.getAttributes(), xStart, false))
                return false;
        }

        return true;
    }

    private boolean isDifferent(VersionNumber targetVersion, List<? extends IAttribute> targetAttributes,
            List<AttributeEntity> attrs, boolean compareLocks) {

        // The target list is adjusted before any lock flag is read, so lock comparisons see the
        // adjusted values.
        CoreUtils.adjustGroupMembersLocker(targetAttributes);
        Map<String, AttributeEntity> pairs = new HashMap<>();
        
        // Template attributes are keyed by meta name; if two share a name, the later one wins.
        for (AttributeEntity e : attrs) {
            pairs.put(e.getMeta().getName(), e);
        }

        for (IAttribute a : targetAttributes) {

            AttributeEntity e = pairs.get(a.getName());

            // Target attributes with no template counterpart are ignored, and template attributes
            // absent from the target are never visited, so only the shared names are compared.
            if (e == null)
                continue;

            if (compareLocks && a.isLocked() != e.isLocked()) {
                // A lock mismatch counts as a difference whatever the target version is
                if (targetVersion != null && targetVersion.compareTo(VersionNumber.toVersion("12.0.3")) < 0) {
                }
                return true;
            }
            
            // Attributes of type LOCK are compared only by their lock flag, never by value.
            if (e.getMeta().getType() == AttrType.LOCK)
                continue;

            String v1 = a.getValue();
            String v2 = e.getValue();
            
            // Null and empty strings count as equal, so a target "" against a template null is not
            // a difference.
            if (StringUtils.isEmpty(v1) &&  StringUtils.isEmpty(v2))
                continue;
            
            // At this point at least one side is non-empty, so a null target against a template
            // such as "x" is a difference.
            if (v1 == null) {
                if (v2 == null)
                    continue;
                
                return true;
            }

            if (!v1.equals(v2)) {

                // A target ApplicationId of "0" matches a template with no value; for example, v1
                // "0" and v2 null skips, while v1 "0" and v2 "5" goes on to the checks below.
                if (e.getId() == Meta.ApplicationId.getId() && v1.equalsIgnoreCase("0") && v2 == null)
                    continue;
                
                // Value differences in KeyboardFiles, ExitOnReset and ClientTextFormat are
                // ignored, and only other attributes reach the trace and the true result.
                if (e.getId() == Meta.KeyboardFiles.getId())
                    continue;
                
                if (e.getId() == Meta.ExitOnReset.getId())
                    continue;
                
                if (e.getId() == Meta.ClientTextFormat.getId())
                    continue;
                
                logger.trace("Diff {}[{}] and {}", v1, a.isLocked(), e);
                
                return true;
            }
        }
        
        return false;
    }
}
