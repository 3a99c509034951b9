/*
 * Serves the version 1 license-server endpoints, keyed by host name, for registering,
 * unregistering, updating usage and reading licenses. Each handler builds a structured
 * LicenseClient from the optional query or form fields when a selector field is present. Otherwise
 * it hands only the raw host string to the matching overload on the shared LicenseServerRestApi.
 * Update and read responses are reshaped into a HostLicenseV1, V2 or V3 bean, picked from
 * coreVersion or the host string's format, so older callers get the shape they expect.
 */
package com.weldero.connectivity.etx.rest.license;

import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.licensing.impl.HostLicense;
import com.weldero.connectivity.etx.core.licensing.impl.transport.Result;
import com.weldero.connectivity.etx.core.model.CoreConstants.LicenseRequestType;
import com.weldero.connectivity.etx.core.model.LicenseClient;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.utils.BeanUtils;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/v1/licenseServer")
public class LicenseServerRestApiV1 {
    private static Logger logger = LoggerFactory.getLogger(LicenseServerRestApiV1.class);

    /**
     * Resolved from the Guice injector when each instance is built, and every handler delegates
     * its work to it.
     */
    LicenseServerRestApi restApi = GuiceInjector.get().getInstance(LicenseServerRestApi.class);

    @POST
    @Path("/{hostname}")
    @Produces(MediaType.APPLICATION_JSON)
    public Result register(@PathParam("hostname") String host, @QueryParam("home") String home, @QueryParam("siteId") String siteId, @QueryParam("nameInCluster") String nameInCluster, @QueryParam("coreVersion") String coreVersion, @QueryParam("clusterHosts") String clusterHosts) {
        Result result = null;
        // Any non-null siteId, even an empty string, takes the structured LicenseClient path. Only
        // an absent siteId falls back to the host-only overload.
        if (siteId != null) {
            LicenseClient licenseClient = new LicenseClient();
            licenseClient.setHost(host);
            // A non-empty home replaces the path host set just above. For example, path host "a"
            // with home "b" registers host "b". An empty or missing home keeps "a".
            if (StringUtils.isNotEmpty(home)) {
                licenseClient.setHost(home);
            }
            licenseClient.setSiteId(siteId);
            licenseClient.setNameInCluster(nameInCluster);
            licenseClient.setCoreVersion(coreVersion);
            licenseClient.setClusterHosts(clusterHosts);
            licenseClient.setRequestType(LicenseRequestType.register.name());
            result = restApi.register(licenseClient, false);
        } else {
            result = restApi.register(host, false);
        }
        return result;
    }

    @DELETE
    @Path("/{hostname}")
    @Produces(MediaType.APPLICATION_JSON)
    public Result unregister(@PathParam("hostname") String host, @QueryParam("siteId") String siteId, @QueryParam("nameInCluster") String nameInCluster) {
        Result result = null;
        // As in register, the structured path is chosen by siteId being non-null. No home override
        // applies here, so the path host is always used.
        if (siteId != null) {
            LicenseClient licenseClient = new LicenseClient();
            licenseClient.setHost(host);
            licenseClient.setSiteId(siteId);
            licenseClient.setNameInCluster(nameInCluster);
            licenseClient.setRequestType(LicenseRequestType.register.name());

            result = restApi.unregister(licenseClient, true);
        } else {
            result = restApi.unregister(host, true);
        }
        return result;
    }

    @PUT
    @Path("/{hostname}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response update(@PathParam("hostname") String host, @FormParam("usage") int usage, @FormParam("home") String home, @FormParam("siteId") String siteId, @FormParam("nameInCluster") String nameInCluster, @FormParam("coreVersion") String coreVersion, @FormParam("clusterHosts") String clusterHosts, @FormParam("heartbeat") String heartbeat) {
        HostLicense hostLicense = null;
        // Unlike register and unregister, the selector here is home rather than siteId.
        // validateLicenseClient runs only on this branch, before home is used as the client's
        // host.
        if (home != null) {
            restApi.validateLicenseClient(home);
            LicenseClient licenseClient = new LicenseClient();
            licenseClient.setHost(home);
            licenseClient.setSiteId(siteId);
            licenseClient.setNameInCluster(nameInCluster);
            licenseClient.setCoreVersion(coreVersion);
            licenseClient.setClusterHosts(clusterHosts);
            // Boolean.valueOf yields true only for "true", in any letter case. A missing or other
            // heartbeat value records the request as updateUsage.
            licenseClient.setRequestType(Boolean.valueOf(heartbeat) ? LicenseRequestType.heartBeat.name() : LicenseRequestType.updateUsage.name());
            hostLicense = restApi.update(licenseClient, usage);
        } else {
            hostLicense = restApi.update(host, usage);
        }


        // The response shape is chosen from the path host and coreVersion, not from home. A
        // request routed through home still gets its shape from the original path segment.
        return getRespnse(host, coreVersion, hostLicense);
    }

