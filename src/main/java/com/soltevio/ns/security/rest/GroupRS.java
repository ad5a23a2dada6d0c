/*
 * The REST contract for groups under /lo/groups: the CRUD routes plus POST endpoints that add
 * users to a group or remove them from it.
 */
package com.soltevio.ns.security.rest;

import com.soltevio.ns.security.model.Group;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@RequestMapping("/lo/groups")
public interface GroupRS extends __BaseRS<Group> {

    /**
     * Both parameters are required. userIds binds from repeated values or from one comma-separated
     * value, so userIds=a,b yields two ids.
     */
    @RequestMapping(value = "/add/members", method = { RequestMethod.POST })
    void addMembers(@RequestParam("groupId") String groupId,
                    @RequestParam("userIds") String[] userIds);

    @RequestMapping(value = "/remove/members", method = { RequestMethod.POST })
    void removeMembers(@RequestParam("groupId") String groupId,
                       @RequestParam("userIds") String[] userIds);

}
