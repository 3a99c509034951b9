/*
 * REST endpoints under /v1/packages for listing zip packages, reading one package, reading its
 * hash, and fetching launcher download URLs. Each call goes to a RuntimePackagesApi resolved from
 * the Guice injector when the resource is constructed. The JAX-RS-injected servlet request is used
 * only by the launcher endpoint, which derives a root URL with the "/etx/" suffix before asking
 * for the URLs. Every method except the launcher one returns the helper's result directly, without
 * a response wrapper.
 */
package com.weldero.connectivity.etx.rest.runtime;

import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.model.RuntimePackage;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/packages")
@Api(value="/packages", tags="ZIP Packages API")
public class RuntimePackagesApiV1 {

	RuntimePackagesApi restApi = GuiceInjector.get().getInstance(RuntimePackagesApi.class);

	/**
	 * Injected by JAX-RS for the current request; only the launcher endpoint reads it.
	 */
	@Context public HttpServletRequest httpRequest;
		
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="Return List of individual zip file packages available for "
			+ "both proxy and clients", notes="")
	public List<String> getPackageNames() {
	    return restApi.getPackageNames();
	}

	@GET
	@Path("/{ZipPackageName}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="Return ZIP file bytes for a specific zip file package name.", 
		notes="ZipPackageName has form based on version and platform for example "
			+ "'etxc-11.0.1.2490-windows-x64.zip'")
	public RuntimePackage getPackageInfo(@PathParam("ZipPackageName") String zippackagename) {
	    return restApi.getPackageInfo(zippackagename);
	}

	/**
	 * The path segment is named RuntimePackage but binds to the zip package name parameter.
	 */
	@GET
	@Path("/{RuntimePackage}/hash")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(
		value="Return the ZIP file hash string for specific zip file package name.", 
		notes="ZipPackageName has form based on version and platform for example "
			+ "'etxc-11.0.1.2490-windows-x64.zip'")
	public String getPackageInfoHash(@PathParam("RuntimePackage") String zippackagename) {
	    return restApi.getPackageInfoHash(zippackagename);
	}

	/**
	 * JAX-RS ranks templates with more literal characters first, so a request for
	 * /v1/packages/launcher reaches this method rather than the /{ZipPackageName} one.
	 */
	@GET
	@Path("/launcher")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="Fetch launcher download URLs.", notes="Fetch launcher download URLs.", response=LauncherUrls.class)
	public Response getPackagelauncherUrls() {
		String rootUrl = restApi.getRootURL(httpRequest, "/etx/");
		LauncherUrls launcherUrls = restApi.getPackagelauncherUrls(rootUrl);
        // Unlike the other endpoints here, this one is wrapped by the shared V2 response builder.
        return restApi.getResponseV2(launcherUrls);
	}

}
