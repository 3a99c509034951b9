/*
 * MyBatis mapper for the admin screens. It covers node, group, user, application and node-group
 * listings, license and license-consumer records, and a database-size lookup. Each method is bound
 * by name to a mapped statement. AdminMapperWrapper calls these methods and adds decryption,
 * encryption, normalisation and filtering around them.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LicenseConsumer;
import com.weldero.connectivity.etx.core.model.LicenseData;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.appdiscovery.Application;
import com.weldero.connectivity.etx.core.model.grids.GroupRecord;
import com.weldero.connectivity.etx.core.model.grids.NodeGroupRecord;
import com.weldero.connectivity.etx.core.model.grids.NodeRecord;
import com.weldero.connectivity.etx.core.model.grids.UserRecord;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AdminMapper {

    int countNodes(Query q);

    List<NodeRecord> getNodes(Query q);

    List<Node> getAuthenticatorNodes();

    Node getExactNode(String host, int type, String name);

    int countGroups(Query q);

    List<GroupRecord> getGroups(Query q);

    int countUsers(Query q);

    List<UserRecord> getUsers(Query q);

    int countApplications(Query q);

    List<Application> getApplications(Query q);

    /**
     * Returns each license as stored; AdminMapperWrapper.getLicenseData decrypts the entries that
     * carry Crypto.PREFIX.
     */
    List<LicenseData> getLicenseData(Query query);

    LicenseData getLicenseInfo(ETXID id);

    /**
     * Receives the license text already encrypted and prefixed by AdminMapperWrapper.addLicense.
     */
    void addLicense(LicenseData l);

    void updateLicense(LicenseData l);

    void removeLicense(ETXID id);

    void addLicenseConsumer(LicenseConsumer l);

    void updateLicenseConsumer(LicenseConsumer l);

    void updateLicenseConsumerUsage(LicenseConsumer l);

    void touchLicenseConsumer(@Param("host") String host, @Param("siteId") String siteId);

    void untouchLicenseConsumer(@Param("host") String host, @Param("siteId") String siteId);

    void removeLicenseConsumer(ETXID id);

    List<LicenseConsumer> getLicenseConsumer(Query query);

    LicenseConsumer getLicenseConsumerById(ETXID id);

    LicenseConsumer getLicenseConsumerByHost(String hostPartial);

    int countNodeGroups(Query q);

    List<NodeGroupRecord> getNodeGroups(Query q);

    long getDatabaseSize(String schemaName);

    void allocateLicenses(LicenseConsumer l);
}
