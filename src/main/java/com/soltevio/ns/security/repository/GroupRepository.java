/*
 * A group store that adds nothing to the base repository's operations.
 */
package com.soltevio.ns.security.repository;

import com.soltevio.ns.commons.repository.FusionBaseRepository;
import com.soltevio.ns.security.model.Group;

public interface GroupRepository extends FusionBaseRepository<Group, String> {

}
