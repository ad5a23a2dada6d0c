/*
 * A department store whose one extra method, derived by Spring Data from its name, returns the
 * departments whose parentId equals the argument.
 */
package com.soltevio.ns.security.repository;

import com.soltevio.ns.commons.repository.FusionBaseRepository;
import com.soltevio.ns.security.model.Department;

import java.util.List;

public interface DepartmentRepository extends FusionBaseRepository<Department, String> {

    List<Department> findByParentId(String parentId);
}
