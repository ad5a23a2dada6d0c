/*
 * Mongo-mapped role that holds an id, a display name and its list of permission strings.
 */
package com.soltevio.ns.security.model;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Role with its permission strings, stored in the "security.role" Mongo collection.
 */
@Document(collection = "security.role")
public class Role {

    @Id
    private String id;
    private String name;
    private List<String> permissions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Creates an empty list on first access and stores it in the field, so callers can add
     * permissions without a null check and the additions stay on this role. A role read without a
     * permissions field gives an empty list, not null.
     */
    public List<String> getPermissions() {
        if (permissions == null) {
            permissions = new ArrayList<String>();
        }
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }
}
