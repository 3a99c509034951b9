/*
 * Gives read access to logs. Server log files are listed and streamed straight from the server
 * logs directory, or zipped into a temporary file. Node logs and crash reports are fetched through
 * the core's node API after the node is looked up by host and port or by id. File names pass
 * checkFileName before any file is opened or requested, and a missing node or file is passed to
 * the not-found helpers instead of being returned. Statistics merge two JSON trees, and on a
 * shared key the core's values replace the server process's.
 */
package com.weldero.connectivity.etx.rest.log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.weldero.connectivity.etx.config.ServerDir;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.LogRecord;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.rest.FilterSupport;
import com.weldero.connectivity.etx.rest.RestApi;
import com.weldero.connectivity.etx.rest.RestApiErrors;
import com.weldero.connectivity.etx.security.AllowOnlyWith;
import com.weldero.connectivity.etx.server.ServerMainApi;
import com.weldero.connectivity.etx.utils.BeanUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.core.Response;

/**
 * Server and node logs, crash reports, the activity log and server statistics for LogApiV1 and
 * LogApiV2. Nodes are given by host and port (v1) or by id (v2).
 */
public class LogApi extends RestApi {

    /** Node folders, relative to the node's home directory, that hold log files and crash reports. */
    private static final String NODE_LOGS_FOLDER = "logs";
    private static final String NODE_CRASH_REPORTS_FOLDER = "crashreports";

    /**
     * Names of the regular files in the server logs directory, sorted.
     */
    @AllowOnlyWith(Permission.APILogsRead)
    public String[] getLogFiles() {
        // The isFile filter leaves out subdirectories. listFiles returns null when the directory
        // is missing or unreadable, and that case gives an empty array.
        File[] files = new File(ServerDir.getLogsPath()).listFiles(File::isFile);
        if (files == null) {
            return new String[0];
        }
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        // Sorted so the listing does not depend on the order the filesystem returns entries in,
        // e.g. "b.log" comes after "a.log".
        Arrays.sort(names);
        return names;
    }

    /**
     * The server log file as an attachment; only plain file names inside the logs directory.
     */
    @AllowOnlyWith(Permission.APILogsRead)
    public Response.ResponseBuilder getLogFileResponse(String fileName) {
        // The name is checked before it is joined to the logs path, so a name with a separator or
        // "." or ".." never builds a File.
        checkFileName(fileName);
        File file = new File(ServerDir.getLogsPath(), fileName);
        // isFile is false both for names that don't exist and for directories, and both go to the
        // not-found path.
        if (!file.isFile()) {
            throwNotFoundException(fileName);
        }
        // The builder is returned unbuilt, so the caller can add more to the response before
        // building it.
        return Response.ok(file).header("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
    }

    @AllowOnlyWith(Permission.APILogsRead)
    public Response getAllLogFilesAsZip() {
        try {
            // The archive is written to a temporary file first, so the response can stream a
            // finished zip.
            File zip = File.createTempFile("logs", ".zip");
            // try-with-resources closes the ZipOutputStream, which writes the zip's central
            // directory before the file is handed to the response.
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                // The entries reuse the sorted names from getLogFiles, so the zip holds the same
                // regular files as the listing, in the same order.
                for (String name : getLogFiles()) {
                    out.putNextEntry(new ZipEntry(name));
                    Files.copy(new File(ServerDir.getLogsPath(), name).toPath(), out);
                    out.closeEntry();
                }
            }
            return Response.ok(new TempFileInputStream(zip))
                    .header("Content-Disposition", "attachment; filename=\"logs.zip\"").build();
        } catch (IOException e) {
            throwInternalErrorException(e);
            return null;
        }
    }

    /**
     * Server statistics as a JSON string: the server process figures merged with the core's.
     */
    public Response getStats() {
        try {
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode stats = mapper.valueToTree(new ServerMainApi().getServerMainStats());
            // setAll replaces existing keys, so when both trees have a field of the same name, the
            // core's value is the one in the output.
            stats.setAll((ObjectNode) mapper.valueToTree(core.getServerStats()));
            return Response.ok(mapper.writeValueAsString(stats)).build();
        } catch (JsonProcessingException e) {
            throwInternalErrorException(e);
            return null;
        }
    }

