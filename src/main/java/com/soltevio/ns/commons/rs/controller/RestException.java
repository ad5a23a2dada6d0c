/*
 * Unchecked exception that carries an integer error code next to its message, so a handler can
 * return both to the caller.
 */
package com.soltevio.ns.commons.rs.controller;

/**
 * 平台错误，携带返回给调用者的错误码
 */
public class RestException extends RuntimeException {

	private static final long serialVersionUID = -6325140946612361783L;

	private final int code;

	public RestException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
