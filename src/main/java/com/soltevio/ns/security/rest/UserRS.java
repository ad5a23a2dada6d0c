/*
 * The REST contract for users under /lo/users. It adds password change, lookups by parent and by
 * group, a get by userId, and a sign download written directly to the response, on top of the CRUD
 * routes.
 */
package com.soltevio.ns.security.rest;

import com.soltevio.ns.security.model.User;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@RequestMapping("/lo/users")
public interface UserRS extends __BaseRS<User> {

    /**
     * Both request parameter names come from the Java parameter names, so renaming either
     * parameter changes the form fields clients must send.
     */
    @RequestMapping(value = "/change/password", method = {RequestMethod.POST})
    void changePassword(@RequestParam String oldPwd, @RequestParam String newPwd);

    @RequestMapping(value = "/find/byParentId", method = { RequestMethod.GET })
    List<User> findByParentId(@RequestParam("parentId") String parentId,
                              @RequestParam(value = "fields", required = false) String[] fields);

    @RequestMapping(value = "/find/byGroupId", method = { RequestMethod.GET })
    List<User> findByGroupId(@RequestParam("groupId") String groupId,
                             @RequestParam(value = "fields", required = false) String[] fields);

    /**
     * With T bound to User, this method has the same signature as __BaseRS.get, so it overrides
     * that method and carries its own mapping and required userId parameter.
     */
    @RequestMapping(value = "/find/get", method = { RequestMethod.GET })
    User get(@RequestParam("userId") String userId,
             @RequestParam(value = "fields", required = false) String[] fields);

    /**
     * Returns nothing, because output goes through the HttpServletResponse. Write failures surface
     * as IOException.
     */
    @RequestMapping(value = "/find/sign", method = RequestMethod.GET)
    void getUserSign(@RequestParam("userId") String userId, HttpServletResponse response) throws IOException;
}
