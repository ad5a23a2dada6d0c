/*
 * REST endpoints for roles. Each one hands its arguments directly to the role repository, with no
 * extra checks. The repository is picked by the qualifier SecurityRoleRepository, which selects
 * that bean by name when more than one RoleRepository bean could match.
 */
package com.soltevio.ns.security.rest.impl;

import com.soltevio.ns.commons.rs.type.DataChange;
import com.soltevio.ns.commons.rs.type.QueryResult;
import com.soltevio.ns.commons.utils.MongoDbUtils;
import com.soltevio.ns.security.model.Role;
import com.soltevio.ns.security.repository.RoleRepository;
import com.soltevio.ns.security.rest.RoleRS;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RoleRSImpl implements RoleRS {

    @Autowired
    @Qualifier("SecurityRoleRepository")
    private RoleRepository _roleRp;

    @Override
    public Role create(@RequestBody Role role) {
        return _roleRp.insert(role);
    }

    @Override
    public void update(@RequestBody DataChange change) {
        _roleRp.update(change);
    }

    /**
     * Removes only the role record; nothing here touches users whose roleIds contain this id.
     */
    @Override
    public void delete(String id) {
        _roleRp.delete(id);
    }

    @Override
    public boolean exists(String id) {
        return _roleRp.exists(id);
    }

    @Override
    public Role get(String id, @RequestParam(value = "fields", required = false) String[] fields) {
        return _roleRp.findOne(id, fields);
    }

    @Override
    public List<Role> findAll(@RequestParam(value = "fields", required = false) String[] fields) {
        return _roleRp.findAll(fields);
    }

    /**
     * Paging values are passed as given. Only sort is converted, from string arrays into the
     * repository's sort form through MongoDbUtils.
     */
    @Override
    public QueryResult<Role> queryAll(@RequestParam(value = "start", required = true) int start,
                    @RequestParam(value = "limit", required = true) int limit,
                    @RequestParam(value = "sort", required = false) String[][] sorts,
                    @RequestParam(value = "fields", required = false) String[] fields) {
        return _roleRp.findAll(start, limit, fields, MongoDbUtils.parseSortArrays(sorts));
    }

}
