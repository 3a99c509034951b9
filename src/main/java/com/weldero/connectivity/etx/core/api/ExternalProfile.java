/*
 * Turns stored xApp profiles and templates into a detached Profile graph for export, and writes
 * such a graph back as new database records on import. Export runs doExport then populate, which
 * recurses into a profile's template and keeps only the attributes and starts that differ from
 * defaults or from that template. Import runs doImport, then ExternalProfileAdjust, then either
 * storeTemplate, or ensureTemplate followed by storeProfile. Each store inserts an attribute
 * collection before the profile row and ends with storeStarts and the mapper adjust calls. The
 * meta maps and userComment are instance state filled by doImport and read by getImportName and
 * the adjuster, so doImport must run before either.
 */
package com.weldero.connectivity.etx.core.api;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.mappers.AttributeCollectionMapperWrapper;
import com.weldero.connectivity.etx.core.mappers.SiteMapper;
import com.weldero.connectivity.etx.core.mappers.XMapperWrapper;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.AttrCollection;
import com.weldero.connectivity.etx.core.model.AttrMeta;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.core.model.XAppTemplate;
import com.weldero.connectivity.etx.core.model.XStart;
import com.weldero.connectivity.etx.core.model.attributes.Component;
import com.weldero.connectivity.etx.core.model.attributes.Meta;
import com.weldero.connectivity.etx.core.model.profile.Attr;
import com.weldero.connectivity.etx.core.model.profile.Profile;
import com.weldero.connectivity.etx.core.model.profile.Start;
import com.weldero.connectivity.etx.core.utils.Utils;
import com.weldero.connectivity.etx.security.AllowOnlyWith;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.guice.transactional.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports and imports xApp profiles and templates
 * 
 */
class ExternalProfile {

	private static Logger logger = LoggerFactory
			.getLogger(ExternalProfile.class);

	private static final int EXPORT_PROFILE_FORMAT = 1;
	private static final String DEF_IMPORT_NAME_TEMPLATE = "%s %s";

	@Inject
	private AttributeCollectionMapperWrapper _attrMapper;
	@Inject
	private SiteMapper _ccMapper;
	@Inject
	private XMapperWrapper _xMapper;

	@Inject
	private ProfileComparator profileComparator;

	@Inject
	private EtxCore _core;

	/**
	 * Meta defaults keyed by attribute name, filled by doImport for the xApp and xStart components
	 * and handed to ExternalProfileAdjust; put overwrites same-name entries and nothing clears the
	 * maps between calls on the same instance.
	 */
	private Map<String, AttributeEntity> appMeta = new HashMap<String, AttributeEntity>();
	private Map<String, AttributeEntity> startMeta = new HashMap<String, AttributeEntity>();
	private String userComment;
	/**
	 * Format applied to the original name and userComment by getImportName; setImportNameTemplate
	 * can replace it, or set it to null so imported names stay unchanged.
	 */
	private String importNameTemplate = DEF_IMPORT_NAME_TEMPLATE;

	Profile doExport(XAppProfile xAppProfile) {
		// Stamps the populated graph with the export time, format 1 and the running core version;
		// on import, ExternalProfileAdjust uses that system version when deciding which fixes
		// apply.
		Profile profile = populate(xAppProfile);
		profile.setExportDate(new Date());
		profile.setExportFormat(EXPORT_PROFILE_FORMAT);
		profile.setSystemVersion(EtxCore.get().getCoreVersion());
		return profile;
	}

