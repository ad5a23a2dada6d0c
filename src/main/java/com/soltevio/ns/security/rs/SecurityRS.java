package com.soltevio.ns.security.rs;

import com.soltevio.ns.commons.rs.type.QueryResult;
import com.soltevio.ns.security.model.Group;
import com.soltevio.ns.security.model.Role;
import com.soltevio.ns.security.model.Session;
import com.soltevio.ns.security.model.User;
import com.soltevio.ns.security.model.UserInGroup;
import com.soltevio.ns.security.rest.type.LogonResponse;

import java.util.List;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 系统安全服务
 */
@RequestMapping (value="/main")
public interface SecurityRS {
	
	/**
	 * 根据给定“群组ID”获取“群”用户集合信息
	 * @param groupIds
	 * @param fields
	 * @return
	 */
	@RequestMapping(value="/find/groups/byGroupIds", method=RequestMethod.GET)
	public List<Group> findGroupsByGroupIds(
			@RequestParam(value="groupIds") String[] groupIds,
			@RequestParam(value="fields", required=false) String[] fields
	);
	
	/**
	 * 根据给定的群组id查找该群中所有的用户列表
	 * @param groupId
	 * @param fields
	 * @return
	 */
	@RequestMapping(value="/find/users/byGroupId", method=RequestMethod.GET)
	public List<User> findUsersByGroupId(@RequestParam(value="groupId") String groupId,
										 @RequestParam(value="fields", required=false) String[] fields);
	
	/**
	 * 获取所有的角色信息
	 * @return
	 */
	@RequestMapping(value="/find/roles", method=RequestMethod.GET)
	public List<Role> findRoles();

	/**
	 * 对当前会话执行一个空操作，目的是让Shiro临时更新会话超时时间
	 */
	@RequestMapping(value="/noop/session", method={RequestMethod.POST, RequestMethod.GET})
	public void noopSession();
	
	/**
	 * 分页形式获取当前用户登录会话的历史记录信息
	 * @return
	 */
	@RequestMapping(value="/query/sessionHistory", method=RequestMethod.GET)
	public QueryResult<Session> querySessionHistory(
			@RequestParam(value="start", required=true) int start,
			@RequestParam(value="limit", required=true) int limit,
			@RequestParam(value="sort", required=false) String[][] sorts,
			@RequestParam(value="fields", required=false) String[] fields
	);

	/**
	 * 查询指定角色的用户的集合
	 * 
	 * @param roleIds
	 *            逗号分割的角色ID
	 * @param start
	 * @param limit
	 * @param sorts
	 * @param fields
	 * @return
	 */
	@RequestMapping(value="/query/users/byRoleIds", method=RequestMethod.GET)
	public QueryResult<User> queryUsersByRoleIds(@RequestParam(value = "roleIds", required = true) String[] roleIds,
			@RequestParam(value = "start", required = true) int start,
			@RequestParam(value = "limit", required = true) int limit,
			@RequestParam(value = "sort", required = false) String[][] sorts, 
			@RequestParam(value = "fields", required = false) String[] fields);

	/**
	 * 为指定用户设置群信息和角色
	 * @param userId
	 * @param userInGroup
	 */
	@RequestMapping(value="/set/userInGroup", method=RequestMethod.POST)
	public void setUserInGroup(@RequestParam(value = "userId") String userId, 
							   @RequestBody @Valid UserInGroup userInGroup);

	/**
	 * 获取当前用户的有效认证访问信息，包括权限和URL列表
	 * 
	 * @return
	 */
	@RequestMapping(value = "/retrieve/logonResponse", method = RequestMethod.GET)
	public LogonResponse retrieveLogonResponse();
	

}
