/*
 * Encodes each business error into an exception message and decodes it back. create builds text of
 * the form PREFIX, name, one space, then a JSON object with status, error key and the parameters
 * as strings. parse finds PREFIX anywhere in a message, resolves the name with valueOf, reads the
 * JSON and stores the result in a per-thread slot. The instance getters read that slot only when
 * it holds their own constant, so parse must run on the same thread first, and each later
 * successful parse replaces what they return.
 */
package com.weldero.connectivity.etx.core.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Business errors. A business error travels as an IllegalArgumentException whose message carries
 * the error name, an optional HTTP status and error key, and the text parameters; the REST layer
 * parses it back (CoreExceptionMapper) to answer with that status and the localized text. The
 * values read through getHttpStatus, getHttpError and getParams are those of the last parse on
 * the current thread.
 */
public enum ApiErrors {
	AppearanceFileFailure, ApplicationNotAvailable, ApplicationOnServerTargetNodeInvalid,
	ApplicationTargetNodeInvalid, ApplicationTargetNodeNotAvailable, ApplicationTargetNodePackageIncompatible,
	BadRequest, DataMessageBodyToBig, DataMessageTitleToBig, DefaultTemplate, DuplicateGroupName,
	DuplicateNodeGroupName, DuplicateRoleName, DuplicateSharingList, DuplicateUserLogin, DynamicUpdateFail,
	GeneralError, GroupDeleteProhibited, GroupNotAvailable, GroupUpdateProhibited,
	IncompatiableSiteLicenseServerVersion, InvalidAppearanceSettingFiLe, InvalidAttribute, InvalidAttributeId,
	InvalidAttributeName, InvalidAttributeValue, InvalidDashboardBaseUrl, InvalidDistributeTarget,
	InvalidEmptyProfileName, InvalidEmptyXStartName, InvalidHost, InvalidLicense, InvalidLicenseOperation,
	InvalidLocale, InvalidNodeGroupName, InvalidProfileAttribute, InvalidProfileName, InvalidProfileType,
	InvalidProperty, InvalidRegularExpression, InvalidRoleName, InvalidServerManagerBaseUrl,
	InvalidServerSetting, InvalidSharingSuspendedSessionValue, InvalidUserEmail, InvalidUserFullname,
	InvalidUserGroupName, InvalidUserLogin, InvalidValueRange, InvalidXStartAttribute, InvalidXStartName,
	IsLockedAttribute, LdapConfiguration, LicenceType, LicenseBadSignature, LicenseExist, LicenseExpired,
	LicenseServerInvalidUrl, LicenseServerNotAvailable, LicenseServerNotReachable, LicenseUsageExceeded,
	LicenseVersionWrong, LinkedProfile, MaxAllowedApiKeyReached, MaxRegistrationMessageLength,
	MaxSignInMessageLength, MaxSiteBannerTextLength, MaxWelcomeMessageLength, MultipleAccountsCreated,
	NoRolePermission, NodeAlreadyRegistered, NodeAlreadyRegisteredIP, NodeConnectionTimeout,
	NodeDeleteConnected, NodeGroupNotAvailable, NodeGroupUnavailable, NodeGroupUsedByProfileDelete,
	NodeGroupUsedByProfileUpdate, NodeNotExists, NodeRegisteredWithOtherServer, NodeStartFailed,
	NodeUnavailable, NodeUnknownHost, NodeUpdateConnected, NotAllowCollaborativeSharing,
	NotAllowSharingSuspendedSessions, NotAskUserSelectNode, NotAskUserSelectNodeGroup,
	NotCompatibleProfileSettings, NotCompatibleReuseSessionId, NotFound, NotFoundXSessionOnNode,
	PerformancePanelWebClientNotAvailableOnNode, PerformancePanelWebClientNotEnabledOnNode, PermissionDenied,
	PermissionDeniedOthersData, ProfileAccessDenied, ProfileImportTemplateNotExists,
	ProfileImportUnsupportedVersion, ProfileImportWrongType, ProfileNotAvailable, RdpTargetNodeInvalid,
	RuntimeNotEnabled, RuntimeNotFound, RuntimeUploadInvalidPackageMissing, RuntimeVersionInvalid,
	SelectedLaunchNodeGroupNotAllowed, SelectedLaunchNodeNotAllowed, SessionAccessDenied, SessionLaunchError,
	SessionLaunchRuntimeDisabled, SessionLaunchRuntimeError, SessionResumeErrorIP, SessionsLimitPerNode,
	SessionsLimitPerUserOnNode, SessionsNumberExceeded, ShadowOwnDenied, SharingAccessDenied,
	SharingAccessDeniedNonCollaborative, SharingAccessDeniedNotInParticipants, SharingAccessDeniedParticipants,
	SharingAccessDeniedRemoveSessionOwner, SharingAccessDeniedRemoveSessionSelf, SharingAccessDeniedViewOnly,
	SharingStopped, SmtpDisabled, SshAuthFailed, SshGeneral, SshSessionClosed, TargetNodeFormat,
	TargetNodeNotAvailable, TargetNodeNotSupportClientType, TargetNodeNotSupportStartupMethod,
	TargetNodeNotSupportStartupMode, TargetNodePackageIncompatible, TooManyResults, UserAutoRegisterDisabled,
	XSessionNotFound, cannotPassControl, defaultUserRole, emptyAutoRegisterUserInfo, emptyJsonBody,
	emptyXStartCollectionId, eulaNotAccepted, forbidden, internalError, invalidApiKeyExpiry, invalidApiKeyId,
	invalidApiKeyType, invalidClientType, invalidClusterMember, invalidCollectionId, invalidDateFormatyyyyMMdd,
	invalidETXID, invalidNodeGroupId, invalidNodeId, invalidPort, invalidProfileIconType,
	invalidProfileSmallIconSize, invalidProxyServerValue, invalidStartToEndDate, invalidUploadFile,
	invalidUserGroupId, invalidUserId, invalidXAppIconId, invalidXAppId, invalidXSessionId, invalidZipFile,
	invalidprofileLargeIconSize, missingClientType, modeDisabled, noParticipatePermission,
	notAllClusterServerHealthy, notAllowAccessByUserSettings, notAllowAccessRestApi, notAllowAddGroupXStart,
	notAllowAssignBuildinAdminRoleToAnyUser, notAllowBasicaAuthAccessRestApi, notAllowBuildinRoleAsDefault,
	notAllowChangeGroupXStartName, notAllowChangeLogin, notAllowChangeSelfRole, notAllowChangeSelfSetting,
	notAllowChangeUserRole, notAllowChnageTemplateOfProfile, notAllowCreateAPIKeys,
	notAllowCreateNeverExpiringAPIKeys, notAllowCreateProfile, notAllowCreateTemplate,
	notAllowCustomizeGroupProfile, notAllowDeleteApiKeyOthers, notAllowDeleteGroupProfile,
	notAllowDeleteGroupXStart, notAllowDeleteProfile, notAllowDeleteProfileOthers, notAllowDeleteTemplate,
	notAllowDeleteUserBuiltin, notAllowDeleteUserOthers, notAllowDeleteUserSelf,
	notAllowDisableOrEnableYourSelf, notAllowDistributeProfileOthers, notAllowDownloadLauncher,
	notAllowDuplicateGroupProfile, notAllowDuplicateProfile, notAllowDuplicateProfileOthers,
	notAllowDuplicateTemplate, notAllowEditGroupProfileName, notAllowEditProfile, notAllowEditProfileOthers,
	notAllowEditTemplate, notAllowEmptyIconFiles, notAllowLauncherOutsideSubnets, notAllowModifyBuiltinRole,
	notAllowNewUserSignIn, notAllowOutsideSubnets, notAllowReadApiKeyOthers, notAllowReadApiKeysOthers,
	notAllowReadProfileOthers, notAllowReadTemplate, notAllowReadUserOthers, notAllowResumeSessionOthers,
	notAllowSearchTemplate, notAllowSuspendSessionOthers, notAllowTerminateSessionOthers,
	notAllowUpdateUserBuiltin, notAllowUpdateUserOthers, notAllowUseBuiltinAccount, notAllowViewGroupProfile,
	notAllowViewProfileOthers, notAllowViewSessionOthers, notEmptyRole, notFoundAnyApiKey, notFoundAnyProfile,
	notFoundAnySession, notFoundAnyUser, notFoundApiKey, notFoundNode, notFoundNodeGroup, notFoundProfile,
	notFoundRole, notFoundSession, notFoundUser, notFoundUserGroup, notFoundXStart, notFoundXappIcon,
	notInRestrictedSharingGroup, notInSessionControl, notJoinedUser, notLicenseServer,
	notRegisteredLicenseConsumer, removeDefaultRT, scriptAccessDenied, scriptErrorReturn, scriptInvalid,
	scriptNoResponse, scriptNotExist, scriptNotInLBCustomScriptList, sessionAlreadySuspended,
	sessionNotsuspended, unauthorized, unknownRolePermission, userAlreadyExist, userAlreadyExistInGroup,
	userNotExistInGroup;