	/**
	 * Export a regular or a template profile to Profile object graph, where all
	 * the inheritable in the tree attributes are populated
	 * 
	 * @param xAppProfile
	 * @return Profile object
	 */
	private Profile populate(XAppProfile xAppProfile) {
		Profile profile = new Profile(xAppProfile);
		// Regular profiles embed their full template, populated recursively, and export only the
		// XAPP attributes whose value differs from the meta default.
		if (profile.getType() == Profile.TYPE_PROFILE) {
			// fetch template for the profile
			XAppProfile template = _xMapper.getXAppProfileById(xAppProfile
					.getTemplateId());
			if (template != null) {
				profile.setTemplate(populate(template));
			}
			// populate profile attributes
			List<Attr> profileAttr = getAttributes(xAppProfile.getAttributes(),
					Component.XAPP, true);
			if (profileAttr.size() > 0) {
				profile.setAttributes(profileAttr);
			}
		} else {
			// list of xApp's attributes overridden by the template
			List<AttributeEntity> attr = _attrMapper
					.selectXTemplateAttributeCollection(xAppProfile.getId(),
							AttributeCollectionMapperWrapper.XAPP_COMPONENT);
			// Template branch: the template's overridden XAPP attributes are exported without
			// default filtering, and its overridden XSTART attributes become the start template
			// that import later uses as defaults for each start.
			List<Attr> profileAttr = getAttributes(attr, Component.XAPP, false);
			if (profileAttr.size() > 0)
				profile.setAttributes(profileAttr);

			// list of default xStart's attributes overridden by the template
			attr = _attrMapper.selectXTemplateAttributeCollection(
					xAppProfile.getId(),
					AttributeCollectionMapperWrapper.XSTART_COMPONENT);
			List<Attr> startAttr = getAttributes(attr, Component.XSTART, false);
			if (startAttr.size() > 0)
				profile.setStartTemplate(startAttr);
		}

		List<XStart> starts = xAppProfile.getXstarts();
		// When the profile carries no preloaded starts, they are fetched from the mapper and each
		// is filled with the attributes of its own collection, so the loop below can read them.
		if (starts == null) {
			starts = _xMapper.getXStarts(xAppProfile);
			for (int i = 0; i < starts.size(); i++) {
				XStart start = starts.get(i);
				List<AttributeEntity> attributes = _attrMapper
						.selectAttributesListByXStartId(
								start.getCollectionId(), false);
				start.setAttributeList(attributes);
			}
		}
		if (starts != null) {
			for (XStart start : starts) {
				Start tmp = new Start(start);
				// non-default attributes are exported for template starts
				// and for starts with a non-negative order
				if (profile.getType() == Profile.TYPE_TEMPLATE
						|| start.getStartOrder() >= 0) {
					// Starts of a regular profile with a negative order are exported by name and
					// order only, with no attributes.
					List<Attr> startAttr = getAttributes(
							start.getAttributeList(), Component.XSTART, true);
					if (startAttr.size() > 0)
						tmp.setAttributes(startAttr);
				}

				// export only xstart that differs from the template xstarts
				if (isTemplateXStart(profile.getTemplate(), start))
					continue;
				// A start that shares a collection id with a start of the populated template is
				// dropped, so only starts the profile adds itself appear; when no template was
				// set, every start is kept.
				profile.getStarts().add(tmp);
			}
		}

		return profile;
	}

	private boolean isTemplateXStart(Profile template, XStart xstart) {

		// Matches by collection id only; a missing template, start list, start or id counts as no
		// match.
		if (template == null || template.getStarts() == null || xstart == null
				|| xstart.getCollectionId() == null)
			return false;

		for (Start start : template.getStarts()) {
			if (start.getCollectionId() != null
					&& start.getCollectionId().equals(xstart.getCollectionId())) {
				return true;
			}
		}
		return false;
	}

	private boolean isTemplateStart(Profile template, Start start) {

		// Used on import: a start counts as taken from the template only when its name equals a
		// template start's name, its order is exactly -1000 and it carries no attributes.
		if (template != null && template.getStarts() != null) {
			for (Start xs : template.getStarts()) {
				if (start != null
						&& start.getName().equals(xs.getName())
						&& start.getOrder() == -1000
						&& (start.getAttributes() == null || start
								.getAttributes().size() == 0)) {
					return true;
				}
			}
		}

		return false;
	}

