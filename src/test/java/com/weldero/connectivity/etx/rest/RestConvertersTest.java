/*
 * Unit tests of the REST layer's conversions, run without a server. They cover how FilterSupport
 * builds a paged query and screens sort columns, and how ObjectConverter maps a Role to
 * RoleDetailV2 and back.
 */
package com.weldero.connectivity.etx.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.PermissionStatus;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.rest.ugm.PermissionV2;
import com.weldero.connectivity.etx.rest.ugm.RoleDetailV2;

public class RestConvertersTest {

  @Test
  public void queryTakesOnlyPlainSortColumnsAndDefaultsThePageSize() {
    // The arguments (50, 0, ...) give offset 50 and page size 25, so a page size of 0 falls back
    // to the default of 25.
    Query query = FilterSupport.createQuery(50, 0, "u.login_name", "desc");
    assertEquals(50, query.getOffset());
    assertEquals(25, query.getPageSize());
    assertEquals("u.login_name", query.getSortColumn());
    assertFalse(query.isAscending());

    // A sort column with spaces and a semicolon becomes null and is not passed on. sanitize also
    // rejects a three-part name and a name that starts with a digit, while the two-part
    // "u.login_name" above is kept.
    Query injected = FilterSupport.createQuery(0, 10, "name; drop table users", "asc");
    assertNull(injected.getSortColumn());
    assertNull(FilterSupport.sanitize("a.b.c"));
    assertNull(FilterSupport.sanitize("1x"));
  }

  @Test
  public void roleDetailListsEveryActivePermissionByName() {
    Role role = new Role(null, "Operators", new Role.IPermission[] {
        new Role.PermissionEntity(Permission.ManageNode.name(), true),
        new Role.PermissionEntity(Permission.APILogsRead.name(), false) });

    // The result lists every active permission, not just the two in the role. Only ManageNode is
    // enabled; APILogsRead, stored as not granted, shows as disabled like any permission that is
    // absent.
    List<PermissionV2> perms = ObjectConverter.toRoleDetailV2(role).getPermissions();

    assertEquals(Permission.getActivePermissions().size(), perms.size());
    List<String> names = new ArrayList<>();
    for (PermissionV2 p : perms) {
      names.add(p.getName());
      boolean enabled = p.getName().equals(Permission.ManageNode.name());
      assertEquals(p.getName(), enabled ? PermissionStatus.enabled : PermissionStatus.disabled, p.getStatus());
    }
    List<String> sorted = new ArrayList<>(names);
    // sort(null) uses natural String order, so the check requires the names to come out already
    // sorted.
    sorted.sort(null);
    assertEquals(sorted, names);
  }

  @Test
  public void roleFromRequestKeepsEnabledPermissionsAndRefusesUnknownOnes() {
    RoleDetailV2 request = new RoleDetailV2();
    request.setName("Operators");
    // A null status counts as granted: XShadow with no status ends up in the role, and ManageUsers
    // marked disabled does not.
    request.setPermissions(Arrays.asList(permission("ManageNode", PermissionStatus.enabled),
        permission("ManageUsers", PermissionStatus.disabled), permission("XShadow", null)));

    Role role = ObjectConverter.toRole(new Role(), request, false);
    assertTrue(role.hasExactPermission(Permission.ManageNode));
    assertTrue(role.hasExactPermission(Permission.XShadow));
    assertFalse(role.hasExactPermission(Permission.ManageUsers));

    // An unknown name is refused with an IllegalArgumentException whose message parses back to
    // unknownRolePermission, which maps to HTTP 400.
    request.setPermissions(Arrays.asList(permission("NoSuchPermission", PermissionStatus.enabled)));
    try {
      ObjectConverter.toRole(new Role(), request, false);
      fail("an unknown permission must be refused");
    } catch (IllegalArgumentException e) {
      assertEquals(ApiErrors.unknownRolePermission, ApiErrors.parse(e.getMessage()));
      assertEquals(400, ApiErrors.unknownRolePermission.getHttpStatus());
    }
  }

  private static PermissionV2 permission(String name, PermissionStatus status) {
    PermissionV2 p = new PermissionV2();
    p.setName(name);
    p.setStatus(status);
    return p;
  }
}
