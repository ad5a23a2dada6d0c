/*
 * Mutable holder for one page of a paged query: the total number of matching records, and the
 * items of the current page.
 */
package com.soltevio.ns.commons.rs.type;

import java.util.List;

/**
 * 分页查询结果：满足条件的总条数及本页记录
 */
public class QueryResult<T> {

	/**
	 * A Long rather than a long, so it can be null; it is the total over all pages, not
	 * items.size().
	 */
	private Long count;

	private List<T> items;

	public QueryResult(Long count, List<T> items) {
		this.count = count;
		this.items = items;
	}

	public Long getCount() {
		return count;
	}

	public void setCount(Long count) {
		this.count = count;
	}

	public List<T> getItems() {
		return items;
	}

	public void setItems(List<T> items) {
		this.items = items;
	}
}