	private List<Attr> getAttributes(List<AttributeEntity> entities,
			Component component, boolean excludeDefault) {

		List<Attr> res = new ArrayList<Attr>();
		if (entities != null) {
			for (AttributeEntity entity : entities) {
				// Only entities of the requested component pass; getComponentType() is unboxed
				// here, so it must not be null.
				if (component != null
						&& component.getId() == entity.getComponentType()
								.intValue()) {
					// With excludeDefault, entities without meta are dropped, and the rest are
					// kept only when Utils.equalsIgnoreCaseOrEmptyNull reports their value and
					// meta default as different.
					if (excludeDefault) {
						if (entity.getMeta() != null
								&& !Utils
										.equalsIgnoreCaseOrEmptyNull(
												entity.getValue(), entity
														.getMeta()
														.getDefaultValue())) {
							res.add(new Attr(entity));
						}

					} else
						res.add(new Attr(entity));
				}
			}
		}
		return res;
	}

	/**
	 * Carries the import outcome: target is the stored profile or template, and template is set
	 * only when ensureTemplate had to create one; this class never assigns error.
	 */
	protected static class ImportResult {
		protected XAppProfile target;
		protected XAppProfile template;
		protected String error;
	}

	/**
	 * Meta defaults are loaded before adjust because the adjuster reads them, and the profile's
	 * system version is copied onto its embedded template so that storeTemplate stamps both alike.
	 */
	@Transactional
	ImportResult doImport(Profile profile, String userComment) {
		this.userComment = userComment == null ? "" : userComment;

		for (AttributeEntity attr : _attrMapper
				.selectMetaDefaults(AttributeCollectionMapperWrapper.XAPP_COMPONENT))
			appMeta.put(attr.getMeta().getName(), attr);

		for (AttributeEntity attr : _attrMapper
				.selectMetaDefaults(AttributeCollectionMapperWrapper.XSTART_COMPONENT))
			startMeta.put(attr.getMeta().getName(), attr);

		ExternalProfileAdjust adjust = new ExternalProfileAdjust(profile,
				appMeta, startMeta);
		adjust.adjust();

		ImportResult result = new ImportResult();
		if (profile.getType() == Profile.TYPE_TEMPLATE) {
			result.target = storeTemplate(profile);
			return result;
		}
		if (profile.getTemplate() != null)
			profile.getTemplate().setSystemVersion(profile.getSystemVersion());
		// A regular profile needs a template first, because the template's id becomes the new
		// profile's templateId.
		XAppProfile template = ensureTemplate(result, profile.getTemplate());
		result.target = storeProfile(profile, template);
		return result;
	}

	/**
	 * Resolution order: a null template throws, then lookup by the exported id, then by name and
	 * ProfileComparator, and only then creation, which requires ManageXApps; a created template is
	 * also recorded in result.template.
	 */
	private XAppProfile ensureTemplate(ImportResult result, Profile target) {
		XAppProfile template = null;
		if (target != null) {
			template = _xMapper.getXAppProfileById(target.getId());
			if (template != null)
				return template;
		} else {
			throw ApiErrors.ProfileImportTemplateNotExists.throwBusiness(null,
					null);
		}
		template = findTemplateByName(target);
		if (template != null)
			return template;

		if (!_core.roles().getCurrentUserRole()
				.hasPermission(Permission.ManageXApps))
			throw ApiErrors.ProfileImportTemplateNotExists.throwBusiness(target
					.getId(), target.getName());

		result.template = storeTemplate(target);
		return result.template;
	}

	/**
	 * Returns template matching specified profile
	 * 
	 * @param target
	 * @return template that matches profile or null if matching template does
	 *         not exist
	 */
	public XAppProfile findTemplateByName(Profile target) {

		XAppProfile template = null;
		// Candidates come from the mapper by name and current user; among those with exactly the
		// same name that the comparator accepts, the last one in list order wins.
		List<XAppTemplate> candidates = _xMapper.getXAppTemplatesByName(
				target.getName(), SecurityContext.getCurrentUserId());
		for (XAppTemplate t : candidates) {
			if (target.getName().equals(t.getName())
					&& profileComparator.compare(target, t)) {
				logger.debug("Profile import: found matching template {}", t);
				template = _xMapper.getXAppProfileById(t.getId());
			}
		}
		if (template != null)
			return template;
		return null;
	}

