/*
 * The REST contract for departments under /lo/departs: the CRUD routes from __BaseRS plus a lookup
 * of child departments.
 */
package com.soltevio.ns.security.rest;

import com.soltevio.ns.security.model.Department;

import java.util.List;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@RequestMapping("/lo/departs")
public interface DepartmentRS extends __BaseRS<Department> {

    /**
     * The full path is /lo/departs/find/byParentId. Both parameters are optional, so a bare
     * request passes null for parentId.
     */
    @RequestMapping(value = "/find/byParentId", method = { RequestMethod.GET })
    List<Department> findByParentId(@RequestParam(value = "parentId", required = false) String parentId,
                                    @RequestParam(value = "fields", required = false) String[] fields);
}
