/*
 * Wraps an injected attribute mapper so that attribute lists read from storage come back complete.
 * Each entry gets metadata and default values from the Meta enum, lock values are merged in, and
 * Windows-mode overrides and a sort by id are applied. Most reads call a mapper select and then
 * adjustAttributeEnityList, which appends lock values from an xApp's or a collection's reference
 * collection. The result then passes through populateAttributes: missing attributes are appended,
 * group lockers adjusted and populateMeta run. Writes use update-then-insert loops that retry when
 * the insert hits an integrity violation. Static state is shared by every instance: lazily built
 * meta id lists, a cache map and the Windows override table.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.model.AttrCollection;
import com.weldero.connectivity.etx.core.model.AttrMeta;
import com.weldero.connectivity.etx.core.model.AttrType;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.ProfileStartupMode;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.core.model.attributes.Component;
import com.weldero.connectivity.etx.core.model.attributes.Meta;
import com.weldero.connectivity.etx.core.utils.ExceptionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class AttributeCollectionMapperWrapper{

	/**
	 * Every read and write against storage is delegated to this mapper; the wrapper adds only
	 * metadata, defaults, lock merging and retries.
	 */
	@Inject
	private AttributeCollectionMapper _attrMapper;

	/**
	 * Used by selectAttributeCollection to learn whether a collection belongs to an xApp profile,
	 * which decides XAPP or XSTART handling.
	 */
	@Inject
	private XMapperWrapper xMapperWrapper;

	/**
	 * Static, so it is shared across instances; clearCachedAttributes drops one collection's entry
	 * from it.
	 */
	private static Map<Long, Map<Long, List<AttributeEntity>>> attributesCache = new ConcurrentHashMap();
	private static Map<Long, Map<Long, Long>>xappIdsCache = new ConcurrentHashMap();
	
	public static int XAPP_COMPONENT = 1;
	public static int XSTART_COMPONENT = 2;
	/**
	 * Volatile so a list assigned by one thread is visible to others; two threads racing on first
	 * use each build an equal list from the enum and the last assignment wins.
	 */
	public static volatile List<Integer> xappMetaIds;
	public static volatile List<Integer> xstartMetaIds;
	
	/**
	 * Maps a meta id to an entity whose value and locked flag are copied onto matching attributes
	 * when the profile mode is Windows direct or Windows desktop.
	 */
	private static Map<Integer, AttributeEntity> windowsProfileAtributesOverrider = new ConcurrentHashMap<Integer, AttributeEntity>();

	static {
		// One entity instance is shared by all three keys; applyWindowsOverrideAttributes only
		// reads its value and locked flag, never changes it.
		AttributeEntity ae = new AttributeEntity();
		ae.setLocked(true);
		ae.setValue("0");

		windowsProfileAtributesOverrider.put(Meta.AllowCopyXSelection.getId(), ae);
		windowsProfileAtributesOverrider.put(Meta.AllowPasteToXSelection.getId(), ae);
		windowsProfileAtributesOverrider.put(Meta.AllowClearXSelection.getId(), ae);
	}
	
	
	/**
	 * ConcurrentHashMap rejects null keys, so a null collectionId throws NullPointerException; an
	 * id with no entry is simply a no-op.
	 */
	public void clearCachedAttributes(Long collectionId){
		attributesCache.remove(collectionId);
	}
	
	/**
	 * Collects ids of Meta constants belonging to XAPP in enum declaration order, skipping ids of
	 * zero or below. For example, XAPP constants with ids 5 and -1 give [5].
	 */
	public static List<Integer> getXappMetaIds(){
		if(xappMetaIds==null){
			List<Integer> ids = new ArrayList<Integer>();
			for (Meta meta : Meta.values()){
				if(meta.getComponent() == Component.XAPP && meta.getId()>0){
					ids.add(meta.getId());
				}
			}
			// The field is assigned only after the list is fully built, so other threads reading
			// the volatile field never see it half filled.
			xappMetaIds = ids;
		}
		return xappMetaIds;
	}

	/**
	 * Same lazy build as getXappMetaIds, but for XSTART constants.
	 */
	public static List<Integer> getXstartMetaIds(){
		if(xstartMetaIds==null){
			List<Integer> ids = new ArrayList<Integer>();
			for (Meta meta : Meta.values()){
				if(meta.getComponent() == Component.XSTART && meta.getId()>0){
					ids.add(meta.getId());
				}
			}
			xstartMetaIds = ids;
		}
		return xstartMetaIds;
	}

	
	/**
	 * Fills each entry's metadata and defaults and records the Mode value, the MultipleWindowMode
	 * value and the window-manager entity. It then applies the window-manager fallback and Windows
	 * overrides and sorts the list in place by id. A null list is left untouched.
	 */
	public void populateMeta(List<AttributeEntity> data) {
		if (data != null) {
			String mode = null;
			String mwm = null;
			AttributeEntity mwmm = null;
			
			
			for (AttributeEntity ae : data) {
				// Defaults are filled before values are read, so an attribute stored with an empty
				// Mode value is judged by its default mode below.
				populateAttributeEntity(ae);
				
				// If the list holds more than one entry for the same meta, the last one seen wins.
				if(Meta.Mode.getId() == ae.getMetaId()){
					mode = ae.getValue();
				}else{
					if(Meta.MultipleWindowMode.getId() == ae.getMetaId()){
						mwm = ae.getValue();
					}else{
						if(Meta.MultipleWindowModeWManager.getId() == ae.getMetaId()){
							mwmm = ae;
						}
					}
				}
			}
			
			
			// when multiple window mode is off, a DefaultToNative window manager falls back to X
			if(mwm != null && !mwm.equals("1")){
				// Example: MultipleWindowMode "0" with manager value "DefaultToNative" becomes
				// "X". If MultipleWindowMode is absent, mwm stays null and nothing changes.
				if(mwmm != null && "DefaultToNative".equals(mwmm.getValue())){
					mwmm.setValue("X");
				}
			}
			
			// if windows desktop we need override some attributes
			if(ProfileStartupMode.Windowsdirect.getValue().equalsIgnoreCase(mode) 
				|| ProfileStartupMode.Windowsdesktop.getValue().equalsIgnoreCase(mode)){
				// The override edits entries in place and returns the same list, so the
				// reassignment keeps the caller's list. A null mode matches neither Windows value,
				// because equalsIgnoreCase(null) returns false.
				data = applyWindowsOverrideAttributes(data);
			}

			// The sort mutates the caller's list, so callers see ascending id order. For example,
			// ids 7 then 3 end up as 3 then 7.
			Collections.sort(data, new Comparator<AttributeEntity>() {
				public int compare(AttributeEntity o1, AttributeEntity o2) {
					return o1.getId() - o2.getId();
				}

			});
		}
	}
	
	/**
	 * Lockers are the xApp's lock values restricted to the component's locker ids; they are
	 * appended into the given list, which is returned.
	 */
	private List<AttributeEntity> fetchAndMergeXappLockers(ETXID xAppId, Component component, List<AttributeEntity> data) {
		List<AttributeEntity> dataLocker = getXAppLockValues(component, xAppId, true);
		CoreUtils.appendAttibutes(data, dataLocker);
		return data;
	}
	
	/**
	 * Lock values come from the collection's reference collection, not from the collection itself.
	 * With no collection row or no reference id, data is returned unchanged.
	 */
	private List<AttributeEntity> fetchAndMergeCollectionLockers(ETXID collectionId, Component component, List<AttributeEntity> data) {
		AttrCollection attrCollection = _attrMapper.selectAttrCollection(collectionId);
		if (attrCollection != null) {
			ETXID referenceId = attrCollection.getReferenceId();
			if (referenceId != null) {
				List<AttributeEntity> dataLocker = getCollectionLockValues(component, referenceId, true);
					CoreUtils.appendAttibutes(data, dataLocker);	
			}
		}
		return data;
	}
	
	
	/**
	 * An xApp id takes precedence over a collection id. If both are null, data is not used: attrs
	 * stays null and null is what populateAttributes receives.
	 */
	public List<AttributeEntity> adjustAttributeEnityList(List<AttributeEntity> data, Component component, ETXID xAppId, ETXID collectionId) {
		List<AttributeEntity> attrs = null;
		
		if (xAppId != null) {
			attrs = fetchAndMergeXappLockers(xAppId, component, data);
		} else {
			if (collectionId != null) {
				attrs = fetchAndMergeCollectionLockers(collectionId, component, data);
			}
		}
		return populateAttributes(component, attrs);
	}
	
	/**
	 * Missing attributes are appended first so that the group-locker adjustment and populateMeta
	 * see the full set. The list returned by appendMissedAttibutes is used, not necessarily the
	 * one passed in.
	 */
	public List<AttributeEntity> populateAttributes (Component component, List<AttributeEntity> attrs) {
		attrs = CoreUtils.appendMissedAttibutes(attrs, component);
		CoreUtils.adjustGroupMembersLocker(attrs);
		populateMeta(attrs);
		return attrs;
	}
	
	/**
	 * Use this method only for migration purpose !!!  
	 */
	public AttrMeta createAttrMetaForMigration(int metaId){
		return createAttrMeta(metaId);
	}
	
	/**
	 * Builds metadata from the enum, including its default value; returns null when the id matches
	 * no Meta constant.
	 */
	private AttrMeta createAttrMeta(int metaId){
		Meta meta = Meta.get(metaId);
		AttrMeta attrMeta = null;
		if (meta != null){
			attrMeta = new AttrMeta();
			attrMeta.setId(metaId);
			attrMeta.setType(meta.getType());
			attrMeta.setDefaultValue(meta.getDefValue());
			attrMeta.setName(meta.name());
			attrMeta.setReuseMatch(meta.isReuseMatch());
			attrMeta.setDynamic(meta.isDynamic());	
		}
		return attrMeta;
	}
	
	/**
	 * A null argument becomes a fresh entity. An entity whose meta id is unknown is returned with
	 * nothing else changed. For existing metadata, type, name, reuse and dynamic flags are
	 * refreshed from the enum, but its stored default value is kept, so a template default
	 * outranks the enum default.
	 */
	private AttributeEntity populateAttributeEntity(AttributeEntity ae) {
		if (ae == null){
			ae = new AttributeEntity();
		}
		Meta meta = Meta.get(ae.getMetaId());
		if (meta == null){
			return ae;
		}
		if (ae.getMeta() == null){
			// The meta is known here, so createAttrMeta returns non-null, which lets the default
			// lookups below dereference getMeta().
			AttrMeta attrMeta = createAttrMeta(meta.getId());
			ae.setMeta(attrMeta);
		}else{
			ae.getMeta().setType(meta.getType());
			ae.getMeta().setName(meta.name());
			ae.getMeta().setReuseMatch(meta.isReuseMatch());
			ae.getMeta().setDynamic(meta.isDynamic());
		}
		ae.setName(meta.name());

		// Only empty values are filled, in the same order for locked and unlocked entries: the
		// metadata default first, then the enum default. Example: value "", metadata default null,
		// enum default "1" gives "1".
		if (StringUtils.isEmpty(ae.getValue())){
			if (ae.isLocked()){
				// use the template lock
				if (ae.getMeta().getDefaultValue() != null){
					ae.setValue(ae.getMeta().getDefaultValue());
				}
				// if none, use the default lock
				if (StringUtils.isEmpty(ae.getValue())){
					if (StringUtils.isEmpty(ae.getValue())){
						if (meta.getDefValue() != null) {
							ae.setValue(meta.getDefValue());
						}
					}
				}
			}else{
				// check the default template
				if (StringUtils.isEmpty(ae.getValue())){
					if (ae.getMeta().getDefaultValue() != null){
						ae.setValue(ae.getMeta().getDefaultValue());
					}
					// check the default
					if (StringUtils.isEmpty(ae.getValue())){
						if (meta.getDefValue() != null){
							ae.setValue(meta.getDefValue());
						}
					}
				}
			}
		}
		
		return ae;
	}
	
	public List<AttributeEntity> selectXAppAttributeCollection(ETXID xAppId) {
		// Reads the xApp's XAPP-component values and merges the xApp's lockers into them.
		List<AttributeEntity> data = _attrMapper.selectXAppAttributeCollection(xAppId, Component.XAPP.getId());
		return adjustAttributeEnityList(data,
				Component.XAPP, xAppId, null);
	}
	
	public List<AttributeEntity> selectXAppAttributeCollectionWithTemplate(ETXID xAppId, ETXID templateId) {
		// Same merge as selectXAppAttributeCollection, but the mapper query also takes the
		// template id.
		List<AttributeEntity> data = _attrMapper.selectXAppAttributeCollectionWithTemplate(xAppId, templateId);
		return adjustAttributeEnityList(data,
				Component.XAPP, xAppId, null);
	}

	public List<AttributeEntity> selectXTemplateAttributeCollection(
			ETXID xAppTemplateId, int componentType) {

		List<AttributeEntity> data = _attrMapper
				.selectXTemplateAttributeCollection(xAppTemplateId,
						componentType);
		// The template id is passed in the xApp slot, so lockers are found through the collection
		// linked to the template id. The int is converted with Component.parse.
		return adjustAttributeEnityList(data, Component
				.parse(componentType), xAppTemplateId, null);
	}

	public List<AttributeEntity> selectAttributeCollection(ETXID collectionId) {

		List<AttributeEntity> data = _attrMapper.selectAttributeCollection(collectionId);

		// A collection owned by an xApp profile is handled as XAPP using the profile's xApp id.
		// Any other collection is handled as XSTART with lockers from its reference collection.
		XAppProfile xAppProfile = xMapperWrapper.getXAppProfileByCollectionId(collectionId);
		if (xAppProfile != null) {
			data = adjustAttributeEnityList(data, Component.XAPP, xAppProfile.getXAppId(), null);	
		} else {
			data = adjustAttributeEnityList(data, Component.XSTART, null, collectionId);	
		}
		
		return data;
	}

	public List<AttributeEntity> selectAttributesListByXAppId(ETXID xAppId) {
		List<AttributeEntity> data = _attrMapper.selectAttributesListByXAppId(xAppId, Component.XAPP.getId());
		return adjustAttributeEnityList(data,
				Component.XAPP, xAppId, null);
	}

	public List<AttributeEntity> selectAttributesListByXAppIds(List<ETXID> xAppIds) {
		// These rows get only populateMeta: no lockers are merged and no missing attributes are
		// appended. A null or empty id list returns null, not an empty list.
		if (xAppIds != null && xAppIds.size() > 0) {
			List<AttributeEntity> data = _attrMapper.selectAttributesListByXAppIds(xAppIds);
			populateMeta(data);
			return data;
		}
		
		return null;
	}

	public List<AttributeEntity> selectAttributesListByXStartId(ETXID collectionId, boolean skipDefaults) {
		// skipDefaults is passed straight to the mapper query; lockers still come from the
		// collection's reference.
		List<AttributeEntity> data = _attrMapper.selectAttributesListByXStartId(collectionId, skipDefaults, Component.XSTART.getId());
		return adjustAttributeEnityList(data, Component.XSTART, null, collectionId);
	}

	public List<AttributeEntity> selectAttributesListByXStartIdForImport(ETXID collectionId) {
		List<AttributeEntity> data = _attrMapper.selectAttributesListByXStartIdForImport(collectionId, Component.XSTART.getId());
		return adjustAttributeEnityList(data, Component.XSTART, null, collectionId);
	}

	
	
	public List<AttributeEntity> selectAttributesListByXStartIdAndMeta(ETXID xStartCollectionId,
			int attrMetaId) {
		
			// Only metadata and defaults are applied here; no lockers or missing attributes are
			// added.
			List<AttributeEntity> data = _attrMapper.selectAttributesListByXStartIdAndMeta(xStartCollectionId, attrMetaId, Component.XSTART.getId());
			populateMeta(data);
			
			return data;
	}
	
	public List<AttributeEntity> selectAttributesListHiddenXStart(String xStartName) {
		List<AttributeEntity> data = _attrMapper.selectAttributesListHiddenXStart(xStartName, Component.XSTART.getId());
		ETXID collectionId = null;
		// The collection id comes from the first row. With no rows it stays null, and the merge
		// step then sees no ids at all.
		if (data != null && !data.isEmpty() && data.get(0) != null) {
			collectionId = data.get(0).getCollectionId();
		}
		return adjustAttributeEnityList(data, Component.XSTART, null, collectionId);
	}
	
	public List<AttributeEntity> selectXAppAttrByXAppId(ETXID xAppId, int attrMetaId) {

		List<AttributeEntity> data = _attrMapper.selectXAppAttrByXAppId(xAppId, attrMetaId);

		if (data == null) {
			data = new ArrayList<AttributeEntity>();
		}

		// When nothing is stored, a single placeholder whose id is the requested meta id is
		// returned, so callers always get one entry.
		if (data.size() == 0) {
			AttributeEntity ae = new AttributeEntity();
			ae.setId(attrMetaId);
			data.add(ae);
		}

		populateMeta(data);

		return data;
	}

	public List<AttributeEntity> selectMetaDefaults(int componentId) {
		List<AttributeEntity> data = new ArrayList<AttributeEntity>();
		
		List<Integer> metaIds;
		
		// Any component id other than XAPP's gets the XSTART list.
		if(componentId == Component.XAPP.getId()){
			metaIds = getXappMetaIds();
		}else{
			metaIds = getXstartMetaIds();
		}
		
		// Each entry holds only a meta id, so populateAttributeEntity builds its metadata and
		// fills the enum default as its value.
		for(Integer metaId : metaIds){
			AttributeEntity ae = new AttributeEntity();
			ae.setMetaId(metaId);
			populateAttributeEntity(ae);
			data.add(ae);
		}
		
		return data;
	}

	public AttributeEntity selectMetaDefault(int metaId) {
		AttributeEntity ae = new AttributeEntity();
		ae.setMetaId(metaId);
		populateAttributeEntity(ae);
		return ae;
	}

	public int insertCollectionValue(AttributeEntity e) {
		
		//  check for the Meta validity
		if (e.getMeta() == null && e.getId() > 0){
			AttrMeta attrMeta = createAttrMeta(e.getId());
			e.setMeta(attrMeta);
		}

		if (e.getMeta() != null){
			// The enum constant is looked up by name first, then by id. Constants flagged as locks
			// are never inserted, and 0 is returned when nothing is written.
			Meta meta = Meta.get(e.getMeta().getName());
			if (meta == null){
				meta = Meta.get(e.getMeta().getId());
			}
			if (meta != null){
				if (!meta.isLock()){
					return _attrMapper.insertCollectionValue(e);
				}
			}
		}
		
		return 0;
	}

	public int updateCollectionValue(AttributeEntity e) {

		return _attrMapper.updateCollectionValue(e);
	}

	public int saveCollectionValue(AttributeEntity e) {

		int result = 0;
		// Without a collection id nothing is written and 0 is returned.
		if (e != null && e.getCollectionId() != null) {
			result = upsertCollectionValue(e);
		}
		return result;
	}
	
	
	/**
	 * Save/Delete data to the lock table.
	 * @param update . if the entity is not locked, deletes the existing lock. Just leave it false in all other cases
	 */
	public int saveLockValue(AttributeEntity e, boolean update, List<Meta> defLockers) {
		
		// Unknown ids do nothing and return 0. A locked entity is written to the collection table
		// and then to the lock table; the result counts only the collection write. An unlocked
		// entity deletes its lock row only when update is true.
		Meta meta = Meta.get(e.getId());
		
		int result = 0;
		if (meta != null){
			if (e.isLocked()){
				result = saveCollectionValue(e);
				upsertLockValue(e);
			}else{
				if (update){
					_attrMapper.deleteLockValue(e);
				}
			}
		}
		return result;
	}

	/**
	 * Save/Delete data in/to the attribute collection table.
	 * @param update . if the value equals the default and defaults are not persisted, deletes the existing value. Just leave it false in all other cases
	 */
	public int saveAttributeEntity(AttributeEntity e, boolean update, boolean isTemplate) {
		
		Meta meta = Meta.get(e.getId());
		String defMetaValue = null;
		// Templates compare against the enum default; other collections compare against the
		// default carried by the entity's own metadata.
		if (isTemplate){
			defMetaValue = meta != null ? meta.getDefValue() : null;
		}else{
			defMetaValue = e.getMeta() != null ? e.getMeta().getDefaultValue() : null;
		}
		
		int result = 0;
		if (meta != null){
			// An empty LOCK-type value is replaced by the default, so it counts as equal to the
			// default in the check below.
			if (meta.getType() == AttrType.LOCK){
				if (StringUtils.isEmpty(e.getValue())){
					e.setValue(defMetaValue);
				}
			}
		}
		// The comparison is case-insensitive and null-safe: "TRUE" matches "true", and null
		// matches null. A default value that is not persisted and not updated writes nothing and
		// returns 0.
		if (StringUtils.equalsIgnoreCase(e.getValue(), defMetaValue)){
			if (Meta.persistDefaultValues()){
				result = saveCollectionValue(e);
			}else{
				if (update){
					result = _attrMapper.deleteCollectionValue(e);
				}
			}
		}else{
			result = saveCollectionValue(e);
		}
		
		return result;
	}

	public int replaceCollectionValue(int metaId, String oldValue,
			String newValue) {

		return _attrMapper
				.replaceCollectionValue(metaId, oldValue, newValue);
	}

	public int insertLockValue(AttributeEntity e) {
		return _attrMapper.insertLockValue(e);
	}

	public int deleteLockValue(AttributeEntity e) {
		return _attrMapper.deleteLockValue(e);
	}

	public int deleteCollectionLocks(ETXID collectionId) {
		return _attrMapper.deleteCollectionLocks(collectionId);
	}

	public int insertAttrCollection(AttrCollection c) {
		return _attrMapper.insertAttrCollection(c);
	}

	public int deleteAttrCollection(ETXID collectionId) {
		return _attrMapper.deleteAttrCollection(collectionId);
	}

	public AttrCollection selectAttrCollection(ETXID collectionId) {
		return _attrMapper.selectAttrCollection(collectionId);
	}

	public AttrCollection getLinkedAttrCollection(ETXID collectionId, ETXID userId) {
		return _attrMapper.getLinkedAttrCollection(collectionId, userId);
	}

	public AttrCollection selectAttrCollectionByXAppId(ETXID xAppId) {
		return _attrMapper.selectAttrCollectionByXAppId(xAppId);
	}

	public int updateAttrCollection(AttrCollection c) {
		return _attrMapper.updateAttrCollection(c);
	}

	public void saveAttrValue(ETXID collectionId, Meta meta,
			String value) {
		AttributeEntity e = new AttributeEntity();
		e.setIdByMeta(meta);
		AttrMeta attrMeta = new AttrMeta(meta);
		e.setMeta(attrMeta);
		e.setCollectionId(collectionId);
		e.setValueAsString(value);
		// Replaces the value by deleting and then inserting; unlike upsertCollectionValue, an
		// integrity error on the insert is not retried here.
		_attrMapper.deleteCollectionValue(e);
		_attrMapper.insertCollectionValue(e);
	}

	public int deleteCollectionValues(ETXID collectionId) {
		return _attrMapper.deleteCollectionValues(collectionId);
	}

	public int deleteCollectionValue(AttributeEntity e) {
		return _attrMapper.deleteCollectionValue(e);
	}

	public int deleteAttributes(int metaId) {
		return _attrMapper.deleteAttributes(metaId);
	}

	public int deleteAttrPermissions(int metaId) {
		return _attrMapper.deleteAttrPermissions(metaId);
	}

	public int copyMetaAttributes(ETXID collectionId, int componentId) {
		int total = 0;
		for (Meta meta : Meta.values()) {
			// Only constants of the given component with ids above zero are copied, each with its
			// enum default as value.
			if(meta.getComponent().getId() == componentId  && meta.getId()>0){
				AttributeEntity ae = new AttributeEntity();
				AttrMeta am = new AttrMeta();
				am.setName(meta.name());
				ae.setMeta(am);
				ae.setCollectionId(collectionId);
				ae.setMetaId(meta.getId());
				ae.setValueAsString(meta.getDefValue());
				// A failed insert is skipped rather than stopping the copy, so the total counts
				// only the rows actually inserted.
				try{
					_attrMapper.insertCollectionValue(ae);
					total++;
				}catch(Exception ex){
					// skip values that could not be inserted
				}
			}
		}
		return total;
	}

	public int copyAttrCollection(ETXID fromCollectionId, ETXID toCollectionId) {
		return _attrMapper.copyAttrCollection(fromCollectionId, toCollectionId);
	}

	public int copyAttrPermission(ETXID fromCollectionId, ETXID toCollectionId) {
		return _attrMapper.copyAttrPermission(fromCollectionId, toCollectionId);
	}

	public List<AttributeEntity> getCollectionLockValues(ETXID collectionId) {
		List<AttributeEntity> data = _attrMapper.getCollectionLockValues(collectionId);
		populateMeta(data);
		return data;
	}

	public List<AttributeEntity> getCollectionLockValues(
			Component componentType, ETXID collectionId, boolean allLockers) {
		
		List<AttributeEntity> data = null;
				
		// A null collection id returns null without querying. With allLockers set, only the
		// component's locker ids are fetched.
		if(collectionId!=null ){
			if(allLockers){
				ArrayList<Integer> lockerIds = Meta.getLockerIDs(componentType);
				data = _attrMapper.getFilteredCollectionLockValues(collectionId, lockerIds);
			}
			else{
				data = _attrMapper.getCollectionLockValues(collectionId);
			}
			populateMeta(data);
		}
		return data;
	}

	public List<AttributeEntity> getAttrCollectionsLocks(Query q) {
		return _attrMapper.getAttrCollectionsLocks(q);
	}


	/**
	 * Returns null when the xApp has no collection.
	 */
	private List<AttributeEntity> getXAppLockValues(Component componentType,
			ETXID xAppId, boolean allLockers) {
		List<AttributeEntity> data = null;
		AttrCollection ac = _attrMapper.selectAttrCollectionByXAppId(xAppId);
		if(ac==null){
			return null;
		}
		ETXID collectionId = ac.getId();
		// When the collection references another, lock values are read from the referenced
		// collection instead.
		if (ac.getReferenceId() != null) {
			collectionId = ac.getReferenceId();
		}

		if(allLockers){
			ArrayList<Integer> lockerIds =	Meta.getLockerIDs(componentType);
			data = _attrMapper.getFilteredCollectionLockValues(collectionId, lockerIds);
		}
		else{
			data = _attrMapper.getCollectionLockValues(collectionId);
		}
		populateMeta(data);
		return data;
	}
	
	public List<AttributeEntity> selectDynamicAttributeCollection(
			ETXID sessionId) {
		List<AttributeEntity> data = _attrMapper.selectDynamicAttributeCollection(sessionId);
		populateMeta(data);
		return data;
	}

	public int upsertDynamicValue(AttributeEntity e) {
		// Tries an update first and inserts only when no row changed. An integrity violation means
		// a row appeared in between, so the loop runs the update again; any other exception
		// propagates.
		while (true) {
			int updated = _attrMapper.updateDynamicValue(e);

			if (updated > 0) {
				return updated;
			}

			try {
				return _attrMapper.insertDynamicValue(e);
			} catch (Exception ex) {
				if (ExceptionHelper.isIntegrity(ex)) {
					// try again
					continue;
				} else {
					throw ex;
				}
			}

		}
	}

	public int updateDynamicValue(AttributeEntity e) {
		return _attrMapper.updateDynamicValue(e);
	}

	public int deleteDynamicValue(AttributeEntity e) {
		return _attrMapper.deleteDynamicValue(e);
	}
	
	/**
	 * 
	 * @return All attribute metas without permissions associated.
	 */
	public List<AttrMeta> getAttrMetas(){	
		List<AttrMeta> attrMetas = new ArrayList<AttrMeta>();
		// One metadata object per enum constant, including ids of zero or below, unlike the id
		// lists built by getXappMetaIds and getXstartMetaIds.
		for (Meta meta : Meta.values()){
			AttrMeta attrMeta = new AttrMeta();
			attrMeta.setDynamic(meta.isDynamic());
			attrMeta.setDefaultValue(meta.getDefValue());
			attrMeta.setReuseMatch(meta.isReuseMatch());
			attrMeta.setName(meta.name());
			attrMeta.setId(meta.getId());
			attrMeta.setType(meta.getType());
			attrMeta.setMembers(meta.getMembers());
								
			attrMetas.add(attrMeta);
		}		
		
		return attrMetas;
	}
	
	public int deleteMetaAttributePermission(int metaId){		
		return _attrMapper.deleteMetaAttributePermission(metaId);
	}
	
	public int deleteMetaAttributeValue(int metaId){		
		return _attrMapper.deleteMetaAttributeValue(metaId);
	}
	
	/**
	 * Edits matching entries in place and returns the same list. Entries whose meta id is not in
	 * the override table are untouched. Example: AllowCopyXSelection gets value "0" and is locked.
	 */
	public List<AttributeEntity> applyWindowsOverrideAttributes(List<AttributeEntity> attributes){ 
		
		if (attributes != null){
			for (AttributeEntity ae : attributes){
				AttributeEntity overrideae = windowsProfileAtributesOverrider.get(ae.getMetaId());
				if (overrideae != null) {
					ae.setValue(overrideae.getValue());
					ae.setLocked(overrideae.isLocked());
				}
			}
		}
		return attributes;
	}
	
	public List<AttributeEntity> selectAttributesListByXAppId(ETXID xAppId, Set<Integer> filters) {
		List<AttributeEntity> data = selectAttributesListByXAppId(xAppId);
		// Filtering matches the entity id, not its meta id, into a new list. Null filters return
		// the unfiltered list.
		if(data!=null && filters!=null){
			List<AttributeEntity> results = new ArrayList<AttributeEntity>();
			for(AttributeEntity attributeEntity:data){
				if(filters.contains(attributeEntity.getId())){
					results.add(attributeEntity);
				}
			}
			return results;
		}
		return data;
	}
	
	public List<AttributeEntity> selectAttributesListByXAppIds(List<ETXID> xAppIds, Set<Integer> filters) {
		List<AttributeEntity> data = selectAttributesListByXAppIds(xAppIds);
		// Same filtering as the single-xApp overload, applied to the multi-xApp result, which is
		// null for an empty id list.
		if(data!=null && filters!=null){
			List<AttributeEntity> results = new ArrayList<AttributeEntity>();
			for(AttributeEntity attributeEntity:data){
				if(filters.contains(attributeEntity.getId())){
					results.add(attributeEntity);
				}
			}
			
			return results;
		}
		return data;
	}

	public List<AttributeEntity> getAttrValues(int attrMetaId) {
		return _attrMapper.getAttrValues(attrMetaId);
	}
	
	public AttributeEntity getAttrValue(ETXID collectionId, Integer metaId) {
		
			return _attrMapper.getAttrValue(collectionId, metaId);
	}
	
	public List<AttributeEntity> getAllTemplateLockValuesForOneMeta(int attrMetaId) {
		
			return _attrMapper.getAllTemplateLockValuesForOneMeta(attrMetaId);
	}
	
	public List<AttributeEntity> getLockValueOnlyIfLockedForCollection(ETXID collectionId, Integer metaId) {
		
		return _attrMapper.getLockValueOnlyIfLockedForCollection(collectionId, metaId);
	}
	
	/**
     * 
     * @param collectionId
     * @return List of AttributeEntity objects
     */
	public List<AttributeEntity> getAttributesByCollectionId(ETXID collectionId){
		return _attrMapper.getAttributesByCollectionId(collectionId);
	}
	
	public List<AttrCollection> getLinkedAttrCollections(ETXID collectionId, ETXID userId){
		return _attrMapper.getLinkedAttrCollections(collectionId, userId);
	}

	public List<AttributeEntity> getLinkedAttributes(ETXID collectionId, ETXID userId){
		return _attrMapper.getLinkedAttributes(collectionId, userId);
	}

	public int deleteLinkedAttributes(ETXID collectionId){
		return _attrMapper.deleteLinkedAttributes(collectionId);
	}

	/**
	 * Updates the value, inserting it if no row was updated.
	 * An integrity violation on insert is muted and the update is retried.
	 */
	public int upsertCollectionValue(AttributeEntity e) {
		
		if (e == null) {
			return 0;		
		}
		
		// After a failed insert the update runs again, so a row that another writer inserted
		// concurrently gets this value written over it. The result is the mapper's affected-row
		// count.
		while (true) {
			int updated = _attrMapper.updateCollectionValue(e);
	
			if (updated > 0) {
				return updated;
			}
			
			try {
				return _attrMapper.insertCollectionValue(e);
			} catch (Exception ex) {
				if (ExceptionHelper.isIntegrity(ex)) {
					// try again
					continue;
				} else {
					throw ex;
				}
			}
		}
	}
	
	public int upsertLockValue(AttributeEntity e) {
		
		if (e == null) {
			return 0;		
		}

		// Same update-then-insert retry as upsertCollectionValue, applied to the lock table.
		while (true) { 
			int updated = _attrMapper.updateLockValue(e);
			
			if (updated > 0) {
				return updated;
			}		
			
			try {
				return _attrMapper.insertLockValue(e);
			} catch (Exception ex) {
				if (ExceptionHelper.isIntegrity(ex)) {
					// try again
					continue;
				} else {
					throw ex;
				}
			}
		}
	}
}