	@AllowOnlyWith(Permission.ManageXApps)
	private XAppProfile storeTemplate(Profile profileData) {

		// Checked in code as well as by the annotation; a user without ManageXApps gets the same
		// ProfileImportTemplateNotExists error as an unresolved template.
		if (!_core.roles().getCurrentUserRole()
				.hasPermission(Permission.ManageXApps))
			throw ApiErrors.ProfileImportTemplateNotExists.throwBusiness(
					profileData.getId(), profileData.getName());

		XAppProfile template = new XAppProfile();
		template.setUserId(SecurityContext.getCurrentUserId());
		template.setName(getImportName(profileData.getName()));
		template.setType(Profile.TYPE_TEMPLATE);
		template.setIconURI(profileData.getIconURI());
		// Copies the exported id onto the new template; ensureTemplate looks templates up by that
		// same id on later imports.
		template.setId(profileData.getId());

		// Falls back to the database version when the export has no system version.
		if (profileData.getSystemVersion() != null) {
			template.setSystemVersion(profileData.getSystemVersion());
		} else {
			template.setSystemVersion(profileData.getDatabaseVersion());
		}

		AttrCollection collection = new AttrCollection();
		collection.setName(template.getName());
		collection.setUserOwnerId(template.getUserId());

		// The collection is inserted first so that collection.getId() can be set on the template
		// row before that row is inserted.
		_attrMapper.insertAttrCollection(collection);
		template.setAttrCollectionId(collection.getId());
		_xMapper.insertXAppProfile(template);

		List<AttributeEntity> attrs = toAttributeEntityList(
				profileData.getAttributes(), null, collection.getId());
		collection.setAttributes(attrs);

		EtxCore
				.get()
				.xAppProfile()
				.saveAttributeCollection(template, collection,
						Component.XAPP, false, true);
		// The same collection object is reused for the XSTART start-template attributes, its
		// attribute list replaced after the XAPP save.
		attrs = toAttributeEntityList(profileData.getStartTemplate(), null,
				collection.getId());
		collection.setAttributes(attrs);
		EtxCore
				.get()
				.xAppProfile()
				.saveAttributeCollection(template, collection,
						Component.XSTART, false, true);

		// Starts of a template reference the template's own collection.
		storeStarts(profileData, template, collection.getId());

		// The post-insert adjustments run only after all attributes and starts exist.
		_xMapper.adjustXAppHeader(template);
		_xMapper.adjustXAppAttributes(template);
		_xMapper.adjustMigratedXApp(template);

		EtxCore.get().xAppProfiles().adjustAttributes();

		return template;

	}

	private void storeStarts(Profile profileData, XAppProfile profile,
			ETXID referenceId) {

		for (Start start : profileData.getStarts()) {

			// skip starts taken unchanged from the template
			if (isTemplateStart(profileData.getTemplate(), start))
				continue;

			// Each start gets its own collection referencing referenceId, plus an XStart row whose
			// id is the owning profile's id, which links the start to that profile.
			AttrCollection startCollection = new AttrCollection();
			startCollection.setName(start.getName());
			startCollection.setUserOwnerId(profile.getUserId());
			startCollection.setReferenceId(referenceId);
			_attrMapper.insertAttrCollection(startCollection);

			XStart xs = new XStart();
			xs.setCollectionId(startCollection.getId());
			xs.setId(profile.getId());
			xs.setStartOrder(start.getOrder());
			_xMapper.insertXStart(xs);

			// Defaults for start attributes come from the embedded template's start template when
			// there is one; otherwise toAttributeEntityList falls back to the Meta enum.
			List<Attr> templateAttrList = null;
			if (profileData.getTemplate() != null) {
				templateAttrList = profileData.getTemplate()
						.getStartTemplate();
			}
			List<AttributeEntity> attrs = toAttributeEntityList(start
					.getAttributes(), templateAttrList, startCollection.getId());

			startCollection.setAttributes(attrs);
			EtxCore.get().xAppProfile().saveAttributeCollection(profile,
					startCollection, Component.XSTART, false, false);

		}
	}