    /**
     * Activity log entries between the given days (yyyy-MM-dd, both optional), at most maxResults
     * of them (25 when not given).
     */
    @AllowOnlyWith(Permission.APILogsRead)
    public List<LogRecordV2> getActivityLogData(String startDate, String endDate, Integer maxResults,
                                                String sortByField, String sortDirection) {
        try {
            // validateDateRange can reject the range by returning false, which gives the generic
            // bad-request text. It can also throw a DateTimeParseException for a badly formed
            // date, whose message becomes the error text.
            if (!validateDateRange(startDate, endDate)) {
                throwBadReqeustException(RestApiErrors.badRequest.getText());
            }
        } catch (DateTimeParseException e) {
            throwBadReqeustException(e.getMessage());
        }
        // A missing maxResults is passed on as 0, and createQuery receives offset 0 and the given
        // sort settings.
        Query query = FilterSupport.createQuery(0, maxResults == null ? 0 : maxResults, sortByField, sortDirection);
        // Each date filter is added only when given, so either end of the range can stay open.
        if (startDate != null) {
            query.setFilter("from_date", startDate);
        }
        if (endDate != null) {
            query.setFilter("to_date", endDate);
        }
        List<LogRecordV2> result = new ArrayList<>();
        for (LogRecord record : core.admin().getAuditLogRecords(query)) {
            LogRecordV2 recordV2 = new LogRecordV2();
            // The target bean comes first in this call, so values flow from the core LogRecord
            // into the REST view.
            BeanUtils.copyProperties(recordV2, record, true);
            result.add(recordV2);
        }
        return result;
    }

    @AllowOnlyWith(Permission.APILogsRead)
    public String[] getProxyLogFiles(String host, int port) {
        // The v1 form returns an array and the v2 form below returns the list from the node API as
        // is.
        return listNodeFiles(getNode(host, port), NODE_LOGS_FOLDER).toArray(new String[0]);
    }

    @AllowOnlyWith(Permission.APILogsRead)
    public List<String> getProxyLogFiles(String nodeId) {
        return listNodeFiles(getNode(nodeId), NODE_LOGS_FOLDER);
    }

    @AllowOnlyWith(Permission.APILogsRead)
    public InputStream getProxyLogFile(String host, int port, String fileName) {
        return getNodeFile(TXPMConstants.GET_TYPE_LOG, getNode(host, port), fileName);
    }

    @AllowOnlyWith(Permission.APILogsRead)
    public InputStream getProxyLogFile(String nodeId, String fileName) {
        return getNodeFile(TXPMConstants.GET_TYPE_LOG, getNode(nodeId), fileName);
    }

    @AllowOnlyWith(Permission.APILogsRead)
    public String[] getCrashReportFiles(String host, int port) {
        return listNodeFiles(getNode(host, port), NODE_CRASH_REPORTS_FOLDER).toArray(new String[0]);
    }

    @AllowOnlyWith(Permission.APILogsRead)
    public List<String> getCrashReportFiles(String nodeId) {
        return listNodeFiles(getNode(nodeId), NODE_CRASH_REPORTS_FOLDER);
    }

    @AllowOnlyWith(Permission.APILogsRead)
    public InputStream getCrashReportFile(String host, int port, String fileName) {
        return getNodeFile(TXPMConstants.GET_TYPE_CRASHREPORT, getNode(host, port), fileName);
    }

    @AllowOnlyWith(Permission.APILogsRead)
    public InputStream getCrashReportFile(String nodeId, String fileName) {
        return getNodeFile(TXPMConstants.GET_TYPE_CRASHREPORT, getNode(nodeId), fileName);
    }

    private Node getNode(String host, int port) {
        Node node = core.nodes().getNode(host, port);
        checkNotFound(node, ApiErrors.notFoundNode, host + ":" + port);
        return node;
    }

    private Node getNode(String nodeId) {
        // The text id is converted by toETXID before the lookup. The original text is what the
        // not-found error reports.
        Node node = core.nodes().getNode(toETXID(nodeId, "Node id"));
        checkNotFound(node, ApiErrors.notFoundNode, nodeId);
        return node;
    }

    private List<String> listNodeFiles(Node node, String folder) {
        return core.getCoreNodesApi().getFileList(node, folder, "", false);
    }

    private InputStream getNodeFile(byte type, Node node, String fileName) {
        // The name is checked before any request goes to the node, so a rejected name never leaves
        // the server.
        checkFileName(fileName);
        InputStream file = core.getCoreNodesApi().getFileFromNode(type, node, fileName);
        // A null stream from the node API is passed to the not-found helper, with the requested
        // name.
        if (file == null) {
            throwNotFoundException(fileName);
        }
        return file;
    }

    /**
     * Only a plain file name is accepted, so no request reaches outside the logs folder.
     */
    private void checkFileName(String fileName) {
        // Both separator styles are rejected on every platform, and so are "." and ".." when they
        // stand alone. "../app.log" fails on "/", while "app.log" and "..log" pass.
        if (fileName == null || fileName.isEmpty() || fileName.contains("/") || fileName.contains("\\")
                || fileName.equals("..") || fileName.equals(".")) {
            throwBadReqeustException(RestApiErrors.badRequest.getText());
        }
    }
}
