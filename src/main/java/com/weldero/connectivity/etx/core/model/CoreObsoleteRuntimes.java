/*
 * Parses a comma-separated list of runtime version filters into range filters, wildcard filters,
 * and a combined list. A null or empty input falls back to the built-in default pattern. Entries
 * that contain a dash become min-max ranges and all others become wildcard patterns; any entry
 * whose factory throws IllegalArgumentException is dropped. The getter and the iterators hand out
 * the lists that the constructor built.
 */
package com.weldero.connectivity.etx.core.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("CanBeFinal")
public class CoreObsoleteRuntimes implements Iterable<IVersionNumberFilter> {

    /**
     * Filled only at the end of the constructor, so every range filter comes before every wildcard
     * filter, whatever the input order.
     */
    protected List<IVersionNumberFilter> completeFilterList = new ArrayList<IVersionNumberFilter>();
    protected List<VersionNumberMinMaxFilter> minMaxFiltersList = new ArrayList<VersionNumberMinMaxFilter>();
    protected List<VersionNumberWildCardFilter> wildCardFilterList = new ArrayList<VersionNumberWildCardFilter>();

    private static final String internal_defaultObsoleteList = "11.0.0.*";

    public CoreObsoleteRuntimes(String obsolete_strings) {
        if (obsolete_strings == null || obsolete_strings.length() == 0) {
                obsolete_strings = internal_defaultObsoleteList;
        }
        String[] obsolete_filters = obsolete_strings.split(",");
        for(String obsolete_filter : obsolete_filters) {
            // Only the first dash splits the entry; everything after it, including any further
            // dashes, becomes the max text.
            int dashPos = obsolete_filter.indexOf("-");
            if (dashPos != -1 ) {
                String min = obsolete_filter.substring(0, dashPos);
                // A plus sign anywhere in a bound marks it inclusive, and all plus signs are
                // stripped, so "10.1+-10.5" gives min 10.1 inclusive and max 10.5 exclusive.
                boolean min_inclusive = min.contains("+");
                min = min.replace("+", "");
                String max = obsolete_filter.substring(dashPos+1);
                boolean max_inclusive = max.contains("+");
                max = max.replace("+", "");
                try {
                    VersionNumberMinMaxFilter thisminmaxfilter = VersionNumberMinMaxFilter.toMinMax(min, min_inclusive, max, max_inclusive);
                    minMaxFiltersList.add(thisminmaxfilter);
                } catch (IllegalArgumentException e) {
                    // invalid range filters are skipped
                }
            } else {
                // An entry with no dash is a wildcard pattern, and a rejected pattern is dropped
                // the same way.
                try {
                    VersionNumberWildCardFilter thiswildfilter = VersionNumberWildCardFilter.toWildCardMatcher(obsolete_filter);
                    wildCardFilterList.add(thiswildfilter);
                } catch (IllegalArgumentException e) {
                }
            }
        }
        completeFilterList.addAll(minMaxFiltersList);
        completeFilterList.addAll(wildCardFilterList);
    }

    public List<IVersionNumberFilter> getObsoleteRuntimeFilterList() {
        return completeFilterList;
    }


    public Iterator<IVersionNumberFilter> iterator() {
        return completeFilterList.iterator();
    }

    public Iterator<VersionNumberWildCardFilter> iteratorWildCard() {
        return wildCardFilterList.iterator();
    }

    public Iterator<VersionNumberMinMaxFilter> iteratorMinMax() {
        return minMaxFiltersList.iterator();
    }

}
