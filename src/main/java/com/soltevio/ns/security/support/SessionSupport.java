/*
 * Creates, closes and reads the stored session records that mirror Shiro sessions. save copies a
 * new Shiro session's recognised ".fusion." attributes into record fields and its one-level
 * ".App." attributes into extra data, then stores the record as On under the configured session
 * group. closeSession applies a partial update that stamps the logoff time and a final state, and
 * SessionChecker calls it with Cleaned. prepareLogonResponse builds the logon reply from the
 * session and user, pulling in the user's groups, the merged roles and the user's previous session
 * through the lookup methods below. The FN_ constants name the stored fields that the updates and
 * queries refer to.
 */
package com.soltevio.ns.security.support;

import com.soltevio.ns.commons.rs.type.DataChange;
import com.soltevio.ns.commons.rs.type.QueryResult;
import com.soltevio.ns.commons.rs.type.search.ConditionGroup;
import com.soltevio.ns.commons.rs.type.search.LogicComparatorType;
import com.soltevio.ns.commons.rs.type.search.LogicOrderType;
import com.soltevio.ns.commons.rs.type.search.OrderBys;
import com.soltevio.ns.commons.rs.type.search.Search;
import com.soltevio.ns.commons.rs.type.search.mongodb.MongoQuery;
import com.soltevio.ns.security.SecurityHelper;
import com.soltevio.ns.security.model.Group;
import com.soltevio.ns.security.model.Role;
import com.soltevio.ns.security.model.User;
import com.soltevio.ns.security.model.UserInGroup;
import com.soltevio.ns.security.repository.GroupRepository;
import com.soltevio.ns.security.repository.RoleRepository;
import com.soltevio.ns.security.repository.SessionRepository;
import com.soltevio.ns.security.rest.type.LogonResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.session.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SessionSupport {

    /**
     * These strings must match the persisted field names of the session record, since DataChange
     * and Search use them directly.
     */
    public static final String FN_USER_ID       = "userId";
    public static final String FN_ID            = "id";
    public static final String FN_USER_NAME     = "userName";
    public static final String FN_LOGON_TIME    = "logonTime";
    public static final String FN_LOGON_HOST    = "logonHost";
    public static final String FN_LOGON_IP      = "logonIp";
    public static final String FN_LOGOFF_TIME   = "logoffTime";
    public static final String FN_EXTRA_DATA    = "extraData";
    public static final String FN_APP_NAME      = "appName";
    public static final String FN_STATE         = "state";
    public static final String FN_USER_STATE    = "userState";
    public static final String FN_SESSION_GROUP = "sessionGroup";

    /**
     * Read from the same property as in SessionChecker, so records written here are the ones that
     * checker sweeps.
     */
    @Value("${fusion.security.sessionGroup:default}")
    private String sessionGroup = "default";

    @Autowired
    SessionRepository _sessionRp;

    @Autowired
    @Qualifier("SecurityRoleRepository")
    RoleRepository _roleRp;

    @Autowired
    GroupRepository _groupRp;

    public void save(Session session, Map<String, Object> extraData) {

        // The existence check means a second save for the same id writes nothing, even if the
        // attributes have changed since.
        if (!_sessionRp.exists(session.getId().toString())) {
            com.soltevio.ns.security.model.Session sessionRecord = new com.soltevio.ns.security.model.Session();

            // The caller's extra data goes in first, so an ".App." attribute with the same key
            // overwrites it below.
            Map<String, Object> extra = new HashMap<String, Object>();

            if (extraData != null) {
                extra.putAll(extraData);
            }

            // Keys other than the eight exact matches are cast to String, so each key must be a
            // String.
            for (Object key : session.getAttributeKeys()) {

                if (key.equals(".fusion.appName")) {
                    sessionRecord.setAppName((String) session.getAttribute(key));
                    continue;
                }

                if (key.equals(".fusion.logonHost")) {
                    sessionRecord.setLogonHost((String) session.getAttribute(key));
                    continue;
                }

                if (key.equals(".fusion.logonIp")) {
                    sessionRecord.setLogonIp((String) session.getAttribute(key));
                    continue;
                }

                if (key.equals(".fusion.userId")) {
                    sessionRecord.setUserId((String) session.getAttribute(key));
                    continue;
                }

                if (key.equals(".fusion.userName")) {
                    sessionRecord.setUserName((String) session.getAttribute(key));
                    continue;
                }

                if (key.equals(".fusion.userState")) {
                    sessionRecord
                            .setUserState((com.soltevio.ns.security.model.Session.UserStateType) session.getAttribute(key));
                    continue;
                }

                if (key.equals(".fusion.deviceId")) {
                    sessionRecord.setDeviceId((String) session.getAttribute(key));
                    continue;
                }

                if (key.equals(".fusion.geoLocation")) {
                    sessionRecord.setGeoLocation((String) session.getAttribute(key));
                    continue;
                }

                // Remaining ".fusion." keys are skipped and never reach the extra data.
                if (((String)key).startsWith(".fusion.")) {
                    continue;
                }

                // For example ".App.tenant" is stored as "tenant", while ".App.a.b" leaves "a.b",
                // which contains a dot and is dropped; keys with neither prefix are ignored.
                if (((String)key).startsWith(".App.")) {
                    // 提取所有的App暴露出来的数据记录到数据库中
                    String extraKey = ((String) key).substring(".App.".length());
                    // 不检查二级属性，出现更深级别属性的记录直接跳过
                    if (extraKey.indexOf('.') < 0) {
                        extra.put(extraKey, session.getAttribute(key));
                    }
                    continue;
                }

            }

            // The id is stored as a string, the same form the existence check uses.
            sessionRecord.setId(session.getId().toString());
            sessionRecord.setLogonTime(session.getStartTimestamp());
            sessionRecord.setState(com.soltevio.ns.security.model.Session.SessionStateType.On);
            sessionRecord.setExtraData(extra);
            // Without explicit attributes, both the host and the IP fall back to the Shiro
            // session's host value.
            if (null == sessionRecord.getLogonHost()) {
                sessionRecord.setLogonHost(session.getHost());
            }
            if (null == sessionRecord.getLogonIp()) {
                sessionRecord.setLogonIp(session.getHost());
            }
            sessionRecord.setSessionGroup(sessionGroup);

            _sessionRp.save(sessionRecord);
        }
    }

    public void closeSession(String sessionid, com.soltevio.ns.security.model.Session.SessionStateType state) {

        // The update is keyed by the session id, and only the logoff time and the state change;
        // the logoff time is the current time.
        DataChange change = new DataChange(sessionid);
        change.set(SessionSupport.FN_LOGOFF_TIME, new Date(System.currentTimeMillis()));
        change.set(SessionSupport.FN_STATE, state);
        _sessionRp.update(change);
    }

    public LogonResponse prepareLogonResponse(Session session, User user) {

        LogonResponse result = new LogonResponse(session.getId().toString(), session.getStartTimestamp(), user.getId(),
                user.getName());
        result.setJoinedGroups(user.getJoinedGroups());
        result.setGroups(getUserGroups(user));
        result.setRoles(getUserRoles(user));
        // The previous session is looked up with the current session's start time and user id, so
        // the session must already carry the user id attribute.
        result.setLastSession(getLastSession(session));

        return result;
    }

    public Map<String, Group> getUserGroups(User user) {
        return getUserGroups(user, null);
    }

    /**
     * Group ids from the user's memberships are collected into a set so repeats cause one fetch;
     * the fields are passed through to the repository, and the result is keyed by group id.
     */
    public Map<String, Group> getUserGroups(User user, String[] fields) {
        Map<String, Group> groups = new HashMap<String, Group>();

        Set<String> groupids = new HashSet<String>();

        for (UserInGroup uig : user.getJoinedGroups()) {
            groupids.add(uig.getGroupId());
        }

        // With no memberships, the repository is not queried and an empty map is returned.
        if (groupids.size() > 0) {
            for (Group g : _groupRp.findAll(groupids, fields)) {
                groups.put(g.getId(), g);
            }
        }

        return groups;
    }

    public Map<String, Role> getUserRoles(User user) {
        return getUserRoles(user, null);
    }

    /**
     * Roles held directly by the user and roles granted through each group membership are merged
     * into one set of ids. The result is keyed by role id.
     */
    public Map<String, Role> getUserRoles(User user, String[] fields) {
        Map<String, Role> roles = new HashMap<String, Role>();

        Set<String> roleids = new HashSet<String>();
        roleids.addAll(user.getRoleIds());

        for (UserInGroup uig : user.getJoinedGroups()) {
            roleids.addAll(uig.getRoleIds());
        }

        // An empty set of role ids skips the query and yields an empty map.
        if (roleids.size() > 0) {
            for (Role r : _roleRp.findAll(roleids)) {
                roles.put(r.getId(), r);
            }
        }

        return roles;
    }

    /**
     * Finds the newest other session of the same user that logged on no later than this one, one
     * result at most; null if there is none.
     */
    public com.soltevio.ns.security.model.Session getLastSession(Session session) {

        // NIN with only the current id excludes this session, LE keeps records that started at the
        // same instant, and sorting by logon time descending with a page of one keeps the newest.
        // State and session group are not filtered, so closed records and other groups count too.
        Search search = new Search()
                .group(ConditionGroup.allOf().and(SessionSupport.FN_ID, LogicComparatorType.NIN,
                        session.getId().toString()).and(SessionSupport.FN_LOGON_TIME, LogicComparatorType.LE,
                        session.getStartTimestamp()).and(SessionSupport.FN_USER_ID, LogicComparatorType.EQ,
                        session.getAttribute(SecurityHelper.SESSION_KEY_USERID)))
                .orders(OrderBys.build().order(SessionSupport.FN_LOGON_TIME, LogicOrderType.DESC)).page(0, 1);

        // The search is translated into Mongo query parts, which are passed one by one to the
        // repository's find.
        MongoQuery mq = search.toMongoQuery();

        QueryResult<com.soltevio.ns.security.model.Session> sessions = _sessionRp.find(mq.getQuery(), mq.getStart(),
                mq.getLimit(), mq.getFields(), mq.getSort());

        // An empty page yields null, for example on the user's first logon.
        return sessions.getItems().size() > 0 ? sessions.getItems().get(0) : null;

    }

}
