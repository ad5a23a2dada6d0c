/*
 * Static helpers that read the caller's Shiro session, plus the session attribute keys and value
 * constants used with it. Each helper fetches the current Subject and asks for its existing
 * session without creating one. The user-id and extra-data lookups assert that the session exists,
 * then read one attribute. getCurrentSession returns the session, or null, as is. Framework keys
 * share the ".fusion." prefix, and app keys use ".App.".
 */
package com.soltevio.ns.security;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.springframework.util.Assert;

public class SecurityHelper {

    public static final String PERFIX_SESSION_KEY_FUSION = ".fusion.";

    public static final String PERFIX_SESSION_KEY_APP = ".App.";

    public static final String SESSION_KEY_LOGONHOST = PERFIX_SESSION_KEY_FUSION + "logonHost";

    public static final String SESSION_KEY_LOGONIP = PERFIX_SESSION_KEY_FUSION + "logonIp";

    public static final String SESSION_KEY_APPNAME = PERFIX_SESSION_KEY_FUSION + "appName";

    public static final String SESSION_KEY_USERSTATE = PERFIX_SESSION_KEY_FUSION + "userState";

    public static final String SESSION_KEY_AUTHFROM = PERFIX_SESSION_KEY_FUSION + "authFrom";

    public static final String SESSION_KEY_USERID = PERFIX_SESSION_KEY_FUSION + "userId";

    public static final String SESSION_KEY_USERNAME = PERFIX_SESSION_KEY_FUSION + "userName";

    public static final String SESSION_KEY_LOCATION = PERFIX_SESSION_KEY_FUSION + "geoLocation";

    public static final String SESSION_KEY_DEVICEID = PERFIX_SESSION_KEY_FUSION + "deviceId";

    public static final String AUTHFROM_CAS = "cas";

    public static final String AUTHFROM_LOCAL = "local";

    /**
     * Assert throws IllegalArgumentException when there is no session. The method returns null if
     * the attribute is unset, and the cast throws ClassCastException if the attribute holds a
     * non-String.
     */
    public static String getCurrentUserId() {
        Subject currentUser = SecurityUtils.getSubject();
        Session session = currentUser.getSession(false);
        Assert.notNull(session, "获取会话失败：会话过期或尚未登录");
        return (String) session.getAttribute(SESSION_KEY_USERID);
    }

    /**
     * There is no assertion here, so callers must handle null when no session exists.
     */
    public static Session getCurrentSession() {
        Subject currentUser = SecurityUtils.getSubject();
        return currentUser.getSession(false);
    }

    public static Object getLogoExtraData(String key) {
        Subject currentUser = SecurityUtils.getSubject();
        Session session = currentUser.getSession(false);
        Assert.notNull(session, "获取会话失败：会话过期或尚未登录");
        // The caller's key goes behind the app prefix, so the key "theme" reads the attribute
        // ".App.theme".
        return session.getAttribute(PERFIX_SESSION_KEY_APP + key);
    }
}
