/*
 * A generic CRUD route set shared by the entity contracts. Each route sits under the extending
 * interface's prefix, so RoleRS serves /lo/roles/create. Create and update bodies are marked
 * @Valid, so a constraint violation rejects the request before the method runs.
 */
package com.soltevio.ns.security.rest;

import com.soltevio.ns.commons.rs.type.DataChange;
import com.soltevio.ns.commons.rs.type.QueryResult;

import java.util.List;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

public interface __BaseRS<T> {

    @RequestMapping(value = "/create", method = {RequestMethod.PUT, RequestMethod.POST})
    T create(@Valid @RequestBody T object);

    @RequestMapping(value = "/delete", method = {RequestMethod.DELETE})
    void delete(@RequestParam("id") String id);

    /**
     * Takes a DataChange instead of a T, so an update is described by that type rather than by a
     * whole entity.
     */
    @RequestMapping(value = "/update", method = {RequestMethod.POST})
    void update(@Valid @RequestBody DataChange change);

    @RequestMapping(value = "/exists", method = {RequestMethod.GET})
    boolean exists(@RequestParam("id") String id);

    /**
     * id has no annotation, so Spring MVC binds this plain String as an optional request parameter
     * named id. A request without id passes null.
     */
    @RequestMapping(value = "/get", method = {RequestMethod.GET})
    T get(String id, @RequestParam(value = "fields", required = false) String[] fields);

    @RequestMapping(value = "/find/all", method = {RequestMethod.GET})
    List<T> findAll(@RequestParam(value = "fields", required = false) String[] fields);

    /**
     * start and limit must be present and numeric. sort and fields may be omitted, in which case
     * they arrive as null.
     */
    @RequestMapping(value = "/query/all", method = {RequestMethod.GET})
    QueryResult<T> queryAll(@RequestParam(value = "start", required = true) int start,
                            @RequestParam(value = "limit", required = true) int limit,
                            @RequestParam(value = "sort", required = false) String[][] sort,
                            @RequestParam(value = "fields", required = false) String[] fields);
}
