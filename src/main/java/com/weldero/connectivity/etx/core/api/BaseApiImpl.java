/*
 * Provides shared helpers that turn raw grid Query filters into the form the data layer reads,
 * enforce access rules, validate input, write export files and publish user events. The filter
 * helpers rewrite a Query in place: text values get SQL LIKE wildcards, UI sort names become
 * column names, date strings become Date filters in the caller's time zone, and status words
 * become flag filters or node id lists. The check helpers either return normally or throw the
 * business exception that ApiErrors builds, with an HTTP status. They judge the current caller
 * through SecurityContext and the role and user settings that the injected EtxCore supplies.
 * Subclasses call these helpers before they query or change data.
 */
package com.weldero.connectivity.etx.core.api;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.config.ServerDir;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.HtmlHelper;
import com.weldero.connectivity.etx.core.auth.AuthBuiltinAccount;
import com.weldero.connectivity.etx.core.events.CoreUserEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.licensing.LicenseProvider;
import com.weldero.connectivity.etx.core.licensing.LicenseProviderFactory;
import com.weldero.connectivity.etx.core.licensing.impl.MasterLicenseProvider;
import com.weldero.connectivity.etx.core.mappers.AttributeCollectionMapperWrapper;
import com.weldero.connectivity.etx.core.mappers.SimpleNodeMapperWrapper;
import com.weldero.connectivity.etx.core.mappers.UserGroupsMapper;
import com.weldero.connectivity.etx.core.mappers.XMapperWrapper;
import com.weldero.connectivity.etx.core.model.ApiError;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.ClusterServer;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.DateDuration;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Entity;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.ProfileTypes;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.ShareUser;
import com.weldero.connectivity.etx.core.model.SimpleUser;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.UserSettings;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.core.model.attributes.Meta;
import com.weldero.connectivity.etx.core.model.profile.Profile;
import com.weldero.connectivity.etx.core.utils.DateFormat;
import com.weldero.connectivity.etx.libs.txpm.INodeClient;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.server.ServerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no mutable per-request fields of its own, so each check reads the caller afresh from
 * SecurityContext and the injected services.
 */
public class BaseApiImpl {
    @Inject
    public EtxCore core;

    @Inject
    private AttributeCollectionMapperWrapper _attrMapper;

    @Inject
    private SimpleNodeMapperWrapper _nodeMapper;

    @Inject
    protected XMapperWrapper _xMapper;

    @Inject
    private UserGroupsMapper _userGroupsMapper;

    /**
     * Static, so one logger serves every instance.
     */
    protected static Logger logger = LoggerFactory.getLogger(AdminApiImpl.class);

    /**
     * Filter keys, one array per grid, whose values processTextFilters rewrites into LIKE
     * patterns; processSessionsFilter passes SESSION_TEXT_SEARCH as top-level keys and the node
     * and node group arrays as sub-query keys.
     */
    protected static final String[] GROUP_TEXT_SEARCH      = new String[] {"group"};
    protected static final String[] USER_TEXT_SEARCH       = new String[] {"userName", "login", "locale", "userGroup"};
    protected static final String[] ROLE_TEXT_SEARCH       = new String[] {"roleName", "permission"};
    protected static final String[] PROFILE_TEXT_SEARCH    = new String[] {"profileName", "access"};
    protected static final String[] NODE_TEXT_SEARCH       = new String[] {"host", "nodeVersion", "platform", "login", "profile"};
    protected static final String[] SESSION_TEXT_SEARCH    = new String[] {"name", "userName", "login", "profile", "ip", "version"};
    protected static final String[] LOG_TEXT_SEARCH        = new String[] {"userName", "nodeName", "ip"};
    protected static final String[] NODE_GROUP_TEXT_SEARCH = new String[] {"groupName", "login", "profile"};
    protected static final String[] APPLICATION_TEXT_SEARCH = new String[] {"appName", "displayName", "description"};

    protected static final String ETX_CUSTOM_CSS_TEMPALE = "etx_custom.template";
    protected static final String ETX_CUSTOM_CSS = "etx_custom.css";

    /**
     * Turns a user search text into a lower-case LIKE pattern; the field argument does not affect
     * the result. Traces: "Web" gives "%web%"; "ab*c?" gives "%ab%c_%"; "\"Exact\"" gives "exact"
     * with no wrapping; null stays null so the caller leaves the filter alone.
     */
    protected String processTextVal(String field, String val) {
        if (val == null) {
            return null;
        }

        // A literal underscore is escaped as backslash-underscore before '?' is converted, so only
        // underscores that come from '?' act as single-character wildcards.
        if (val.contains("_")) {
            val = val.replaceAll("_", "\\\\_");
        }
        // A value wrapped in double quotes is an exact match: the quotes are stripped and no
        // percent signs are added. Escaping has already run, so "\"a_b\"" yields "a\_b".
        if (val.startsWith("\"") && val.endsWith("\"")) {
            return val.substring(1, val.length() - 1).toLowerCase();
        } else if ((val.contains("*") || val.contains("?"))) {
            val = val.replace("*", "%").toLowerCase();
            val = val.replace("?", "_").toLowerCase();
        }

        return ("%" + val + "%").toLowerCase();
    }

    /**
     * Rewrites each listed top-level filter, then each listed key in the sub-query map, in place;
     * absent keys are skipped because processTextVal returns null for them. It ends by mapping the
     * sort column, so callers get both steps from one call.
     */
    protected void processTextFilters(Query q, String[] fields, String[] ...subFields) {
        for (String f : fields) {
            String val = processTextVal(f, q.getFilter(f));
            if (val != null) {
                q.setFilter(f, val);
            }
        }

        for (String [] sub: subFields) {
            for (String f : sub) {
                // Sub-query values are cast to String; a non-String value under one of these keys
                // would raise ClassCastException here.
                String val = processTextVal(f, (String) q.getSq().get(f));
                if (val != null) {
                    q.getSq().put(f, val);
                }
            }
        }

        processSortColumn(q);
    }

    /**
     * Maps UI column names to the column names the data layer sorts by, for the grid named by
     * q.getType(). Names not listed for a grid are kept as they are, except for Packages.
     */
    protected void processSortColumn(Query q) {
        try {
            if (q.getSortColumn() == null || q.getType() == null) {
                return;
            }

            // An unknown type string makes valueOf throw IllegalArgumentException; the catch below
            // logs it at debug level and the sort column stays unchanged.
            CoreConstants.GridProviderTypes type = CoreConstants.GridProviderTypes.valueOf(q.getType());
            switch (type) {
                case Sessions:
                case DashboardSessions:
                    switch (q.getSortColumn()) {
                        case "started":  q.setSortColumn("timeStart"); break;
                        case "status": q.setSortColumn("statusSort"); break;
                        case "ip": q.setSortColumn("clientIP"); break;
                        case "node": q.setSortColumn("hostname"); break;
                        case "display": q.setSortColumn("displayNumber"); break;
                        case "cpu": q.setSortColumn("cpuUsage"); break;
                    }

                    break;

                case Profiles:
                case DashboardProfiles:
                    switch (q.getSortColumn()) {
                        case "pType": q.setSortColumn("typeSort"); break;
                    }

                    break;

                // Packages always ends with a known column: any unlisted name, such as "name",
                // falls back to "runtime_version".
                case Packages:
                    switch (q.getSortColumn()) {
                        case "client": q.setSortColumn("client_platform"); break;
                        case "proxy": q.setSortColumn("proxy_platform"); break;
                        case "version": q.setSortColumn("runtime_version"); break;
                        case "type": q.setSortColumn("type"); break;
                        default: q.setSortColumn("runtime_version");
                    }

                    break;

                case ProfileIcons:
                    switch (q.getSortColumn()) {
                        case "icon": q.setSortColumn("fileurismall"); break;
                    }

                    break;
            }
        } catch (Exception e) {
            // Failures here only lose the column mapping; the query still runs with the sort name
            // it came with.
            logger.debug("error", e);
        }
    }