	/**
	 * Searched with contains and indexOf rather than startsWith, so the marker is still found when
	 * other text, such as a wrapping exception's prefix, comes before it.
	 */
	private static final String PREFIX = "BusinessApiError:";
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * One slot per thread; each successful parse overwrites it, and nothing here clears it.
	 */
	private static final ThreadLocal<Parsed> PARSED = new ThreadLocal<>();

	private static final class Parsed {
		private ApiErrors error;
		private int httpStatus;
		private String httpError;
		private Object[] params;
	}

	/**
	 * Returns the exception rather than throwing it, so callers write throw X.throwBusiness(...);
	 * status 0 and a null error key are what the getters later report.
	 */
	public IllegalArgumentException throwBusiness(Object... params) {
		return create(0, null, params);
	}

	/** The error answered with the given HTTP status, its text looked up under its own name. */
	public IllegalArgumentException throwBusinessWithHttpError(int httpStatus, Object... params) {
		return create(httpStatus, name(), params);
	}

	/** The error answered with the given HTTP status and the text of the error key httpError. */
	public IllegalArgumentException throwBusinessWithHttpErrorCode(int httpStatus, String httpError, Object... params) {
		return create(httpStatus, httpError, params);
	}

	/**
	 * Example: NotFound.throwBusinessWithHttpError(404, "abc") gives the message
	 * BusinessApiError:NotFound {"status":404,"error":"NotFound","params":["abc"]}; the
	 * LinkedHashMap keeps that key order.
	 */
	private IllegalArgumentException create(int httpStatus, String httpError, Object[] params) {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("status", httpStatus);
		data.put("error", httpError);
		List<String> texts = new ArrayList<>();
		// A null varargs array gives an empty params list, not a missing one.
		if (params != null) {
			for (Object p : params) {
				// Parameters become strings here, so after a parse getParams holds Strings or
				// nulls rather than the original objects; the number 5 comes back as "5".
				texts.add(p == null ? null : String.valueOf(p));
			}
		}
		data.put("params", texts);
		try {
			// The single space after the name is where parse splits name from JSON; it relies on
			// constant names containing no spaces.
			return new IllegalArgumentException(PREFIX + name() + " " + MAPPER.writeValueAsString(data));
		} catch (Exception e) {
			// If serialization fails the message holds the name alone; parse then still finds the
			// error but leaves status 0 and a null key and params.
			return new IllegalArgumentException(PREFIX + name());
		}
	}

