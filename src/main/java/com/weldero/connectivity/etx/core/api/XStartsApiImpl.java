/*
 * Creates, copies, lists and deletes XStarts, each tied to an attribute collection through its
 * collection id. Inserts create the collection first, so the id it receives can be stored on the
 * XStart before the XStart row is written. The write methods are mybatis-guice @Transactional, so
 * their several mapper calls commit or roll back together.
 */
package com.weldero.connectivity.etx.core.api;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.mappers.AttributeCollectionMapperWrapper;
import com.weldero.connectivity.etx.core.mappers.XMapperWrapper;
import com.weldero.connectivity.etx.core.model.AttrCollection;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.core.model.XStart;

import java.util.List;

import org.mybatis.guice.transactional.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XStartsApiImpl implements XStartsApi {

	private static Logger logger = LoggerFactory.getLogger(XStartsApiImpl.class);
	@Inject
	private XMapperWrapper xMapper;
	@Inject
	private AttributeCollectionMapperWrapper attrMapper;
	
	@Inject
	private EtxCore _core;
	@Override
	public List<XStart> getXStarts(XAppProfile p) {
		// The loaded XStarts are attached to the profile before linked attributes are filled, so
		// the list returned is read back from p after that step.
		List<XStart> result = this.xMapper.getXStarts(p);
		p.setXstarts(result);
		_core.xAppProfile().populateLinkedAttributes(p, true);
		return p.getXstarts();
	}

    @Transactional

	public boolean insertXStart(XStart xStart) {
		AttrCollection c = new AttrCollection();

		c.setName(xStart.getName());
		// A new collection starts at version 1 and is owned by the current user.
		c.setVersion(1);	
		c.setUserOwnerId(SecurityContext.getCurrentUserId());
		
		attrMapper.insertAttrCollection(c);
		// c.getId() is read after the insert, so it relies on the mapper filling in the new id.
		xStart.setCollectionId(c.getId());
		xMapper.insertXStart(xStart);
		
		// Always true; a failure surfaces as an exception and rolls back the transaction.
		return true;
	}

    @Transactional
	public XStart copyXStart(XStart xStart, ETXID xAppId){
		
		AttrCollection c = new AttrCollection();

		c.setName(xStart.getName());
		c.setVersion(1);	
		c.setUserOwnerId(SecurityContext.getCurrentUserId());
		
		attrMapper.insertAttrCollection(c);
		// Copies the source collection's contents into the new collection. The passed XStart is
		// then pointed at the copy, given xAppId as its id, inserted, and returned.
		attrMapper.copyAttrCollection(xStart.getCollectionId(), c.getId());		
		
		xStart.setCollectionId(c.getId());		
		xStart.setId(xAppId);
		xMapper.insertXStart(xStart);
		
		return xStart;
	}
	
	@Override
    @Transactional
	public boolean removeXStart(XStart xStart) {
		
		// Linked XStarts, locks and values that refer to the collection are removed before the
		// collection row itself, and the XStart row is deleted last.
		xMapper.deleteLinkedXStarts(xStart.getCollectionId());
		this.attrMapper.deleteCollectionLocks(xStart.getCollectionId());
		this.attrMapper.deleteCollectionValues(xStart.getCollectionId());
		this.attrMapper.deleteAttrCollection(xStart.getCollectionId());
		
		xMapper.deleteXStart(xStart);
		return true;
	}

}
