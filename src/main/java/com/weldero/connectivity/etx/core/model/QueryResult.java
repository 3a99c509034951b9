/*
 * Carries one page of rows together with the count of all matches, which can be larger than the
 * page. The summary map is created only on the first addSummary call, so getSummary stays null
 * when no counts were added.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One page of grid rows with the total count of matching rows and optional per-state counts.
 */
public class QueryResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private int totalCount;
    /**
     * The two-argument constructor stores the given list as it is, so passing null there replaces
     * this empty default.
     */
    private List<T> data = new ArrayList<>();
    private Map<String, Integer> summary;

    public QueryResult() {
    }

    public QueryResult(int totalCount, List<T> data) {
        this.totalCount = totalCount;
        this.data = data;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public Map<String, Integer> getSummary() {
        return summary;
    }

    public void setSummary(Map<String, Integer> summary) {
        this.summary = summary;
    }

    /** Adds count to the summary entry of key. */
    public void addSummary(String key, int count) {
        if (summary == null) {
            summary = new LinkedHashMap<>();
        }
        // merge sums counts for a repeated key: addSummary("running", 2) followed by
        // addSummary("running", 3) gives 5. LinkedHashMap keeps keys in the order they were first
        // added.
        summary.merge(key, count, Integer::sum);
    }
}
