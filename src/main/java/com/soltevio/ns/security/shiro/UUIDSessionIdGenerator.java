/*
 * Gives Shiro a new session id on each call, taken as the string form of UUID32.randomUUID32().
 */
package com.soltevio.ns.security.shiro;

import com.soltevio.ns.commons.utils.UUID32;

import java.io.Serializable;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.eis.SessionIdGenerator;

/**
 * Shiro Session ID 生成器,采用32位UUID
 */
public class UUIDSessionIdGenerator implements SessionIdGenerator {

	public UUIDSessionIdGenerator() {
		super();
	}

	@Override
	public Serializable generateId(Session session) {
		// The session argument is not used; ids depend only on the UUID source.
		return UUID32.randomUUID32().toString();
	}

}
