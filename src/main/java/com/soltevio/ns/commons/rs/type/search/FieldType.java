/*
 * Holds a field's data type and whether the field takes multiple values. The constructors default
 * to DataType.STRING and single-valued when those are not given; FieldTypeMap stores one of these
 * per field.
 */
package com.soltevio.ns.commons.rs.type.search;

import com.soltevio.ns.commons.rs.type.DataType;

public class FieldType {

    private DataType type;
    private boolean multi;

    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public FieldType(DataType type, boolean multi) {
        this.type = type;
        this.multi = multi;
    }

    public FieldType(DataType type) {
        this.type = type;
        this.multi = false;
    }

    public FieldType() {
        this.type = DataType.STRING;
        this.multi = false;
    }

}
