/*
 * REST endpoints for reading stored login session records, plus a lookup of the caller's own
 * session. Records can be listed page by page for everyone, or filtered by user id either paged or
 * as a full list. getCurrentSession joins the live Shiro session to its stored record and its
 * user, then has SessionSupport build a LogonResponse.
 */
package com.soltevio.ns.security.rest.impl;

import com.soltevio.ns.commons.rs.type.QueryResult;
import com.soltevio.ns.commons.utils.MongoDbUtils;
import com.soltevio.ns.security.model.Session;
import com.soltevio.ns.security.model.User;
import com.soltevio.ns.security.repository.SessionRepository;
import com.soltevio.ns.security.repository.UserRepository;
import com.soltevio.ns.security.rest.SessionRS;
import com.soltevio.ns.security.rest.type.LogonResponse;
import com.soltevio.ns.security.support.SessionSupport;

import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * session 操作接口
 */

@RestController
public class SessionRSImpl implements SessionRS {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    SessionRepository _sessionRp;

    @Autowired
    UserRepository    _userRp;
    
    @Autowired
    SessionSupport  _sessionSp;
    
    @Override
    public QueryResult<Session> queryAll(@RequestParam(value = "start", required = true) int start,
                    @RequestParam(value = "limit", required = true) int limit,
                    @RequestParam(value = "sort", required = false) String[][] sorts) {
        // No field selection is offered here; null goes where the other paged endpoints pass
        // fields.
        return _sessionRp.findAll(start, limit, null, MongoDbUtils.parseSortArrays(sorts));
    }

    @Override
    public QueryResult<Session> queryByUserId(@RequestParam(value = "userId", required = true) String userId,
                    @RequestParam(value = "start", required = true) int start,
                    @RequestParam(value = "limit", required = true) int limit,
                    @RequestParam(value = "sort", required = false) String[][] sorts) {
        // Builds the userId filter, then pages it with the same start, limit and sort handling as
        // queryAll.
        Query query = new Query();
        query.addCriteria(Criteria.where("userId").is(userId));

        return _sessionRp.find(query, start, limit, null,
                        MongoDbUtils.parseSortArrays(sorts));
    }

    @Override
    public List<Session> findByUserId(String userId) {

        return _sessionRp.findByUserId(userId);
    }

    @Override
    public LogonResponse getCurrentSession() {
        // Takes the Shiro session bound to the current request and expects a stored record under
        // the same id. That record supplies the user id, and the loaded user fills the response
        // together with the session.
        Subject subject = SecurityUtils.getSubject();
        org.apache.shiro.session.Session session = subject.getSession();
        String id = session.getId().toString();
        logger.info("登录sessionid：{}", id);
        Session sessionRecord = _sessionRp.findOne(id);
        User user = _userRp.findOne(sessionRecord.getUserId());
        return _sessionSp.prepareLogonResponse(session, user);
    }

}
