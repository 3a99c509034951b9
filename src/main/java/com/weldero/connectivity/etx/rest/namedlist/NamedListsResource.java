/*
 * Fetches named lists from the core API, which is obtained from CoreFactory on each call: one
 * method returns every list name and the other returns the entries of one named list.
 */
package com.weldero.connectivity.etx.rest.namedlist;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.api.EtxApi;

import java.util.List;

public class NamedListsResource {

    public List<String> getAllNamedLists() {
        EtxApi core = CoreFactory.getInstance();
        return core.namedLists().getAllLists();
    }

    public List<String> getNamedList(String namedList) {
        EtxApi core = CoreFactory.getInstance();
        // A null name returns null without querying the core, but the core instance has already
        // been fetched by this point.
        if(namedList == null) return null;

        return core.namedLists().getList(namedList);
    }

}
