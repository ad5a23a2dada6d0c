/*
 * Logs users in and out through Apache Shiro. logon wraps the request in a
 * FusionAuthenticationToken and lets the current Subject authenticate it. On success it copies the
 * app name, host name, user id, user name and extra data into the Shiro session, then passes the
 * session and extra data to SessionSupport.save. The returned LogonResponse carries the session
 * id, which is the value logoff later takes to end that session.
 */
package com.soltevio.ns.security.rest.impl;

import com.soltevio.ns.security.SecurityHelper;
import com.soltevio.ns.security.model.User;
import com.soltevio.ns.security.repository.SessionRepository;
import com.soltevio.ns.security.repository.UserRepository;
import com.soltevio.ns.security.rest.LoginRS;
import com.soltevio.ns.security.rest.type.LogonRequest;
import com.soltevio.ns.security.rest.type.LogonResponse;
import com.soltevio.ns.security.shiro.FusionAuthenticationToken;
import com.soltevio.ns.security.support.SessionSupport;

import java.util.Date;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.ExcessiveAttemptsException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class LoginRSImpl implements LoginRS {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Several keys reuse SecurityHelper's constants, so attributes written here can be read
     * elsewhere under the same names.
     */
    public static final String SESSION_KEY_HOSTNAME = SecurityHelper.SESSION_KEY_LOGONHOST;
    public static final String SESSION_KEY_REMOTEIP = "remoteip";
    public static final String SESSION_KEY_APPNAME = SecurityHelper.SESSION_KEY_APPNAME;
    public static final String SESSION_KEY_USERSTATE = "userstate";
    public static final String SESSION_KEY_EXTRADATA = "extradata";
    public static final String SESSION_KEY_USERID = SecurityHelper.SESSION_KEY_USERID;
    public static final String SESSION_KEY_USERNAME = SecurityHelper.SESSION_KEY_USERNAME;

    public static final String SEESION_KEY_CASAUTH = "cas";

    @Autowired
    private UserRepository _userRp;
    
    @Autowired
    private SessionRepository _sessionRp;

    @Autowired
    private SessionSupport _sessionSp;
    
    @Override
    public LogonResponse logon(@RequestBody LogonRequest param) throws Exception {
        logger.debug("用户登录：" + param.getPrincipal());

        FusionAuthenticationToken token = new FusionAuthenticationToken(param);

        Subject subject = SecurityUtils.getSubject();
        String msg;
        try {
            
            // Any authentication failure is rethrown as a plain Exception. Its message names the
            // kind of failure: unknown account, locked account, wrong password or too many
            // attempts. Any other cause has its text appended and is also logged with its stack
            // trace at debug level.
            subject.login(token);
        } catch (AuthenticationException e) {
            if (e instanceof UnknownAccountException) {
                msg = "用户(" + param.getPrincipal() + ")记录不存在!";
            } else if (e instanceof LockedAccountException) {
                msg = "登录失败，账户被锁定。";
            } else if (e instanceof IncorrectCredentialsException) {
                msg = "登录失败，密码输入错误。";
            } else if (e instanceof ExcessiveAttemptsException) {
                msg = "登录失败，您太努力啦。";
            } else {
                msg = "登录失败，其他错误：" + e.getLocalizedMessage();
                logger.debug(msg, e);
            }
            throw new Exception(msg);
        }

        // login returns normally only on success, so this branch is the expected one. The else
        // path covers a subject that still reports itself as not authenticated.
        if (subject.isAuthenticated()) {

            // The principal is cast to the model User, so whatever authenticates this token must
            // set a User as the principal.
            User user = (User) subject.getPrincipal();
            // 保存信息到session中
            Session session = subject.getSession();
            session.setAttribute(SESSION_KEY_APPNAME, param.getAppName());
            session.setAttribute(SESSION_KEY_HOSTNAME, param.getHostName());
            session.setAttribute(SESSION_KEY_USERID, user.getId());
            session.setAttribute(SESSION_KEY_USERNAME, user.getName());
            session.setAttribute(SESSION_KEY_EXTRADATA, param.getExtraData());

            // Runs after all attributes are set, so SessionSupport receives the fully filled
            // session.
            _sessionSp.save(session, param.getExtraData());

            // The login time is taken here, when the response is built, not read from the session.
            return new LogonResponse(session.getId().toString(), new Date(), user.getId(), user.getName());
        } else {
            throw new Exception("登录失败，未知错误。");
        }

    }

    @Override
    public void logoff(@RequestParam String sessionId) {
        // Builds a Subject bound to the given session id rather than to the caller, so any session
        // whose id is known can be logged out this way.
        new Subject.Builder().sessionId(sessionId).buildSubject().logout();
    }

}
