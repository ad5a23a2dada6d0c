/*
 * REST endpoints for departments, mostly passing straight through to the department repository.
 * Both departments and users point at a department through a parentId field. List lookups filter
 * on that field, and delete also clears it on anything that pointed at the removed department.
 * Paged queries turn the sort parameter into repository sort options through MongoDbUtils.
 */
package com.soltevio.ns.security.rest.impl;

import com.soltevio.ns.commons.rs.type.DataChange;
import com.soltevio.ns.commons.rs.type.QueryResult;
import com.soltevio.ns.commons.utils.MongoDbUtils;
import com.soltevio.ns.security.model.Department;
import com.soltevio.ns.security.repository.DepartmentRepository;
import com.soltevio.ns.security.repository.UserRepository;
import com.soltevio.ns.security.rest.DepartmentRS;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DepartmentRSImpl implements DepartmentRS {

    @Autowired
    DepartmentRepository _departRp;

    @Autowired
    UserRepository      _userRp;

    @Override
    public Department create(@RequestBody Department depart) {
        return _departRp.insert(depart);
    }

    @Override
    public void update(@RequestBody DataChange change) {
        _departRp.update(change);
    }

    /**
     * Removes the department record first. It then sets parentId to null on every department and
     * every user that referenced it, so children become top-level instead of being deleted. These
     * are three separate repository calls, made in this order.
     */
    @Override
    public void delete(String id) {
        _departRp.delete(id);
        _departRp.updateMulti(Query.query(Criteria.where("parentId").is(id)), Update.update("parentId", null));
        _userRp.updateMulti(Query.query(Criteria.where("parentId").is(id)), Update.update("parentId", null));
    }

    @Override
    public boolean exists(String id) {
        return _departRp.exists(id);
    }

    @Override
    public Department get(String id, @RequestParam(value = "fields", required = false) String[] fields) {
        return _departRp.findOne(id, fields);
    }

    /**
     * parentId is optional. When it is absent, the MongoDB criteria is(null) matches documents
     * whose parentId is null or missing, which here means top-level departments, including any
     * that delete has just detached.
     */
    @Override
    public List<Department> findByParentId(@RequestParam(value = "parentId", required = false) String parentId,
                    @RequestParam(value = "fields", required = false) String[] fields) {
        return _departRp.find(Query.query(Criteria.where("parentId").is(parentId)), fields);
    }

    @Override
    public List<Department> findAll(@RequestParam(value = "fields", required = false) String[] fields) {
        return _departRp.findAll(fields);
    }

    /**
     * start and limit go to the repository unchanged. sort arrives as an array of string arrays
     * and is converted by MongoDbUtils.parseSortArrays. fields is passed along as in the other
     * lookups.
     */
    @Override
    public QueryResult<Department> queryAll(@RequestParam(value = "start", required = true) int start,
                    @RequestParam(value = "limit", required = true) int limit,
                    @RequestParam(value = "sort", required = false) String[][] sorts,
                    @RequestParam(value = "fields", required = false) String[] fields) {
        return _departRp.findAll(start, limit, fields, MongoDbUtils.parseSortArrays(sorts));
    }

}
