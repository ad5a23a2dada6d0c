/*
 * A MongoDB document for one logon session in the security.session collection, recording who
 * logged on, from where, when, and the user and session states. Its validation annotations make id
 * exactly 32 characters and require userId and logonTime. They apply only when a validator runs on
 * the object. This type is distinct from the Shiro Session used by SecurityHelper.
 */
package com.soltevio.ns.security.model;

import java.util.Date;
import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "security.session")
public class Session {

    /**
     * Presence state of the user, separate from SessionStateType. Both enums declare On and Off,
     * so qualify the enum when comparing values.
     */
    public enum UserStateType {
        Off,            //Off the line
        On,
        Left,
        DNDST,        // Do not Disturb
        AppearOff,
    }

    /**
     * Lifecycle state of the session record. SessionRepository filters by this value together with
     * sessionGroup.
     */
    public enum SessionStateType {
        On,            //Online
        Off,        //Off the line
        Expired,
        Kicked,
        Cleaned,    //Removed long time expired session
    }

    @Id
    @NotNull
    @Size(min = 32, max = 32)
    private String id;
    @NotNull
    private String userId;
    private String userName;
    @NotNull
    private Date logonTime;
    private String logonHost;
    private String logonIp;
    private Date logoffTime;
    /**
     * Free-form per-session values keyed by name. Nothing here initializes the map, so it may be
     * null.
     */
    private Map<String, Object> extraData;
    private String appName;
    /**
     * Spring Data MongoDB stores enums by constant name by default, so renaming a constant leaves
     * existing documents unreadable.
     */
    private UserStateType userState;
    private SessionStateType state;
    private String sessionGroup;
    private String geoLocation;
    private String deviceId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Date getLogonTime() {
        return logonTime;
    }

    public void setLogonTime(Date logonTime) {
        this.logonTime = logonTime;
    }

    public String getLogonHost() {
        return logonHost;
    }

    public void setLogonHost(String logonHost) {
        this.logonHost = logonHost;
    }

    public String getLogonIp() {
        return logonIp;
    }

    public void setLogonIp(String logonIp) {
        this.logonIp = logonIp;
    }

    public Date getLogoffTime() {
        return logoffTime;
    }

    public void setLogoffTime(Date logoffTime) {
        this.logoffTime = logoffTime;
    }

    /**
     * Returns the stored map itself, so a caller that mutates it changes this session object.
     */
    public Map<String, Object> getExtraData() {
        return extraData;
    }

    public void setExtraData(Map<String, Object> extraData) {
        this.extraData = extraData;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public UserStateType getUserState() {
        return userState;
    }

    public void setUserState(UserStateType userState) {
        this.userState = userState;
    }

    public SessionStateType getState() {
        return state;
    }

    public void setState(SessionStateType state) {
        this.state = state;
    }

    public String getSessionGroup() {
        return sessionGroup;
    }

    public void setSessionGroup(String sessionGroup) {
        this.sessionGroup = sessionGroup;
    }

    public String getGeoLocation() {
        return geoLocation;
    }

    public void setGeoLocation(String geoLocation) {
        this.geoLocation = geoLocation;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
