/*
 * A session store with two derived queries: every session of one user regardless of state, and the
 * sessions that match both a state and a group.
 */
package com.soltevio.ns.security.repository;

import com.soltevio.ns.commons.repository.FusionBaseRepository;
import com.soltevio.ns.security.model.Session;

import java.util.List;

public interface SessionRepository extends FusionBaseRepository<Session, String> {

    List<Session> findByUserId(String userId);

    List<Session> findByStateAndSessionGroup(Session.SessionStateType state, String group);
}
