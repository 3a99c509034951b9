/*
 * Serves runtime package metadata, XML and hashes, plus zip downloads, over REST under
 * /v1/runtime. Each handler passes its path parameters unchanged to a shared RuntimeApi and
 * returns the result for JAX-RS to write as JSON, XML or a zip body. Only the two download
 * handlers inspect what comes back: they map a null stream to 404 and otherwise return the stream
 * as an attachment. The RuntimeApi reference is the only state, and nothing here validates the
 * parameters.
 */
package com.weldero.connectivity.etx.rest.runtime;

import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.model.RuntimeGuiItem;
import com.weldero.connectivity.etx.core.model.RuntimeItem;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.InputStream;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/v1/runtime")
@Api(value = "/runtime", tags = "Runtime API")
public class RuntimeApiV1 {

    /**
     * Resolved through the Guice injector when this resource object is constructed, so the
     * injector has to be configured before the first instance is created; every handler below goes
     * through this one reference.
     */
    RuntimeApi restApi = GuiceInjector.get().getInstance(RuntimeApi.class);

    @GET
    @Path("/package/{RuntimePackage}")
    @Produces("application/json")
    @ApiOperation(value = "Get runtime package data", notes = "RuntimePackage has a form e.g. etxc-10.5.0.1018", response = RuntimeItem.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 400, message = "Invalid package ID supplied"),
                    @ApiResponse(code = 404, message = "Package not found") }
    )
    public RuntimeItem getRuntimePackage(@PathParam("RuntimePackage") String package_id) {
        // The package id, e.g. etxc-10.5.0.1018, is forwarded as given, so any check on its form
        // is left to RuntimeApi.
        return restApi.getRuntimePackage(package_id);
    }

    @GET
    @Path("/available")
    @Produces( "application/json")
    @ApiOperation(value = "Get list of all available runtimes", notes = "", response = RuntimeGuiItem.class )
    public List<RuntimeGuiItem> getRuntimeGUIs() {
        return restApi.getRuntimeGUIs();
    }

    @GET
    @Path("/package/gui/{TargetVersion}")
    @Produces( "application/json")
    @ApiOperation(value = "Get runtime package data", notes = "TargetVersion has a form 11.0.1.2490", response = RuntimeGuiItem.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 400, message = "Invalid version supplied"),
                    @ApiResponse(code = 404, message = "No such runtime version found") }
    )
    public RuntimeGuiItem getRuntimePackageGUI(@PathParam("TargetVersion") String target_version) {
        return restApi.getRuntimePackageGUI(target_version);
    }

    @GET
    @Path("/available/{RuntimeType}")
    @Produces("application/json")
    @ApiOperation(value = "Get list of runtimes by type", notes = "RuntimeType can be 'all', 'proxy' or 'client'.", response = RuntimeItem.class)
    public List<String> getRuntimes(@PathParam("RuntimeType")String runtimeType) {
        // Type values other than all, proxy or client reach RuntimeApi unfiltered, so what they
        // return is decided there.
        return restApi.getRuntimes(runtimeType);
    }

    @GET
    @Path("/match/{RuntimeType}/{TargetVersion}")
    @Produces("application/json")
    @ApiOperation(value = "Return exact runtime item for matching proxy or client as well as its version", notes = "RuntimeType can be 'proxy' or 'client'.  Version follows format like '11.0.1.2491'.")
    public RuntimeItem getSpecificRuntime(@PathParam("RuntimeType")String runtimeType, @PathParam("TargetVersion") String targetVersion) {
        return restApi.getSpecificRuntime(runtimeType, targetVersion);
    }

    @GET
    @Path("/xml/{RuntimeType}/{TargetVersion}")
    @Produces("application/xml")
    @ApiOperation(value = "Return the raw runtime xml file bytes for either proxy or client and specific version", notes = "RuntimeType can be 'proxy' or 'client'.  Version follows format like '11.0.1.2491'.")
    public byte[] getSpecificRuntimeXml(@PathParam("RuntimeType")String runtimeType, @PathParam("TargetVersion") String targetVersion) {
        // The byte array becomes the response body exactly as RuntimeApi returns it, sent with the
        // application/xml type.
        return restApi.getSpecificRuntimeXml(runtimeType, targetVersion);
    }

    @GET
    @Path("/hash/{RuntimeType}/{TargetVersion}")
    @Produces("application/xml")
    @ApiOperation(value = "Return the XML mediate type runtime xml file bytes for either proxy or client and specific version", notes = "RuntimeType can be 'proxy' or 'client'.  Version follows format like '11.0.1.2491'.")
    public String getSpecificRuntimeXmlHash(@PathParam("RuntimeType")String runtimeType, @PathParam("TargetVersion") String targetVersion) {
        return restApi.getSpecificRuntimeXmlHash(runtimeType, targetVersion);
    }


    @GET
    @Path("/{RuntimePackage}/hash")
    @Produces("application/json")
    @ApiOperation(value = "Return the hash mapping for specified runtime RuntimePackage", notes = "RuntimePackage has a form e.g. etxc-10.5.0.1018")
    public String getPackageInfoHash(@PathParam("RuntimePackage") String package_id) {
        return restApi.getPackageInfoHash(package_id);
    }


    @GET
    @Path("/client/{Platform}")
    @Produces("application/x-zip-compressed")
    @ApiOperation(value = "Returns ZIP file bytes of the default runtime package for specific platform.", notes = "platform format 'windows-x64'")
    public Response downloadDefault(@PathParam("Platform") String platform) {
        // A null stream, from a rejected platform name or a missing zip, is answered with not
        // found.
        InputStream file = restApi.downloadDefault(platform);
        if (file == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // The stream is neither read nor closed here; JAX-RS writes it as the entity after this
        // method returns.
        Response.ResponseBuilder response = Response.ok(file);
        // The download is named after the platform string itself, so a request for windows-x64
        // yields a file named windows-x64.
        response.header("Content-Disposition", "attachment; filename=\"" + platform + "\"");
        return response.build();
    }

    /**
     * JAX-RS prefers templates with more literal characters, so a request for
     * /v1/runtime/available goes to getRuntimeGUIs rather than here, and /v1/runtime/package/hash
     * goes to getRuntimePackage rather than getPackageInfoHash.
     */
    @GET
    @Path("/{RuntimePackage}")
    @Produces("application/x-zip-compressed")
    @ApiOperation(value = "Returns ZIP file bytes of the specified RuntimePackage", notes = "RuntimePackage is the PackageId from (/available result RuntimeGUIItem object client_package_id or proxy_package_id field value). RuntimePackage has a form e.g. etxc-10.5.0.1018")
    public Response downloadPackage(@PathParam("RuntimePackage") String packageName) {

        InputStream file = restApi.downloadPackage(packageName);
        if (file == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        Response.ResponseBuilder response = Response.ok(file);
        // Quotes, backslashes, carriage returns and line feeds in the name become underscores, so
        // the name cannot end the quoted filename early or split the header; a package name a"b\c
        // is sent as filename "a_b_c".
        response.header("Content-Disposition", "attachment; filename=\"" + packageName.replaceAll("[\"\\\\\\r\\n]", "_") + "\"");
        return response.build();
    }

}
