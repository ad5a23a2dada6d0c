/*
 * The REST contract for roles under /lo/roles, with only the CRUD routes from __BaseRS.
 */
package com.soltevio.ns.security.rest;

import com.soltevio.ns.security.model.Role;

import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/lo/roles")
public interface RoleRS extends __BaseRS<Role> {

}
