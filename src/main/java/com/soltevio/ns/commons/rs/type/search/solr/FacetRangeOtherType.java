/*
 * Lists the extra range-count buckets a range facet may return.
 */
package com.soltevio.ns.commons.rs.type.search.solr;

/**
 * 范围统计返回的其他类型： BEFORE/AFTER/BETWEEN/NONE/ALL
 */

public enum FacetRangeOtherType {
	
	BEFORE,
	AFTER,
	BETWEEN,
	NONE,
	ALL
}
