package com.soltevio.ns.commons.rs.type.search;

/**
 * 逻辑连接符类型
 */
public enum LogicOperatorType {
    
    /**
     * allOf joins members with AND or $and, anyOf with OR or $or.
     */
    allOf,      //by and logic connect conditions
    
    anyOf       //by or logic connect conditions
    
}
