/*
 * A user store that adds lookups by card id, email, ldap, phone, parentId, and joined group ids.
 */
package com.soltevio.ns.security.repository;

import com.soltevio.ns.commons.repository.FusionBaseRepository;
import com.soltevio.ns.security.model.User;

import java.util.List;

import org.springframework.data.mongodb.repository.Query;

public interface UserRepository extends FusionBaseRepository<User, String> {

    /**
     * A single-result derived query: it returns null when no user matches and throws when more
     * than one matches.
     */
    User findOneByCardId(String cardId);

    User findOneByEmail(String email);

    User findOneByLdap(String ldap);

    User findOneByPhone(String phone);

    List<User> findByParentId(String departmentId);

    /**
     * Matches users with at least one joinedGroups entry whose groupId is in the array. For
     * example, ["g1","g2"] finds members of either group, and an empty array matches no users.
     */
    @Query("{ 'joinedGroups.groupId' : { '$in' : ?0} }")
    List<User> findByGroupIds(String[] groupIds);

}
