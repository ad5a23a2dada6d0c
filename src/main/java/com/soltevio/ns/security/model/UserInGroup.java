package com.soltevio.ns.security.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A user's membership of a group, with the roles the user holds in it.
 */
public class UserInGroup implements Serializable {

    /**
     * Keep this value fixed so that serialized memberships stay readable after compatible changes.
     */
    private static final long serialVersionUID = -1748209394420125813L;

    /**
     * Id of the Group. roleIds are the roles the user holds in that group.
     */
    private String groupId;
    private List<String> roleIds;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Never null: the realms add all of it to their role lists.
     */
    public List<String> getRoleIds() {
        if (roleIds == null) {
            roleIds = new ArrayList<String>();
        }
        return roleIds;
    }

    public void setRoleIds(List<String> roleIds) {
        this.roleIds = roleIds;
    }
}
