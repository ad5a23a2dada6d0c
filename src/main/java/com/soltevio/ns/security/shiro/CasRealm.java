/*
 * Adapts Shiro's CAS realm to local accounts. The parent validates the CAS ticket, then the
 * resulting user id is looked up in the user repository. If the user exists and is not disabled,
 * the local User becomes the principal. Authorization later reads that User back, gathers role ids
 * from the user and its joined groups, loads those roles and grants their names and permissions.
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
import org.apache.shiro.subject.PrincipalCollection;

/**
 * 自定义权限匹配和账号密码匹配
 * 
 */
public class CasRealm extends org.apache.shiro.cas.CasRealm {

	/**
	 * Only passes the name to the parent; behaviour is unchanged.
	 */
	@Override
	public void setAuthorizationCacheName(String authorizationCacheName) {
		super.setAuthorizationCacheName(authorizationCacheName);
	}

	/* 只有真正访问授权数据时才调用该实现的方法，比如具体的授权操作，包括:原生的__hasRole，__checkRole，__isPermitted，__checkPermission之类的方法；
	 * (non-Javadoc)
	 * @see org.apache.shiro.realm.AuthorizingRealm#doGetAuthorizationInfo(org.apache.shiro.subject.PrincipalCollection)
	 */
	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		User user = null;
		if (principals.getPrimaryPrincipal() instanceof User) {
			user = (User) principals.getPrimaryPrincipal();
			SimpleAuthorizationInfo authorizationInfo = new SimpleAuthorizationInfo();
			// Copies the user's role list so that adding group role ids leaves the User object
			// untouched. For example, own [r1] plus groups [r2] and [r1, r3] gives [r1, r2, r1,
			// r3], and the duplicates collapse in the role and permission sets.
			List<String> roleids = new ArrayList<String>(user.getRoleIds());
			for (UserInGroup uig : user.getJoinedGroups()) {
				roleids.addAll(uig.getRoleIds());
			}
			
			Iterable<Role> roles = SpringContextUtils.getRoleRepository().findAll(roleids, new String[0]);
			for (Role r : roles){
				authorizationInfo.addRole(r.getName());
				for (String p : r.getPermissions()) {
					authorizationInfo.addStringPermission(p);
				}
			}		
			return authorizationInfo;
		}
		 
		throw new UnknownAccountException("Principal类型错误，OSS认证失败");
	}

	/* 这里只需认证真实性，具体授权在doGetAuthorizationInfo里处理；
	 * (non-Javadoc)
	 * @see org.apache.shiro.realm.AuthenticatingRealm#doGetAuthenticationInfo(org.apache.shiro.authc.AuthenticationToken)
	 */
	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
		AuthenticationInfo result = super.doGetAuthenticationInfo(token);
		// Read after the parent call, because the CAS token's principal is the user id filled in
		// during the parent's ticket validation.
		String principal = (String) token.getPrincipal();
		UserRepository userRp = SpringContextUtils.getUserRepository();
		User user = userRp.findOne(principal);
		if (user == null) {
			throw new UnknownAccountException("没有在本系统中找到'" + principal + "'对应的用户信息");
		}
		if (user.getStatus() == User.AccountStatus.Disable) {
			throw new LockedAccountException("'" + principal + "'账号被禁用");
		}
		// 以本地用户作为主体，沿用CAS认证返回的凭证
		return new SimpleAuthenticationInfo(user, result.getCredentials(), getName());
	}
}
