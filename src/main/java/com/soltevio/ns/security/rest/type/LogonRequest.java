/*
 * Serializable login request. It carries the principal, the password and the principal type, plus
 * optional client details (host, application, device, location), a remember-me flag and free-form
 * extra data. The three-argument constructor sets only the credentials. The six-argument one
 * chains to it and adds host, app and remember-me, which leaves deviceId, location and extraData
 * null. The no-argument constructor and the setters allow bean-style filling.
 */
package com.soltevio.ns.security.rest.type;

import java.io.Serializable;
import java.util.Map;

/**
 * 登录请求
 */
public class LogonRequest implements Serializable {

	private static final long serialVersionUID = 1497305327463290842L;

	private String principal;
	private String password;
	private PrincipalType principalType;
	private String hostName;
	private String appName;
	/**
	 * A Boolean wrapper, so "not given" (null) is different from false; callers must check for
	 * null before unboxing.
	 */
	private Boolean rememberMe;
	private String deviceId;
	private String location;
	/**
	 * Null unless setExtraData is called; no constructor creates this map.
	 */
	private Map<String, Object> extraData;

	/**
	 * Needed for bean-style creation, where the setters fill the fields afterwards.
	 */
	public LogonRequest() {
	}

	public LogonRequest(String principal, String password, PrincipalType principalType) {
		this.principal = principal;
		this.password = password;
		this.principalType = principalType;
	}

	/**
	 * Reuses the three-argument constructor for the credentials, so both constructors set them in
	 * the same way.
	 */
	public LogonRequest(String principal, String password, PrincipalType principalType, String hostName,
			String appName, Boolean rememberMe) {
		this(principal, password, principalType);
		this.hostName = hostName;
		this.appName = appName;
		this.rememberMe = rememberMe;
	}

	public String getPrincipal() {
		return principal;
	}

	public void setPrincipal(String principal) {
		this.principal = principal;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public PrincipalType getPrincipalType() {
		return principalType;
	}

	public void setPrincipalType(PrincipalType principalType) {
		this.principalType = principalType;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public Boolean getRememberMe() {
		return rememberMe;
	}

	public void setRememberMe(Boolean rememberMe) {
		this.rememberMe = rememberMe;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public Map<String, Object> getExtraData() {
		return extraData;
	}

	public void setExtraData(Map<String, Object> extraData) {
		this.extraData = extraData;
	}
}
