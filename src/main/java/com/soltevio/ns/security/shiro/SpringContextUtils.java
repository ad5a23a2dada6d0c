/*
 * Keeps the ApplicationContext that Spring hands to this bean in a static field, so code outside
 * Spring injection can fetch beans by type or by name. Four synchronized getters look up a
 * repository or the session support bean on first use and cache it in a static field. Every lookup
 * goes through getBean, which throws ApplicationContextException while the context is still unset.
 * The accessors therefore work only after Spring has created this component.
 */
package com.soltevio.ns.security.shiro;

import com.soltevio.ns.security.repository.RoleRepository;
import com.soltevio.ns.security.repository.SessionRepository;
import com.soltevio.ns.security.repository.UserRepository;
import com.soltevio.ns.security.support.SessionSupport;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationContextException;
import org.springframework.stereotype.Component;

@Component
public class SpringContextUtils implements ApplicationContextAware {

	/**
	 * Static so that every caller shares it; each call to setApplicationContext replaces it.
	 */
	static private ApplicationContext _applicationContext = null;

	static private UserRepository userRp = null;

	static private RoleRepository roleRp = null;

	static private SessionSupport sessionSupport = null;

	static private SessionRepository sessionRp = null;

	/**
	 * Synchronized on the class so concurrent first calls do a single lookup; once cached, the
	 * value is kept even if the context is later replaced.
	 */
	static public synchronized UserRepository getUserRepository() {
		if (userRp == null) {
			userRp = SpringContextUtils.getBean(UserRepository.class);
		}
		return userRp;
	}

	static public synchronized RoleRepository getRoleRepository() {
		if (roleRp == null) {
			roleRp = SpringContextUtils.getBean(RoleRepository.class);
		}
		return roleRp;
	}

	static public synchronized SessionSupport getSessionSupport() {
		if (sessionSupport == null) {
			sessionSupport = SpringContextUtils.getBean(SessionSupport.class);
		}
		return sessionSupport;
	}

	static public synchronized SessionRepository getSessionRepository() {
		if (sessionRp == null) {
			sessionRp = SpringContextUtils.getBean(SessionRepository.class);
		}
		return sessionRp;
	}

	/**
	 * Delegates to the context, which throws if no bean of the type exists or if more than one
	 * matches.
	 */
	static public <T> T getBean(Class<T> requiredType) {
		if (_applicationContext != null) {
			return _applicationContext.getBean(requiredType);
		}
		throw new ApplicationContextException("ApplicationContext has not been set.");
	}

	/**
	 * Same guard as the by-type lookup, with the bean also selected by its name.
	 */
	static public <T> T getBean(String name, Class<T> requiredType) {
		if (_applicationContext != null) {
			return _applicationContext.getBean(name, requiredType);
		}
		throw new ApplicationContextException("ApplicationContext has not been set.");
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		_applicationContext = applicationContext;
	}

}
