/*
 * Guards the login and protected URLs for Shiro. A POST to a login URL is handed to the inherited
 * executeLogin, which calls createToken, logs the subject in, and then calls onLoginSuccess or
 * onLoginFailure. The token is read from a JSON body, or else built from named form parameters,
 * with every other parameter kept as extra data. On success the user and client details are
 * written into the Shiro session and passed to SessionSupport. Each response branch first asks
 * FilterUtils.needJsonResponse whether to answer with a JSON body and status code or with a
 * redirect.
 */
package com.soltevio.ns.security.shiro;

import com.soltevio.ns.commons.rs.type.ErrorResult;
import com.soltevio.ns.security.model.User;
import com.soltevio.ns.security.rest.type.LogonResponse;
import com.soltevio.ns.security.rest.type.PrincipalType;
import com.soltevio.ns.security.support.SessionSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.ExcessiveAttemptsException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.StringUtils;
import org.apache.shiro.web.filter.authc.AuthenticatingFilter;
import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 表单验证过滤类
 */
public class FusionAuthenticationFilter extends AuthenticatingFilter {

	private static final Logger logger = LoggerFactory
			.getLogger(FusionAuthenticationFilter.class);

	/**
	 * Default parameter names; each instance field below starts from one of these.
	 */
	public static final String DEFAULT_PRINCIPAL_PARAM = "principal";
	public static final String DEFAULT_PRINCIPALTYPE_PARAM = "principalType";
	public static final String DEFAULT_PASSWORD_PARAM = "password";
	public static final String DEFAULT_REMEMBER_ME_PARAM = "rememberMe";
	public static final String DEFAULT_APPNAME_PARAM = "appName";
	public static final String DEFAULT_HOSTNAME_PARAM = "hostName";
	public static final String DEFAULT_LOCATION_PARAM = "location";
	public static final String DEFAULT_DEVICEID_PARAM = "deviceId";

	/**
	 * Request parameter names read by the form path of createToken and left out of the extra data;
	 * each can be renamed through its setter.
	 */
	private String principalParam = DEFAULT_PRINCIPAL_PARAM;
	private String principalTypeParam = DEFAULT_PRINCIPALTYPE_PARAM;
	private String passwordParam = DEFAULT_PASSWORD_PARAM;
	private String rememberMeParam = DEFAULT_REMEMBER_ME_PARAM;
	private String appNameParam = DEFAULT_APPNAME_PARAM;
	private String hostNameParam = DEFAULT_HOSTNAME_PARAM;
	private String locationParam = DEFAULT_LOCATION_PARAM;
	private String deviceIdParam = DEFAULT_DEVICEID_PARAM;
	/**
	 * Target of the redirect after a failed non-JSON login.
	 */
	private String failureUrl;

	/**
	 * Extra paths treated like the login URL, filled by setLoginRestUrls.
	 */
	private List<String> loginRestUrls = new ArrayList<String>();
	private SessionSupport sessionSupport;

	public String getPrincipalParam() {
		return principalParam;
	}

	public void setPrincipalParam(String principalParam) {
		this.principalParam = principalParam;
	}

	public String getPrincipalTypeParam() {
		return principalTypeParam;
	}

	public void setPrincipalTypeParam(String principalTypeParam) {
		this.principalTypeParam = principalTypeParam;
	}

	public String getPasswordParam() {
		return passwordParam;
	}

	public void setPasswordParam(String passwordParam) {
		this.passwordParam = passwordParam;
	}

	public String getRememberMeParam() {
		return rememberMeParam;
	}

	public void setRememberMeParam(String rememberMeParam) {
		this.rememberMeParam = rememberMeParam;
	}

	public String getAppNameParam() {
		return appNameParam;
	}

	public void setAppNameParam(String appNameParam) {
		this.appNameParam = appNameParam;
	}

	public String getHostNameParam() {
		return hostNameParam;
	}

	public void setHostNameParam(String hostNameParam) {
		this.hostNameParam = hostNameParam;
	}

	public String getLocationParam() {
		return locationParam;
	}

	public void setLocationParam(String locationParam) {
		this.locationParam = locationParam;
	}

	public String getDeviceIdParam() {
		return deviceIdParam;
	}

	public void setDeviceIdParam(String deviceIdParam) {
		this.deviceIdParam = deviceIdParam;
	}

	public String getFailureUrl() {
		return failureUrl;
	}

	public void setFailureUrl(String failureUrl) {
		this.failureUrl = failureUrl;
	}

	public List<String> getLoginRestUrls() {
		return loginRestUrls;
	}

	/**
	 * Replaces the whole list from one text value holding one path per line. Splitting on CR or LF
	 * leaves an empty piece inside a CRLF pair, which the blank check drops, so "/a\r\n /b "
	 * yields ["/a", "/b"]. A null or blank value leaves the list empty.
	 */
	public void setLoginRestUrls(String loginRestUrls) {
		this.loginRestUrls.clear();
		if (StringUtils.hasText(loginRestUrls)) {
			for (String path : loginRestUrls.split("[\r\n]")) {
				path = path.trim();
				if (StringUtils.hasText(path))
					this.loginRestUrls.add(path);
			}
		}
	}

