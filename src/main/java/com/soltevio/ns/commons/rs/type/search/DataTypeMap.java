/*
 * Maps field names to data types and falls back to DataType.STRING for any field that was never
 * added. From outside the package, it is created with build() and filled with the chaining add().
 */
package com.soltevio.ns.commons.rs.type.search;

import com.soltevio.ns.commons.rs.type.DataType;

import java.util.HashMap;

public class DataTypeMap extends HashMap<String, DataType> {

    private static final long serialVersionUID = -2224413544503932163L;

    public static DataTypeMap build() {
        return new DataTypeMap();
    }

    DataTypeMap() {
    }

    public DataTypeMap add(String field, DataType type) {
        put(field, type);
        return this;
    }

    @Override
    public DataType get(Object field) {
        return containsKey(field) ? super.get(field) : DataType.STRING;
    }

}
