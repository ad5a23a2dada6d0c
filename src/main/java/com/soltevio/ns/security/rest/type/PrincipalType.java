/*
 * Enumerates the kinds of string form a principal identifier can take.
 */
package com.soltevio.ns.security.rest.type;

/**
 * 定义用Principal的字符形式的类型
 */
public enum PrincipalType {

	ID, EMail, Ldap, Mobile, CardID;
}
