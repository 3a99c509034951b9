/*
 * Serves audit log records to callers holding the APILogsRead permission. getLog turns the paging
 * and sorting arguments into a Query, lets FilterSupport add filters taken from the request, and
 * hands the query to the core admin API. The filter names come from a list that is built on first
 * use and kept for the life of the instance.
 */
package com.weldero.connectivity.etx.rest.audit;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.model.LogRecord;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.rest.FilterSupport;
import com.weldero.connectivity.etx.rest.RestApi;
import com.weldero.connectivity.etx.security.AllowOnlyWith;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class AuditRestApi extends RestApi {

    private List<FilterSupport.FilterField> filters;

    @AllowOnlyWith(value = Permission.APILogsRead)
    public List<LogRecord> getLog(int start, int count, String order, String direction, HttpServletRequest request) {
        Query query = FilterSupport.createQuery(start, count, order, direction);
        // Only the fields from getFilters are passed to FilterSupport, so these are the names the
        // request can filter on; they match the ones listed in AuditRestApiV1's operation notes.
        FilterSupport.setFilters(query, request, getFilters());
        return CoreFactory.getInstance().admin().getAuditLogRecords(query);
    }

    private List<FilterSupport.FilterField> getFilters() {
        if (filters == null) {
            filters = new ArrayList<>();
            filters.add(new FilterSupport.FilterField("from_date"));
            filters.add(new FilterSupport.FilterField("to_date"));
            filters.add(new FilterSupport.FilterField("messageId"));
            filters.add(new FilterSupport.FilterField("userName"));
            filters.add(new FilterSupport.FilterField("nodeName"));
            filters.add(new FilterSupport.FilterField("type"));
            filters.add(new FilterSupport.FilterField("ip"));
            filters.add(new FilterSupport.FilterField("displayNumber"));
            filters.add(new FilterSupport.FilterField("sessionId"));
            filters.add(new FilterSupport.FilterField("objectType"));
            filters.add(new FilterSupport.FilterField("objectId"));
        }
        return filters;
    }
}
