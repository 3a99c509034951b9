/*
 * Builds a paged, optionally sorted Query from request values and copies named request parameters
 * into it as filters. Sort columns pass only if sanitize matches them against an identifier
 * pattern, so the column name never holds arbitrary text.
 */
package com.weldero.connectivity.etx.rest;

import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.utils.PatternFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class FilterSupport {
    /**
     * One identifier, optionally followed by a dot and a second one: "t.name" matches, "name desc"
     * and "1abc" do not.
     */
    private static final String SQL_IDENTIFIER = "[a-zA-Z_]{1}\\w*(\\.?[a-zA-Z_]{1}\\w*)?";

    public static class FilterField {
        private String name;

        public FilterField(String name) {
            this.name = name;
        }
    }

    public static Query createQuery(int start, int count, String order, String direction) {
        Query query = new Query();
        query.setOffset(start);
        // A count of 0 becomes a page size of 25; other values, negative ones included, are kept.
        if (0 == count)
            count = 25;
        query.setPageSize(count);

        String orderName = sanitize(order);
        if (orderName != null) {
            // sanitize returns order itself when it matches, so this stores the checked value.
            query.setSortColumn(order);
            // Any direction other than "DESC", ignoring case, including null, sorts ascending.
            query.setAscending(!"DESC".equalsIgnoreCase(direction));
        }
        return query;
    }

    public static void setFilters(Query query, HttpServletRequest source, List<FilterField> fields) {
        for (FilterField field : fields) {
            String value = source.getParameter(field.name);
            // Absent parameters add no filter, while an empty value is still set.
            if (value != null) {
                query.setFilter(field.name, value);
            }
        }
    }

    public static String sanitize(String val) {
        return null == val || !PatternFactory.get(SQL_IDENTIFIER).matcher(val).matches() ? null : val;
    }
}