    /**
     * Evaluates whichHostLicense at most twice with the same inputs. It passes a fresh
     * version-specific bean and the fetched hostLicense to BeanUtils.copyProperties. All three
     * shapes are sent through putResponseV2.
     */
    private Response getRespnse(String host, String coreVersion, HostLicense hostLicense) {
        if (whichHostLicense(host, coreVersion) == 3) {
            HostLicenseV3 res = new HostLicenseV3();
            BeanUtils.copyProperties(res, hostLicense);
            return restApi.putResponseV2(res);
        } else if (whichHostLicense(host, coreVersion) == 2) {
            HostLicenseV2 res = new HostLicenseV2();
            BeanUtils.copyProperties(res, hostLicense);
            return restApi.putResponseV2(res);
        } else {
            HostLicenseV1 res = new HostLicenseV1();
            BeanUtils.copyProperties(res, hostLicense);
            return restApi.putResponseV2(res);
        }
    }

    /**
     * Returns 3 when coreVersion is at least 12.0.5, and 2 when it is at least 12.0.1 but below
     * 12.0.5, as ordered by VersionNumber.compareTo. For example, "12.0.3" passes the 12.0.1 check
     * and fails the 12.0.5 check, so it gives 2. If coreVersion is empty or below 12.0.1, a host
     * containing "&" after its first character gives 2. So "h&x" gives 2 because indexOf is 1,
     * while "&x" gives 1 because indexOf is 0. Anything else gives 1.
     */
    private int whichHostLicense(String host, String coreVersion) {
        if (!StringUtils.isEmpty(coreVersion)
                && VersionNumber.toVersion("12.0.1").compareTo(VersionNumber.toVersion(coreVersion)) <= 0) {
            if (VersionNumber.toVersion("12.0.5").compareTo(VersionNumber.toVersion(coreVersion)) <= 0) {
                return 3;
            } else {
                return 2;
            }
        } else if (!StringUtils.isEmpty(host) && host.indexOf("&") > 0) {
            return 2;
        } else {
            return 1;
        }
    }
    @GET
    @Path("/{hostname}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response license(@PathParam("hostname") String host, @QueryParam("home") String home, @QueryParam("siteId") String siteId, @QueryParam("nameInCluster") String nameInCluster, @QueryParam("coreVersion") String coreVersion, @QueryParam("clusterHosts") String clusterHosts) {
        // Follows the same home-versus-host selection as update, tagging the structured request as
        // getUsage.
        HostLicense hostLicense = null;
        if (home != null) {
            restApi.validateLicenseClient(home);
            LicenseClient licenseClient = new LicenseClient();
            licenseClient.setHost(home);
            licenseClient.setSiteId(siteId);
            licenseClient.setNameInCluster(nameInCluster);
            licenseClient.setCoreVersion(coreVersion);
            licenseClient.setClusterHosts(clusterHosts);
            licenseClient.setRequestType(LicenseRequestType.getUsage.name());
            hostLicense = restApi.getLicense(licenseClient);
        } else {
            hostLicense = restApi.getLicense(host);
        }


        return getRespnse(host, coreVersion, hostLicense);
    }

    /**
     * Lists every host license without the V1/V2/V3 reshaping and sends it through getResponseV2
     * rather than putResponseV2.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response licenses() {
        List<HostLicense> licenses = restApi.getLicenses();

        return restApi.getResponseV2(licenses);
    }

}
