/*
 * Pages and sorts in-memory lists of entities as a Query asks. getPage copies the slice starting
 * at the query offset, at most one page size long, and reports the full list size as the total.
 * sort reorders the list in place by the bean property that a SortConfig links to the query's sort
 * column, reading values through a BeanAccessor. Because sort changes the list itself, sorting
 * before paging yields pages in sorted order.
 */
package com.weldero.connectivity.etx.utils;

import com.weldero.connectivity.etx.core.model.Entity;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InMemoryPager {
  /**
   * Links a sort column name as it appears in a Query to the bean property read for sorting; names
   * are matched ignoring case.
   */
  public static class SortConfig {
    private String queryName;
    private String fieldName;

    public SortConfig(String queryName, String fieldName) {
      this.queryName = queryName;
      this.fieldName = fieldName;
    }

    public String getQueryName() {
      return queryName;
    }

    public String getFieldName() {
      return fieldName;
    }

  }

  public static <T extends Entity> QueryResult<T> getPage(Query q, List<T> data) {
    // A page size of zero means the whole list, and that size is written back into the query.
    if (q.getPageSize() == 0) {
      q.setPageSize(data.size());
    }
    final List<T> res = new ArrayList<>(q.getPageSize());
    // Example: 25 items, offset 20 and page size 10 give limit 25, items 20 to 24 and a total of
    // 25. An offset past the end gives an empty page, while a negative offset makes get throw.
    final int limit = Math.min(data.size(), q.getOffset() + q.getPageSize());
    for (int i = q.getOffset(); i < limit; i++) {
      res.add(data.get(i));
    }
    return new QueryResult<T>(data.size(), res);
  }

  public static <T extends Entity> void sort(List<InMemoryPager.SortConfig> cfg, final Query q,
          List<T> data) throws Exception {
    sort(null, cfg, q, data);
  }

  public static <T extends Entity> void sort(BeanAccessor extAccessor,
          List<InMemoryPager.SortConfig> cfg, final Query q, List<T> data) throws Exception {
    // Leaves data untouched when there is no config, no sort column, no data or no matching config
    // entry.
    if (cfg == null || cfg.size() == 0) {
      return;
    }
    if (q.getSortColumn() == null || q.getSortColumn().trim().length() == 0) {
      return;
    }
    if (data.size() == 0) {
      return;
    }

    final SortConfig current = findInConfig(cfg, q.getSortColumn());

    if (current == null) {
      return;
    }

    // Without an external accessor, one is built from the first element.
    final BeanAccessor accessor = extAccessor == null ? new BeanAccessor(data.get(0)) : extAccessor;

    // Null elements sort first in both directions. With sortAsString, values, null included,
    // become text through String.valueOf and compare ignoring case. Descending order swaps the
    // operands. Any read failure is rethrown unchecked and aborts the sort.
    Collections.sort(data, new Comparator<T>() {

      @Override
      public int compare(T o1, T o2) {
        if (o1 == null) {
          return o2 == null ? 0 : -1;
        }

        if (o2 == null) {
          return 1;
        }

        try {
          Comparable v1 = (Comparable) accessor.getProperty(o1, current.fieldName);
          Comparable v2 = (Comparable) accessor.getProperty(o2, current.fieldName);

          // Otherwise null values sort first in both directions, like null elements.
          if (!q.isSortAsString() && (v1 == null || v2 == null)) {
            return v1 == v2 ? 0 : (v1 == null ? -1 : 1);
          }

          int result = 0;
          if (q.isAscending()) {
            result = q.isSortAsString() ? String.valueOf(v1).compareToIgnoreCase(
                    String.valueOf(v2)) : v1.compareTo(v2);
          } else {
            result = q.isSortAsString() ? String.valueOf(v2).compareToIgnoreCase(
                    String.valueOf(v1)) : v2.compareTo(v1);
          }
          return result;

        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });

  }

  /**
   * The first entry whose query name equals the sort column, ignoring case, wins.
   */
  private static SortConfig findInConfig(List<InMemoryPager.SortConfig> cfg, String queryName) {
    for (SortConfig c : cfg) {
      if (queryName.equalsIgnoreCase(c.queryName)) {
        return c;
      }
    }

    return null;
  }

}
