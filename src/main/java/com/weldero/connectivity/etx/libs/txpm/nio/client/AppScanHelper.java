/*
 * Handles application-discovery scanning for one node. It decides whether a scan may or must run,
 * switches scanning off and clears stored results, and stores the applications that a scan-launch
 * reply reports. init must be called first, because it sets the node and the admin-level
 * permission that isScanAllowed, isScanRequired and processResult depend on. The registered node
 * record is loaded once and cached, and the application-name catalogue is loaded on the first
 * publish attempt. processResult compares the reported applications with the stored rows and
 * offers each newly stored one to matching applications through offerToPublished.
 */
package com.weldero.connectivity.etx.libs.txpm.nio.client;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.mappers.AppDiscoveryMapper;
import com.weldero.connectivity.etx.core.mappers.SimpleNodeMapperWrapper;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.NodeConfig;
import com.weldero.connectivity.etx.core.model.PlatformType;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.core.model.appdiscovery.ApplicationName;
import com.weldero.connectivity.etx.core.model.appdiscovery.ApplicationTarget;
import com.weldero.connectivity.etx.core.model.appdiscovery.NodeApplication;
import com.weldero.connectivity.etx.core.model.appdiscovery.NodeScan;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMAppInfo;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMScanLaunchReply;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mybatis.guice.transactional.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppScanHelper {
    private static Logger logger = LoggerFactory.getLogger(AppScanHelper.class);

    // input data
    private SimpleNode node;
    /**
     * True only when init received a non-null NodeConfig that allows app scanning.
     */
    private boolean scanAllowed;
    /**
     * Cache for getRegisteredNode. It stays null while the mapper returns null, so every call then
     * queries again.
     */
    private Node nodeData;
    
    // processing result
    private boolean deleted;

    @Inject private AppDiscoveryMapper discoveryMapper;
    @Inject private SimpleNodeMapperWrapper nodeMapper;

    /**
     * Application-name catalogue, loaded lazily by offerToPublished and reused for the rest of
     * this instance's life.
     */
    private List<ApplicationName> names;
    
    /**
     * Each AppScanHelper instance is helper for only one Node of Application Discovery processing,
     * must be called to initialize an instance
     */
    public AppScanHelper init(SimpleNode node, NodeConfig nodeCfg) {
        this.node = node;

        scanAllowed = nodeCfg != null && nodeCfg.isAppScanAllowed();
        return this;
    }

    /**
     * @return is scan allowed on admin level and node reports a scan version
     */
    public boolean isScanAllowed() {
        // When the admin forbids scanning, an existing scan record is kept but flagged as not
        // allowed, and deleted is set. Its hash and the stored applications stay in place, unlike
        // in delete().
        if (!scanAllowed) {
            NodeScan scan = discoveryMapper.getNodeScan(node.getId());
            if (scan != null) {
                scan.setAllowScan(false);
                discoveryMapper.updateNodeScan(scan);
                deleted = true;
                logger.info("Applications scan disabled for node {}", node.getNameAndPort());
            }
            return false;
        }
        Node nodeData = getRegisteredNode();
        // A registered node whose scan version is missing or blank cannot scan; for example "  "
        // trims to length 0 and gives false.
        return (nodeData != null && nodeData.getScanVersion() != null && nodeData.getScanVersion().trim().length() != 0);
    }

    private Node getRegisteredNode() {
        Node registeredNode;
        if (nodeData == null) {
            nodeData = registeredNode = nodeMapper.getRegisteredNode(node.getId());
        } else {
            registeredNode = nodeData;
        }
        return registeredNode;
    }

    /**
     * @return delete scan information and set allowScan to false
     */
    public boolean delete() {
        // Returns false and changes nothing when the node has no scan record.
        NodeScan scan = discoveryMapper.getNodeScan(node.getId());
        if (scan != null) {
            scan.setAllowScan(false);
            // Clearing the hash makes isScanRequired report true again once scanning is allowed.
            scan.setHash(null);
            scan.setScanDate(null);
            discoveryMapper.updateNodeScan(scan);
            discoveryMapper.deleteNodeApplicationByNode(node.getId());
            deleted = true;
            logger.info("Applications scan disabled for node {}, stored scan results removed", node.getNameAndPort());
            return true;
        }
        return false;
    }

    /**
     * @return was allow scan switched off for the node by a previous call
     */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * @return is scan allowed and no record in scan table
     */
    public boolean isScanRequired() {
        if (!isScanAllowed()) {
            return false;
        }
        NodeScan scan = discoveryMapper.getNodeScan(node.getId());
        // A record without a hash, such as one left by delete(), still needs a scan.
        return scan == null || scan.getHash() == null;
    }

    /**
     * @param r processing of TXPMReply Reply Code Scan Launch on specified node.
     * @return was processing SUCCESS
     */
    @Transactional
    public boolean processResult(TXPMReply r) {
        // Only SUCCESS and SCAN_RDP_NOT_POSSIBLE go further; both are cast to TXPMScanLaunchReply
        // below.
        if (r.getReplyCode() != TXPMConstants.ReplyCode.SUCCESS
                && r.getReplyCode() != TXPMConstants.ReplyCode.SCAN_RDP_NOT_POSSIBLE) {
            logger.warn("ScanLaunch command on node {} fail, reply {}", node.getNameAndPort(), r.getReplyCode());
            return false;
        }

        TXPMScanLaunchReply reply = (TXPMScanLaunchReply) r;

        NodeScan scan = discoveryMapper.getNodeScan(node.getId());
        boolean create = scan == null;
        if (create) {
            scan = new NodeScan();
        }
        scan.setNodeId(node.getId());
        scan.setScanDate(new Date());
        scan.setRdpDisabled(r.getReplyCode() == TXPMConstants.ReplyCode.SCAN_RDP_NOT_POSSIBLE);

        // For RDP-not-possible only the record is saved (node, date and flag). The hash and the
        // stored applications stay unchanged, and the result still counts as success.
        if (scan.isRdpDisabled()) {
            discoveryMapper.updateNodeScan(scan);
            logger.warn("ScanLaunch command on node {} returns 'RDP not possible' code, latest scan result removed", node.getNameAndPort());
            return true;
        }

        // An unchanged hash is taken to mean an unchanged application list, so only the new scan
        // date and the RDP flag are saved.
        if (scan.getHash() != null && scan.getHash().equals(reply.getHash())) {
            discoveryMapper.updateNodeScan(scan);
            logger.debug("ScanLaunch command on node {} returns same hash as stored, scan result ignored", node.getNameAndPort());
            return true;
        }

        scan.setHash(reply.getHash());

        // A newly created record has no stored applications, so every reported entry is inserted
        // without comparing.
        if (create) {
            discoveryMapper.updateNodeScan(scan);
            Set<NodeApplication> added = new HashSet<>();
            int duplicates = 0;
            int published = 0;
            for (TXPMAppInfo appInfo : reply.getApps()) {
                NodeApplication app = new NodeApplication();
                app.setNodeId(node.getId());
                app.setAppName(appInfo.getName());
                app.setDisplayName(appInfo.getName());
                app.setPath(appInfo.getPath());
                app.setArguments(appInfo.getArguments());
                app.setWorkDir(appInfo.getWorkDir());

                // The set drops entries equal to one already seen in this reply and counts them as
                // duplicates. offerToPublished runs after the insert because the target takes the
                // application's id.
                if (added.add(app)) {
                    discoveryMapper.insertNodeApplication(app);
                    published += offerToPublished(app);
                } else {
                   duplicates++;
                }
            }
            logger.debug("Applications scan founds {} application(s) on node {}, scan results stored. {} duplicate(s) ignored. {} application(s) added to published",
                    reply.getApps().size(), node.getNameAndPort(), duplicates, published);
        } else {
            discoveryMapper.updateNodeScan(scan);
            // Stored rows are loaded before any change so they can be compared with the new scan.
            Set<NodeApplication> prevScan = new HashSet<>();
            prevScan.addAll(discoveryMapper.getNodeApplicationByNode(node.getId()));
            int duplicates = 0;
            // This local counter shadows the deleted field, which this branch does not change.
            int deleted = 0;
            int added = 0;
            int published = 0;

            // Example: stored {A, B} and reported {B, C, C} give 1 duplicate, delete A and insert
            // C; B is left untouched.
            Set<NodeApplication> newScan = new HashSet<>();
            for (TXPMAppInfo appInfo : reply.getApps()) {
                NodeApplication app = new NodeApplication();
                app.setNodeId(node.getId());
                app.setAppName(appInfo.getName());
                app.setDisplayName(appInfo.getName());
                app.setPath(appInfo.getPath());
                app.setArguments(appInfo.getArguments());
                app.setWorkDir(appInfo.getWorkDir());

                if (!newScan.add(app)) {
                    duplicates++;
                }
            }

            for (NodeApplication existing : prevScan) {
                ETXID id = existing.getId();
                // The id is kept for the delete and then cleared, so the stored entry can match a
                // freshly built one, which has no id set.
                existing.setId(null);
                if (!newScan.contains(existing)) {
                    discoveryMapper.deleteNodeApplication(id);
                    deleted++;
                }
            }

            // Only applications absent from the previous scan are inserted and offered for
            // publishing.
            for (NodeApplication found : newScan) {
                if (!prevScan.contains(found)) {
                    discoveryMapper.insertNodeApplication(found);
                    added ++;
                    published += offerToPublished(found);
                }
            }

            logger.debug("Applications scan founds {} application(s) on node {}, scan results stored. {} duplicate(s) ignored. {} existing application(s) deleted, {} new application(s) added, {} application(s) added to published",
                    reply.getApps().size(), node.getNameAndPort(), duplicates, deleted, added, published);
        }

        return true;
    }
    /**
     * Defaults to Linux. On the first offerToPublished call it switches to Windows if the
     * registered node reports the platform windows-x64, compared case-insensitively.
     */
    private PlatformType platform = PlatformType.Linux;
    /**
     * Creates an ApplicationTarget for each catalogue name that has the node's platform and the
     * same app name, and returns the number of targets inserted.
     */
    private int offerToPublished(NodeApplication app) {
        if (names == null) {
            names = discoveryMapper.getAllApplicationNames();
            if ("windows-x64".equalsIgnoreCase(getRegisteredNode().getPlatform())) {
                platform = PlatformType.Windows;
            }
        }
        int count = 0;
        for (ApplicationName name : names) {
            if (platform == name.getPlatform() && name.getAppName().equals(app.getAppName())) {
                ApplicationTarget at = new ApplicationTarget();
                at.setNodeApplicationId(app.getId());
                at.setApplicationId(name.getApplicationId());
                // For auto-new-hosts names the target is enabled unless this node already has an
                // enabled application saved for that application id. For other names enabled is
                // not set here.
                if (name.isAutoNewHosts()) {
                    List<NodeApplication> allSaved = discoveryMapper.getNodeApplicationAppId(name.getApplicationId(), false);
                    boolean enabled = true;
                    for (NodeApplication saved : allSaved) {
                        if (saved.getNodeId().equals(app.getNodeId()) && saved.isEnabled()) {
                            enabled = false;
                            break;
                        }
                    }
                    at.setEnabled(enabled);
                }
                discoveryMapper.insertApplicationTarget(at);
                count ++;
            }
        }
        return count;
    }
}