	@Override
	protected boolean isLoginRequest(ServletRequest request,
			ServletResponse response) {

		// The configured login URL is checked first, then each extra path in list order; the first
		// match wins.
		if (pathsMatch(getLoginUrl(), request))
			return true;

		for (String path : loginRestUrls) {
			if (pathsMatch(path, request))
				return true;
		}

		return false;
	}

	@Override
	protected AuthenticationToken createToken(ServletRequest request,
			ServletResponse response) throws Exception {
		// JSON requests get the whole token, extra data included, from the request body; otherwise
		// it is built from the named parameters.
		FusionAuthenticationToken token = null;
		if (FilterUtils.needJsonResponse(request))
			token = FilterUtils.readValue(request,
					FusionAuthenticationToken.class);

		else {
			token = new FusionAuthenticationToken(getPrincipal(request),
					getPassword(request), getPrincipalType(request),
					getHostName(request), getAppName(request),
					isRememberMe(request));
			token.setDeviceId(getDeviceId(request));
			token.setLocation(getLocation(request));
			token.setExtraData(getExtraData(request));
		}

		return token;
	}

	@Override
	protected boolean onAccessDenied(ServletRequest request,
			ServletResponse response) throws Exception {

		// Reached only when the subject is not yet allowed on this path.
		if (isLoginRequest(request, response)) {
			if (isLoginSubmission(request, response)) {
				if (logger.isTraceEnabled())
					logger.trace("Login submission detected.  Attempting to execute login.");

				// executeLogin returns the value of onLoginSuccess or onLoginFailure, which
				// decides whether the filter chain continues.
				return executeLogin(request, response);

			} else {
				if (logger.isTraceEnabled()) {
					logger.trace("Login page view.");
				}

				// A non-POST request to a login path passes through so the login page or endpoint
				// itself can be served.
				return true;
			}

		} else {
			if (logger.isTraceEnabled()) {
				logger.trace("Attempting to access a path which requires authentication.  Forwarding to the Authentication url ["
						+ getLoginUrl() + "]");
			}

			// Other protected paths stop the chain. JSON clients get a 403 body, and browsers have
			// the request saved so that redirectToSavedRequest can return to it after login.
			if (FilterUtils.needJsonResponse(request))
				FilterUtils.writeJsonResponse(response, HttpServletResponse.SC_FORBIDDEN,
						new ErrorResult(HttpServletResponse.SC_FORBIDDEN, "尚未登录或会话已过期，请重新登录"));
			else
				saveRequestAndRedirectToLogin(request, response);

			return false;
		}

	}

	/**
	 * Looked up from the Spring context on first use and cached in the field afterwards.
	 */
	private SessionSupport getSessionSupport() {
		if (sessionSupport == null)
			sessionSupport = SpringContextUtils
					.getBean(SessionSupport.class);

		return sessionSupport;
	}

	@Override
	protected boolean onLoginSuccess(AuthenticationToken token,
			Subject subject, ServletRequest request, ServletResponse response)
			throws Exception {

		// FusionRealm returns the User as principal, so this cast holds for logins made through
		// that realm.
		User user = (User) subject.getPrincipal();
		Session session = subject.getSession();
		session.setAttribute(".fusion.userId", user.getId());
		session.setAttribute(".fusion.logonIp",
				FilterUtils.getRemoteAddress(request));
		session.setAttribute(".fusion.userName", user.getName());
		session.setAttribute(".fusion.userState",
				com.soltevio.ns.security.model.Session.UserStateType.On);
		// Attributes under the ".fusion." prefix record who logged in, from where and how. The
		// token-specific ones are set only for a FusionAuthenticationToken; for any other token,
		// extraData stays null.
		session.setAttribute(".fusion.authFrom", "local");

		Map<String, Object> extraData = null;
		if (token instanceof FusionAuthenticationToken) {
			FusionAuthenticationToken fusionToken = (FusionAuthenticationToken) token;
			session.setAttribute(".fusion.appName", fusionToken.getAppName());
			session.setAttribute(".fusion.logonHost", fusionToken.getHostName());
			session.setAttribute(".fusion.deviceId",
					fusionToken.getDeviceId());
			session.setAttribute(".fusion.geoLocation",
					fusionToken.getLocation());
			extraData = fusionToken.getExtraData();
		}

		// The session and its extra data go to SessionSupport before either response is written.
		getSessionSupport().save(session, extraData);

		if (FilterUtils.needJsonResponse(request)) {
			LogonResponse result = getSessionSupport().prepareLogonResponse(
					session, user);
			FilterUtils.writeJsonResponse(response, HttpServletResponse.SC_OK,
					result);
		}

		else
			WebUtils.redirectToSavedRequest(request, response, getSuccessUrl());

		// Returning false stops the filter chain, because the response has already been written or
		// redirected.
		return false;

	}

