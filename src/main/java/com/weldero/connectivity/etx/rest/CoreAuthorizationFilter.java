package com.weldero.connectivity.etx.rest;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.config.SecurityConfig;
import com.weldero.connectivity.etx.core.model.Role;

import io.swagger.core.filter.SwaggerSpecFilter;
import io.swagger.model.ApiDescription;
import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.properties.Property;

import java.util.List;
import java.util.Map;

/**
 * Controls which operations appear in the generated Swagger spec. Parameters and model properties
 * are never filtered out.
 */
public class CoreAuthorizationFilter implements SwaggerSpecFilter {

    /**
     * Builds a permission key of lower-cased method and path, so GET on "/v1/items" is checked as
     * "get:/v1/items". Access is granted if the role holds that key or the key is in the public
     * ACL.
     */
    public static boolean canAccess(Role r, String path, String action) {
        String url = action.toLowerCase() + ":" + path;
        if (CoreFactory.getInstance().roles().hasPermission(r, url))
            return true;
        if (SecurityConfig.PUBLIC_ACL.contains(url))
            return true;
        return false;
    }

    /**
     * checks is the API entry is allowed.
     *
     * @param operation       of the API
     * @param api             contains the meta-data about the API
     * @param params          of the HTTP request
     * @param cookies         of the HTTP request
     * @param headers         of the HTTP request
     *
     * @return
     *   <ul>
     *     <li>true if the API operation should be included in the swagger specification</li>
     *     <li>false otherwise</li>
     *   </ul>
     */
    @Override
    public boolean isOperationAllowed(Operation operation, ApiDescription api, Map <String, List <String>>
            params, Map <String, String> cookies, Map <String, List <String>> headers) {
        Role r = CoreFactory.getInstance().roles().getCurrentUserRole();
        // Both checks are computed. An operation is included only when the role may call it and
        // the version and hidden-URL rules also allow it.
        Boolean canAccess = canAccess(r, api.getPath(), api.getMethod());
        Boolean canShow = canShow(headers, api.getPath(), api.getMethod(), params);
        if (canAccess && canShow)
            return true;
        return false;
    }

    private Boolean canShow(Map <String, List <String>> headers, String path, String action,
                            Map <String, List <String>> params) {
        // The header map is case-sensitive, so "version" and "Version" are both tried before the
        // query parameter. Only the first value is used.
        List <String> versions = headers.get("version");
        if (versions == null)
            versions = headers.get("Version");
        if (versions == null && params != null)
            versions = params.get("version");
        if (versions != null && versions.size() > 0) {
            String version = versions.get(0);
            // This is a plain prefix match: version "v2" keeps only paths starting with "/v2".
            if (!path.startsWith("/" + version))
                return false;
        }
        String url = action.toLowerCase() + ":" + path;
        // Hidden and internal URLs are left out of the spec even when the role has permission for
        // them.
        if (SecurityConfig.HIDDEN_URLS.contains(url) || SecurityConfig.INTERNALS_ACL.contains(url))
            return false;
        return true;
    }

    /**
     * checks is the API parameter allowed.
     *
     * @param parameter       of the endpoint
     * @param operation       of the API
     * @param api             contains the meta-data about the API
     * @param params          of the HTTP request
     * @param cookies         of the HTTP request
     * @param headers         of the HTTP request
     *
     * @return
     *   <ul>
     *     <li>true if the API parameter should be included in the swagger specification</li>
     *     <li>false otherwise</li>
     *   </ul>
     */
    @Override
    public boolean isParamAllowed(Parameter parameter, Operation operation, ApiDescription api, Map <String,
            List <String>> params, Map <String, String> cookies, Map <String, List <String>> headers) {
        return true;
    }

    /**
     * checks is the API property allowed.
     *
     * @param model       of the entity
     * @param property        of the api
     * @param propertyName      name of the property
     *
     * @param params          of the HTTP request
     * @param cookies         of the HTTP request
     * @param headers         of the HTTP request
     *
     * @return
     *   <ul>
     *     <li>true if the API property should be included in the swagger specification</li>
     *     <li>false otherwise</li>
     *   </ul>
     */
    @Override
    public boolean isPropertyAllowed(Model model, Property property, String propertyName, Map <String,
            List <String>> params, Map <String, String> cookies, Map <String, List <String>> headers) {
        return true;
    }
}
