/*
 * Starts a daemon thread once Spring has injected this bean's dependencies; after waiting
 * delaySeconds (600 by default), the thread makes one pass over the session records stored as On
 * for the configured session group. For each record, it asks the Shiro security manager for the
 * session with that id. A record whose session comes back null, or whose lookup throws
 * SessionException, is closed as Cleaned through SessionSupport. destroy interrupts the thread, so
 * a shutdown during the wait skips the pass.
 */
package com.soltevio.ns.security.shiro;

import com.soltevio.ns.security.model.Session;
import com.soltevio.ns.security.repository.SessionRepository;
import com.soltevio.ns.security.support.SessionSupport;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.SessionException;
import org.apache.shiro.session.mgt.DefaultSessionKey;
import org.apache.shiro.session.mgt.SessionKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class SessionChecker implements InitializingBean, Runnable, DisposableBean {

	private static final Logger logger = LoggerFactory.getLogger(SessionChecker.class);

	@Autowired
	private SessionRepository _sessionRp;

	@Autowired
	private SessionSupport _support;

	@Value("${fusion.security.sessionGroup:default}")
	private String sessionGroup = "default";

	private Thread _thread = null;

	private int delaySeconds = 600;

	public int getDelaySeconds() {
		return delaySeconds;
	}

	public void setDelaySeconds(int delaySeconds) {
		// Zero or negative values are rejected with IllegalArgumentException because run turns the
		// value into a sleep in milliseconds.
		Assert.isTrue(delaySeconds > 0, "延迟执行时间必须要大于0");
		this.delaySeconds = delaySeconds;
	}

	@Override
	public void run() {
		try {

			// Seconds are scaled to milliseconds; the default of 600 gives a 600000 ms wait before
			// the single pass.
			Thread.sleep(1000 * getDelaySeconds());

			org.apache.shiro.mgt.SecurityManager securityManager = SecurityUtils.getSecurityManager();

			for (com.soltevio.ns.security.model.Session session : _sessionRp.findByStateAndSessionGroup(
					Session.SessionStateType.On, sessionGroup)) {
				SessionKey sessionKey = new DefaultSessionKey(session.getId());
				try {
					// A null session means Shiro no longer holds this id, so the stored record is
					// stale.
					if (null == securityManager.getSession(sessionKey)) {
						_support.closeSession(session.getId(), Session.SessionStateType.Cleaned);
					}
				} catch (SessionException sessionException) {
					// A lookup that fails, for example on an expired or stopped session, is
					// treated the same as a missing session.
					_support.closeSession(session.getId(), Session.SessionStateType.Cleaned);
				}
			}

		} catch (InterruptedException e) {
			// Reached when destroy interrupts the sleep; no record is examined in that case.
			logger.debug("判断清理数据库中的会话记录时：{}", e.toString());
		}
	}

	@Override
	public void destroy() throws Exception {
		if (_thread != null) {
			_thread.interrupt();
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Started here rather than in a constructor so the injected repository and support beans
		// are in place before run uses them; as a daemon, the thread does not keep the JVM alive.
		_thread = new Thread(this);
		_thread.setDaemon(true);
		_thread.start();
	}

}
