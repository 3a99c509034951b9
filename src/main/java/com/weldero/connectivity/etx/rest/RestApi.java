/*
 * Shared base for the REST resource classes, built on the core API it extends. It checks the
 * current user's role permissions against the thread's SecurityContext. It turns raw request
 * strings into ETXIDs, JSON values and dates, and it turns failures into WebResourceException with
 * an HTTP status and an ErrorData body, whose text mostly comes from RestApiErrors. Responses are
 * built straight from the entity or, when field filters are given, from JSON written by an
 * ObjectMapper created for that call. It also converts session models to their V2 forms and
 * streams license allocation history from a temp file that is deleted on close.
 */
package com.weldero.connectivity.etx.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.weldero.connectivity.etx.core.api.BaseApiImpl;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LicenseAllocHistory;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.SimpleUser;
import com.weldero.connectivity.etx.core.model.XSession;
import com.weldero.connectivity.etx.core.utils.DateFormat;
import com.weldero.connectivity.etx.rest.xsession.XSessionNodeV2;
import com.weldero.connectivity.etx.rest.xsession.XSessionV2;
import com.weldero.connectivity.etx.utils.BeanUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestApi extends BaseApiImpl {

	static public Logger logger = LoggerFactory.getLogger(RestApi.class);

	/**
	 * Resource kinds a response can describe; getResponseV2 takes one alongside the field filters.
	 */
	public enum ResponseType {
		profiles,
		users,
		userGroups,
		roles,
		nodes,
		nodeGroups,
		sessions,
		apiKeys
	}

	/**
	 * Full detail is shown when fullDetail is exactly "1" or when any non-empty filter string is
	 * given; "true" or "yes" alone do not count.
	 */
	public boolean showFullDetail(String fullDetail, String filters) {
		return "1".equals(fullDetail) || StringUtils.isNotEmpty(filters);
	}

	/**
	 * When only a group is given, the check uses the current user, but only if that user belongs
	 * to the group; otherwise userId stays null, so the self-access shortcut cannot apply and the
	 * role alone decides.
	 */
	public boolean allowedAccess(Permission p, ETXID userId, ETXID groupId) {
		if (userId == null && groupId != null) {
			userId = SecurityContext.get().getUserId();
			SimpleUser u = core.users().getUserInGroup(groupId, userId);
			if (u == null) {
				userId = null;
			}
		}
		return allowedAccess(p, userId);
	}

	/**
	 * Decides in order: a null permission denies; a role holding Unrestricted allows everything; a
	 * userId equal to the context's user allows access to one's own data; otherwise the role must
	 * hold p. The current role is looked up before the self check, so it must be resolvable even
	 * for self access.
	 */
	public boolean allowedAccess(Permission p, ETXID userId) {
		SecurityContext ctx = SecurityContext.get();
		if (p != null) {
			Role r = core.roles().getCurrentUserRole();
			if (r.hasPermission(Permission.Unrestricted)) {
				return true;
			}
			if (userId != null && ctx != null && userId.equals(ctx.getUserId())) {
				return true;
			}
			return r.hasPermission(p);
		}
		return false;
	}

	/**
	 * Throws 403 with the notAllowAccessOthersData text when allowedAccess denies, unless userId
	 * is the caller's own id.
	 */
	public void checkPermission(Permission p, ETXID userId, String forbiddenMsg) {
		boolean allowedAccess = allowedAccess(p, userId);
		if (!allowedAccess) {
			SecurityContext ctx = SecurityContext.get();
			if (userId != null && ctx != null && userId.equals(ctx.getUserId())) {
				return;
			}
			throwForbiddenException(RestApiErrors.notAllowAccessOthersData.getText());
		}
	}

	/**
	 * Returns a new insertion-ordered map, empty for null input, in which every non-empty key not
	 * already starting with "undoc" gains the "undoc." prefix: "color" becomes "undoc.color",
	 * while "undocX" and "" stay unchanged. Keys "a" and "undoc.a" collide, and the later entry's
	 * value wins.
	 */
	public Map<String, String> addUndocPrefix(Map<String, String> undocs) {
		LinkedHashMap<String, String> undocsMap = new LinkedHashMap<String, String>();
		if (undocs != null) {
			for (Map.Entry<String, String> entry : undocs.entrySet()) {
				String key = entry.getKey();
				if (!StringUtils.isEmpty(key) && !key.startsWith("undoc")) {
					key = "undoc." + key;
				}
				undocsMap.put(key, entry.getValue());
			}
		}
		return undocsMap;
	}

	/**
	 * Uses a fresh ObjectMapper with default settings, so malformed JSON, or by Jackson's default
	 * an unknown property, fails with a 400 whose message includes the raw content.
	 */
	public <T> T readJsonValue(String content, Class<T> valueType) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.readValue(content, valueType);
		} catch (IOException e) {
			throw new WebResourceException(
					Response.Status.BAD_REQUEST,
					1,
					RestApiErrors.badRequestBadJsonFormat.getText(content));
		}
	}
	/**
	 * Parses value as an ETXID for a request parameter; something names that parameter in the
	 * error text. The value is appended to it unless already there, so "nodeId" with "abc" becomes
	 * "nodeId abc". An empty value gives null.
	 */
	public ETXID toETXID(String value, String something) {
		try {
			if (StringUtils.isEmpty(value)) {
				return null;
			}
			if (StringUtils.isEmpty(something) == false && something.endsWith(value) == false) {
				something = something + " " + value;
			}
			ETXID etxid = ETXID.minFromString(value);
			// When the lenient parse yields nothing, validate decides: an Invalid value raises a
			// 400, and any other verdict returns null rather than an error.
			if (etxid == null) {
				ETXID.Validity validity = ETXID.validate(value);
				if (validity == ETXID.Validity.Invalid) {
					throwBadReqeustException("Invalid ETXID " + value);
				}
				return null;
			}
			return etxid;
		} catch (Exception e) {
			throw new WebResourceException(
					Response.Status.BAD_REQUEST,
					1,
					RestApiErrors.badRequestBadETXID.getText(something));
		}
	}
	/**
	 * Strict variant: empty input gives null, but a value that fails to parse or parses to null
	 * throws a business error with HTTP 400. It uses the given error, or invalidETXID when none is
	 * given; parse exceptions are swallowed, so only that error escapes.
	 */
	public ETXID toETXID(String value, ApiErrors error) {
		try {
			if (StringUtils.isEmpty(value)) {
				return null;
			}
			ETXID etxid = ETXID.fromString(value);
			if (etxid != null) {
				return etxid;
			}
		} catch (Exception e) {
		}
		if (error != null) {
			throw error.throwBusinessWithHttpError(400, value);
		}
		throw ApiErrors.invalidETXID.throwBusinessWithHttpErrorCode(400, value);
	}
	/**
	 * True only for an IllegalArgumentException whose message ApiErrors recognises as a business
	 * error and parses to exactly apiError.
	 */
	public boolean isApiError(Exception e, ApiErrors apiError) {
		if (e instanceof IllegalArgumentException && ApiErrors.isBusinessApiError(e)) {
			ApiErrors error = ApiErrors.parse(e.getMessage());
			return apiError == error;
		}
		return false;
	}
	/**
	 * Every path gives 404: a message already ending in "does not exist!" is sent verbatim, any
	 * other non-empty message is wrapped in the badRequestNotFound text, and null or empty yields
	 * an empty message.
	 */
	public void throwNotFoundException(String errorMsg) {
		if (errorMsg != null && errorMsg.endsWith("does not exist!")) {
			throw new WebResourceException(
					Response.Status.NOT_FOUND,
					1,
					errorMsg);
		}
		if (StringUtils.isEmpty(errorMsg) == false) {
			throw new WebResourceException(
					Response.Status.NOT_FOUND,
					1,
					RestApiErrors.badRequestNotFound.getText(errorMsg));
		}
		throw new WebResourceException(
				Response.Status.NOT_FOUND,
				1,
				"");
	}

	/**
	 * Like throwNotFoundException, except that every other message, null included, is wrapped in
	 * the badRequestNotExistParam text.
	 */
	public void throwNotExistParamException(String errorMsg) {
		if (errorMsg != null && errorMsg.endsWith("does not exist!")) {
			throw new WebResourceException(
					Response.Status.NOT_FOUND,
					1,
					errorMsg);
		}
		throw new WebResourceException(
				Response.Status.NOT_FOUND,
				1,
				RestApiErrors.badRequestNotExistParam.getText(errorMsg));
	}

	/**
	 * Always 404 with the badRequestNotFound text; the no-argument overload below instead sends
	 * code 204 with an empty message, still under status 404.
	 */
	public void throwNoContentException(String errorMsg) {
		throw new WebResourceException(
				Response.Status.NOT_FOUND,
				1,
				RestApiErrors.badRequestNotFound.getText(errorMsg));
	}

	public void throwException(Response.Status status, String errorMsg) {
		throw new WebResourceException(
				status,
				1,
				errorMsg);
	}

	public void throwNoContentException() {
		throw new WebResourceException(
				Response.Status.NOT_FOUND,
				204,
				"");
	}

	/**
	 * The status is 403, but the body text comes from the conflict template filled with errorMsg.
	 */
	public void throwForbiddenException(String errorMsg) {
		throw new WebResourceException(
				Response.Status.FORBIDDEN,
				1,
				RestApiErrors.conflict.getText(errorMsg));
	}

	public void throwConflictException(String errorMsg) {
		throw new WebResourceException(
				Response.Status.CONFLICT,
				1,
				errorMsg);
	}

	public void throwBadReqeustException(String errorMsg) {
		throw new WebResourceException(
				Response.Status.BAD_REQUEST,
				1,
				errorMsg);
	}

	public void throwUnauthorizedException(String errorMsg) {
		throw new WebResourceException(
				Response.Status.UNAUTHORIZED,
				1,
				errorMsg);
	}

	/**
	 * Null input returns without throwing, so callers must not rely on this call to end the
	 * method. A business-error message is rethrown through ApiErrors first, an existing
	 * WebResourceException passes through unchanged, and anything else becomes a 500 with the
	 * exception's message.
	 */
	public void throwInternalErrorException(Exception e) {
		if (e == null) {
			return;
		}
		if (ApiErrors.isBusinessApiError(e)) {
			ApiErrors apiError = ApiErrors.parse(e.getMessage());
			if (apiError != null) {
				throw apiError.throwBusiness();
			}
		}
		if (e instanceof WebResourceException) {
			throw (WebResourceException)e;
		}
		throw new WebResourceException(
				Response.Status.INTERNAL_SERVER_ERROR,
				1,
				e.getMessage());
	}

	/**
	 * Rejects null or empty values with 400; error names the parameter in the badRequestEmptyParam
	 * text.
	 */
	public void validateEmptyValue(String value, String error) {
		if (StringUtils.isEmpty(value)) {
			throw new WebResourceException(
					Response.Status.BAD_REQUEST,
					1,
					RestApiErrors.badRequestEmptyParam.getText(error));
		}
	}

	public Response getResponseV2(Object entity) {
		return Response.ok(entity).build();
	}

	/**
	 * Without filters, or with "all" in any letter case, the entity goes to the JAX-RS writer as
	 * it is. Otherwise a new mapper serialises it with CustomResponsePropertiesSerializer, keyed
	 * to the entity's runtime class, and the response body is the finished JSON string.
	 */
	public Response getResponseV2(Object entity, ResponseType responseType, String filters) throws JsonProcessingException {
		try {
			if (StringUtils.isEmpty(filters) || "all".equalsIgnoreCase(filters)) {
				return Response.ok(entity).build();
			}
			ObjectMapper mapper = new ObjectMapper();
			SimpleModule module = new SimpleModule();
			CustomResponsePropertiesSerializer serializer = new CustomResponsePropertiesSerializer();
			serializer.setFilters(filters);

			// The module must be registered before writer() is taken so that the filtering
			// serializer is in effect for this write.
			module = module.addSerializer(entity.getClass(), serializer);
			mapper.registerModule(module);
			ObjectWriter writer = mapper.writer();
			String jsonValue = writer.writeValueAsString(entity);
			return Response.ok(jsonValue).build();
		} catch (JsonMappingException e) {
			if (ApiErrors.isBusinessApiError(e)) {
				ApiErrors.rethrowBusinessApiError(e);
				return null;
			}
			throw e;
		}
	}

	/**
	 * Same mechanism without filters: the caller supplies the serializer and the class it handles,
	 * and the body is the resulting JSON string.
	 */
	public Response getCustomizedResponse(Object entity, Class clazz, StdSerializer serializer) throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		SimpleModule module = new SimpleModule();
		module = module.addSerializer(clazz, serializer);
		mapper.registerModule(module);
		ObjectWriter writer = mapper.writer();
		String jsonValue = writer.writeValueAsString(entity);
		return Response.ok(jsonValue).build();
	}

	public static Response postCreateResponseV2(Object entity) {
		return Response.ok(entity).build();
	}

	public Response postUpdateResponseV2(Object entity) {
		return Response.ok(entity).build();
	}

	public Response putResponseV2(Object entity) {
		return Response.ok(entity).build();
	}

	public Response deleteResponseV2(Integer result) {
		return Response.ok().build();
	}

	/**
	 * The body holds result only when withValue is true; otherwise the response is an empty 200.
	 */
	public Response deleteResponseV2(Integer result, boolean withValue) {
		if (withValue == true) {
			return Response.ok(result).build();
		} else {
			return Response.ok().build();
		}
	}

	/**
	 * Copies the node into an XSessionNodeV2 and the other properties into an XSessionV2, turning
	 * the suspend reason and sharing state enums into their ordinals. The source's node is cleared
	 * before the bulk copy so the original node object is not carried across, which leaves the
	 * caller's XSession with a null node. The result always has a node, empty when the source had
	 * none.
	 */
	public XSessionV2 convertToXSessionV2(XSession xSession) {
		XSessionV2 xSessionGet = new XSessionV2();
		XSessionNodeV2 nodeGet = new XSessionNodeV2();
		if (xSession.getNode() != null) {
			BeanUtils.copyProperties(nodeGet, xSession.getNode());
		}
		xSession.setNode(null);
		BeanUtils.copyProperties(xSessionGet, xSession, true);
		xSessionGet.setNode(nodeGet);
		// The suspend reason must be non-null here, while the sharing state may be absent and then
		// stays unset.
		xSessionGet.setSuspendReason(xSession.getSuspendReason().ordinal());
		if (xSession.getSharingState() != null) {
			xSessionGet.setSharingState(xSession.getSharingState().ordinal());
		}
		return xSessionGet;
	}

	/**
	 * A null list gives an empty list; each element goes through the single conversion, so every
	 * source session loses its node.
	 */
	public List<XSessionV2> convertToXSessionV2(List<XSession> sessions) {
		List<XSessionV2> res = new ArrayList<XSessionV2>();
		if (sessions != null) {
			for (XSession session : sessions) {
				res.add(convertToXSessionV2(session));
			}
		}
		return res;
	}

	/**
	 * Parses both bounds as yyyy-MM-dd and returns true when either one is missing or from is not
	 * after to, so equal dates pass; only a from later than to returns false.
	 */
	public boolean validateDateRange(String from, String to) throws DateTimeParseException {
		DateFormat df = new DateFormat("yyyy-MM-dd");
		Date fromDate = null,toDate = null;
		if (StringUtils.isEmpty(from) == false) {
			fromDate = df.parse(from);
		}
		if (StringUtils.isEmpty(to) == false) {
			toDate = df.parse(to);
		}
		return fromDate == null || toDate == null || fromDate.after(toDate) == false;
	}

	public String getRootURL(HttpServletRequest request, String contextPath) {
		if (contextPath == null) {
			return request.getScheme()
					+ "://" + request.getServerName()
					+ ":" + request.getServerPort()
					+ request.getContextPath();
		} else {
			return request.getScheme()
					+ "://" + request.getServerName()
					+ ":" + request.getServerPort()
					+ contextPath;
		}
	}

	/**
	 * getSession(false) never creates a session, so a request without one is left as it is and
	 * nothing is marked.
	 */
	protected void markAsStatefulSession(HttpServletRequest httpRequest) {
		HttpSession session = httpRequest.getSession(false);
		if (session != null) {
			session.setAttribute("stateful", true);
		}
	}

	/**
	 * File stream that deletes its file when the consumer closes it, so a temp file handed back as
	 * a response body is removed. The stream closes first so the handle is released before
	 * deletion, and deletion errors are ignored.
	 */
	protected static class TempFileInputStream extends FileInputStream {
		private File file;
		public TempFileInputStream(File file) throws FileNotFoundException {
			super(file);
			this.file = file;
		}

		@Override
		public void close() throws IOException {
			super.close();
			if (file != null) {
				try {
					file.delete();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Wraps error text as a UTF-8 stream so that stream-returning endpoints report problems in the
	 * body instead of throwing.
	 */
	protected InputStream errorOut(String error) {
		return new ByteArrayInputStream(error.getBytes(StandardCharsets.UTF_8));
	}
	/**
	 * Builds a query with each id as a filter, ascending order, page size 0 and optional trimmed
	 * bounds in yyyy-MM-dd HH:mm:ss form, then fetches history from the core. An empty result or
	 * any exception comes back as a text stream rather than an error. Otherwise the rows are
	 * written to a temp file with a comma separator and returned as a stream that deletes the file
	 * on close.
	 */
	protected InputStream getLicenseAllocHistories(String type, String siteId, String userId, String nodeId, String profileId, String from, String to) {
		try {
			Query q = new Query();
			q.setPageSize(0);
			q.setAscending(true);
			q.setETXUUIDFilter("siteId", ETXID.fromString(siteId));
			q.setETXUUIDFilter("userId", ETXID.fromString(userId));
			q.setETXUUIDFilter("nodeId", ETXID.fromString(nodeId));
			q.setETXUUIDFilter("profileId", ETXID.fromString(profileId));
			DateFormat FORMATTER = new DateFormat("yyyy-MM-dd HH:mm:ss");
			if (StringUtils.isNotEmpty(from)) {
				q.getDq().put("fromDate", FORMATTER.parse(from.trim()));
			}
			if (StringUtils.isNotEmpty(to)) {
				q.getDq().put("toDate", FORMATTER.parse(to.trim()));
			}
			List<LicenseAllocHistory> histories = core.xSession().getLicenseAllocHistory(q);
			if (histories.size() == 0) {
				return errorOut("No data found for selected period.");
			}
			File file = File.createTempFile("license", "tmp");
			saveToFile(histories, file, true, type, ",");
			return new TempFileInputStream(file);
		} catch (Exception e) {
			return errorOut("Error:" + e.getClass() + " " + e.getMessage());
		}
	}
}
