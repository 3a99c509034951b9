package com.weldero.connectivity.etx.rest.node;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Node group configuration in a POST or PUT body; the id is not taken from the request.
 */
public class NodeGroupConfigV2Post extends NodeGroupConfigV2 {

    @JsonIgnore
    private String id;
}
