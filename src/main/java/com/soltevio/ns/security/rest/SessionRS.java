/*
 * A GET-only REST contract for stored sessions under /lo/sessions. It offers paged queries over
 * all sessions or one user's sessions, an unpaged list by user, and the caller's current session.
 * It does not extend __BaseRS, so no create, update or delete routes exist here.
 */
package com.soltevio.ns.security.rest;

import com.soltevio.ns.commons.rs.type.QueryResult;
import com.soltevio.ns.security.model.Session;
import com.soltevio.ns.security.rest.type.LogonResponse;

import java.util.List;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@RequestMapping("/lo/sessions")
public interface SessionRS {

    /**
     * start and limit are required ints, so a missing or non-numeric value fails binding before
     * the method runs. sort is an optional two-level array.
     */
    @RequestMapping(value = "/query/all", method = { RequestMethod.GET })
    QueryResult<Session> queryAll(@RequestParam(value = "start", required = true) int start,
                                  @RequestParam(value = "limit", required = true) int limit,
                                  @RequestParam(value = "sort", required = false) String[][] sort);

    @RequestMapping(value = "/query/byUserId", method = { RequestMethod.GET })
    QueryResult<Session> queryByUserId(@RequestParam(value = "userId", required = true) String userId,
                                       @RequestParam(value = "start", required = true) int start,
                                       @RequestParam(value = "limit", required = true) int limit,
                                       @RequestParam(value = "sort", required = false) String[][] sort);

    @RequestMapping(value = "/find/byUserId", method = { RequestMethod.GET })
    List<Session> findByUserId(@RequestParam(value = "userId", required = true) String userId);

    /**
     * The method takes no parameters, so its result can come only from the request's own context.
     */
    @RequestMapping(value = "/current_session", method = { RequestMethod.GET })
    LogonResponse getCurrentSession();
}
