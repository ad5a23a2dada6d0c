/*
 * Request-side description of one Solr facet. name is the plain field name, prefix limits which
 * values are counted, and a non-null range switches the field to range faceting. SearchTest shows
 * name mapped to its Solr field, with start, end and gap sent as f.<field>.facet.range.*
 * parameters.
 */
package com.soltevio.ns.commons.rs.type.search.solr;

/**
 * 分组统计字段：按值统计（可限定前缀），或指定range时按区间统计
 */
public class FacetField {

	/**
	 * 区间统计：开始、结束、间隔及区间外的统计类型
	 */
	public static class Range {

		private String start;

		private String end;

		/**
		 * Kept as text, so both date math such as +1DAY and a number such as 0.5 fit.
		 */
		private String gap;

		/**
		 * Defaults to NONE; counts outside start..end are requested only when this is set, and ALL
		 * is sent as facet.range.other=all.
		 */
		private FacetRangeOtherType other = FacetRangeOtherType.NONE;

		public String getStart() {
			return start;
		}

		public void setStart(String start) {
			this.start = start;
		}

		public String getEnd() {
			return end;
		}

		public void setEnd(String end) {
			this.end = end;
		}

		public String getGap() {
			return gap;
		}

		public void setGap(String gap) {
			this.gap = gap;
		}

		public FacetRangeOtherType getOther() {
			return other;
		}

		public void setOther(FacetRangeOtherType other) {
			this.other = other;
		}
	}

	private String name;

	private String prefix;

	/**
	 * Null means value faceting. SearchTest shows that a range is refused for STRING fields.
	 */
	private Range range;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public Range getRange() {
		return range;
	}

	public void setRange(Range range) {
		this.range = range;
	}
}