	private XAppProfile storeProfile(Profile profileData, XAppProfile template) {

		XAppProfile profile = new XAppProfile();
		profile.setUserId(SecurityContext.getCurrentUserId());
		profile.setName(getImportName(profileData.getName()));
		profile.setType(Profile.TYPE_PROFILE);
		profile.setTemplateId(template.getId());
		profile.setIconURI(profileData.getIconURI());
		if (profileData.getSystemVersion() != null) {
			profile.setSystemVersion(profileData.getSystemVersion());
		} else {
			profile.setSystemVersion(profileData.getDatabaseVersion());
		}

		AttrCollection collection = new AttrCollection();
		collection.setName(profile.getName());
		collection.setUserOwnerId(profile.getUserId());
		// The profile's collection references the template's collection, and the template's XAPP
		// attributes serve as defaults.
		collection.setReferenceId(template.getAttrCollectionId());

		_attrMapper.insertAttrCollection(collection);
		profile.setAttrCollectionId(collection.getId());
		_xMapper.insertXAppProfile(profile);

		List<Attr> templateAttrList = null;
		if (profileData.getTemplate() != null) {
			templateAttrList = profileData.getTemplate().getAttributes();
		}
		List<AttributeEntity> attrs = toAttributeEntityList(
				profileData.getAttributes(), templateAttrList, collection
						.getId());
		collection.setAttributes(attrs);
		EtxCore.get().xAppProfile().saveAttributeCollection(profile,
				collection, Component.XAPP, false, false);

		// Profile starts reference the template's collection, not the profile's own.
		storeStarts(profileData, profile, template.getAttrCollectionId());

		_xMapper.adjustXAppHeader(profile);
		_xMapper.adjustXAppAttributes(profile);
		_xMapper.adjustMigratedXApp(profile);
		EtxCore.get().xAppProfiles().adjustAttributes();

		return profile;
	}

	private String getImportName(String name) {
		// Evaluated as null || (default && blank comment): the name stays unchanged when no format
		// is set, or when the default format meets a blank comment. Otherwise, for example, the
		// default format with name Calc and comment imported gives "Calc imported", and a custom
		// format is applied even with an empty comment.
		if (importNameTemplate == null
				|| DEF_IMPORT_NAME_TEMPLATE.equals(importNameTemplate)
				&& (userComment == null || userComment.trim().length() == 0))
			return name;
		return String.format(importNameTemplate, name, userComment);
	}

	void setImportNameTemplate(String importNameTemplate) {
		this.importNameTemplate = importNameTemplate;
	}

	/**
	 * Converts Attr list into AttributeEntity list
	 * 
	 * @param attrList
	 * @param templateAttrList
	 * @param collectionId
	 * @return
	 */
	private List<AttributeEntity> toAttributeEntityList(List<Attr> attrList,
			List<Attr> templateAttrList, ETXID collectionId) {

		List<AttributeEntity> results = new ArrayList<AttributeEntity>();
		for (Attr attr : attrList) {
			// Names unknown to Meta are dropped with a debug log, so attributes absent from the
			// current attribute set do not stop the import.
			Meta meta = Meta.get(attr.getName());

			if (meta == null) {
				logger.debug("Obsolete attribute {} ignored", attr.getName());
				continue;
			}

			AttributeEntity e = new AttributeEntity();
			e.setCollectionId(collectionId);
			e.setId(meta.getId());

			// ApplicationId "0" is stored as no value
			if (Meta.ApplicationId == meta
					&& "0".equalsIgnoreCase(attr.getValue())) {
				e.setValue(null);
			} else {
				e.setValue(attr.getValue());
			}

			AttrMeta attrMeta = new AttrMeta();
			attrMeta.setType(meta.getType());
			attrMeta.setName(attr.getName());
			attrMeta.setId(meta.getId());

			// set default values
			// first try to find the attr in template
			// second - simply set the default value using "Meta" enum
			String attrValue = CoreUtils.getAttrValue(templateAttrList, attr
					.getName());
			// Example: if the template list holds this attribute with value 5, the default becomes
			// 5; when getAttrValue returns null, Meta's default is used instead.
			if (attrValue != null)
				attrMeta.setDefaultValue(attrValue);
			else
				attrMeta.setDefaultValue(meta.getDefValue());

			e.setLocked(attr.isLocked());

			e.setMeta(attrMeta);

			results.add(e);
		}
		return results;
	}
}
