package com.soltevio.ns.commons.rs.type.search;

/**
 * 区分匹配条件和分组条件
 */
public interface IConditionOrGroup {

}
