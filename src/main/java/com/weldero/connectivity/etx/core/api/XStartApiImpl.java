/*
 * Assembles the attribute collection shown for an XStart. An XStart with a collection id gets that
 * collection's stored attributes, with linked attributes filled in for the current user when the
 * current role is a user role. An XStart without one gets the XSTART_COMPONENT attributes of the
 * given template. getXStartTemplate returns only the template attributes, with no collection id
 * set.
 */
package com.weldero.connectivity.etx.core.api;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.mappers.AttributeCollectionMapperWrapper;
import com.weldero.connectivity.etx.core.model.AttributeCollection;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.XStart;

import java.util.List;

public class XStartApiImpl implements XStartApi {

	@Inject
	private AttributeCollectionMapperWrapper _attrMapper;
	@Inject
	EtxCore core;
	
	@Override
	public AttributeCollection getXStartAttributes(XStart xstart, ETXID templateId) {

		List<AttributeEntity> attrsXstart = null;
		if(xstart.getCollectionId()!=null){
			attrsXstart= _attrMapper.selectAttributesListByXStartId(xstart.getCollectionId(), false);
			// Linked attributes are filled in for user roles only, using the current user's id,
			// and they go into the list just loaded.
			if (core.roles().currentRoleIsUser())
				core.xAppProfile().populateLinkedAttributes(xstart.getCollectionId(), SecurityContext.getCurrentUserId(), attrsXstart);
		}
		else{
			attrsXstart = _attrMapper.selectXTemplateAttributeCollection(templateId, AttributeCollectionMapperWrapper.XSTART_COMPONENT);			
		}		
		
		AttributeCollection c = new AttributeCollection();
		// In the template case this id is null, because the XStart has no collection yet.
		c.setId(xstart.getCollectionId());
		c.setAttributes(attrsXstart);
		return c;
	}

	@Override
	public AttributeCollection getXStartTemplate(ETXID xAppTemplateId)
	{
		List<AttributeEntity> attrs = _attrMapper.selectXTemplateAttributeCollection(xAppTemplateId, AttributeCollectionMapperWrapper.XSTART_COMPONENT);
		AttributeCollection c = new AttributeCollection();
		c.setAttributes(attrs);
		return c;
	}
	
}
