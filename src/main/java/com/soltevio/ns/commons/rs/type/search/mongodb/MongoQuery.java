/*
 * Immutable bundle of everything a MongoDB search needs: the Spring Data criteria, the paging
 * offset and size, the fields to return and the sort order. SearchTest shows Search.toMongoQuery
 * producing it.
 */
package com.soltevio.ns.commons.rs.type.search.mongodb;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Query;

/**
 * MongoDB查询：条件、分页、显示字段及排序
 */
public class MongoQuery {

	private Query query;

	/**
	 * Offset of the first record to return. For example, page(3, 4) gives start 3 and limit 4.
	 */
	private int start;

	private int limit;

	private String[] fields;

	/**
	 * May be null: a Search with no orders gives a null sort.
	 */
	private Sort sort;

	public MongoQuery(Query query, int start, int limit, String[] fields, Sort sort) {
		this.query = query;
		this.start = start;
		this.limit = limit;
		this.fields = fields;
		this.sort = sort;
	}

	public Query getQuery() {
		return query;
	}

	public int getStart() {
		return start;
	}

	public int getLimit() {
		return limit;
	}

	public String[] getFields() {
		return fields;
	}

	public Sort getSort() {
		return sort;
	}
}
