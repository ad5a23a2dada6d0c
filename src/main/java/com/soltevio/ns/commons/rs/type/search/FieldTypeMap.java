/*
 * Maps field names to FieldType entries and defaults to a single-valued DataType.STRING for fields
 * that were not added. Calling add() without the multi flag registers a single-valued field, and
 * every add returns this for chaining.
 */
package com.soltevio.ns.commons.rs.type.search;

import com.soltevio.ns.commons.rs.type.DataType;

import java.util.HashMap;

public class FieldTypeMap extends HashMap<String, FieldType> {

    private static final long serialVersionUID = 4430003349968707199L;

    public static FieldTypeMap build() {
        return new FieldTypeMap();
    }

    FieldTypeMap() {
    }

    public FieldTypeMap add(String field, DataType type, boolean multi) {
        put(field, new FieldType(type, multi));
        return this;
    }

    public FieldTypeMap add(String field, DataType type) {
        return add(field, type, false);
    }

    @Override
    public FieldType get(Object field) {
        // Builds a new default on each miss, so changing the returned object never alters the map.
        return containsKey(field) ? super.get(field) : new FieldType(DataType.STRING);
    }

}
