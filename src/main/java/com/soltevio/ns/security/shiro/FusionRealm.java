/*
 * Loads users and their permissions for Shiro. Authentication finds the user with the lookup that
 * the token's principal type selects and rejects missing or disabled accounts. It then returns the
 * User as principal, with its stored password and a salt for the credentials matcher to check.
 * Authorization gathers role ids from the user and from each group it joined, loads those roles,
 * and grants their names and permissions.
 */
package com.soltevio.ns.security.shiro;

import com.soltevio.ns.security.model.Role;
import com.soltevio.ns.security.model.User;
import com.soltevio.ns.security.model.UserInGroup;
import com.soltevio.ns.security.repository.UserRepository;

import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.ByteSource;
import org.springframework.util.Assert;

public class FusionRealm extends AuthorizingRealm {

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(
			PrincipalCollection principals) {

		// Only a User principal, as set by doGetAuthenticationInfo, can be authorized; anything
		// else raises UnknownAccountException.
		Object principal = principals.getPrimaryPrincipal();
		User user = null;

		if (principal instanceof User) {
			user = (User) principal;

		} else
			throw new UnknownAccountException("Principal类型错误，认证失败。");

		SimpleAuthorizationInfo authorizationInfo = new SimpleAuthorizationInfo();

		// Copied into a new list so group roles can be appended without changing the user's own
		// list; an id reached twice is passed twice.
		List<String> roleids = new ArrayList<String>(user.getRoleIds());
		for (UserInGroup uig : user.getJoinedGroups())
			roleids.addAll(uig.getRoleIds());

		Iterable<Role> roles = SpringContextUtils
				.getRoleRepository().findAll(roleids);

		for (Role r : roles) {
			authorizationInfo.addRole(r.getName());

			for (String p : r.getPermissions())
				authorizationInfo.addStringPermission(p);
		}

		return authorizationInfo;

	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(
			AuthenticationToken token) throws AuthenticationException {

		Assert.isInstanceOf(FusionAuthenticationToken.class, token,
				"The type of token must be FusionAuthenticationToken.");

		FusionAuthenticationToken fusionToken = (FusionAuthenticationToken) token;
		User user = null;
		UserRepository userRp = SpringContextUtils
				.getUserRepository();

		// Each principal type picks one repository lookup by the principal string. A type with no
		// case leaves user null and ends in UnknownAccountException.
		switch (fusionToken.getPrincipalType()) {

		case CardID:
			user = userRp.findOneByCardId(fusionToken.getPrincipal());
			break;

		case EMail:
			user = userRp.findOneByEmail(fusionToken.getPrincipal());
			break;

		case Ldap:
			user = userRp.findOneByLdap(fusionToken.getPrincipal());
			break;

		case Mobile:
			user = userRp.findOneByPhone(fusionToken.getPrincipal());
			break;

		case ID:
			user = userRp.findOne(fusionToken.getPrincipal());
			break;

		default:
		}

		// 帐号不存在
		if (user == null)
			throw new UnknownAccountException("没有在本系统中找到'"
					+ fusionToken.getPrincipal() + "'对应的用户信息。");

		// 帐号被禁用
		if (User.AccountStatus.Disable.equals(user.getStatus()))
			throw new LockedAccountException(fusionToken.getPrincipal()
					+ "的账号被禁用");

		user.setOther(null);
		// The salt is the user's salt, then its id, then a fixed suffix, joined as one string
		// before conversion to bytes; salt "s1" and id "42" give "s142_MOGU".
		return new SimpleAuthenticationInfo(
				user, user.getPassword(), ByteSource.Util.bytes(user.getSalt()
						+ user.getId() + "_MOGU"), getName());

	}

	/**
	 * Limits this realm to FusionAuthenticationToken, matching the assertion in
	 * doGetAuthenticationInfo.
	 */
	public boolean supports(AuthenticationToken token) {
		return token != null && token instanceof FusionAuthenticationToken;
	}

}