    /**
     * Resolves the zone from the "timeZone" filter: "Local" in any case means the JVM default
     * zone, and any other value is looked up as a zone id. defTZ is used only when the filter is
     * absent.
     */
    protected TimeZone getTimeZone(Query query, String defTZ) {
        String timeZone = query.getFilter("timeZone");
        TimeZone tz = null;

        if ("Local".equalsIgnoreCase(timeZone)) {
            tz = TimeZone.getDefault();
        } else if (timeZone != null) {
            // TimeZone.getTimeZone returns GMT for an id it does not know, so tz stays null here
            // only when the filter is missing.
            tz = TimeZone.getTimeZone(timeZone);
        }

        // Fall back to the given default time zone, or the system one if none is given
        if (tz == null) {
            if (defTZ == null) {
                tz = TimeZone.getDefault();
            } else {
                tz = TimeZone.getTimeZone(defTZ);
            }
        }

        return tz;
    }

    /**
     * Parses a yyyyMMddHHmmss-style string with the shared CoreUtils formatter and passes the
     * result, the query's zone and the JVM default zone to CoreUtils.adjustTimeZone. Returns null
     * for a null, empty or unparsable string, so callers must accept null dates.
     */
    protected Date parseDate(TimeZone timeZone, String date) {
        if (!StringUtils.isEmpty(date)) {
            try {
                Date result = CoreUtils.DATEFORMAT_YYYYMMDDHHMMSS.parse(date);
                result = CoreUtils.adjustTimeZone(result, timeZone, TimeZone.getDefault());
                return result;
            } catch (DateTimeParseException ignore) {
                // ignore errors
            }
        }

        return null;
    }

    /**
     * Replaces the string filter under key with its parsed Date, read in the query's zone or the
     * JVM default; the date filter is set even when parsing yields null.
     */
    protected void parseDateFilter(Query query, String key) {
        String date = query.getFilter(key);

        // Adjust datetime
        TimeZone timeZone = getTimeZone(query, null);
        Date result = parseDate(timeZone, date);
        query.setDateFilter(key, result);
    }

    /**
     * Builds the "fromDate" and "toDate" date filters from the string filters named from and to,
     * read in the query's zone with UTC as the default. The target keys are fixed, whatever names
     * are passed in.
     */
    protected void parseDateRangeFilter(Query query, String from, String to) {
        TimeZone tz = getTimeZone(query, "UTC");

        Date fromDate = parseDate(tz, query.getFilter(from));
        Date toDate = parseDate(tz, query.getFilter(to));

        // Adjust boundaries
        fromDate = CoreUtils.midnight(fromDate, tz);
        toDate = CoreUtils.nextMidnight(toDate, tz);

        query.setDateFilter("fromDate", fromDate);

        // Disable future datetime based on settings in query
        if (!query.isAllowFutureToDatetime()) {
            // Unless the query allows future end times, an end past the query's current time is
            // cut back to that time; a null end is left as it is.
            if (toDate != null && toDate.compareTo(query.getCurrentDatetime()) > 0) {
                toDate = query.getCurrentDatetime();
            }
        }

        query.setDateFilter("toDate", toDate);
    }

    /**
     * Applies a named "range" filter through CoreUtils.adjustDateRange, using the "fromDate" and
     * "toDate" date filters already on the query, so it must run after they are set, for example
     * by parseDateRangeFilter. Without a "range" filter the query is unchanged.
     */
    protected void adjustDateRangeFilter(Query query) {
        String range = query.getFilter("range");
        TimeZone tz = getTimeZone(query, null);

        if (range != null) {
            Date fromDate = query.getDateFilter("fromDate");
            Date toDate = query.getDateFilter("toDate");
            DateDuration dateDuration = CoreUtils.adjustDateRange(range, tz, fromDate, toDate);
            query.setDateFilter("fromDate", dateDuration.getFromDate());
            query.setDateFilter("toDate", dateDuration.getToDate());
        }
    }

    /**
     * Expands a compact date filter under fieldName into string filters plus parsed date filters.
     * The three accepted forms are "last:<n><unit>", "range:<start>-<end>" with both bounds as
     * yyyyMMddHHmmss, and "urange:<startMillis>-<endMillis>"; any other text leaves the query
     * unchanged.
     */
    protected void processDateRange(Query q, String fieldName) {
        String dateRange = q.getFilter(fieldName);

        if (dateRange == null) {
            return;
        }

        try {
            DateFormat df1 = new DateFormat("yyyyMMddHHmmss");
            DateFormat df2 = new DateFormat("yyyy-MM-dd HH:mm:ss");

            // Trace for "last:2h": the number is 2 and the unit is 'h', so val is 7200 seconds;
            // the time 7200 s before now is stored under "startedAfter" when fieldName is
            // "started".
            if (dateRange.startsWith("last:")) {
                dateRange = dateRange.substring("last:".length());
                int val = Integer.parseInt(dateRange.substring(0, dateRange.length() - 1));

                // Units: d is days, h is hours, m is minutes. Any other last character leaves the
                // number as a count of seconds, so "last:90s" means 90 seconds.
                switch (dateRange.charAt(dateRange.length() - 1)) {
                    case 'd':
                        val = val * 3600 * 24;
                        break;
                    case 'h':
                        val = val * 3600;
                        break;
                    case 'm':
                        val = val * 60;
                        break;
                }

                Date now = new Date();
                // Despite its name, endDate is the lower bound: now minus val seconds, the
                // earliest time that still matches.
                Date endDate = DateUtils.addSeconds(now, -val);

                Calendar cuurentUTCTimestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cuurentUTCTimestamp.setTimeInMillis(now.getTime());

                String end = df2.format(endDate);

                q.setFilter(fieldName + "After", end);
                parseDateFilter(q, fieldName + "After");
            } else if (dateRange.startsWith("range:")) {
                dateRange = dateRange.substring("range:".length());
                String[] range = dateRange.split("-");
                String start = df2.format(df1.parse(range[0]));
                String end = df2.format(df1.parse(range[1]));

                q.setFilter(fieldName+"Start", start);
                q.setFilter(fieldName+"End", end);

                parseDateFilter(q, fieldName+"Start");
                parseDateFilter(q, fieldName+"End");
            } else if (dateRange.startsWith("urange:")) {
                dateRange = dateRange.substring("urange:".length());
                String[] range = dateRange.split("-");
                String start = df2.format(new Date(Long.parseLong(range[0])));

                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(Long.parseLong(range[1]));
                c.add(Calendar.HOUR_OF_DAY, 24);
                String end = df2.format(c.getTime());

                q.setFilter(fieldName + "Start", start);
                q.setFilter(fieldName + "End", end);

                parseDateFilter(q, fieldName + "Start");
                parseDateFilter(q, fieldName + "End");
            }
        } catch (DateTimeParseException | NumberFormatException e) {
            logger.error("Error parsing {}:", dateRange, e);
        }
    }