	public int getHttpStatus() {
		// Each getter yields 0 or null unless the last parse on this thread returned this very
		// constant.
		Parsed p = parsed();
		return p == null ? 0 : p.httpStatus;
	}

	public String getHttpError() {
		Parsed p = parsed();
		return p == null ? null : p.httpError;
	}

	public Object[] getParams() {
		Parsed p = parsed();
		return p == null ? null : p.params;
	}

	private Parsed parsed() {
		Parsed p = PARSED.get();
		// Identity comparison is enough because each constant is a single instance.
		return p != null && p.error == this ? p : null;
	}

	/** Whether the exception's message carries a business error. */
	public static boolean isBusinessApiError(Exception e) {
		return e != null && e.getMessage() != null && e.getMessage().contains(PREFIX);
	}

	/** Whether the exception carries the given business error. */
	public static boolean isApiError(Exception e, ApiErrors error) {
		// Calling parse here has the side effect of replacing this thread's parsed values.
		return isBusinessApiError(e) && parse(e.getMessage()) == error;
	}

	/** Throws the business error the exception carries, if any; otherwise returns. */
	public static void rethrowBusinessApiError(Exception e) {
		// Walks the cause chain and rethrows the first RuntimeException carrying the marker
		// unchanged, so the outermost such exception wins.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof RuntimeException && t.getMessage() != null && t.getMessage().contains(PREFIX)) {
				throw (RuntimeException) t;
			}
		}
		// Reached only when no runtime exception in the chain carries the marker, so e itself must
		// be a checked one; it is wrapped with a message cut to start at the marker and e kept as
		// the cause.
		if (isBusinessApiError(e)) {
			throw new IllegalArgumentException(e.getMessage().substring(e.getMessage().indexOf(PREFIX)), e);
		}
	}

	/**
	 * The error a business error message carries, or null when it carries none. Its status, error
	 * key and parameters become readable on this thread.
	 */
	public static ApiErrors parse(String message) {
		// A null message or one without the marker returns null and leaves the thread's slot
		// untouched.
		int start = message == null ? -1 : message.indexOf(PREFIX);
		if (start < 0) {
			return null;
		}
		String rest = message.substring(start + PREFIX.length());
		// Without a space the whole remainder, trimmed, is taken as the name and no JSON is read.
		int end = rest.indexOf(' ');
		Parsed p = new Parsed();
		try {
			// valueOf rejects unknown names with IllegalArgumentException, which ends the parse
			// with null before the slot is written.
			p.error = valueOf(end < 0 ? rest.trim() : rest.substring(0, end));
		} catch (IllegalArgumentException e) {
			return null;
		}
		// A JSON failure does not discard the error; fields read before the failure keep their
		// values and the rest stay 0 or null.
		if (end >= 0) {
			try (JsonParser parser = MAPPER.getFactory().createParser(rest.substring(end + 1))) {
				Map<?, ?> data = MAPPER.readValue(parser, Map.class);
				// A missing or non-numeric status reads as 0.
				p.httpStatus = data.get("status") instanceof Number ? ((Number) data.get("status")).intValue() : 0;
				// A non-string error key throws ClassCastException, caught below, so params stays
				// null while status has already been set.
				p.httpError = (String) data.get("error");
				p.params = data.get("params") instanceof List ? ((List<?>) data.get("params")).toArray() : null;
			} catch (Exception ignore) {
				// the name alone still identifies the error
			}
		}
		// Stored only after a valid name, even when the JSON part could not be read.
		PARSED.set(p);
		return p.error;
	}
}
