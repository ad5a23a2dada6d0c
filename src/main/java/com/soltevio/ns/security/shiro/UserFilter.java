/*
 * Extends Shiro's user filter so that the login URL, login detection and access-denied handling
 * depend on an auth mode worked out per request. FilterUtils supplies the mode, and UNKNOWN is
 * replaced by defaultAuthMode, which is LOCAL unless configured. CAS mode uses loginCasUrl, and
 * LOCAL mode uses the inherited login URL. Any other mode falls through to the base class's
 * behavior. Requests that FilterUtils marks as needing JSON get a 403 status instead of a
 * redirect.
 */
package com.soltevio.ns.security.shiro;

import com.soltevio.ns.security.shiro.FilterUtils.Auth_Mode;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.web.util.WebUtils;

public class UserFilter extends org.apache.shiro.web.filter.authc.UserFilter {

	private String loginCasUrl;

	private Auth_Mode defaultAuthMode = Auth_Mode.LOCAL;

	public String getLoginCasUrl() {
		return loginCasUrl;
	}

	public void setLoginCasUrl(String loginCasUrl) {
		this.loginCasUrl = loginCasUrl;
	}

	public Auth_Mode getDefaultAuthMode() {
		return defaultAuthMode;
	}

	public void setDefaultAuthMode(Auth_Mode defaultAuthMode) {
		this.defaultAuthMode = defaultAuthMode;
	}

	private Auth_Mode getCurrentAuthMode(ServletRequest request, ServletResponse response) {
		Auth_Mode mode = FilterUtils.getCurrentAuthMode(request, response, getSubject(request, response));

		// If defaultAuthMode is itself set to UNKNOWN or another unhandled value, the switches
		// below fall through to the base class.
		if (mode == Auth_Mode.UNKNOWN) {
			// do default action
			mode = defaultAuthMode;
		}
		return mode;
	}

	@Override
	protected boolean isLoginRequest(ServletRequest request, ServletResponse response) {

		Auth_Mode mode = getCurrentAuthMode(request, response);
		switch (mode) {
		case CAS:
			// Only the CAS login path counts as the login request in CAS mode, so the local login
			// URL is filtered like any other page.
			return this.pathsMatch(getLoginCasUrl(), request);
		case LOCAL:
			return this.pathsMatch(getLoginUrl(), request);
		default:
			return super.isLoginRequest(request, response);
		}
	}

	@Override
	protected void redirectToLogin(ServletRequest request, ServletResponse response) throws IOException {
		Auth_Mode mode = getCurrentAuthMode(request, response);
		switch (mode) {
		case CAS:
			WebUtils.issueRedirect(request, response, getLoginCasUrl());
			break;
		case LOCAL:
			WebUtils.issueRedirect(request, response, getLoginUrl());
			break;
		default:
			super.redirectToLogin(request, response);
			break;
		}
	}

	@Override
	protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {

		Auth_Mode mode = getCurrentAuthMode(request, response);
		switch (mode) {
		case CAS: {
			// A JSON client gets 403 with the CAS URL in the Location header, so it can navigate
			// by itself; no body is written.
			if (FilterUtils.needJsonResponse(request)) {
				HttpServletResponse resp = (HttpServletResponse) response;
				resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
				resp.setHeader("Location", loginCasUrl);
			}
			else {
				// Saving the request lets Shiro send the user back to the original URL after a
				// successful login.
				WebUtils.saveRequest(request);
				WebUtils.issueRedirect(request, response, loginCasUrl);
			}
			// Returning false stops the filter chain, because the response has already been set.
			return false;
		}

		case LOCAL: {
			if (FilterUtils.needJsonResponse(request)) {
				HttpServletResponse resp = (HttpServletResponse) response;
				// The local JSON case sets only the 403 status, with no Location header.
				resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
			}
			else {
				WebUtils.saveRequest(request);
				WebUtils.issueRedirect(request, response, getLoginUrl());
			}
			return false;
		}

		default:
			return super.onAccessDenied(request, response);
		}

	}
}
