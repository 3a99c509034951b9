/*
 * Walks a Swagger model and, for query parameters named where_role or where_permission, replaces
 * their allowed-value list with names read at call time. All other parameters are left untouched.
 */
package com.weldero.connectivity.etx.rest.providers;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.api.EtxApi;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Role;

import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.QueryParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the allowed values of the query parameters whose choices come from site data: role names
 * for where_role and permission names for where_permission.
 */
public class SwaggerHelper {

    public static void applySwaggerDynamicParameters(Swagger swagger) {
        // A null model, or one without paths, is left as it is.
        if (swagger == null || swagger.getPaths() == null) {
            return;
        }
        for (Path path : swagger.getPaths().values()) {
            for (Operation operation : path.getOperations()) {
                // Operations with no parameter list are skipped rather than failing.
                if (operation.getParameters() != null) {
                    for (Parameter parameter : operation.getParameters()) {
                        applyDynamicParameters(parameter);
                    }
                }
            }
        }
    }

    public static void applyDynamicParameters(Parameter parameter) {
        // Only query parameters get an enum, so a path or header parameter with the same name is
        // ignored.
        if (!(parameter instanceof QueryParameter)) {
            return;
        }
        List<String> values = new ArrayList<>();
        if ("where_role".equals(parameter.getName())) {
            EtxApi core = CoreFactory.getInstance();
            // Without a core instance the parameter's existing enum is kept, not emptied.
            if (core == null) {
                return;
            }
            // Role names are added in the order getRoles returns them; for roles A and B the enum
            // becomes [A, B]. The list is built fresh on each call, so calling again replaces the
            // values rather than appending to them.
            for (Role role : core.roles().getRoles(false)) {
                values.add(role.getName());
            }
        } else if ("where_permission".equals(parameter.getName())) {
            for (Permission permission : Permission.getActivePermissions()) {
                values.add(permission.name());
            }
        } else {
            return;
        }
        ((QueryParameter) parameter).setEnum(values);
    }
}
