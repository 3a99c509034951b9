package com.weldero.connectivity.etx.core.utils;

import com.weldero.connectivity.etx.config.WebAppConfig;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.core.model.attributes.IAttribute;
import com.weldero.connectivity.etx.core.model.attributes.Meta;
import com.weldero.connectivity.etx.core.model.profile.Attr;
import com.weldero.connectivity.etx.core.share.BaseUtils;
import com.weldero.connectivity.etx.server.ServerMain;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General helpers of the server: HTTP requests and sessions, names, versions and sizes.
 */
public class Utils extends BaseUtils {

    private static final Logger logger = LoggerFactory.getLogger(Utils.class);

    /** Session attribute holding the signed-in User. */
    public static final String SESSION_USER = "user";

    /** Prefix "z:&lt;id&gt;:" that marks the name of a deleted object. */
    private static final String DELETE_FLAG_REGEX = "^z:[^:]*:";

    /** The scheme, host, port and context path of the request, e.g. "https://host:8443/etx". */
    public static String getClientRequestBaseUrl(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
                + request.getContextPath();
    }

    public static String getClientRequestContextPath(HttpServletRequest request) {
        return request == null ? null : request.getContextPath();
    }

    /** Puts the (newly registered) user into the HTTP session and the current security context. */
    public static void updateSession(HttpSession session, User user) {
        if (session != null) {
            session.setAttribute(SESSION_USER, user);
        }
        SecurityContext context = SecurityContext.get();
        if (context != null && user != null) {
            context.setUserId(user.getId());
            context.setUserLogin(user.getLogin());
            context.setUserName(user.getName());
            context.setUserEmail(user.getEmail());
            if (user.getRole() != null) {
                context.setRole(user.getRole());
            }
        }
    }

    public static void cleanSession(HttpSession session, CoreConstants.CleanSessionReason reason) {
        if (session == null) {
            return;
        }
        try {
            logger.debug("Invalidating session {} ({})", session.getId(), reason);
            session.invalidate();
        } catch (IllegalStateException e) {
            logger.trace("Session already invalidated");
        }
    }

    /** Expires the request's cookies: all of them, or only the server session cookie. */
    public static void clearCookies(HttpServletRequest request, HttpServletResponse response, boolean all) {
        if (request.getCookies() == null) {
            return;
        }
        String sessionCookie = ServerMain.getInstance().getServerSessionCookieName();
        for (Cookie cookie : request.getCookies()) {
            if (all || cookie.getName().equals(sessionCookie)) {
                Cookie expired = new Cookie(cookie.getName(), "");
                expired.setPath(StringUtils.isEmpty(request.getContextPath()) ? "/" : request.getContextPath());
                expired.setMaxAge(0);
                expired.setHttpOnly(true);
                expired.setSecure(request.isSecure());
                response.addCookie(expired);
            }
        }
    }

    /**
     * A memory size with an optional k, m, g or t suffix (case-insensitive) in megabytes, e.g. "2g"
     * gives "2048" ("2048m" with withUnit). A value that is no size is returned unchanged.
     */
    public static String convertMemoryToMegaByte(String value, boolean withUnit) {
        if (value == null || !value.trim().matches("(?i)\\d+[kmgt]?")) {
            return value;
        }
        String v = value.trim().toLowerCase(Locale.ROOT);
        char unit = Character.isDigit(v.charAt(v.length() - 1)) ? 'm' : v.charAt(v.length() - 1);
        long number = Long.parseLong(Character.isDigit(v.charAt(v.length() - 1)) ? v : v.substring(0, v.length() - 1));
        long mb;
        switch (unit) {
            case 'k':
                mb = number / 1024;
                break;
            case 'g':
                mb = number * 1024;
                break;
            case 't':
                mb = number * 1024 * 1024;
                break;
            default:
                mb = number;
        }
        return withUnit ? mb + "m" : String.valueOf(mb);
    }

    /** Whether the URL is a remote procedure call of the web client (a ".rpc" path). */
    public static boolean isRPCRequest(String url) {
        if (url == null) {
            return false;
        }
        String path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        return path.toLowerCase(Locale.ROOT).endsWith(".rpc");
    }

    /** Browsers all send a User-Agent starting with "Mozilla/"; anything else is a program. */
    public static boolean isNotBrowserUserAgent(HttpServletRequest request) {
        String agent = request == null ? null : request.getHeader("User-Agent");
        return agent == null || !agent.startsWith("Mozilla/");
    }

    /** Whether the request comes from the ETX launcher, whose User-Agent names it. */
    public static boolean isEtxLauncher(HttpServletRequest request) {
        String agent = request == null ? null : request.getHeader("User-Agent");
        return agent != null && agent.toLowerCase(Locale.ROOT).contains("etxlauncher");
    }

    /** Whether the EULA page must come first (config.xml key "show_eula_first"). */
    public static boolean showEULAFirst() {
        return Boolean.parseBoolean(new WebAppConfig().getConfig().getProperty("show_eula_first", "false"));
    }

    /** SM for pages of the server manager (under /admin), UI for the others. */
    public static String getPageName(String url) {
        return url != null && url.contains("/admin") ? CoreConstants.ETX.SM.name() : CoreConstants.ETX.UI.name();
    }

