package com.soltevio.ns.security.rest.impl;

import com.soltevio.ns.security.model.User;
import com.soltevio.ns.security.model.WebAuthenticationToken;
import com.soltevio.ns.security.repository.SessionRepository;
import com.soltevio.ns.security.repository.UserRepository;
import com.soltevio.ns.security.rest.LoginRS;
import com.soltevio.ns.security.rest.type.LogonRequest;
import com.soltevio.ns.security.rest.type.LogonResponse;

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
    public static final String SESSION_KEY_HOSTNAME = "hostname";
    public static final String SESSION_KEY_REMOTEIP = "remoteip";
    public static final String SESSION_KEY_APPNAME = "appname";
    public static final String SESSION_KEY_USERSTATE = "userstate";
    public static final String SESSION_KEY_EXTRADATA = "extradata";
    public static final String SESSION_KEY_USERID = "userid";
    public static final String SESSION_KEY_USERNAME = "username";

    public static final String SEESION_KEY_CASAUTH = "cas";

    @Autowired
    private UserRepository _ur;
    
    @Autowired
    private SessionRepository _sr;
    
    @Override
    public LogonResponse logon(@RequestBody LogonRequest param) throws Exception {
        logger.debug("用户登录：" + param.getPrincipal());

        WebAuthenticationToken token = new WebAuthenticationToken();
        token.setAppName(param.getAppName());
        token.setHostName(param.getHostName());
        token.setPassword(param.getPassword());
        token.setPrincipal(param.getPrincipal());

        Subject subject = SecurityUtils.getSubject();
        String msg;
        try {
            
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

        if (subject.isAuthenticated()) {

            User user = _ur.findOne(param.getPrincipal());
            // 保存信息到session中
            Session session = subject.getSession();
            session.setAttribute(SESSION_KEY_APPNAME, param.getAppName());
            session.setAttribute(SESSION_KEY_HOSTNAME, param.getHostName());
            session.setAttribute(SESSION_KEY_USERID, user.getId());
            session.setAttribute(SESSION_KEY_USERNAME, user.getName());
            session.setAttribute(SESSION_KEY_EXTRADATA, param.getAppName());

            saveSession2Db(session);

            LogonResponse resp = new LogonResponse(session.getId().toString(), new Date(), user.getId(), user.getName());
            return resp;
        } else {
            throw new Exception("登录失败，未知错误。");
        }

    }

    private void saveSession2Db(Session session) {
        com.soltevio.ns.security.model.Session se = new com.soltevio.ns.security.model.Session();
        se.setAppName(session.getAttribute(SESSION_KEY_APPNAME).toString());
        se.setLogonTime(new Date());
        se.setUserId(session.getAttribute(SESSION_KEY_USERID).toString());
        se.setUserName(session.getAttribute(SESSION_KEY_USERNAME).toString());
        _sr.insert(se);
    }

    @Override
    public void logoff(@RequestParam String sessionID) {
        Subject subject = SecurityUtils.getSubject();
        subject.logout();
    }

}
