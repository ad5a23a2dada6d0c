/*
 * Carries the parameters of a facet request: a limit and a minimum count, both checked as
 * non-negative by Bean Validation, a missing-value flag, and at least one field.
 */
package com.soltevio.ns.commons.rs.type.search.solr;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * 分组统计类型
 */
public class SolrFacets {
	
	@Min(0)
	private int limit = 50;
	
	@Min(0)
	private int minCount = 1;
	
	private boolean missing = false;
	
	@NotNull
	@Size(min=1)
	private List<FacetField> fields;
	
	public int getLimit() {
		return limit;
	}

	public void setLimit(int value) {
		this.limit = value;
	}

	public int getMinCount() {
		return minCount;
	}

	public void setMinCount(int minCount) {
		this.minCount = minCount;
	}

	public boolean isMissing() {
		return missing;
	}

	public void setMissing(boolean missing) {
		this.missing = missing;
	}


	public List<FacetField> getFields() {
		if(this.fields == null){
			this.fields = new ArrayList<FacetField>();
		}
		return fields;
	}
	
	

}
