/*
 * Serves runtime management over REST under /v2/runtime: listing runtimes, reading and setting the
 * default, installing from an uploaded zip, reading one runtime, enabling or disabling it, and
 * deleting it. Each handler delegates to one RuntimeApi instance and converts core RuntimeGuiItem
 * objects with toRuntimeGuiItemV2. It then wraps the result with one of that object's response
 * builders (getResponseV2, putResponseV2, deleteResponseV2 or the static postCreateResponseV2).
 * Only the default-runtime lookup also asks the core directly, through CoreFactory, for the
 * default version before matching it against the runtime list.
 */
package com.weldero.connectivity.etx.rest.runtime;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.api.EtxApi;
import com.weldero.connectivity.etx.core.model.RuntimeGuiItem;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("/v2/runtime")
@Api(position=85, value = "/Runtimes", tags="Runtimes")
public class RuntimeApiV2 {

	/**
	 * Resolved from the Guice injector when the resource object is constructed. Every endpoint of
	 * that instance shares it for core access, item conversion and response building.
	 */
	private RuntimeApi restGuiApi = GuiceInjector.get().getInstance(RuntimeApi.class);
	
	@GET
    @Produces(APPLICATION_JSON)
	@ApiOperation(position=10, value="Retrieve a list of Runtimes", notes="",response=RuntimeGuiItemV2.class)
	public Response getRuntimePackagesListV2() {
    	//Get info from core
    	List<RuntimeGuiItem> runtimes = restGuiApi.getRuntimeGUIs();
    	//Convert to API response entity
		List<RuntimeGuiItemV2> result = new ArrayList<RuntimeGuiItemV2>();
    	// A null list from the core still yields an empty JSON list rather than an error.
    	if (runtimes != null) {
	    	for (RuntimeGuiItem runtimeGuiItem : runtimes) {
		        result.add(restGuiApi.toRuntimeGuiItemV2(runtimeGuiItem));
	    	}
    	}
        return restGuiApi.getResponseV2(result);
	}

	@GET
	@Path("/default")
    @Produces(APPLICATION_JSON)
	@ApiOperation(position=20, value="Retrieve the current default Runtime", notes="", response=RuntimeGuiItemV2.class)
	public Response getDefaultRuntimeV2() {

		EtxApi core = CoreFactory.getInstance();
		String default_runtime_version = "undefined";
		
		//Loop just to have one retry in case default runtime has been recently removed,
		// since it may take time to get update information from the runtimes list
		for (int i = 0; i < 2; i++) {
			// Re-read on each pass, so the second attempt sees a default that changed after the
			// first list lookup failed to match.
			default_runtime_version = core.runtime().getDefaultRuntime();
			// An empty default version means none is configured. This is reported as not found
			// before the list is fetched.
			if (default_runtime_version.isEmpty())
				restGuiApi.throwNotFoundException("There is no default Runtime defined!");

			List<RuntimeGuiItem> entity = restGuiApi.getRuntimeGUIs();

			for (RuntimeGuiItem curItem : entity) {
				// Case-insensitive match, so a default stored as "ABC" matches an item whose
				// version is "abc".
				if (curItem.getRuntime_version().compareToIgnoreCase(default_runtime_version) == 0) {
			        RuntimeGuiItemV2 runtimeGuiItemV2 = restGuiApi.toRuntimeGuiItemV2(curItem);
			        return restGuiApi.putResponseV2(runtimeGuiItemV2);
				}
			}
		}

		//No default runtime identified! (runtime most likely has been deleted)
		restGuiApi.throwNotFoundException("The default Runtime Package " + default_runtime_version + " has been recently removed.");
		// Reached only if throwNotFoundException returns normally. A return statement is still
		// required for the method to compile.
		return null;

	}

