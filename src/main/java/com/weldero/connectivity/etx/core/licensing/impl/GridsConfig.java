/*
 * Holds two shared grid setups, one for LicenseData rows and one for LicenseConsumer rows. Each
 * pairs a BeanAccessor for its bean class with an ordered list of InMemoryPager sort entries. Both
 * are built once by the static initializer when the class loads.
 */
package com.weldero.connectivity.etx.core.licensing.impl;

import com.weldero.connectivity.etx.core.model.LicenseConsumer;
import com.weldero.connectivity.etx.core.model.LicenseData;
import com.weldero.connectivity.etx.utils.BeanAccessor;
import com.weldero.connectivity.etx.utils.InMemoryPager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GridsConfig {
	
    protected static Logger logger = LoggerFactory.getLogger(GridsConfig.class);

    private BeanAccessor accessor;
    private List<InMemoryPager.SortConfig> sortConfig = new ArrayList<InMemoryPager.SortConfig>();

    public static GridsConfig Licenses;
    public static GridsConfig Consumer;

    static {
    	Licenses = new GridsConfig();
    	try {
            // If BeanAccessor construction throws, the error is logged and the accessor stays
            // null. The sort entries are still added, so getAccessor can return null while
            // getSortConfig is filled.
            Licenses.accessor = new BeanAccessor(LicenseData.class);
        } catch (Exception e) {
            logger.error("Initialization failed", e);
        }
    	Licenses.sortConfig.add(new InMemoryPager.SortConfig("insertDate", "insertDate"));
    	Licenses.sortConfig.add(new InMemoryPager.SortConfig("typeId", "typeId"));
    	Licenses.sortConfig.add(new InMemoryPager.SortConfig("count", "count"));
    	Licenses.sortConfig.add(new InMemoryPager.SortConfig("daysLeft", "daysLeft"));
    	
    	Consumer = new GridsConfig();
    	try {
            Consumer.accessor = new BeanAccessor(LicenseConsumer.class);
        } catch (Exception e) {
            logger.error("Initialization failed", e);
        }
    	Consumer.sortConfig.add(new InMemoryPager.SortConfig("host", "host"));
    	Consumer.sortConfig.add(new InMemoryPager.SortConfig("type", "type"));
    	// This is the only entry whose two names differ: "id" is paired with "siteId".
    	Consumer.sortConfig.add(new InMemoryPager.SortConfig("id", "siteId"));
    	
    }

	public BeanAccessor getAccessor() {
		return accessor;
	}

	/**
	 * Returns the list itself, so a caller that changes it changes the sort setup for every later
	 * user of this static config.
	 */
	public List<InMemoryPager.SortConfig> getSortConfig() {
		return sortConfig;
	}
	
}
