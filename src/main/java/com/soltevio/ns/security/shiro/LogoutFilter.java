/*
 * Logs the subject out, then answers according to how it authenticated. CAS logins are sent to the
 * CAS logout URL, and local logins go to the redirect URL or get an empty JSON 200. Any other mode
 * falls to Shiro's own logout handling. The mode comes from FilterUtils, with defaultAuthMode used
 * when that reports UNKNOWN.
 */
package com.soltevio.ns.security.shiro;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.session.SessionException;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 增加cas模式和web模式的注销过滤类
 */
public class LogoutFilter extends org.apache.shiro.web.filter.authc.LogoutFilter {

	private static final Logger logger = LoggerFactory.getLogger(LogoutFilter.class);
	private String logoutCasUrl;
	private FilterUtils.Auth_Mode defaultAuthMode;

	public String getLogoutCasUrl() {
		return logoutCasUrl;
	}

	public void setLogoutCasUrl(String logoutCasUrl) {
		this.logoutCasUrl = logoutCasUrl;
	}

	public FilterUtils.Auth_Mode getDefaultAuthMode() {
		return defaultAuthMode;
	}

	public void setDefaultAuthMode(FilterUtils.Auth_Mode defaultAuthMode) {
		this.defaultAuthMode = defaultAuthMode;
	}

	/**
	 * @return the logger
	 */
	public static Logger getLogger() {
		return logger;
	}

	private FilterUtils.Auth_Mode getCurrentAuthMode(ServletRequest request, ServletResponse response) {
		FilterUtils.Auth_Mode mode = FilterUtils.getCurrentAuthMode(request, response, getSubject(request, response));
		if (mode == FilterUtils.Auth_Mode.UNKNOWN)
			mode = defaultAuthMode;
		return mode;
	}

	@Override
	protected boolean preHandle(ServletRequest request,
			ServletResponse response) throws Exception {

		// The mode is worked out, with the subject passed in, before logout runs.
		FilterUtils.Auth_Mode mode = getCurrentAuthMode(request, response);
		Subject subject = getSubject(request, response);
		try {
			// A session that is already invalid may throw SessionException here; it is logged and
			// the logout response still goes out.
			subject.logout();
		} catch (SessionException ise) {
			logger.debug("Encountered session exception during logout.  This can generally safely be ignored.", ise);
		}

		// Non-HTTP responses go to the inherited handling, which performs its own logout and
		// redirect.
		if (!(response instanceof HttpServletResponse))
			return super.preHandle(request, response);

		HttpServletResponse resp = (HttpServletResponse) response;

		switch (mode) {
		case CAS:
			// JSON clients get a 200 with the CAS logout URL in the Location header, to follow
			// themselves.
			if (FilterUtils.needJsonResponse(request)) {
				resp.setStatus(HttpServletResponse.SC_OK);
				resp.setHeader("Location", logoutCasUrl);
			} else
				issueRedirect(request, response, logoutCasUrl);	// 重定向到cas认证服务器，执行登出操作
			// Each handled mode returns false, so no later filter runs after the response.
			return false;

		case LOCAL:
			if (FilterUtils.needJsonResponse(request))
				FilterUtils.writeJsonResponse(response, HttpServletResponse.SC_OK, null);
			else
				issueRedirect(request, response, getRedirectUrl());
			return false;

		default:
			return super.preHandle(request, response);
		}

	}

}
