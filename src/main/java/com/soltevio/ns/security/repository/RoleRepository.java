/*
 * A role store with no extra queries.
 */
package com.soltevio.ns.security.repository;

import com.soltevio.ns.commons.repository.FusionBaseRepository;
import com.soltevio.ns.security.model.Role;

import org.springframework.stereotype.Repository;

/**
 * The explicit bean name means wiring by name must use SecurityRoleRepository rather than the
 * default name.
 */
@Repository("SecurityRoleRepository")
public interface RoleRepository extends FusionBaseRepository<Role, String> {

}
