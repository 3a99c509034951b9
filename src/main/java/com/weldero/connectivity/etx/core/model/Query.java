/*
 * Gathers what a grid statement needs in one mutable, serializable object: paging and sort
 * settings, plus filter maps split by value type. Each typed setter goes through put, so passing
 * null deletes the key rather than storing a null, while list filters only accumulate. The maps
 * are created with the object and never replaced, so their getters never return null, and changes
 * made through a returned map reach the query itself. The temporary fields start out null.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid query handed to the mappers: paging, sorting and the filter maps by value type
 * (q text, sq text sub-filters, iq integers, dq dates, lq ids, lsq id sub-filters, lstq lists),
 * plus temporary data some statements join against.
 */
public class Query implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String lang;
    private int offset;
    private int pageSize;
    private int firstN;
    private String sortColumn;
    /**
     * Sorting defaults to ascending; only setAscending(false) reverses it.
     */
    private boolean ascending = true;
    private boolean sortAsString;
    private boolean totalCount;
    private boolean includeSummary;
    private boolean allowFutureToDatetime;
    private Date currentDatetime;

    /**
     * The filter maps start empty rather than null, so callers may add keys through the getters
     * without checks.
     */
    private Map<String, String> q = new HashMap<>();
    private Map<String, Object> sq = new HashMap<>();
    private Map<String, Integer> iq = new HashMap<>();
    private Map<String, Date> dq = new HashMap<>();
    private Map<String, ETXID> lq = new HashMap<>();
    private Map<String, ETXID> lsq = new HashMap<>();
    private Map<String, List<Object>> lstq = new HashMap<>();

    /**
     * Unlike the filter maps, these start null and are set only through their setters.
     */
    private List<?> tempTable;
    private Map<String, String> tempMap;
    private String tempField;
    private String extraQueryStringParam1;

    public Query() {
    }

    /** A query for pages of pageSize rows (0 for all). */
    public Query(int pageSize) {
        // The other fields keep their defaults: offset 0, ascending sort and empty filters.
        this.pageSize = pageSize;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /** 0 means all rows. */
    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /** A null page size means all rows. */
    public void setPageSize(Integer pageSize) {
        // Unboxing a null Integer would throw, so null is mapped to 0, the all-rows value.
        // setPageSize(25) and setPageSize(Integer.valueOf(25)) end up the same.
        this.pageSize = pageSize == null ? 0 : pageSize;
    }

    public int getFirstN() {
        return firstN;
    }

    public void setFirstN(int firstN) {
        this.firstN = firstN;
    }

    public String getSortColumn() {
        return sortColumn;
    }

    public void setSortColumn(String sortColumn) {
        this.sortColumn = sortColumn;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public boolean isSortAsString() {
        return sortAsString;
    }

    public void setSortAsString(boolean sortAsString) {
        this.sortAsString = sortAsString;
    }

    public boolean isTotalCount() {
        return totalCount;
    }

    public void setTotalCount(boolean totalCount) {
        this.totalCount = totalCount;
    }

    public boolean isIncludeSummary() {
        return includeSummary;
    }

    public void setIncludeSummary(boolean includeSummary) {
        this.includeSummary = includeSummary;
    }

    public boolean isAllowFutureToDatetime() {
        return allowFutureToDatetime;
    }

    public void setAllowFutureToDatetime(boolean allowFutureToDatetime) {
        this.allowFutureToDatetime = allowFutureToDatetime;
    }

    /** The time the query counts as now; the current time unless one was set. */
    public Date getCurrentDatetime() {
        // An unset time is not stored, so each call builds a new Date, and two calls can differ by
        // the time that passed between them. Set a value to pin it.
        return currentDatetime != null ? currentDatetime : new Date();
    }

    public void setCurrentDatetime(Date currentDatetime) {
        this.currentDatetime = currentDatetime;
    }

    public Map<String, String> getQ() {
        return q;
    }

    public Map<String, Object> getSq() {
        return sq;
    }

    public Map<String, Integer> getIq() {
        return iq;
    }

    public Map<String, Date> getDq() {
        return dq;
    }

    public Map<String, ETXID> getLq() {
        return lq;
    }

    public Map<String, ETXID> getLsq() {
        return lsq;
    }

    public Map<String, List<Object>> getLstq() {
        return lstq;
    }

    public String getFilter(String name) {
        return q.get(name);
    }

    /** A null value removes the filter. */
    public void setFilter(String name, String value) {
        // Through put, setFilter("state", null) deletes the key, and getFilter then returns null
        // just as for a key never set.
        put(q, name, value);
    }

    /** Sets value, or defaultValue when value is empty. */
    public void setFilter(String name, String value, String defaultValue) {
        // Only null or "" fall back to the default; a blank " " is kept as it is. For example,
        // setFilter("state", "", "all") stores "all", and setFilter("state", null, null) removes
        // the filter.
        setFilter(name, value == null || value.isEmpty() ? defaultValue : value);
    }

    public void removeFilter(String name) {
        q.remove(name);
    }

    public void setIntegerFilter(String name, Integer value) {
        put(iq, name, value);
    }

    public Date getDateFilter(String name) {
        return dq.get(name);
    }

    public void setDateFilter(String name, Date value) {
        put(dq, name, value);
    }

    public void setETXUUIDFilter(String name, ETXID value) {
        put(lq, name, value);
    }

    public void setETXUUIDSubFilter(String name, ETXID value) {
        put(lsq, name, value);
    }

    /** Adds value to the list filter name. */
    public void setListFilter(String name, Object value) {
        // Values are appended to a list created on first use, so adding "a" then "b" gives ["a",
        // "b"]. A null value is added as an element rather than removing anything, and a list can
        // be cleared only through getLstq().
        lstq.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    public List<?> getTempTable() {
        return tempTable;
    }

    public void setTempTable(List<?> tempTable) {
        this.tempTable = tempTable;
    }

    public Map<String, String> getTempMap() {
        return tempMap;
    }

    public void setTempMap(Map<String, String> tempMap) {
        this.tempMap = tempMap;
    }

    public String getTempField() {
        return tempField;
    }

    public void setTempField(String tempField) {
        this.tempField = tempField;
    }

    public String getExtraQueryStringParam1() {
        return extraQueryStringParam1;
    }

    public void setExtraQueryStringParam1(String extraQueryStringParam1) {
        this.extraQueryStringParam1 = extraQueryStringParam1;
    }

    /**
     * Keeps the maps free of null values: null removes the key, and any other value replaces the
     * previous one for that name.
     */
    private static <V> void put(Map<String, V> map, String name, V value) {
        if (value == null) {
            map.remove(name);
        } else {
            map.put(name, value);
        }
    }
}