    /**
     * Prepares a sessions grid query: text filters, the "started" date shorthand, and the status
     * word. Each recognized status becomes the filters listed below; an unrecognized status is
     * left as given.
     */
    protected void processSessionsFilter(Query query) {
        // Session keys are rewritten as top-level filters, while node and node group keys are
        // rewritten inside the sub-query map.
        processTextFilters(query, SESSION_TEXT_SEARCH, NODE_TEXT_SEARCH, NODE_GROUP_TEXT_SEARCH);
        processDateRange(query, "started");

        if (query.getFilter("status") != null) {
            if ("Active".equals(query.getFilter("status"))) {
                // The value carries its own comparison operator for the data layer: Active matches
                // every status except 3, and Suspended matches only 3.
                query.setFilter("status", "<>3");
            } else if ("Shared".equals(query.getFilter("status"))) {
                query.removeFilter("status");
                query.setFilter("sharingState", "1");
            } else if ("Suspended".equals(query.getFilter("status"))) {
                query.setFilter("status", "=3");
            } else if ("Invited".equals(query.getFilter("status"))) {
                query.removeFilter("status");
                // Invited and Joined search sessions shared to a user: the "userId" entry moves
                // from the long sub-query map to the sharedToUserId sub-filter. Invited also
                // accepts sessions the user has left (DEPARTED); Joined takes only JOINED.
                query.setETXUUIDSubFilter("sharedToUserId", query.getLsq().get("userId"));
                query.getLsq().remove("userId");
                query.setListFilter("sharedToStates", ShareUser.State.INVITED.val());
                query.setListFilter("sharedToStates", ShareUser.State.DEPARTED.val());
                query.setFilter("sharedToNoSuspended", "false");
            } else if ("Joined".equals(query.getFilter("status"))) {
                query.removeFilter("status");
                query.setETXUUIDSubFilter("sharedToUserId", query.getLsq().get("userId"));
                query.getLsq().remove("userId");
                query.setListFilter("sharedToStates", ShareUser.State.JOINED.val());
                query.setFilter("sharedToNoSuspended", "false");
            }
        }
    }

    protected void processSessionSearchFilter(Query q) {
        processNodeSearchFilter(q, true);
    }

    /**
     * Turns the node status, function and role filters into flag filters. With subFilter true the
     * status is read from and written to the sub-query map, as for session searches; with false it
     * goes to top-level filters and also sets the temp field. A null query is ignored.
     */
    protected void processNodeSearchFilter(Query q, boolean subFilter) {
        if (q == null) {
            return;
        }

        String nodeStatus = null;
        if (subFilter) {
            nodeStatus = (String) q.getSq().get("nodeStatus");
        } else {
            nodeStatus = q.getFilter("nodeStatus");
        }

        // parseState may return null for an empty or unknown status; the state block is then
        // skipped and only the function and role filters apply.
        CoreConstants.NodeState nodeState = CoreConstants.NodeState.parseState(nodeStatus);
        if (nodeState != null) {
            // Matching ids are collected first. For Stopped and Disabled getNodes returns null, so
            // those states filter only on "enabled".
            List<ETXID> nodeIds = getNodes(nodeState);
            switch (nodeState) {
                case Stopped:
                case Disabled:
                    if (subFilter) {
                        q.getSq().put("enabled", "0");
                    } else {
                        q.setFilter("enabled", "0");
                        // The temp field is set only in top-level mode: "1" for states that need a
                        // connected node and "0" for Disconnected and Error.
                        q.setTempField("1");
                    }
                    break;
                case Connected:
                case Ready:
                case Patched:
                case Patching:
                case PatchQueued:
                case Synchronizing:
                case Running:
                    if (subFilter) {
                        q.getSq().put("enabled", "1");
                    } else {
                        q.setFilter("enabled", "1");
                        q.setTempField("1");
                    }
                    break;
                case Disconnected:
                case Error:
                    if (subFilter) {
                        q.getSq().put("enabled", "1");
                    } else {
                        q.setFilter("enabled", "1");
                        q.setTempField("0");
                    }
                    break;
                default:
                    break;
            }

            // The temp table holds the ids from getNodes. If no node matched, it holds the single
            // placeholder id that getNodes adds, so the query then finds nothing.
            if (nodeIds != null && nodeIds.size() > 0) {
                q.setTempTable((ArrayList<ETXID>) nodeIds);
            }
        }

        // A display function name, matched in any case, adds one role flag; the role filter below
        // may add to or override these flags.
        String function = q.getFilter("function");
        if (!StringUtils.isEmpty(function)) {
            if ("Proxy Manager".equalsIgnoreCase(function)) {
                q.setFilter("etxproxy", "1");
            } else if ("Authenticator".equalsIgnoreCase(function)) {
                q.setFilter("etxauth", "1");
            }
        }

        // Role codes are matched exactly and in upper case. "None" clears both role flags; the PM
        // codes also fix whether new sessions may be launched; an unknown code adds nothing.
        String nodeRole = q.getFilter("role");
        if (!StringUtils.isEmpty(nodeRole)) {
            switch (nodeRole) {
                case "None":
                    q.setFilter("etxauth", "0");
                    q.setFilter("etxproxy", "0");
                    break;
                case "AUTH":
                    q.setFilter("etxauth", "1");
                    break;
                case "PM_LAUNCH":
                    q.setFilter("etxproxy", "1");
                    q.setFilter("allowNewSession", "1");

                    break;
                case "PM_NO_LAUNCH":
                    q.setFilter("etxproxy", "1");
                    q.setFilter("allowNewSession", "0");

                    break;
                case "AUTH_PM_LAUNCH":
                    q.setFilter("etxauth", "1");
                    q.setFilter("etxproxy", "1");
                    q.setFilter("allowNewSession", "1");

                    break;
                case "AUTH_PM_NO_LAUNCH":
                    q.setFilter("etxauth", "1");
                    q.setFilter("etxproxy", "1");
                    q.setFilter("allowNewSession", "0");

                    break;
                default: break;
            }
        }
    }

    /**
     * Returns the ids of nodes in the given live state, taken from the TXPMService client list or,
     * for Running, Disconnected and Error, from all stored nodes. Returns null when the service
     * has no client list, when the state is null, or for Stopped and Disabled; otherwise it
     * returns a non-empty list.
     */
    public ArrayList<ETXID> getNodes(CoreConstants.NodeState nodeState) {
        ArrayList<ETXID> nodeIds = null;
        List<INodeClient> clients = TXPMService.getInstance().getClients();

        List<Node> allNodes = null;
        if (clients != null) {
            if (nodeState == null) {
                return null;
            }

            nodeIds = new ArrayList<>();

            switch (nodeState) {
                case Stopped:
                case Disabled:
                    return null;
                case Connected:
                    for (INodeClient client : clients) {
                        // Connected means the link is up but the node has not reached Ready.
                        if (client.isConnected() && !client.isReady()) {
                            nodeIds.add(client.getNode().getId());
                        }
                    }

                    break;

                case Ready:
                    for (INodeClient client : clients) {
                        // Ready excludes nodes whose substate is Patching or PatchQueued, so they
                        // show only under those states; a null substate counts as plain Ready.
                        if (client.isReady() &&
                            (client.getSubstate() == null ||
                             (!CoreConstants.NodeState.Patching.name().equalsIgnoreCase(client.getSubstate().name()) &&
                              !CoreConstants.NodeState.PatchQueued.name().equalsIgnoreCase(client.getSubstate().name())))) {
                            nodeIds.add(client.getNode().getId());
                        }
                    }

                    break;

                case Patched:
                case Patching:
                case PatchQueued:
                case Synchronizing:
                    for (INodeClient client : clients) {
                        // These states are substates of a connected node, matched by enum name
                        // ignoring case against the state that was asked for.
                        if (client.isConnected() &&
                            client.getSubstate() != null && nodeState.name().equalsIgnoreCase(client.getSubstate().name())) {
                            nodeIds.add(client.getNode().getId());
                        }
                    }

                    break;

                case Running:
                    // Running uses the stored node list, so a node counts only when it is enabled
                    // and TXPMService reports it connected; Disconnected and Error take enabled
                    // nodes that are not connected.
                    allNodes = _nodeMapper.getAllNodes();
                    if (allNodes != null) {
                        for (Node node : allNodes) {
                            boolean connected = TXPMService.getInstance().isConnected(node);
                            if (node.isEnabled() && connected) {
                                nodeIds.add(node.getId());
                            }
                        }
                    }

                    break;
                case Disconnected:
                case Error:
                    allNodes = _nodeMapper.getAllNodes();
                    if (allNodes != null) {
                        for (Node node : allNodes) {
                            boolean connected = TXPMService.getInstance().isConnected(node);
                            if (node.isEnabled() && !connected) {
                                nodeIds.add(node.getId());
                            }
                        }
                    }

                    break;
                default:
                    break;
            }

            if (nodeIds == null) {
                nodeIds = new ArrayList<>();
            }

            // No matching node: use a placeholder id so the filter matches nothing
            if (nodeIds.size() == 0) {
                nodeIds.add(CoreConstants.PSEUDO_INTERNAL_NULL_ID_FOR_REST);
            }
        }

        return nodeIds;
    }

