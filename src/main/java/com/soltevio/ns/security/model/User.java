/*
 * Mongo-mapped user account holding a name, a nick, credentials (salt and password), contact
 * fields, an ldap value, a status and membership links. The links are stored as ids: parentId for
 * the department, roleIds for roles held directly, and joinedGroups for roles held per group as
 * UserInGroup entries. The three collection getters create an empty list or map on first call and
 * store it in the field, so callers can add in place. The class is Serializable, so every field
 * type must be serializable as well, including the values put into other.
 */
package com.soltevio.ns.security.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * User account, stored in the "security.user" Mongo collection; parentId is its department.
 */
@Document(collection = "security.user")
public class User implements Serializable {

    private static final long serialVersionUID = 3265081939406735172L;

    /**
     * The constants are the Chinese words for male, female and unknown. Spring Data stores enums
     * by name by default, so renaming a constant would leave existing documents unreadable.
     */
    public enum Gender {
        男, 女, 未知
    }

    /**
     * No default is set, so status is null until it is assigned, as well as Enable or Disable.
     */
    public enum AccountStatus {
        Enable, Disable
    }

    @Id
    private String id;
    private String name;
    private String nick;
    /**
     * Goes with password. UtilsTest shows that two encryptions of the same password get different
     * salts, so a new hash comes with a new salt and both fields must be saved together.
     */
    private String salt;
    private String password;
    private Gender gender;
    private String email;
    private String phone;
    private String cardId;
    private String ldap;
    private String parentId;
    private AccountStatus status;
    private List<UserInGroup> joinedGroups;
    private List<String> roleIds;
    /**
     * Open-ended extra attributes keyed by name, with untyped values.
     */
    private Map<String, Object> other;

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

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getLdap() {
        return ldap;
    }

    public void setLdap(String ldap) {
        this.ldap = ldap;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public AccountStatus getStatus() {
        return status;
    }

    public void setStatus(AccountStatus status) {
        this.status = status;
    }

    /**
     * Never null: callers add to the returned list.
     */
    public List<UserInGroup> getJoinedGroups() {
        // The new list is assigned to the field, so elements added by a caller persist on this
        // user; after setJoinedGroups(null), the next call creates a fresh empty list.
        if (joinedGroups == null) {
            joinedGroups = new ArrayList<UserInGroup>();
        }
        return joinedGroups;
    }

    public void setJoinedGroups(List<UserInGroup> joinedGroups) {
        this.joinedGroups = joinedGroups;
    }

    public List<String> getRoleIds() {
        // Same lazy pattern as getJoinedGroups: the created list is kept, so additions persist.
        if (roleIds == null) {
            roleIds = new ArrayList<String>();
        }
        return roleIds;
    }

    public void setRoleIds(List<String> roleIds) {
        this.roleIds = roleIds;
    }

    public Map<String, Object> getOther() {
        // Creates and keeps a HashMap, so entries put through the returned map stay on the user.
        if (other == null) {
            other = new HashMap<String, Object>();
        }
        return other;
    }

    public void setOther(Map<String, Object> other) {
        this.other = other;
    }
}
