/*
 * Holds the counts returned for one faceted field: the range start, gap and end as strings,
 * nullable before/after/between counts, and a list of items that is created when first read.
 */
package com.soltevio.ns.commons.rs.type.search.solr;

import java.util.ArrayList;
import java.util.List;

/**
 * 分组统计返回结果字段类型
 */
public class FacetResultField {
	
	protected String fieldName;
	
	protected String start;
	
	protected String gap;
	
	protected String end;
	
	protected Long before;
	
	protected Long after;
	
	protected Long between;
	
	protected List<FacetResultItem> facetItemList;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String value) {
		this.fieldName = value;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String value) {
		this.start = value;
	}

	public String getGap() {
		return gap;
	}

	public void setGap(String value) {
		this.gap = value;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String value) {
		this.end = value;
	}

	public Long getBefore() {
		return before;
	}

	public void setBefore(Long value) {
		this.before = value;
	}

	public Long getAfter() {
		return after;
	}

	public void setAfter(Long value) {
		this.after = value;
	}

	public Long getBetween() {
		return between;
	}

	public void setBetween(Long value) {
		this.between = value;
	}

	/**
	 * Creates an empty list on first call, so callers never get null. There is no setter, so items
	 * are added to the returned list directly.
	 */
	public List<FacetResultItem> getFacetItemList() {
		if(facetItemList == null){
			this.facetItemList = new ArrayList<FacetResultItem>();
		}
		return facetItemList;
	}


}
