/*
 * Immutable pair of an error code and a message that is returned when a call fails.
 */
package com.soltevio.ns.commons.rs.type;

/**
 * 错误返回结果：错误码及错误信息
 */
public class ErrorResult {

	/** 未定义的错误 */
	public static final int UNDEFINED_ERROR = 500;

	private int code;

	private String message;

	public ErrorResult(int code, String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * When the throwable has no message, its toString is used instead, so new
	 * IllegalStateException() gives "java.lang.IllegalStateException" rather than a null message.
	 */
	public ErrorResult(int code, Throwable ex) {
		this(code, ex.getMessage() != null ? ex.getMessage() : ex.toString());
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
