/*
 * Tells whether an attribute, identified by its meta id, is locked for a collection. Lock values
 * are read once, when the checker is built, from the collection that the given collection
 * references. A missing collection or reference gives a checker with no locks.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.mappers.AttributeCollectionMapperWrapper;
import com.weldero.connectivity.etx.core.model.AttrCollection;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.XAppProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for getting lock state for particular parameter.
 */
class LockChecker {
  Map<Integer, Boolean> locks = null;
  
  private LockChecker(Map<Integer, Boolean> locks) {
    this.locks = locks;
  }
  
  public boolean isLocked(int metaId) {
    if (locks == null) return false;
    Boolean lock = locks.get(metaId);
    if (lock == null) return false;
    // Both null cases return false above, so this yields the stored flag itself.
    return lock != null && lock;
  }
  
  /**
   * Creates instance of checker for the given collection. If the collection or its
   * reference is missing, no parameters are locked.
   */
  static LockChecker getChecker(AttributeCollectionMapperWrapper _attrMapper, ETXID collectionId) {
    AttrCollection attrCollection = _attrMapper.selectAttrCollection(collectionId);
    if (attrCollection == null || attrCollection.getReferenceId() == null) return new LockChecker(null);
    // Locks come from the referenced collection, not from the collection itself: if collection 7
    // references 3, the lock values of 3 are read.
    return new LockChecker(getCollectionLockValues(_attrMapper, attrCollection.getReferenceId()));
  }

  static LockChecker getChecker(AttributeCollectionMapperWrapper _attrMapper, XAppProfile profile) {
    return getChecker(_attrMapper, profile.getAttrCollectionId());
  }

  private static Map<Integer, Boolean> getCollectionLockValues(
      AttributeCollectionMapperWrapper _attrMapper, ETXID collectionId) {
    Map<Integer, Boolean> res = new HashMap<Integer, Boolean>();
    List<AttributeEntity> locks = _attrMapper.getCollectionLockValues(collectionId);
    for(AttributeEntity lock : locks) {
      // If a meta id occurs more than once, the last value read wins.
      res.put(lock.getMetaId(), lock.isLocked());
    }
    return res;
  }
}
