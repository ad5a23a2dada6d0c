/*
 * Records the end of each Shiro session in the session repository, keyed by the session id as a
 * string. A normal stop sets the logoff time to now and the state to Off. An expiry sets it to the
 * last access time and the state to Expired. Session start records nothing.
 */
package com.soltevio.ns.security.shiro;

import com.soltevio.ns.commons.rs.type.DataChange;

import java.util.Date;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.SessionListener;

public class FusionSessionListener implements SessionListener {

	@Override
	public void onStart(Session session) {
	}

	@Override
	public void onStop(Session session) {
		String sid = session.getId().toString();

		DataChange change = new DataChange(
				sid);
		change.set("logoffTime", new Date());
		change.set("state", com.soltevio.ns.security.model.Session.SessionStateType.Off);
		SpringContextUtils
				.getSessionRepository()
				.update(change);
	}

	@Override
	public void onExpiration(Session session) {
		String sid = session.getId().toString();

		DataChange change = new DataChange(
				sid);
		// The last access time stands as the logoff time, not the moment the expiry is detected.
		change.set("logoffTime", session.getLastAccessTime());
		change.set("state", com.soltevio.ns.security.model.Session.SessionStateType.Expired);
		SpringContextUtils
				.getSessionRepository()
				.update(change);

	}

}
