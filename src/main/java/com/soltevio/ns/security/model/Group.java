package com.soltevio.ns.security.model;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Group of users, stored in the "security.group" Mongo collection; members are kept on the users.
 */
@Document(collection = "security.group")
public class Group {

    /**
     * Members are not listed here. Each User holds its memberships as UserInGroup entries in
     * joinedGroups.
     */
    @Id
    private String id;
    private String name;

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
}