    /**
     * Empty hook; subclasses may override it to add constant filters to a query.
     */
    protected void addConstants(Query q) {
    }

    /**
     * Only the Users grid needs localized role names, so other grid types get no temp map.
     */
    protected void populateRoleNamesFilter(Query query) {
        if (CoreConstants.GridProviderTypes.Users.name().equalsIgnoreCase(query.getType())) {
            populateTempMapForRoleNames(query);
        }
    }

    /**
     * Builds a map from role type name to its label in the query's language, falling back to the
     * site default locale, and stores it as the query's temp map. An unknown language code makes
     * CoreConstants.Locale.valueOf throw IllegalArgumentException, and a missing label key makes
     * getString throw MissingResourceException.
     */
    protected void populateTempMapForRoleNames(Query query) {
        HashMap<String, String> roleNames = new HashMap<String, String>();

        String lang = query.getLang();
        if (StringUtils.isEmpty(lang)) {
            lang = core.getSettings().getDefaultSiteLocale();
        }
        Locale locale = new Locale(CoreConstants.Locale.valueOf(lang).name());
        ResourceBundle resourceBundle = EtxCore.getResourceBundle(locale, CoreConstants.ResourceType.UI);

        roleNames.put(Role.Type.User.name(), resourceBundle.getString(Role.Type.User.name()));
        roleNames.put(Role.Type.AdminReadOnly.name(), resourceBundle.getString(Role.Type.AdminReadOnly.name()));
        roleNames.put(Role.Type.SessionManager.name(), resourceBundle.getString(Role.Type.SessionManager.name()));
        roleNames.put(Role.Type.TechnicalSupport.name(), resourceBundle.getString(Role.Type.TechnicalSupport.name()));
        roleNames.put(Role.Type.AdminFullAccess.name(), resourceBundle.getString(Role.Type.AdminFullAccess.name()));
        roleNames.put(Role.Type.BuiltinAdmin.name(), resourceBundle.getString(Role.Type.BuiltinAdmin.name()));

        query.setTempMap(roleNames);
    }

    /**
     * Status "2" in the "disabled" filter means locked accounts; it is replaced by a lockedAccount
     * filter so the disabled column is not compared with 2. Other values pass through.
     */
    protected void processAccountStatusFilter(Query query) {
        String status = query.getFilter("disabled");
        if ("2".equals(status)) {
            query.setFilter("lockedAccount", "true");
            query.removeFilter("disabled");
        }
    }

