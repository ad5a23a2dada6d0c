/*
 * Keeps Shiro's rule that all realms must succeed, but replaces the pre-attempt hook, which in the
 * parent rejects a realm that does not support the token. Here the hook returns the aggregate info
 * unchanged, so a realm is never turned away for the token type.
 */
package com.soltevio.ns.security.shiro;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.pam.AllSuccessfulStrategy;
import org.apache.shiro.realm.Realm;

/**
 * 可自定义系统支持的所有域认证成功策略
 */
public class AllSupportedRealmsSuccessfulStrategy extends AllSuccessfulStrategy {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.shiro.authc.pam.AbstractAuthenticationStrategy#beforeAttempt(org.apache.shiro.realm.Realm,
	 * org.apache.shiro.authc.AuthenticationToken, org.apache.shiro.authc.AuthenticationInfo)
	 */
	@Override
	public AuthenticationInfo beforeAttempt(Realm realm, AuthenticationToken token, AuthenticationInfo info) throws AuthenticationException {
		return info; // 不校验realm是否支持该token，直接沿用已有认证信息
	}
}