	@Override
	protected boolean onLoginFailure(AuthenticationToken token,
			AuthenticationException e, ServletRequest request,
			ServletResponse response) {

		logger.debug("登录失败", e);

		if (FilterUtils.needJsonResponse(request)) {
			String msg = "";

			// Known Shiro exception types map to fixed messages. Any other type uses the
			// exception's localized message, or a generic message when that is null.
			if (e instanceof UnknownAccountException) {
				msg = "没有此用户";
			} else if (e instanceof LockedAccountException) {
				msg = "账户被锁定";
			} else if (e instanceof IncorrectCredentialsException) {
				msg = "密码输入错误";
			} else if (e instanceof ExcessiveAttemptsException) {
				msg = "重试次数过多，请30秒后再试";
			} else {
				if (null == e.getLocalizedMessage())
					msg = "其他错误";
				else
					msg = e.getLocalizedMessage();

				logger.debug(msg, e);
			}

			// JSON failures answer with status 500 and the message in an ErrorResult.
			FilterUtils.writeJsonResponse(response,
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					new ErrorResult(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg));
			return false;
		}

		try {
			// Non-JSON failures redirect to failureUrl. If that redirect throws IOException, the
			// inherited failure handling decides the result instead.
			WebUtils.issueRedirect(request, response, failureUrl);
			return false;
		} catch (IOException ioe) {
			logger.debug("跳转到登录失败页出现错误", ioe);
			return super.onLoginFailure(token, e, request, response);// 如果跳转出错，执行默认逻辑
		}

	}

	/**
	 * WebUtils.isTrue treats values such as "true", "1", "yes" or "on" as true, and a missing
	 * parameter as false.
	 */
	protected boolean isRememberMe(ServletRequest request) {
		return WebUtils.isTrue(request, getRememberMeParam());
	}

	/**
	 * getCleanParam trims the value and returns null for a missing or blank one; the other
	 * single-value getters below behave the same way.
	 */
	protected String getPrincipal(ServletRequest request) {
		return WebUtils.getCleanParam(request, getPrincipalParam());
	}

	/**
	 * A missing value makes valueOf throw NullPointerException and an unknown name throws
	 * IllegalArgumentException; both end as null.
	 */
	protected PrincipalType getPrincipalType(ServletRequest request) {
		try {
			return PrincipalType.valueOf(WebUtils.getCleanParam(request,
					getPrincipalTypeParam()));
		} catch (RuntimeException e) {
			return null; // 缺少或无法识别的类型交给认证失败处理
		}
	}

	protected String getPassword(ServletRequest request) {
		return WebUtils.getCleanParam(request, getPasswordParam());
	}

	protected String getAppName(ServletRequest request) {
		return WebUtils.getCleanParam(request, getAppNameParam());
	}

	protected String getHostName(ServletRequest request) {
		return WebUtils.getCleanParam(request, getHostNameParam());
	}

	protected String getLocation(ServletRequest request) {
		return WebUtils.getCleanParam(request, getLocationParam());
	}

	protected String getDeviceId(ServletRequest request) {
		return WebUtils.getCleanParam(request, getDeviceIdParam());
	}

	/**
	 * Collects each request parameter whose name is not in the skipped set. The principal type
	 * parameter is not in that set, so it is kept.
	 */
	protected Map<String, Object> getExtraData(ServletRequest request) {
		Map<String, Object> result = new HashMap<String, Object>();
		for (Map.Entry<String, String[]> entry : request.getParameterMap()
				.entrySet()) {
			if (entry.getValue() != null) {
				String key = entry.getKey();
				if ((key.equals(getAppNameParam())
						|| key.equals(getDeviceIdParam())
						|| key.equals(getHostNameParam())
						|| key.equals(getLocationParam())
						|| key.equals(getPasswordParam())
						|| key.equals(getPrincipalParam())
						|| key.equals(getRememberMeParam()))
						&& !key.equals(getPrincipalTypeParam()))
					continue;

				// A parameter sent once is stored as its single string; one sent several times is
				// stored as the whole array, e.g. tag=a&tag=b gives String[]{"a","b"}.
				if (entry.getValue().length == 1)
					result.put(key, entry.getValue()[0]);
				else
					result.put(key, entry.getValue());
			}
		}
		return result;
	}

	/**
	 * Any POST over HTTP to a login path counts as a submission; other request kinds never do.
	 */
	protected boolean isLoginSubmission(ServletRequest request,
			ServletResponse response) {
		return (request instanceof HttpServletRequest)
				&& WebUtils.toHttp(request).getMethod()
						.equalsIgnoreCase(POST_METHOD);
	}

}
