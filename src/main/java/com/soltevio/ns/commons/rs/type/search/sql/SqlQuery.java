/*
 * Holds the tail of a SQL statement (WHERE segments, ORDER BY fields and a LIMIT window) and
 * renders it as text. Segments of type "SQL" are written verbatim; all others become "?"
 * placeholders, and their values are listed after the clause with their class names.
 */
package com.soltevio.ns.commons.rs.type.search.sql;

import com.soltevio.ns.commons.rs.type.search.OrderBys.OrderBy;

import java.util.ArrayList;
import java.util.List;

/**
 * Sql查询
 */
public class SqlQuery {

	private List<SqlSegment> segments;

	private List<OrderBy> orderBys;

	/**
	 * Limit 开始
	 */
	private int start;

	/**
	 * Limit 数量
	 */
	private int limit;

	public List<SqlSegment> getSegments() {
		if (segments == null) {
			this.segments = new ArrayList<SqlSegment>();
		}
		return this.segments;
	}

	public void setSegments(List<SqlSegment> segments) {
		this.segments = segments;
	}

	public List<OrderBy> getOrderBys() {
		if (this.orderBys == null) {
			this.orderBys = new ArrayList<OrderBy>();
		}
		return orderBys;
	}

	public void setOrderBys(List<OrderBy> orderBys) {
		this.orderBys = orderBys;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	@Override
	public String toString() {
		// Going through the lazy getters also stores fresh empty lists into null fields as a side
		// effect.
		segments = this.getSegments();
		orderBys = this.getOrderBys();
		String str = "";

		// WHERE is added when any segment exists. Segments are joined only by single spaces, so
		// connectives such as AND have to come from SQL segments themselves.
		if (segments.size() > 0)
			str += " WHERE ";
		int i = 0;
		List<Object> objs = new ArrayList<Object>();
		for (SqlSegment seg : segments) {
			if (i > 0) {
				str += " ";
			}
			if ("SQL".equals(seg.getType())) {
				str += seg.getValue();
			} else {
				objs.add(seg.getValue());
				str += "?";
			}
			i++;
		}
		if (orderBys.size() > 0) {
			str += " ORDER BY ";
		}
		i = 0;
		for (OrderBy ob : orderBys) {
			if (i > 0) {
				str += ", ";
			}

			str += SqlSegment.quoteName(ob.getField()) + " " + (ob.isAsc() ? "ASC" : "DESC");
			i++;
		}
		// LIMIT is written as "start,limit" when either value is non-zero; for example, start 20
		// and limit 0 gives " LIMIT 20,0".
		if (start != 0 || limit != 0) {
			str += " LIMIT " + start + "," + limit;
		}
		if (objs.size() > 0) {
			str += "\n\t\t";
		}
		i = 0;
		for (Object obj : objs) {
			if (i > 0) {
				str += ", ";
			}
			// Each bound value is shown as (Type)value with "java.lang." removed, so an Integer 5
			// prints as (Integer)5.
			str += ("(" + obj.getClass().getName().replaceAll("java.lang.", "") + ")" + obj.toString());
			i++;
		}
		return str;
	}

}
