package com.weldero.connectivity.etx.rest.site;

/**
 * PUT body of the site settings. Its banner, login and registration message properties also feed
 * the user notification settings (ObjectConverter.toUserNtfSettings).
 */
public class SiteSettingsV2Put extends SiteSettingsV2 {
}
