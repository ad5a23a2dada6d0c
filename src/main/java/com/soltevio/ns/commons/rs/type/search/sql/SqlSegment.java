/*
 * One piece of a SQL statement: either literal text or a single bound parameter value, told apart
 * by type.
 */
package com.soltevio.ns.commons.rs.type.search.sql;

/**
 * Sql片段：type为"SQL"时value是语句文本，为"VALUE"时value是参数值
 */
public class SqlSegment {

	private String type;

	private Object value;

	public SqlSegment(String type, Object value) {
		this.type = type;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * 字段名作为标识符输出：每一级用反引号括起，名字里的反引号成对写
	 */
	public static String quoteName(String name) {
		// Example: address.city becomes `address`.`city`, and a`b becomes `a``b`.
		return "`" + name.replace("`", "``").replace(".", "`.`") + "`";
	}
}
