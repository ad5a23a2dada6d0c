/*
 * Mutable pair of one facet value and the number of documents that have it; count is a primitive,
 * so it is 0 until set.
 */
package com.soltevio.ns.commons.rs.type.search.solr;

/**
 * 分组统计返回结果项：值及其数量
 */
public class FacetResultItem {

	private String value;

	private long count;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}
}
