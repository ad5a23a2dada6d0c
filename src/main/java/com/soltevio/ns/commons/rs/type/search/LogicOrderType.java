/*
 * The two sort directions, stored as the value of each OrderBys.OrderBy entry.
 */
package com.soltevio.ns.commons.rs.type.search;

/**
 * 排序方向类型
 */
public enum LogicOrderType {

    ASC,
    
    DESC
}
