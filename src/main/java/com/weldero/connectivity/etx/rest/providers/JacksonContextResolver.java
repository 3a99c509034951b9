/*
 * Supplies the single Jackson ObjectMapper that the JAX-RS runtime uses for JSON. The constructor
 * configures it once: it turns off default view inclusion and registers mix-ins that add JSON
 * annotations to core model and grid record classes without changing those classes. getContext
 * then hands out the same instance for every requested type.
 */
package com.weldero.connectivity.etx.rest.providers;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldero.connectivity.etx.core.licensing.impl.HostLicense;
import com.weldero.connectivity.etx.core.licensing.impl.transport.HostLicenseMixIn;
import com.weldero.connectivity.etx.core.model.Attribute;
import com.weldero.connectivity.etx.core.model.AttributeCollection;
import com.weldero.connectivity.etx.core.model.AttributeCollectionMixIn;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.AttributeEntityMixIn;
import com.weldero.connectivity.etx.core.model.AttributeMixIn;
import com.weldero.connectivity.etx.core.model.Entity;
import com.weldero.connectivity.etx.core.model.EntityMixInV1;
import com.weldero.connectivity.etx.core.model.Group;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.NodeGroup;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.RoleMixIn;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.UserMixIn;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.core.model.XAppProfileMixInV1;
import com.weldero.connectivity.etx.core.model.XSession;
import com.weldero.connectivity.etx.core.model.XStart;
import com.weldero.connectivity.etx.core.model.XStartMixInV1;
import com.weldero.connectivity.etx.core.model.grids.GroupRecord;
import com.weldero.connectivity.etx.core.model.grids.NodeRecord;
import com.weldero.connectivity.etx.core.model.grids.ProfileRecord;
import com.weldero.connectivity.etx.core.model.grids.SessionRecord;
import com.weldero.connectivity.etx.core.model.grids.UserRecord;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * REST service custom JSON Object Mapper.
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class JacksonContextResolver implements ContextResolver<ObjectMapper> {
    /**
     * Built fully in the constructor and never changed afterwards; Jackson's ObjectMapper can be
     * shared across threads once configured, and getContext relies on that.
     */
    private ObjectMapper objectMapper;

    public JacksonContextResolver() throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        // With this off, when a resource serializes under a JSON view, only properties annotated
        // for that view are written; unannotated properties are dropped instead of being included
        // by default.
        objectMapper.configure(MapperFeature.DEFAULT_VIEW_INCLUSION, false);

        // Mix-ins must be registered before the mapper first serializes anything, because Jackson
        // caches serializers per type; registering them all here in the constructor keeps that
        // order.
        objectMapper.addMixIn(AttributeEntity.class, AttributeEntityMixIn.class);
        objectMapper.addMixIn(Attribute.class, AttributeMixIn.class);
        objectMapper.addMixIn(AttributeCollection.class, AttributeCollectionMixIn.class);
        objectMapper.addMixIn(User.class, UserMixIn.class);
        objectMapper.addMixIn(Role.class, RoleMixIn.class);

        //Special mapper for HostLicense object
        objectMapper.addMixIn(HostLicense.class, HostLicenseMixIn.class);

        objectMapper.addMixIn(XAppProfile.class, XAppProfileMixInV1.class);
        objectMapper.addMixIn(XStart.class, XStartMixInV1.class);
        
        // The same EntityMixInV1 is attached to each of these entity and grid record classes, so
        // each one gets whatever annotations EntityMixInV1 declares for matching properties.
        objectMapper.addMixIn(Entity.class, EntityMixInV1.class);
        objectMapper.addMixIn(Node.class, EntityMixInV1.class);
        objectMapper.addMixIn(NodeGroup.class, EntityMixInV1.class);
        objectMapper.addMixIn(Group.class, EntityMixInV1.class);
        objectMapper.addMixIn(XSession.class, EntityMixInV1.class);
        
        objectMapper.addMixIn(UserRecord.class, EntityMixInV1.class);
        objectMapper.addMixIn(ProfileRecord.class, EntityMixInV1.class);
        objectMapper.addMixIn(GroupRecord.class, EntityMixInV1.class);
        objectMapper.addMixIn(NodeRecord.class, EntityMixInV1.class);
        objectMapper.addMixIn(SessionRecord.class, EntityMixInV1.class);
        
        this.objectMapper = objectMapper;
    }

    @Override
    public ObjectMapper getContext(Class<?> objectType) {
        // Ignores objectType, so every class is handled by the same configured mapper.
        return objectMapper;
    }
}