    /** name without its deleted-object prefix; all removes prefixes added more than once. */
    public static String removeDeleteFlag(String name, boolean all) {
        if (name == null) {
            return null;
        }
        String result = name.replaceFirst(DELETE_FLAG_REGEX, "");
        while (all && !result.equals(name)) {
            name = result;
            result = name.replaceFirst(DELETE_FLAG_REGEX, "");
        }
        return result;
    }

    /** The first of the versions that is set, or an empty version. */
    public static VersionNumber toVersion(String... versions) {
        for (String version : versions) {
            VersionNumber v = VersionNumber.toVersion(version);
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        return new VersionNumber();
    }

    /** The user name without domain: "DOMAIN\\user" and "user@domain" give "user". */
    public static String trimDomain(String name) {
        if (name == null) {
            return null;
        }
        String result = name.substring(name.lastIndexOf('\\') + 1);
        return result.contains("@") ? result.substring(0, result.indexOf('@')) : result;
    }

    public static boolean equalsIgnoreCaseOrEmptyNull(String a, String b) {
        return StringUtils.equalsIgnoreCase(StringUtils.defaultString(a), StringUtils.defaultString(b));
    }

    /** Gives the members of each LOCK attribute in the list the lock flag of that LOCK attribute. */
    public static void adjustGroupMembersLocker(List<? extends IAttribute> attributes) {
        if (attributes == null) {
            return;
        }
        for (IAttribute lock : attributes) {
            Meta meta = Meta.get(lock.getName());
            if (meta == null || !meta.isLock()) {
                continue;
            }
            for (IAttribute member : attributes) {
                Meta memberMeta = Meta.get(member.getName());
                if (memberMeta != null && meta.getMembers().contains(memberMeta.getId())) {
                    if (member instanceof AttributeEntity) {
                        ((AttributeEntity) member).setLocked(lock.isLocked());
                    } else if (member instanceof Attr) {
                        ((Attr) member).setLocked(lock.isLocked());
                    }
                }
            }
        }
    }

    /** Sets the value of the named attribute, adding the attribute when the list lacks it. */
    public static void adjustAttrValue(List<Attr> attrs, String name, String value) {
        findOrAdd(attrs, name).setValue(value);
    }

    /** Sets the lock of the named attribute, adding it (with its default value) when missing. */
    public static void adjustAttrLock(List<Attr> attrs, String name, boolean locked) {
        findOrAdd(attrs, name).setLocked(locked);
    }

    private static Attr findOrAdd(List<Attr> attrs, String name) {
        for (Attr attr : attrs) {
            if (name.equalsIgnoreCase(attr.getName())) {
                return attr;
            }
        }
        Attr attr = new Attr();
        attr.setName(name);
        Meta meta = Meta.get(name);
        attr.setValue(meta == null ? null : meta.getDefValue());
        attrs.add(attr);
        return attr;
    }

    public static String adjustUsername(String name, CoreSettings.UsernameCapitalizationTypes capitalization) {
        if (name == null || capitalization == null) {
            return name;
        }
        switch (capitalization) {
            case Lowercase:
                return name.toLowerCase(Locale.ROOT);
            case Uppercase:
                return name.toUpperCase(Locale.ROOT);
            default:
                return name;
        }
    }

    /** True, and the time noted, when key was not logged in the last seconds. */
    public static boolean shouldOutputLog(String key, HashMap<String, Date> lastLogs, int seconds) {
        synchronized (lastLogs) {
            Date last = lastLogs.get(key);
            long now = System.currentTimeMillis();
            if (last != null && now - last.getTime() < seconds * 1000L) {
                return false;
            }
            lastLogs.put(key, new Date(now));
            return true;
        }
    }

    /** Logs a failed call to a remote server, once per operation every 5 minutes. */
    public static void logResponseException(HashMap<String, Date> lastLogs, String operation, String server, Exception e) {
        if (shouldOutputLog(operation, lastLogs, 300)) {
            logger.error("{} call to {} failed: {}", operation, server, ExceptionHelper.getAllMessages(e));
        }
    }

    /**
     * Whether ip lies in one of the subnets: a list separated by commas, semicolons or spaces of
     * addresses and CIDR blocks such as "10.0.0.0/8" or "fd00::/8".
     */
    public static boolean isIPInRange(String ip, String subnets) throws UnknownHostException {
        if (ip == null || subnets == null) {
            return false;
        }
        byte[] address = InetAddress.getByName(ip).getAddress();
        for (String subnet : subnets.split("[,;\\s]+")) {
            if (subnet.isEmpty()) {
                continue;
            }
            String[] parts = subnet.split("/");
            byte[] network = InetAddress.getByName(parts[0]).getAddress();
            if (network.length != address.length) {
                continue;
            }
            int bits = parts.length > 1 ? Integer.parseInt(parts[1]) : network.length * 8;
            int shift = network.length * 8 - bits;
            if (shift < 0 || bits < 0) {
                continue;
            }
            if (new BigInteger(1, address).shiftRight(shift).equals(new BigInteger(1, network).shiftRight(shift))) {
                return true;
            }
        }
        return false;
    }
}
