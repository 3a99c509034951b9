/*
 * Builds the ServerSetConfig query that pushes global and per-node settings to a node as a
 * Key/Value CSV table, and interprets the node's reply. createQuery merges prefixed undocumented
 * flags and adds fixed keys. It includes some keys only for certain node versions, so
 * setNodeDetail should be called before it. logResponse reports success, database failure,
 * rejected values and restart state through the logger and the audit log.
 */
package com.weldero.connectivity.etx.libs.txpm.nio.client;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.NodeConfig;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMServerSetConfigReply;
import com.weldero.connectivity.etx.utils.csv.CsvIn;
import com.weldero.connectivity.etx.utils.csv.CsvOutData;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationUpdateHelper implements TXPMConstants {
    private static final String ENABLE_FIPS = "EnableFIPS";
    private static final String DEFAULT_RUNTIME = "DefaultRuntime";
    private static final String RETENTION_REPORTING_DAYS = "RetentionReportingDays";
    private static final String RETENTION_ACTIVITYLOG_DAYS = "RetentionActivityLogDays";
    private static final String MAINTENANCE_MESSAGE_TITLE = "MaintenanceMessageTitle";
    private static final String MAINTENANCE_MESSAGE_BODY = "MaintenanceMessageBody";
    private static final String SHOW_MAINTENANCE_MESSAGE = "ShowMaintenanceMessage";

    private static Logger logger = LoggerFactory.getLogger(ConfigurationUpdateHelper.class);

    private SimpleNode node;
    /**
     * Set through setNodeDetail; while it is null, the node version is treated as unknown.
     */
    private Node nodeDetail;

    // input data
    protected NodeConfig nodeCfg;
    protected CoreSettings settings;
    /**
     * Undocumented flags with the prefix removed; copyUndoc fills it and createQuery writes its
     * entries after the DefaultRuntime line.
     */
    Map<String, String> merge = new HashMap<>();


    public ConfigurationUpdateHelper(SimpleNode node, CoreSettings settings, NodeConfig nodeCfg) {
        this.node = node;
        this.settings = settings;
        this.nodeCfg = nodeCfg;
    }

    /**
     * Only undocumented flags whose keys start with this prefix are forwarded to the node.
     */
    private static final String PREFIX = "undoc.pm." ;

    public TXPMQuery createQuery() {

        // Node flags are copied after the global ones, so a key present in both ends up with the
        // node's value.
        copyUndoc(settings.getUndocFlags());
        copyUndoc(nodeCfg.getUndocFlags());

        CsvOutData out = new CsvOutData("Key", "Value");
        out.addLine(ENABLE_FIPS).addField(settings.isEnableFIPS());
        out.addLine("FirstDisplayNumber").addField(nodeCfg.getStartingDisplay());


        // DefaultRuntime is sent to nodes of unknown version or version 11.1 and newer
        Integer majorVersion = null, minorVersion = null;
        if (nodeDetail != null) {
            majorVersion = CoreUtils.getVersionMajor(nodeDetail.getPmVersion());
            minorVersion = CoreUtils.getVersionMinor(nodeDetail.getPmVersion());
        }
        // Examples: 11.0 skips DefaultRuntime, while 11.1 and 12.0 send it. A null nodeDetail, or
        // a null major or minor version, also sends it.
        if ((majorVersion == null || minorVersion == null) ||
                (majorVersion >= 11 && minorVersion > 0) ||
                (majorVersion >= 12)) {
            out.addLine(DEFAULT_RUNTIME).addField(CoreFactory.getInstance().runtime().getDefaultRuntime());
        }
        for (String key : merge.keySet()) {
            out.addLine(key, merge.get(key));
        }
        out.addLine(RETENTION_REPORTING_DAYS).addField(settings.getRetentionReportingDays());
        out.addLine(RETENTION_ACTIVITYLOG_DAYS).addField(settings.getRetentionActivityLogDays());
        out.addLine("WebAdaptor").addField(nodeCfg.isEnableWebAdaptor());
        out.addLine("WebAdaptorPort").addField(nodeCfg.getWebAdaptorPort());
        // The maintenance message keys go only to nodes whose getVersion compares at or above
        // 12.5.1.0000. With no nodeDetail they are left out, unlike DefaultRuntime.
        if (nodeDetail != null && CoreUtils.compareVersion(nodeDetail.getVersion(), "12.5.1.0000") >= 0) {
            out.addLine(MAINTENANCE_MESSAGE_TITLE).addField(settings.getMaintenanceMessageTitle());
            out.addLine(MAINTENANCE_MESSAGE_BODY).addField(settings.getMaintenanceMessageBody());
            out.addLine(SHOW_MAINTENANCE_MESSAGE).addField(settings.isShowMaintenanceMessage() ? "1" : "0");
        }
        out.addLine();
        // The query targets ServerSetConfig, carries the CSV as its parameters and has the node
        // attached.
        TXPMQuery q = QueryType.ServerSetConfig.newInstance(node).params(out);
        q.setNode(node);
        return q;
    }

    public void logResponse(TXPMReply reply) {
        logResponse(reply, false);
    }

    public void logResponse(TXPMReply reply, boolean ignoreError) {
        // Reply codes other than SUCCESS and INVALID_DATA only produce a warning; those two are
        // cast to TXPMServerSetConfigReply.
        if (reply.getReplyCode() != ReplyCode.SUCCESS && reply.getReplyCode() != ReplyCode.INVALID_DATA) {
            logger.warn("Node {} configuration updated return unexpected reply code {}", node.getNameAndPort(), reply.getReplyCode());
        } else {
            TXPMServerSetConfigReply r = (TXPMServerSetConfigReply) reply;
            if (reply.getReplyCode() == ReplyCode.SUCCESS) {
                logger.debug("Node {} configuration updated successfully", node.getNameAndPort());
            } else {
                // A database failure is audited and logged even when ignoreError is true.
                if (r.isDbFail()) {
                    CoreFactory.getInstance().audit().logEvent(LogMessage.NODE_CONFIG_UPDATE_FAIL_DB, node.getId(), 0L, null);
                    logger.error("Node {} configuration updated fail value", node.getNameAndPort());
                }
                if (r.isUpdateFail()) {
                    for (String rejectedValue : r.getRejected()) {
                        String msg = rejectedValue;
                        try {
                            // Each rejected entry is parsed as a CSV row of key then value and
                            // shown as key=value; for example WebAdaptorPort and 99999 give
                            // WebAdaptorPort=99999. A parse exception keeps the raw text, and a
                            // missing value keeps just the key.
                            CsvIn csv = new CsvIn(msg);
                            msg = csv.read();
                            String val = csv.read();
                            if (val != null) {
                                msg = msg + "=" + val;
                            }
                        } catch (Exception e) {}
                        // ignoreError suppresses only the per-value audit events and error logs.
                        if (!ignoreError) {
                            CoreFactory.getInstance().audit().logEvent(LogMessage.NODE_CONFIG_UPDATE_REJECTED, node.getId(), 0L, msg);
                            logger.error("Node {} configuration updated rejected value {}", node.getNameAndPort(), msg);
                        }
                    }
                }
            }
            // Restart flags are reported for both SUCCESS and INVALID_DATA replies.
            if (r.isRestart()) {
                logger.info("Node {} configuration updated and the node will be restarting soon to apply settings", node.getNameAndPort());
            }
            if (r.isRestartFail()) {
                logger.warn("Node {} configuration updated and requires restarting but :mntr is not running. Requires manual restart", node.getNameAndPort());
            }
        }
    }

    private void copyUndoc(Map<String, String> undoc) {
        for (String key : undoc.keySet()) {
            // Example: undoc.pm.Foo is stored as Foo; keys without the prefix are skipped.
            if (key.startsWith(PREFIX)) {
                merge.put(key.substring(PREFIX.length()), undoc.get(key));
            }
        }
    }

    public Node getNodeDetail() {
        return nodeDetail;
    }

    public void setNodeDetail(Node nodeDetail) {
        this.nodeDetail = nodeDetail;
    }
}
