/*
 * Plain mapped bean for a department document, holding an id, a display name and a link to its
 * parent.
 */
package com.soltevio.ns.security.model;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Department, stored in the "security.department" Mongo collection; parentId makes the tree.
 */
@Document(collection = "security.department")
public class Department {

    /**
     * Spring Data maps this field to the document's _id.
     */
    @Id
    private String id;
    private String name;
    /**
     * Holds the id of another Department, not an object reference, so walking up the tree takes
     * one lookup per level.
     */
    private String parentId;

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

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
