/*
 * Result of a successful login. The four identifying values are fixed at construction and have no
 * setters. Group memberships, the group and role maps and the previous session are filled in
 * through setters and stay null until set. The groups and roles maps travel beside joinedGroups,
 * so the response can carry the Group and Role objects together with the ids held in each
 * UserInGroup.
 */
package com.soltevio.ns.security.rest.type;

import com.soltevio.ns.security.model.Group;
import com.soltevio.ns.security.model.Role;
import com.soltevio.ns.security.model.Session;
import com.soltevio.ns.security.model.UserInGroup;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 登录结果：会话、用户、所在群组、角色及上次登录会话
 */
public class LogonResponse {

	private String sessionId;
	private Date logonTime;
	private String userId;
	private String userName;
	private List<UserInGroup> joinedGroups;
	private Map<String, Group> groups;
	private Map<String, Role> roles;
	/**
	 * Null until setLastSession is called.
	 */
	private Session lastSession;

	/**
	 * These four values cannot change after construction, because no setters exist for them.
	 */
	public LogonResponse(String sessionId, Date logonTime, String userId, String userName) {
		this.sessionId = sessionId;
		this.logonTime = logonTime;
		this.userId = userId;
		this.userName = userName;
	}

	public String getSessionId() {
		return sessionId;
	}

	public Date getLogonTime() {
		return logonTime;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public List<UserInGroup> getJoinedGroups() {
		return joinedGroups;
	}

	public void setJoinedGroups(List<UserInGroup> joinedGroups) {
		this.joinedGroups = joinedGroups;
	}

	public Map<String, Group> getGroups() {
		return groups;
	}

	public void setGroups(Map<String, Group> groups) {
		this.groups = groups;
	}

	public Map<String, Role> getRoles() {
		return roles;
	}

	public void setRoles(Map<String, Role> roles) {
		this.roles = roles;
	}

	public Session getLastSession() {
		return lastSession;
	}

	public void setLastSession(Session lastSession) {
		this.lastSession = lastSession;
	}
}