	@POST
	@Path("/default/{runtime_version}")
    @Produces(APPLICATION_JSON)
	@ApiOperation(position=30, value="Make a Runtime default", notes="", response=RuntimeGuiItemV2.class)
	public Response setDefaultRuntimeV2(@PathParam("runtime_version") @ApiParam(required=true)String runtime_version) {

		// A null item from setDefaultRuntime makes the endpoint return null instead of a converted
		// body.
		RuntimeGuiItem runtimeGuiItem = restGuiApi.setDefaultRuntime(runtime_version);
        if (runtimeGuiItem == null)
            return null;

        //Convert to V2
        RuntimeGuiItemV2 runtimeGuiItemV2 = restGuiApi.toRuntimeGuiItemV2(runtimeGuiItem);
        return restGuiApi.putResponseV2(runtimeGuiItemV2);
	}

	@POST
	@Path("/add")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(APPLICATION_JSON)
	@ApiOperation(position=40, value="Install a new Runtime", notes="", response=RuntimeGuiItem.class)
	public Response installRuntime(@FormDataParam("zipfile") InputStream inputStream,
	        @FormDataParam("zipfile") FormDataContentDisposition zipFormDataContentDisposition,	        
	        @ApiParam(required=false) @QueryParam("makeDefault") Boolean makeDefaultRuntime) {
		
		// makeDefaultRuntime is a boxed Boolean and is null when the query parameter is omitted;
		// it is passed on unchanged. The content-disposition parameter is not read here.
		RuntimeGuiItem rtGuiItem = restGuiApi.installRuntime(inputStream, makeDefaultRuntime);
        return RuntimeApi.postCreateResponseV2(rtGuiItem);

	}
	
	@GET
	@Path("/{runtime_version}")
    @Produces(APPLICATION_JSON)
	@ApiOperation(position=50, value="Retrieve information about a Runtime", notes="",response=RuntimeGuiItemV2.class)
	public Response getSpecificRuntimeV2(@PathParam("runtime_version") @ApiParam(required=true)String runtime_version) {

		RuntimeGuiItem rtGuiItem = restGuiApi.getRuntimePackageGUI(runtime_version);
		
		//There is no Runtime with that name!
		if (rtGuiItem == null) {
			restGuiApi.throwNotFoundException("The Runtime " + runtime_version + " does not exist!");
			return null;
		}

        //Return runtimeGuiItem
        RuntimeGuiItemV2 runtimeGuiItemV2 = restGuiApi.toRuntimeGuiItemV2(rtGuiItem);
        return restGuiApi.putResponseV2(runtimeGuiItemV2);

	}

	@POST
	@Path("/{runtime_version}")
    @Produces(APPLICATION_JSON)
	@ApiOperation(position=60, value="Change whether or not a Runtime is active", notes="", response=RuntimeGuiItemV2.class)
	public Response enableOrDisableRuntimeV2(
			@PathParam("runtime_version") @ApiParam(required=true)String runtime_version,  
			@ApiParam(allowableValues="enable,disable", required=true) @QueryParam("state") String changeState
	) {

		// changeState is passed on as received; the "enable,disable" values exist only in the API
		// documentation. The item is then re-read by the version that came back from the change
		// call, so the response reflects the stored state after the change.
		RuntimeGuiItem rtGuiItem = restGuiApi.enableOrDisableRuntime(runtime_version, changeState);

        //Get updated runtime information
        rtGuiItem = restGuiApi.getRuntimePackageGUI(rtGuiItem.getRuntime_version());

        //return updated Runtime GUI Item
        RuntimeGuiItemV2 runtimeGuiItemV2 = restGuiApi.toRuntimeGuiItemV2(rtGuiItem);
        return restGuiApi.putResponseV2(runtimeGuiItemV2);

	}

	@DELETE
	@Path("/{runtime_version}")
    @Produces(APPLICATION_JSON)
	@ApiOperation(position=70, value="Delete a Runtime", notes="")
	public Response deleteRuntimePackage(@PathParam("runtime_version") @ApiParam(required=true)String runtime_version) {

		restGuiApi.removeRuntime(runtime_version);

		// The count passed to the response builder is fixed at 1 whatever removeRuntime did.
		return restGuiApi.deleteResponseV2(1);
	}
	
}