    /**
     * Only a caller with the plain user role is refused a search for template profiles; every
     * other role, and a query with no profileType, passes.
     */
    protected void canSearch(Query q) {
        if (q == null) {
            return;
        }
        String filterType = q.getFilter("profileType");

        if (ProfileTypes.Template.getValue().equalsIgnoreCase(filterType) && core.roles().currentRoleIsUser()) {
            throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.notAllowSearchTemplate.name());
        }
    }

    /**
     * Lets a plain user act only on their own id; other roles, and a null id, pass. With no extra
     * vars the refused id becomes the message argument.
     */
    protected void checkUserId(ETXID userId, ApiErrors error, Object... vars) {
        if (userId != null) {
            if (core.roles().currentRoleIsUser() && !SecurityContext.getCurrentUserId().equals(userId)) {
                if (vars == null || vars.length == 0) {
                    throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, error.name(), userId);
                } else {
                    throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, error.name(), vars);
                }
            }
        }
    }

    /**
     * Refuses any action aimed at the built-in admin id, whoever the caller is, with the same
     * message-argument fallback as checkUserId.
     */
    protected void checkBuitlinAccountId(ETXID userId, ApiErrors error, Object... vars) {
        if (CoreConstants.BUILTIN_ADMIN_USER_ID.equals(userId)) {
            if (vars == null || vars.length == 0) {
                throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, error.name(), userId);
            } else {
                throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, error.name(), vars);
            }
        }
    }

    /**
     * Same refusal as checkBuitlinAccountId, matched by login name through AuthBuiltinAccount.
     */
    protected void checkBuitlinAccountName(String login, ApiErrors error, Object... vars) {
        if (AuthBuiltinAccount.isEtxadminAccount(login)) {
            if (vars == null || vars.length == 0) {
                throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, error.name(), login);
            } else {
                throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, error.name(), vars);
            }
        }
    }

    /**
     * A null permission always passes, and so does a caller for whom no role is found; only a
     * found role that lacks the permission is refused.
     */
    protected void checkPermission(Permission permission, ApiErrors error, Object... vars) {
        if (permission != null) {
            Role r = core.roles().getCurrentUserRole();
            if (r != null && !r.hasPermission(permission)) {
                throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, error.name(), vars);
            }
        }
    }

    /**
     * True only when the id equals the current caller's id; null is never an owner.
     */
    protected boolean isOwner(ETXID userId) {
        if (userId != null) {
            if (SecurityContext.getCurrentUserId().equals(userId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null object gives 404. An empty List gives the NotFound error with status 204. Other
     * objects, including non-empty lists, pass.
     */
    protected void checkNotFound(Object object, ApiErrors error, Object... vars) {
        if (object == null) {
            throw ApiErrors.NotFound.throwBusinessWithHttpErrorCode(404, error.name(), vars);
        } else if (object != null && object instanceof List<?>) {
            List<?> result = (List<?>) object;
            if (result.size() == 0) {
                throw ApiErrors.NotFound.throwBusinessWithHttpErrorCode(204, error.name(), vars);
            }
        }
    }

    /**
     * Accepts 0 through 65535 inclusive; null means no port was given and passes.
     */
    protected void checkPort(Integer port) {
        if(port != null) {
            if(port < 0 || port > 65535) {
                throw ApiErrors.invalidPort.throwBusinessWithHttpError(400, port);
            }
        }
    }

    /**
     * Throws ProfileNotAvailable with 404 for a null profile; with no error key given,
     * notFoundProfile is used as the message.
     */
    protected void checkProfileAvaiable(Object object, ApiErrors error, Object... vars) {
        if (object == null) {
            if (error != null) {
                throw ApiErrors.ProfileNotAvailable.throwBusinessWithHttpErrorCode(404, error.name(),  vars);
            } else {
                throw ApiErrors.ProfileNotAvailable.throwBusinessWithHttpErrorCode(404, ApiErrors.notFoundProfile.name(),  vars);
            }
        }
    }

    protected void checkXAppType(XAppProfile profile, ApiErrors error) {
        // Type 1 is a template profile
        if(profile.getType() == Profile.TYPE_TEMPLATE) {
            throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, error.name(),  profile.getId());
        }
    }

    /**
     * Checks the given settings object for one permission; the profile id is the message argument
     * of the 403.
     */
    protected void checkUserSettingPermission(UserSettings settings, UserSettings.Permission permission, ApiErrors error, ETXID profileId) {
        if(!settings.isAllowed(permission)) {
            throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, error.name(), profileId);
        }
    }

    /**
     * A profile with no owner id passes; otherwise the caller must be its owner.
     */
    protected void checkXAppOwner(XAppProfile profile, ApiErrors error) {
        if(profile.getUserId() != null && !profile.getUserId().equals(SecurityContext.getCurrentUserId())) {
            throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, error.name(), profile.getUserId());
        }
    }

    /**
     * Returns true as soon as the caller's role holds any one of the permissions; an empty
     * argument list returns false.
     */
    protected boolean hasPermission(Permission ...permissions) {
        Role r = core.roles().getCurrentUserRole();
        for(Permission permission : permissions) {
            if(r.hasPermission(permission)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the profile as the current user may read it. If the read query finds nothing, a
     * plain load tells the cases apart: a missing profile gives 404, an existing but unreadable
     * one gives 403 with apiError. A null argument gives 404 before any lookup.
     */
    protected XAppProfile readAndCheckProfile(XAppProfile theProfile, ApiErrors apiError) {
        checkProfileAvaiable(theProfile, ApiErrors.notFoundProfile);

        XAppProfile profile = _xMapper.canReadProfile(SecurityContext.getCurrentUserId(), theProfile.getId());
        if (profile == null) {
            profile = _xMapper.getSimpleProfileById(theProfile.getId());
            checkProfileAvaiable(profile, ApiErrors.notFoundProfile, theProfile.getId());
            throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, apiError.name(), profile.getId());
        }

        return profile;
    }

    /**
     * ManageXApps holders may create any type. Others need the createProfile user setting, checked
     * first, and may not create templates, so a user without that setting gets
     * notAllowCreateProfile even for a template.
     */
    protected void canCreate(int profileType) {
        if (hasPermission(Permission.ManageXApps)) {
            return;
        }

        UserSettings settings = core.users().getUserSettings(SecurityContext.getCurrentUserId());

        if (!settings.isAllowed(UserSettings.Permission.createProfile)) {
            throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.notAllowCreateProfile.name());
        }

        // Type 1 is a template profile
        if (1 == profileType) {
            throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.notAllowCreateTemplate.name());
        }
    }

    /**
     * Holders of any profile read permission skip all checks; others must be able to read the
     * profile, may not read templates, and need the group view setting for group profiles. A null
     * profile passes.
     */
    protected void canRead(XAppProfile theProfile) {
        if (theProfile != null) {
            if (hasPermission(Permission.ManageXApps, Permission.ReadXApps, Permission.APIProfilesRead)) {
                return;
            }
            XAppProfile profile = readAndCheckProfile(theProfile, ApiErrors.notAllowReadProfileOthers);
            UserSettings settings = core.users().getUserSettings(SecurityContext.getCurrentUserId());

            checkXAppType(profile, ApiErrors.notAllowReadTemplate);

            if (profile.getGroupId() != null){
                checkUserSettingPermission(settings, UserSettings.Permission.viewGrouopProfile, ApiErrors.notAllowViewGroupProfile, profile.getId());
            }
        }
    }

    /**
     * Only the plain user role is checked further: a user must be able to read the profile and it
     * must not be a template. Other roles without the read permissions pass unchecked.
     */
    public void canLaunch(XAppProfile theProfile) {
        if (theProfile != null) {
            if (hasPermission(Permission.ManageXApps, Permission.ReadXApps, Permission.APIProfilesRead)) {
                return;
            }
            if (core.roles().currentRoleIsUser()) {
                XAppProfile profile = readAndCheckProfile(theProfile, ApiErrors.notAllowReadProfileOthers);
                checkXAppType(profile, ApiErrors.notAllowReadTemplate);
            }
        }
    }

    /**
     * Group profiles need the customizeGroupProfile setting; personal profiles need editProfile
     * and, when they have an owner, the caller as owner. The read check runs first, so a profile
     * the caller cannot see gives 403 or 404 before any setting is checked.
     */
    protected void canEdit(XAppProfile theProfile) {
        if (hasPermission(Permission.ManageXApps, Permission.APIProfilesUpdate)) {
            return;
        }
        XAppProfile profile = readAndCheckProfile(theProfile, ApiErrors.notAllowEditProfileOthers);
        checkXAppType(profile, ApiErrors.notAllowEditTemplate);
        UserSettings settings = core.users().getUserSettings(SecurityContext.getCurrentUserId());
        if (profile.getGroupId() != null){
            checkUserSettingPermission(settings, UserSettings.Permission.customizeGroupProfile, ApiErrors.notAllowCustomizeGroupProfile,  profile.getId());
        }else{
            checkUserSettingPermission(settings, UserSettings.Permission.editProfile, ApiErrors.notAllowEditProfile,  profile.getId());
            checkXAppOwner(profile, ApiErrors.notAllowEditProfileOthers);
        }
    }

    /**
     * Same rules as canEdit, using the duplicate settings and errors; settings are loaded before
     * the template check.
     */
    protected void canDuplicate(XAppProfile theProfile) {
        if (hasPermission(Permission.ManageXApps, Permission.APIProfilesUpdate)) {
            return;
        }
        XAppProfile profile = readAndCheckProfile(theProfile, ApiErrors.notAllowDuplicateProfileOthers);
        UserSettings settings = core.users().getUserSettings(SecurityContext.getCurrentUserId());
        checkXAppType(profile, ApiErrors.notAllowDuplicateTemplate);
        if (profile.getGroupId() != null){
            checkUserSettingPermission(settings, UserSettings.Permission.duplicateGroupProfile, ApiErrors.notAllowDuplicateGroupProfile, profile.getId());
        }else{
            checkUserSettingPermission(settings, UserSettings.Permission.duplicateProfile, ApiErrors.notAllowDuplicateProfile, profile.getId());
            checkXAppOwner(profile, ApiErrors.notAllowDuplicateProfileOthers);
        }
    }


    /**
     * Only update-level permission holders may distribute; everyone else gets 403, so theProfile
     * must not be null here.
     */
    protected void canDistribute(XAppProfile theProfile) {
        if (hasPermission(Permission.ManageXApps, Permission.APIProfilesUpdate)) {
            return;
        }
        throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.notAllowDistributeProfileOthers.name(), theProfile.getId());
    }

    /**
     * Also lets Unrestricted holders through. Otherwise the same read, template, group setting and
     * owner sequence as canEdit, using the delete settings.
     */
    protected void canRemove(XAppProfile theProfile) {
        if (hasPermission(Permission.Unrestricted, Permission.ManageXApps, Permission.APIProfilesDelete)) {
            return;
        }
        XAppProfile profile = readAndCheckProfile(theProfile, ApiErrors.notAllowDeleteProfileOthers);
        UserSettings settings = core.users().getUserSettings(SecurityContext.getCurrentUserId());

        checkXAppType(profile, ApiErrors.notAllowDeleteTemplate);

        if (profile.getGroupId() != null){
            checkUserSettingPermission(settings, UserSettings.Permission.deleteGrouopProfile, ApiErrors.notAllowDeleteGroupProfile, profile.getId());
        }else{
            checkUserSettingPermission(settings, UserSettings.Permission.deleteProfile, ApiErrors.notAllowDeleteProfile, profile.getId());
            checkXAppOwner(profile, ApiErrors.notAllowDeleteProfileOthers);
        }
    }

    /**
     * Needs XReassign first; the XApp attribute can then block reassignment, but only when it is
     * stored as "0", so a missing attribute allows it. theProfile must be non-null for the first
     * refusal to build its message.
     */
    protected void canReassign(XAppProfile theProfile) {
        if (!hasPermission(Permission.XReassign)) {
            throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.PermissionDenied.name(), theProfile.getId());
        }
        if (theProfile != null) {
            String value = getXAppAttr(theProfile.getXAppId(), Meta.AllowSessionReassignment.getId());
            if ("0".equalsIgnoreCase(value)) {
                throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.PermissionDenied.name(), theProfile.getId());
            }
        }
    }

    /**
     * Returns the value of the first row found for the XApp and attribute id. No row, an empty
     * value or any lookup failure gives null.
     */
    protected String getXAppAttr(ETXID xAppId, int attrId) {
        String attrValue = null;
        try {
            List<AttributeEntity> results = _attrMapper.selectXAppAttrByXAppId(xAppId, attrId);
            if (results != null && results.size() > 0) {
                attrValue = results.get(0).getValue();
            }

            if (!StringUtils.isEmpty(attrValue)) {
                return attrValue;
            }
            return null;
        } catch(Exception e) {
            attrValue = null;
        }
        return attrValue;
    }

    /**
     * Judges the target user, not the caller: true only for an existing user with the plain user
     * role whose settings allow customizing group profiles.
     */
    protected boolean allowLinkProfile(ETXID userId) {
        if(userId != null){
            User user = core.users().getUser(userId);
            if(user != null && user.getRole() != null && user.getRole().isUser()){
                UserSettings userSettings = core.users().getUserSettings(userId);
                if(userSettings != null && userSettings.isAllowed(UserSettings.Permission.customizeGroupProfile)){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A null object gives 400, with the given error key as message when one is supplied.
     */
    public void checkNotNullRequest(Object object, ApiErrors error, Object... vars) {
        if (object == null) {
            if (error != null) {
                throw ApiErrors.BadRequest.throwBusinessWithHttpErrorCode(400, error.name(), vars);
            } else {
                throw ApiErrors.BadRequest.throwBusinessWithHttpError(400);
            }
        }
    }

    /**
     * Throwing form: any rule broken raises its ApiError.
     */
    protected void validateUser(User user) {
        validateUser(user, false);
    }

    /**
     * Checks in a fixed order: login, full name, then for non-BuiltinAdmin roles email and role
     * existence, then BuiltinAdmin assignment, then locale. In silent mode the first failure is
     * returned as an ApiError instead of thrown; null means the user passed. A user with no role
     * skips the email and role checks.
     */
    protected ApiError validateUser(User user, boolean silent) {
        if (isInvalidLogin(user)) {
            if (silent) return new ApiError(ApiErrors.InvalidUserLogin, user.getLogin());
            throw ApiErrors.InvalidUserLogin.throwBusinessWithHttpError(400, user.getLogin());
        }

        if (isInvalidUsername(user)) {
            if (silent) return new ApiError(ApiErrors.InvalidUserFullname, user.getName());
            throw ApiErrors.InvalidUserFullname.throwBusinessWithHttpError(400, user.getName());
        }

        // Email is required only for users whose role is not BuiltinAdmin.
        if(user.getRole() != null && Role.Type.BuiltinAdmin != user.getRole().getType()) {
            if (isInvalidEmail(user)) {
                if (silent) return new ApiError(ApiErrors.InvalidUserEmail, user.getEmail());
                throw ApiErrors.InvalidUserEmail.throwBusinessWithHttpError(400, user.getEmail());
            }

            Role r = core.roles().getRole(user.getRole().getName());
            // In silent mode a missing role is returned here; otherwise checkNotFound raises 404.
            if (silent && r == null) return new ApiError(ApiErrors.notFoundRole, user.getRole().getName());
            checkNotFound(r, ApiErrors.notFoundRole, user.getRole().getName());
        }

        // A BuiltinAdmin role may stay only on the built-in admin id when throwing. In silent mode
        // this branch returns the error for any user with that role.
        if(user.getRole() != null && Role.Type.BuiltinAdmin == user.getRole().getType()) {
            if (silent) return new ApiError(ApiErrors.notAllowAssignBuildinAdminRoleToAnyUser, user.getLogin());
            if (!CoreConstants.BUILTIN_ADMIN_USER_ID.equals(user.getId()) )
                throw ApiErrors.notAllowAssignBuildinAdminRoleToAnyUser.throwBusinessWithHttpError(403, user.getLogin());
        }

        // The locale must name a CoreConstants.Locale constant exactly; an empty locale is
        // allowed.
        if (StringUtils.isNotEmpty(user.getLocale())) {
            try {
                CoreConstants.Locale.valueOf(user.getLocale());
            } catch (Exception ignore) {
                if (silent) return new ApiError(ApiErrors.InvalidLocale, user.getLocale());
                throw ApiErrors.InvalidLocale.throwBusinessWithHttpError(400, user.getLocale());
            }
        }

        return null;
    }

    /**
     * Rejects an empty name or one containing % * ; < = > ^ |, then duplicates. On create (roleId
     * null) any role with that name gives 409; on update, 409 only when the name belongs to a
     * different role, so keeping a role's own name passes.
     */
    protected void validateRoleName(String name, ETXID roleId) {
        if(isNotMatch(name, "^[^%*;<=>^|]*$")) {
            throw ApiErrors.InvalidRoleName.throwBusinessWithHttpError(400, name);
        }

        Role roleByName = _userGroupsMapper.getRoleByName(name);

        if(roleId == null && roleByName != null) {
            throw ApiErrors.DuplicateRoleName.throwBusinessWithHttpError(409, name);
        }

        if(roleId != null && roleByName != null && !roleByName.getId().equals(roleId)) {
            throw ApiErrors.DuplicateRoleName.throwBusinessWithHttpError(409, name);
        }
    }

    /**
     * Null-safe; a role counts as built-in only when it is the built-in admin role.
     */
    protected boolean isBuiltInRole(Role r) {
        if(r != null){
            return r.isBuiltinAdmin();
        }
        return false;
    }

    protected boolean isBuiltInUser(User u) {
        if(u != null){
            return isBuiltInRole(u.getRole());
        }
        return false;
    }

    /**
     * Invalid when empty or containing any of % * + , / ; < = > ^ |; for example "john.doe" passes
     * and "john+doe" fails.
     */
    protected boolean isInvalidLogin(User user){
        return StringUtils.isEmpty(user.getLogin()) || !user.getLogin().matches("^[^%*+,/;<=>^|]*$");
    }

    protected boolean isInvalidEmail(User user){
        return isInvalidEmail(user.getEmail());
    }

    protected boolean isInvalidEmail(String email){
        return StringUtils.isEmpty(email) || !email.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@(localhost|[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,}))$");
    }

    protected boolean isInvalidUsername(User user){
        // Same forbidden set as logins except the comma, so "Doe, John" is a valid full name.
        return StringUtils.isEmpty(user.getName()) || !user.getName().matches("^[^%*+/;<=>^|]*$");
    }

    /**
     * Empty strings count as not matching, so required-ness is part of every caller's check.
     */
    protected boolean isNotMatch(String str, String pattern){
        return StringUtils.isEmpty(str) || !str.matches(pattern);
    }

    /**
     * A null body always gives emptyJsonBody with 400; message does not affect the error.
     */
    public void validateRequestBody(Object object, String message) {
        if (object == null) {
            // Missing JSON body in request
            throw ApiErrors.emptyJsonBody.throwBusinessWithHttpError(400);
        }
    }

    /**
     * Asks the user service whether the current caller holds the setting; with no error key the
     * 403 is built from vars alone.
     */
    protected void checkUserSettingPermission(UserSettings.Permission permission, ApiErrors error, Object... vars){
        if(!core.users().hasUserSettingsPermission(SecurityContext.getCurrentUserId(), permission)){
            if(error != null){
                throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, error.name(),  vars);
            }else{
                throw ApiErrors.PermissionDenied.throwBusinessWithHttpError(403,  vars);
            }
        }
    }

    /**
     * Both limits apply only to the plain user role: key creation must be enabled in core
     * settings, and a null expiration, meaning a never-expiring key, needs its own setting.
     */
    protected void canCreateApiKey(Date expiration) {
        CoreSettings coreSettings = core.getSettings();
        if (!coreSettings.isAllowCreateApiKeys() && core.roles().currentRoleIsUser()) {
            throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.notAllowCreateAPIKeys.name());
        }
        if (expiration == null && !coreSettings.isAllowCreateNeverExpiringApiKeys() && core.roles().currentRoleIsUser()) {
            throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.notAllowCreateNeverExpiringAPIKeys.name());
        }
    }

    /**
     * Values equal ignoring case are left alone, so a change of case only never triggers the
     * replace; oldTarget must not be null.
     */
    protected void updateAllSessionsTarget(String oldTarget, String newTarget) {
        if (!oldTarget.equalsIgnoreCase(newTarget)) {
            _attrMapper.replaceCollectionValue(-1, oldTarget, newTarget);
        }
    }

    /**
     * Bounds are inclusive: with min 1 and max 10, 10 passes and 11 fails. When the attribute is
     * disabled, any value passes.
     */
    protected void checkValueRange(boolean enabled, int value, int min, int max, String attrName) {
        if (enabled) {
            if (value < min || value > max) {
                throw ApiErrors.InvalidValueRange.throwBusinessWithHttpError(400, min, max, attrName);
            }
        }
    }

    /**
     * Decides whether a role may load a grid type: dashboard grids need DashboardAccess, Roles
     * takes ManageRoles or SMAccess, RestToken takes SMAccess or DashboardAccess, and the other
     * listed types need SMAccess. A null argument or a type not listed returns false.
     */
    protected boolean hasPermission(CoreConstants.GridProviderTypes type, Role r) {
        if (r == null || type == null) {
            return false;
        }

        switch (type) {
            case Sessions:
                if (r.hasPermission(Permission.SMAccess)) {
                    return true;
                }

                break;
            case DashboardSessions:
                if (r.hasPermission(Permission.DashboardAccess)) {
                    return true;
                }

                break;
            case Profiles:
                if (r.hasPermission(Permission.SMAccess)) {
                    return true;
                }

                break;
            case DashboardProfiles:
                if (r.hasPermission(Permission.DashboardAccess)) {
                    return true;
                }

                break;
            case Packages:
                if (r.hasPermission(Permission.SMAccess)) {
                    return true;
                }

                break;
            case ProfileIcons:
                if (r.hasPermission(Permission.SMAccess)) {
                    return true;
                }

                break;
            case Nodes:
                if (r.hasPermission(Permission.SMAccess)) {
                    return true;
                }

                break;
            case TopUser:
                if (r.hasPermission(Permission.SMAccess)) {
                    return true;
                }

                break;
            case Users:
                if (r.hasPermission(Permission.SMAccess)) {
                    return true;
                }

                break;
            case Roles:
                if (r.hasPermission(Permission.ManageRoles) || r.hasPermission(Permission.SMAccess)) {
                    return true;
                }

                break;
            case Groups:
                if (r.hasPermission(Permission.SMAccess)) {
                    return true;
                }

                break;
            case AuditLog:
                if (r.hasPermission(Permission.SMAccess)) {
                    return true;
                }

                break;
            case Licenses:
                if (r.hasPermission(Permission.SMAccess)) {
                    return true;
                }

                break;
            case LinkedProfiles:
                if (r.hasPermission(Permission.SMAccess)) {
                    return true;
                }

                break;
            case LicenseConsumer:
                if (r.hasPermission(Permission.SMAccess)) {
                    return true;
                }

                break;
            case NodeGroups:
                if (r.hasPermission(Permission.SMAccess)) {
                    return true;
                }

                break;
            case RestToken:
                if (r.hasPermission(Permission.SMAccess) || r.hasPermission(Permission.DashboardAccess)) {
                    return true;
                }

                break;
            case Applications:
                if (r.hasPermission(Permission.SMAccess)) {
                    return true;
                }

                break;
            case ClusterServers:
                if (r.hasPermission(Permission.SMAccess)) {
                    return true;
                }

                break;
        }

        return false;
    }

    /**
     * A missing client type is an error only when the option is Any; an explicit Invalid type is
     * always 400; other combinations pass.
     */
    protected void checkClientType(CoreConstants.ClientType clientType, CoreConstants.ClientOptions clientOption) {
        if(clientType == null){
            if(clientOption == CoreConstants.ClientOptions.Any){
                throw ApiErrors.missingClientType.throwBusinessWithHttpError(400);
            }
        }else if(clientType == CoreConstants.ClientType.Invalid){
            throw ApiErrors.invalidClientType.throwBusinessWithHttpError(400);
        }
    }

    /**
     * Refuses only when every condition holds: settings were found, they deny REST access, the
     * caller has the plain user role, and the request comes neither from a browser user agent nor
     * the launcher. Browser and launcher requests therefore always pass.
     */
    protected void checkInternalACLsPermission(HttpServletRequest req) {
        UserSettings userSettings = core.users().getUserSettings(SecurityContext.getCurrentUserId());
        if(userSettings != null && !userSettings.isAccessRestApi() && core.roles().currentRoleIsUser() && CoreUtils.isNotBrowserUserAgent(req) && !CoreUtils.isEtxLauncher(req)) {
            throw ApiErrors.notAllowAccessRestApi.throwBusinessWithHttpError(403);
        }
    }

    /**
     * True when the active license provider is the master provider.
     */
    public boolean isMasterLicenseProvider() {
        LicenseProvider lp = LicenseProviderFactory.getInstance().getProvider();
        if(lp instanceof MasterLicenseProvider) {
            return true;
        }
        return false;
    }

    /**
     * Returns the provider cast for master-only calls; any other provider, or null, gives 400
     * notLicenseServer.
     */
    public  MasterLicenseProvider checkMasterLicenseProvider(LicenseProvider lp) {
        if (lp instanceof MasterLicenseProvider) {
            return (MasterLicenseProvider) lp;
        }
        throw ApiErrors.notLicenseServer.throwBusinessWithHttpError(400);
    }

    public void checkMasterLicenseProvider() {
        LicenseProvider lp = LicenseProviderFactory.getInstance().getProvider();
        if (!(lp instanceof MasterLicenseProvider)) {
            throw ApiErrors.notLicenseServer.throwBusinessWithHttpError(400);
        }
    }

    /**
     * Copies the stream to the file in 64 KiB chunks, replacing any existing content. Only the
     * output is closed here; the caller still owns and must close inputStream.
     */
    protected File saveToFile(InputStream inputStream, File file) throws IOException  {
        byte[] buffer = new byte[65536];
        try(OutputStream out = new FileOutputStream(file)) {
            int read = 0;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
        return file;
    }

    /**
     * Writes an optional header, taken from the first entity, then one row per entity, with
     * strings encoded in the platform default charset. Null or empty data leaves the file
     * untouched and returns it as given.
     */
    protected File saveToFile(List<? extends Entity> data, File file, boolean withHeader, String viewerType, String splitor) throws IOException {
        if (data != null && data.size() > 0) {
            try (OutputStream os = new FileOutputStream(file)) {
                if (withHeader) {
                    os.write(data.get(0).header(viewerType, splitor).getBytes());
                }
                for (Entity line : data) {
                    os.write(line.toRow(viewerType, splitor).getBytes());
                }
                os.flush();
            }
        }

        return file;
    }

    /**
     * Same rows as saveToFile, written into a single zip entry named zipEntry; null or empty data
     * writes nothing.
     */
    protected File saveToZipFile(List<? extends Entity> data, File file, String zipEntry, boolean withHeader, String viewerType, String splitor) throws IOException {
        if (data != null && data.size() > 0) {
            try (FileOutputStream fos = new FileOutputStream(file); ZipOutputStream os = new ZipOutputStream(fos);) {
                ZipEntry e = new ZipEntry(zipEntry);
                os.putNextEntry(e);
                if (withHeader) {
                    os.write(data.get(0).header(viewerType, splitor).getBytes());
                }
                for (Entity line : data) {
                    os.write(line.toRow(viewerType, splitor).getBytes());
                }
                CoreUtils.zipFile(file, null, true);
            }
        }

        return file;
    }

    /**
     * Creates the run folder when needed, then a uniquely named empty file in it;
     * File.createTempFile requires a prefix of at least three characters.
     */
    protected File createTempFile(String parentFolder, String subfolder, String prefix, String suffix) throws IOException {
        File folder = new File(ServerDir.getRunPath(parentFolder, subfolder));

        if (!folder.exists()) {
            folder.mkdirs();
        }
        return File.createTempFile(prefix, suffix, folder);
    }

    /**
     * Extracts the archive into a new sibling folder named by a 20-digit random numeric string and
     * returns that folder, so repeated calls on one archive do not overwrite each other.
     */
    public File unzipFile(String filename) throws IOException {
        File tmpFile = new File(filename);
        ZipFile zipFile = new ZipFile(tmpFile);
        Path unzipFolder = Path.of(tmpFile.getParent(), CoreUtils.generatingRandomNumericString(20));

        if (zipFile != null) {
            CoreUtils.unzipFile(zipFile, unzipFolder.toFile());
        }

        return unzipFolder.toFile();
    }

    /**
     * Values of zero or less count as unset and fall through to the next level. Example: xapp 0,
     * user 300, core 600 gives 300; all three 0 gives 0. The admin flag does not change the
     * result.
     */
    public int getTerminateSuspendedDelay(int coreSettingsDelay, int userSettingsDelay, int xappSettingsDelay, boolean admin) {
        // xapp settings take precedence
        if (xappSettingsDelay > 0) {
            return xappSettingsDelay;
        }

        // User settings take precedence over core settings
        if (userSettingsDelay > 0) {
            return userSettingsDelay;
        }

        return coreSettingsDelay;
    }

    /**
     * Returns the XApp delay only when TerminateSuspended is "1": for example a delay attribute of
     * "120" gives 120. A missing or non-numeric delay is logged and gives 0.
     */
    public int getXappTerminateSuspendedDelay(List<AttributeEntity> xappSettings) {
        try {
            AttributeEntity ts = CoreUtils.getAttribute(xappSettings, Meta.TerminateSuspended.name());
            if (ts == null || !"1".equals(ts.getValue())) {
                // Not enabled: no delay
                return 0;
            }

            AttributeEntity tsDelay = CoreUtils.getAttribute(xappSettings, Meta.TerminateSuspendedDelay.name());
            return Integer.valueOf(tsDelay.getValue());
        } catch (Exception e) {
            logger.error("error", e);
        }

        return 0;
    }

    /**
     * Returns the emails and logins of users in the comma-separated group ids, with LDAP
     * membership included. null means no restriction: empty input, a leading '-', or the all-users
     * group anywhere in the list. Ids that fail to parse or load are skipped.
     */
    protected Set<String> getUsersInGroups(String groupIds) {
        Set<String> result = null;
        if (StringUtils.isNotEmpty(groupIds)) {
            if (groupIds.startsWith("-")) {
                return null;
            }
            String [] groups = groupIds.split(",");
            if (groups != null) {
                result = new HashSet<>();
            }

            for (String g : groups) {
                try {
                    ETXID groupId = ETXID.fromString(g);
                    if (CoreConstants.ALL_USERS_GROUP_ID.equals(groupId)) {
                        // all users
                        return null;
                    }
                    List<SimpleUser> users = core.users().getUsersInGroupWithLdap(groupId, true, false);
                    for (SimpleUser u : users) {
                        result.add(u.getEmail());
                        result.add(u.getLogin());
                    }
                } catch (Exception ignore) {
                    // invalid group
                }
            }
        }

        return result;
    }

    /**
     * Publishes the event on each user's "/user/<login>" topic. Items may be ShareUser, User or
     * login strings; nulls and empty logins are skipped, and the first item of any other type ends
     * the loop, so later users get nothing.
     */
    protected void publishEventToUsers(List<?> users, CoreUserEvent event) {
        if (users != null && users.size() > 0) {
            String login = null;

            for (Object u : users) {
                if (u == null) {
                    continue;
                }

                if (u instanceof ShareUser) {
                    login = ((ShareUser) u).getLogin();
                } else if (u instanceof User) {
                    login = ((User) u).getLogin();
                } else if (u instanceof String) {
                    login = (String) u;
                } else {
                    // Invalid data
                    return;
                }

                if (StringUtils.isNotEmpty(login)) {
                    core.coreEventsService().publishEvent("/user/" + login, event);
                }
            }
        }
    }

    /**
     * Users without a login get neither the event nor the cluster notification. Each of type and
     * clusterNotification may be null, so one call can publish locally, notify the cluster, or
     * both.
     */
    protected void publishEventToUsers(List<User> users, EventType type, CoreConstants.ClusterNotification clusterNotification) {
        if (users != null && users.size() > 0) {
            for (User u : users) {
                if (u == null || !StringUtils.isNotEmpty(u.getLogin())) {
                    continue;
                }

                if (type != null) {
                    CoreUserEvent e = new CoreUserEvent(type, u.getId());
                    core.coreEventsService().publishEvent("/user/" + u.getLogin(), e);
                }

                if (clusterNotification != null) {
                    core.notifyCluster(clusterNotification, u.getId().toString());
                }
            }
        }
    }

    protected boolean isNewUser(ETXID userId) {
        return isNewUser(userId, false);
    }

    /**
     * The placeholder id for unregistered users is always new; null counts as new only when
     * nullForNew is true.
     */
    protected boolean isNewUser(ETXID userId, boolean nullForNew) {
        if (CoreConstants.PSEUDO_NEW_UNREGISTERED_USER_ID.equals(userId)) {
            return  true;
        }

        if (nullForNew && userId == null) {
            return true;
        }

        return false;
    }

    /**
     * Inline style attributes are rewritten into classes only when CSP is enabled and the
     * conversion setting is on; otherwise the HTML is returned unchanged.
     */
    public String convertStyleAttrsToClasses(String html) {
        String result;
        if (CoreSettings.isEnableCSP() && CoreSettings.isConvertStyleAttrsToClassesCSP()) {
            result = HtmlHelper.convertInlineStylesToClasses(html, "class", "aCPiySLydK2ybsQLC4o9");
        } else {
            result = html;
        }
        return result;
    }

    /**
     * Any disconnected cluster server gives 403; an empty server list passes.
     */
    public void checkClusterHealthy() {
        ArrayList<ClusterServer> clusterServers = ServerFactory.getInstance().getClusterServers();
        for (ClusterServer server : clusterServers) {
            if (!server.isConnected()) {
                throw ApiErrors.notAllClusterServerHealthy.throwBusinessWithHttpError(403);
            }
        }
    }

    /**
     * An empty member name passes; otherwise it must equal one cluster server's name exactly, case
     * included, or 400 is raised.
     */
    public void validateClusterMember(String member) {
        if(StringUtils.isEmpty(member)) return;
        ArrayList<ClusterServer> clusterServers = ServerFactory.getInstance().getClusterServers();
        boolean valid = false;
        for(ClusterServer server: clusterServers) {
            if(server.getName().equals(member)) {
                valid = true;
                break;
            }
        }
        if(!valid) {
            throw ApiErrors.invalidClusterMember.throwBusiness(400, member);
        }
    }
}
