/*
 * Serves the Swagger-documented version 2 license-server endpoints, where the siteId path segment
 * carries an encoded client description. Handlers that take that segment first run
 * validateLicenseClient on the raw string, then turn it into a LicenseClient with
 * LicenseClient.decodeHost, then delegate to the shared LicenseServerRestApi. Results go back
 * through restApi's response builders. Further endpoints report connected sites, usage statistics
 * and a plain-text usage history, and upload or fetch a site's allocation history.
 */
package com.weldero.connectivity.etx.rest.license;

import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.model.LicenseClient;
import com.weldero.connectivity.etx.core.model.Result;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.InputStream;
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

@Path("/v2/licenseServer")
@Api(position = 80, value = "/LicenseServer", tags = {"License Server"})
public class LicenseServerRestApiV2 {

	// Taken from the Guice injector when each resource instance is built. All handlers below share
	// it.
	LicenseServerRestApi restApi = GuiceInjector.get().getInstance(LicenseServerRestApi.class);

    /** Register with license server */
    @POST
    @Path("/{siteId}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 10, value = "$$registerForClientValue", notes = "", response = LicenseConsumerV2.class)
    public Response registerForClient(@PathParam("siteId") String licenseClientInfo) {
        // Validation runs on the raw path string before decodeHost, the same order used by the
        // unregister and allocate handlers.
        restApi.validateLicenseClient(licenseClientInfo);

        LicenseClient licenseClient = LicenseClient.decodeHost(licenseClientInfo);

        // The Result from register is discarded. The consumer record is looked up only after
        // register has run, and that record is what the caller receives.
        restApi.register(licenseClient, true);
        LicenseConsumerV2 licenseConsumer = restApi.getLicenseConsumerV2(licenseClient);

        return restApi.postCreateResponseV2(licenseConsumer);
    }

    /** Unregister from license server */
    @DELETE
    @Path("/{siteId}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 20, value = "$$unregisterSiteIdFromLicenseSerrverValue", notes = "")
    public Response unregisterForClient(@PathParam("siteId") String licenseClientInfo) {
        restApi.validateLicenseClient(licenseClientInfo);

        LicenseClient licenseClient = LicenseClient.decodeHost(licenseClientInfo);

        restApi.unregister(licenseClient, false);
        // Always answers with deleteResponseV2(0); nothing from unregister feeds the response.
        return restApi.deleteResponseV2(0);
    }

    /** Request a license allocation (dynamic or static number) */
	@POST
    @Path("/{siteId}/allocate/{number}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 20, value = "$$allocateSiteNumberValue", notes = "", response = LicenseConsumerV2.class)
    public Response allocate(@PathParam("siteId") String licenseClientInfo,
    		@ApiParam("Specify '0' for dynamic license allocation\nSpecify positive number for static license allocation")
    		@PathParam("number") String number) {
        restApi.validateLicenseClient(licenseClientInfo);

        LicenseClient licenseClient = LicenseClient.decodeHost(licenseClientInfo);

        // The count stays a string here, so parsing and range handling happen inside
        // restApi.allocate. Per the parameter doc, "0" requests dynamic allocation and a positive
        // number requests a static one.
        LicenseConsumerV2 result = restApi.allocate(licenseClient, number);
        return restApi.postCreateResponseV2(result);
    }

	/** Request a license allocation (dynamic or static number) */
	@POST
    @Path("/internals/{siteId}/allocate/{number}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 20, value = "$$allocateSiteNumberValue", notes = "", response = LicenseConsumerV2.class)
    public Response allocateInternal(@PathParam("siteId") String licenseClientInfo,
    		@ApiParam("Specify '0' for dynamic license allocation\nSpecify positive number for static license allocation")
    		@PathParam("number") String number) {
        // Same steps as allocate, exposed under the internals path.
        restApi.validateLicenseClient(licenseClientInfo);

        LicenseClient licenseClient = LicenseClient.decodeHost(licenseClientInfo);

        LicenseConsumerV2 result = restApi.allocate(licenseClient, number);
        return restApi.postCreateResponseV2(result);
    }

	/** Retrieve list of connected sites. */
	@GET
	@Path("/connectedsites")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get the list of connected sites", notes = "", response = LicenseConsumerV2.class)
	public Response licenses() {
		// Returns the consumer list unchanged through getResponseV2.
		List<LicenseConsumerV2> consumers = restApi.getLicenseConsumers();

		return restApi.getResponseV2(consumers);
	}

	/** Retrieve the summary of license usage. */
	@GET
	@Path("/stats")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Retrieve summarized information about license usage", notes = "", response = LicenseUsageSummaryV2.class)
	public Response getLicenseUsageSummary() {
		LicenseUsageSummaryV2 consumers = restApi.getLicenseUsageSummary();

		return restApi.getResponseV2(consumers);
	}

	/** Retrieve detailed license usage history as plain text. */
	@GET
	@Path("/usages")
	@ApiOperation(value = "$$licenseAllocFreeHistoryValue")
	@Produces(MediaType.TEXT_PLAIN)
	public InputStream getLicenseUsages(
			@QueryParam("where_site_id") @ApiParam(value = "", required = false) String siteId, 
			@QueryParam("where_node_id") @ApiParam(value = "", required = false) String nodeId,
			@QueryParam("where_user_id") @ApiParam(value = "", required = false) String userId,
			@QueryParam("where_from_date") @ApiParam(value = "yyyy-MM-dd HH:mm:ss", required = false) String from, 
			@QueryParam("where_to_date") @ApiParam(value = "yyyy-MM-dd HH:mm:ss", required = false) String to) {
		// Filters are forwarded as raw strings, with dates expected as yyyy-MM-dd HH:mm:ss per the
		// parameter docs. The call passes userId before nodeId and null in the fourth position, so
		// keep this order matched to getLicenseUsages' parameter list when editing.
		return restApi.getLicenseUsages(siteId, userId, nodeId, null, from, to);
	}

	/** Upload the zipped allocation history. */
	@POST
	@Path("/internals/{siteId}/uploadLicenseAllocHistory")
	@Consumes(value = MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	public Response uploadLicenseAllocHistory(@PathParam("siteId") String siteId,
			@FormDataParam("zipfile") InputStream inputStream,
			@FormDataParam("zipfile") FormDataContentDisposition zipFormDataContentDisposition) {

		// The zip stream is handed on unread. Only the Integer inside the returned Result goes
		// back to the caller, wrapped by postCreateResponseV2.
		Result<Integer> result = restApi.uploadLicenseAllocHistory(siteId, inputStream);
		return restApi.postCreateResponseV2(result.getResult());
	}

	/** Get the last uploaded allocation history record info. */
	@GET
	@Path("/internals/{siteId}/getLastUploadedLicenseAllocHistory")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getLastUploadedLicenseAllocHistory(@PathParam("siteId") String siteId) {

		// The last history record for the site is returned through postCreateResponseV2, the same
		// builder the upload uses.
		LicenseAllocHistoryV2 result = restApi.getLastUploadedLicenseAllocHistory(siteId);
		return restApi.postCreateResponseV2(result);
	}
}
