/*
 * Declares the MyBatis mapper for site-wide name/value configuration and for ClusterHost records,
 * including lookup, update and locking of the master host. String arguments are named with @Param
 * for the SQL, while the ClusterHost methods take the whole object. executeDDL and executeSELECT
 * pass a caller-built SQL string to the mapped statement, and executeSELECT returns a raw List
 * whose element type depends on that statement's result mapping.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.weldero.connectivity.etx.core.model.ClusterHost;
import com.weldero.connectivity.etx.core.model.KeyValuePair;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface SiteMapper {

    List<KeyValuePair> readSiteConfigKeyValuePair();
    List<String> readSiteConfigValues(@Param("name") String name);
    void insertSiteConfigKeyValuePair(@Param("data") KeyValuePair data);
    void insertSiteConfig(@Param("name") String name, @Param("value") String value);
    int updateSiteConfigKeyValuePair(@Param("data") KeyValuePair data);
    int deleteSiteConfigs(@Param("name") String name);
    int deleteSiteConfig(@Param("name") String name);

    void insertHost(ClusterHost host);
    int updateHost(ClusterHost host);
    void updateHostName(ClusterHost host);
    void updateHostVersion(ClusterHost host);
    void updateURL(ClusterHost host);
    ClusterHost getHost(String host);
    List<ClusterHost> getHostsExcludingMaster();
    ClusterHost getMasterHost();
    int updateMasterHost(ClusterHost host);
    int lockMasterHost(ClusterHost host);
    int deleteHost(@Param("host") String host);

    int executeDDL(@Param("sql") String sql);
    List executeSELECT(@Param("sql") String sql);
}
