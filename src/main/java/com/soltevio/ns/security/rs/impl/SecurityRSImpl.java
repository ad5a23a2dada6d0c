/*
 * Serves the SecurityRS endpoints by turning request parameters into MongoDB queries over the
 * user, group, role and session repositories, passing field lists and parsed sort arrays straight
 * through. The current user comes from SecurityHelper and the Shiro session. setUserInGroup edits
 * a user's joinedGroups list in memory, then writes the whole list back as one change.
 */
package com.soltevio.ns.security.rs.impl;

import com.soltevio.ns.commons.rs.type.DataChange;
import com.soltevio.ns.commons.rs.type.QueryResult;
import com.soltevio.ns.commons.utils.MongoDbUtils;
import com.soltevio.ns.security.SecurityHelper;
import com.soltevio.ns.security.model.Group;
import com.soltevio.ns.security.model.Role;
import com.soltevio.ns.security.model.Session;
import com.soltevio.ns.security.model.User;
import com.soltevio.ns.security.model.UserInGroup;
import com.soltevio.ns.security.repository.GroupRepository;
import com.soltevio.ns.security.repository.RoleRepository;
import com.soltevio.ns.security.repository.SessionRepository;
import com.soltevio.ns.security.repository.UserRepository;
import com.soltevio.ns.security.rest.type.LogonResponse;
import com.soltevio.ns.security.rs.SecurityRS;
import com.soltevio.ns.security.support.SessionSupport;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 系统安全服务
 */
@RestController
public class SecurityRSImpl implements SecurityRS {

	@Autowired
	private SessionSupport _sessionSp;
	
	@Autowired
	SessionRepository _sessionRp;
	
	@Autowired
	private UserRepository _userRp;
	
	@Autowired
	private GroupRepository _groupRp;
	
	/**
	 * Picks the RoleRepository bean registered under this name.
	 */
	@Autowired
	@Qualifier("SecurityRoleRepository")
	private RoleRepository _roleRp;

	public List<Group> findGroupsByGroupIds(
			@RequestParam(value="groupIds") String[] groupIds,
			@RequestParam(value="fields", required=false) String[] fields) {
		
		// An $in match on _id: ids with no matching group are simply absent from the result, and
		// an empty array yields no groups.
		return this._groupRp.find(
				Query.query(Criteria.where("_id").in(Arrays.asList(groupIds))),
				fields);
	}
	
	public List<Role> findRoles() {
		return this._roleRp.findAll();
	}

	public QueryResult<Session> querySessionHistory(
			@RequestParam(value="start", required=true) int start,
			@RequestParam(value="limit", required=true) int limit,
			@RequestParam(value="sort", required=false) String[][] sorts,
			@RequestParam(value="fields", required=false) String[] fields) {
		
		// History is limited to the caller's own sessions.
		String uid = SecurityHelper.getCurrentUserId();
		
		return this._sessionRp.find(
				Query.query(Criteria.where("userId").is(uid)),
				start,
				limit,
				fields,
				MongoDbUtils.parseSortArrays(sorts)
				);
	}

	public QueryResult<User> queryUsersByRoleIds(
			@RequestParam(value="roleIds", required=true) String[] roleIds,
			@RequestParam(value="start", required=true) int start,
			@RequestParam(value="limit", required=true) int limit,
			@RequestParam(value="sort", required=false) String[][] sorts,
			@RequestParam(value="fields", required=false) String[] fields) {
		
		// A user matches when any given role id is in its own roleIds or in any joined group's
		// roleIds, so [admin] also returns users who hold admin only through a group.
		return this._userRp.find(
				Query.query(new Criteria().orOperator(Criteria.where("joinedGroups.roleIds").in(Arrays.asList(roleIds)),
						Criteria.where("roleIds").in(Arrays.asList(roleIds)))),
				start,
				limit,
				fields,
				MongoDbUtils.parseSortArrays(sorts)
				);
	}

	@Override
	public void setUserInGroup(
			@RequestParam(value="userId") String userId,
			@RequestBody UserInGroup userInGroup) {
		
		User tarUser = this._userRp.findOne(userId);
		// Assert.notNull throws IllegalArgumentException, so an unknown userId fails the request
		// before any change is made.
		Assert.notNull(tarUser, "用户不存在");
		List<UserInGroup> lstUIG = tarUser.getJoinedGroups();
		// At most one entry is replaced: the first entry with the same groupId is removed and the
		// loop stops, then the new entry goes to the end, so [A, B, C] with a new B becomes [A, C,
		// B].
		for (int i = 0; i < lstUIG.size(); i++) {
			UserInGroup uig = lstUIG.get(i);
			if (uig.getGroupId().equals(userInGroup.getGroupId())) {
				lstUIG.remove(i); //去掉原来的
				break;
			}
		}
		lstUIG.add(userInGroup); // 增加上新添加或编辑的
		// Writes the whole list back, replacing the stored array.
		this._userRp.update(DataChange.newChanages(userId).set("joinedGroups", lstUIG));
	}

	@Override
	public void noopSession() {
		//do nothing
	}

	@Override
	public LogonResponse retrieveLogonResponse() {
		org.apache.shiro.session.Session session = SecurityHelper.getCurrentSession();
		Assert.notNull(session, "获取会话失败：会话过期或尚未登录");
		
		// CasAuthenticationFilter stores this attribute at CAS login.
		String userId = (String) session.getAttribute(".fusion.userId");
		User user = this._userRp.findOne(userId);
		return this._sessionSp.prepareLogonResponse(session, user);
	}

	@Override
	public List<User> findUsersByGroupId(@RequestParam(value = "groupId") String groupId,
										 @RequestParam(value = "fields", required = false) String[] fields) {

		// Matches a user when any of its joinedGroups entries has this groupId.
		Query query = new Query(new Criteria("joinedGroups.groupId").is(groupId));
		return _userRp.find(query, fields);
	}

}
