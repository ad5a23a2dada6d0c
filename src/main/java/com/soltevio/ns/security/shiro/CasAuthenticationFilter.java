/*
 * Completes a CAS login on the web side. After the CAS realm authenticates, it copies the local
 * user's id, name, client address, online state and auth source into the Shiro session. It then
 * persists the session through SessionSupport and redirects to the success page. Failures are
 * logged and then handled by CasFilter itself.
 */
package com.soltevio.ns.security.shiro;

import com.soltevio.ns.security.model.User;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.cas.CasFilter;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * 自定义CAS认证过滤器
 * 
 */
public class CasAuthenticationFilter extends CasFilter {
	private static final Logger logger = LoggerFactory.getLogger(CasAuthenticationFilter.class);

	@Override
	protected boolean onLoginSuccess(AuthenticationToken token,
			Subject subject, ServletRequest request, ServletResponse response) throws Exception {
		// The cast holds because CasRealm returns the local User as the principal.
		User user = (User) subject.getPrincipal();
		Session session = subject.getSession();
		Assert.notNull(session, "未发现会话记录，SSO登录失败！");
		session.setAttribute(".fusion.userId", user.getId());
		session.setAttribute(".fusion.logonIp", FilterUtils.getRemoteAddress(request));
		session.setAttribute(".fusion.userName", user.getName());
		session.setAttribute(".fusion.userState", com.soltevio.ns.security.model.Session.UserStateType.On);
		session.setAttribute(".fusion.authFrom", "cas");
		// 更新CAS登录信息
		SpringContextUtils.getSessionSupport().save(session, null);
		// 跳转
		issueSuccessRedirect(request, response);
		
		// Returning false stops the filter chain, since the redirect has already written the
		// response.
		return false;			
	}

	@Override
	protected boolean onLoginFailure(AuthenticationToken token,
			AuthenticationException ae, ServletRequest request,
			ServletResponse response) {
		logger.warn("CAS认证失败了", ae)	;	
		return super.onLoginFailure(token, ae, request, response);
	}
}
