/*
 * Checks the version filters that CoreObsoleteRuntimes parses from a comma-separated list. A range
 * "low-high" excludes a bound unless "+" follows it, and "*" leaves a side open. Wildcard patterns
 * compare part by part, a null list gives a default filter, and a reversed range is dropped while
 * the other entries are kept. obsolete reports whether any filter matches.
 */
package com.weldero.connectivity.etx.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoreObsoleteRuntimesTest {

  /**
   * Returns true at the first matching filter. A list with no filters gives false.
   */
  private static boolean obsolete(String list, String version) {
    for (IVersionNumberFilter filter : new CoreObsoleteRuntimes(list)) {
      if (filter.isMatch(version)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void rangeBoundsAreInclusiveOnlyWithPlus() {
    String list = "10.0+-11.0";
    assertTrue(obsolete(list, "10.0"));
    assertTrue(obsolete(list, "10.5.2.100"));
    assertFalse(obsolete(list, "11.0"));
    assertFalse(obsolete(list, "9.9"));
    assertTrue(obsolete("10.0-11.0+", "11.0"));
    assertFalse(obsolete("10.0-11.0+", "10.0"));
  }

  @Test
  public void starBoundsAreOpenEnded() {
    assertTrue(obsolete("*-12.0", "0.1"));
    assertTrue(obsolete("12.0+-*", "99.0"));
    assertFalse(obsolete("12.0+-*", "11.9"));
  }

  @Test
  public void wildcardsMatchPartByPart() {
    assertTrue(obsolete("12.*.3", "12.7.3.55"));
    assertFalse(obsolete("12.*.3", "12.7.4"));
    // The null list still yields a filter that matches 11.0.0.9999 but not 11.0.1.
    assertTrue(obsolete(null, "11.0.0.9999"));
    assertFalse(obsolete(null, "11.0.1"));
  }

  @Test
  public void reversedRangeIsSkippedAndTheRestKept() {
    CoreObsoleteRuntimes runtimes = new CoreObsoleteRuntimes("11.0-10.0,12.*");
    assertEquals(1, runtimes.getObsoleteRuntimeFilterList().size());
    assertTrue(obsolete("11.0-10.0,12.*", "12.1"));
    assertFalse(obsolete("11.0-10.0,12.*", "10.5"));
  }

  @Test
  public void wildcardComparesTheFirstDifferingFixedPart() {
    // The result is 1 when the pattern's fixed part is higher (2 vs 1), -1 when lower (2 vs 3),
    // and 0 when it is equal (2 vs 2.9.9).
    VersionNumberWildCardFilter filter = VersionNumberWildCardFilter.toWildCardMatcher("2.*");
    assertEquals(1, filter.compareTo(VersionNumber.toVersion("1.5")));
    assertEquals(-1, filter.compareTo(VersionNumber.toVersion("3.0")));
    assertEquals(0, filter.compareTo(VersionNumber.toVersion("2.9.9")));
  }
}
