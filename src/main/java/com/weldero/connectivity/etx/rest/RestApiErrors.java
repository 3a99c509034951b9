/*
 * Error keys for REST responses, where each constant's name is its lookup key, so renaming a
 * constant changes which message text it resolves. Text is looked up in English resource bundles
 * through the core singleton, with placeholders filled from the supplied values.
 */
package com.weldero.connectivity.etx.rest;

import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.model.CoreConstants;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public enum RestApiErrors {

	forbidden,
	badRequest,
	notFound,
	notAllowCreateAPIKeys,
	notAllowCreateNeverExpiringAPIKeys,
	notAllowAccessRestApi,
	notAllowAccessByUserSettings,
	notAllowAccessOthersData,
	notAllowAccessGroupProfileDetails,
	notAllowBasicaAuthAccessRestApi,
	notAllowOutsideSubnets,
	notAllowChangeNonUserRoleUserSettings,
	notAllowDisableOrEnableYourSelf,
	notAllowChangeYourOwnUserSettings,
	notAllowChangeNonUserRoleUserNtfSettings,
	notAllowChangeYourOwnUserNtfSettings,
	notAllowAssignBuildinAdminRoleToAnyUser,
	notAllowGetAllUsersApiKeys,
	noContent,
	conflict,										//{0}
	badRequestNotFound,									//{0}
	badRequestNotExistParam,							//{0}
	badRequestBadJsonFormat,							//{0}
	badRequestBadNumParam,
	badRequestBadETXID,									//{0}
	badRequestEmptyParam,								//{0}
	badRequestTooManyResultsFound,
	notFoundSessionOnNode,
	notFoundNodeAddress,
	notFoundRuntimeVersion,
	nodeConnectionTimeout,
	licenseServerInvalidUrl,
	licenseServerNotReachable,
	badRetentionPolicy,
	eulaNotAccepted,
	nodeUnknownHost,
	badRequestEmptyBody,
	licenseIncompatible,
	licenseExists,
	licenseExpired,
	licenseBadSignature,
	invalidLicense,
	licenseVersionWrong,
	licenseInvalidOperation,
	licenseClientAlreadRegistered,
	licenseClientNotRegistered,
	licenseClientConnected,
	invalidServerUrl,
	notLicenseServer,
	notAllowedDeleteLocalLicenseConsumer,
	notAskUserSelectNode,
	NotAskUserSelectNodeGroup,
	notAllowedJoinSession,
	notAllowedJoinOwnedSession,
	notAllowedLeaveOwnedSession,
	notAllowedLeaveUnjoinedSession,
	notAllowedLeaveUninvitedSession,
	alreadyJoinedSession,
	notAllowedDeleteConnectedNode,
	maintenanceMode,
	badParamsActionAndEmail,
	badParamAction,
	notFoundUserByEmail,
	foundManyUsersByEmail,
	noInvitedUsers,
	notInvitedUser,
	alreadyInvitedUser,
	notAllowOwnerEmail,
	notJoinedUser,
	noActionParam,
	cannotStartedSharingSession,
	cannotStopSharingSession,
	cannotPauseSharingSession,
	cannotResumeSharingSession,
	notStartedSharingSession,
	cannotPassControl,
	incompatiableSiteLicenseServerVersion;
	/**
	 * Tries three bundles in order and returns the first non-empty text: serverResponseCodes under
	 * the bare name, UI_MESSAGES under "err_" plus the name, then UI under the bare name. For
	 * badRequestEmptyParam that means the keys badRequestEmptyParam, err_badRequestEmptyParam and
	 * badRequestEmptyParam. No match, or any lookup failure, yields an empty string, never null.
	 */
	public String getText(Object... vars) {
		try {
			String text;
			// The locale is fixed to English whatever the client asked for.
			text = EtxCore.get().getResourceText(Locale.ENGLISH, CoreConstants.ResourceType.serverResponseCodes, name(), vars);
			if (StringUtils.isNotEmpty(text)) {
				return text;
			}

			text = EtxCore.get().getResourceText(Locale.ENGLISH, CoreConstants.ResourceType.UI_MESSAGES, "err_" + name(), vars);
			if (StringUtils.isNotEmpty(text)) {
				return text;
			}
			text = EtxCore.get().getResourceText(Locale.ENGLISH, CoreConstants.ResourceType.UI, name(), vars);
			if (StringUtils.isNotEmpty(text)) {
				return text;
			}
			return "";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Same three-step lookup for an arbitrary key string, for callers holding a name rather than a
	 * constant; it also returns empty text instead of throwing.
	 */
	public static String getErrorText(String name, Object... vars) {
		try {
			String text;
			text = EtxCore.get().getResourceText(Locale.ENGLISH, CoreConstants.ResourceType.serverResponseCodes, name, vars);
			if (StringUtils.isNotEmpty(text)) {
				return text;
			}

			text = EtxCore.get().getResourceText(Locale.ENGLISH, CoreConstants.ResourceType.UI_MESSAGES, "err_" + name, vars);
			if (StringUtils.isNotEmpty(text)) {
				return text;
			}
			text = EtxCore.get().getResourceText(Locale.ENGLISH, CoreConstants.ResourceType.UI, name, vars);
			if (StringUtils.isNotEmpty(text)) {
				return text;
			}
			return "";
		} catch (Exception e) {
			return "";
		}
	}
}
