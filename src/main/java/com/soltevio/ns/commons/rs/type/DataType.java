package com.soltevio.ns.commons.rs.type;

/**
 * <p>Project: commons</p>
 * <p>File: DataType.java</p>
 */
public enum DataType{
    /**
     * DATE and DATETIME range facets get ISO start and end text in FacetQueryResult.
     */
    INT, LONG, DOUBLE, STRING, TEXT, BOOLEAN, DATETIME, DATE
}
