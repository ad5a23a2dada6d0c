/*
 * Carries logon data as a Shiro token. It extends LogonRequest, so createToken can read a JSON
 * body straight into it, and it maps LogonRequest's password, remember-me flag and host name onto
 * the credentials, remember-me and host methods Shiro asks for. FusionRealm accepts only this type
 * and reads its principal type.
 */
package com.soltevio.ns.security.shiro;

import com.soltevio.ns.security.rest.type.LogonRequest;
import com.soltevio.ns.security.rest.type.PrincipalType;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.HostAuthenticationToken;
import org.apache.shiro.authc.RememberMeAuthenticationToken;

public class FusionAuthenticationToken extends LogonRequest implements
		HostAuthenticationToken, RememberMeAuthenticationToken,
		AuthenticationToken {

	private static final long serialVersionUID = -5568971135303470982L;

	public FusionAuthenticationToken() {
		super();
	}

	/**
	 * Copies a plain LogonRequest, including device id, location and extra data, which the
	 * six-argument constructor does not take.
	 */
	public FusionAuthenticationToken(LogonRequest logonRequest) {
		super(logonRequest.getPrincipal(), logonRequest.getPassword(),
				logonRequest.getPrincipalType(), logonRequest.getHostName(),
				logonRequest.getAppName(), logonRequest.getRememberMe());
		setDeviceId(logonRequest.getDeviceId());
		setLocation(logonRequest.getLocation());
		setExtraData(logonRequest.getExtraData());
	}

	public FusionAuthenticationToken(String principal, String password,
			PrincipalType principalType) {
		super(principal, password, principalType);
	}

	public FusionAuthenticationToken(String principal, String password,
			PrincipalType principalType, String hostName, String appName,
			Boolean rememberMe) {
		super(principal, password, principalType, hostName, appName, rememberMe);
	}

	@Override
	public Object getCredentials() {
		return super.getPassword();
	}

	/**
	 * A null remember-me flag, as when the parameter was never sent, counts as false.
	 */
	@Override
	public boolean isRememberMe() {
		if (super.getRememberMe() == null)
			return false;
		return super.getRememberMe();
	}

	@Override
	public String getHost() {
		return super.getHostName();
	}

}
