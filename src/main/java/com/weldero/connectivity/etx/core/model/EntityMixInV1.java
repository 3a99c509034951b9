package com.weldero.connectivity.etx.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * Jackson mix-in for the V1 JSON shape of records: the export column list is left out.
 */
public abstract class EntityMixInV1 {

    @JsonIgnore
    public abstract List<DataColumn> getDataColumns();
}
