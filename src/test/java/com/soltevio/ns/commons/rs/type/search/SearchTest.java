/*
 * Exercises the Search builder end to end. Condition groups, field types, orders, paging and
 * facets are rendered into Solr, SQL and MongoDB queries, and the text is compared exactly. The
 * Solr form uses df_ names with type suffixes and rejects comparators that a type cannot take with
 * IllegalArgumentException. The SQL form quotes names with backticks and lists the bound values
 * after the statement. The Mongo form is checked as its JSON text. Further tests cover facet
 * validation, reading an NSearch JSON document into a Search, and the sections that NSearch.main
 * prints.
 */
package com.soltevio.ns.commons.rs.type.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltevio.ns.commons.rs.type.DataType;
import com.soltevio.ns.commons.rs.type.NSearch;
import com.soltevio.ns.commons.rs.type.search.mongodb.MongoQuery;
import com.soltevio.ns.commons.rs.type.search.solr.FacetField;
import com.soltevio.ns.commons.rs.type.search.solr.FacetRangeOtherType;
import com.soltevio.ns.commons.rs.type.search.solr.SolrFacets;
import com.soltevio.ns.commons.rs.type.search.sql.SqlQuery;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.DBObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;

import org.apache.solr.client.solrj.SolrQuery;
import org.junit.Test;

public class SearchTest {

	/**
	 * Builds an allOf search with one condition, registers the field's type and returns only the q
	 * text. A single condition comes out without parentheses, for example df_n_i:[1 TO 9].
	 */
	private static String solr(String field, DataType type, LogicComparatorType comp, Object... values) {
		return new Search().group(ConditionGroup.allOf().and(field, comp, values))
				.types(FieldTypeMap.build().add(field, type)).toSolrQuery().getQuery();
	}

	/**
	 * Passes only when rendering throws IllegalArgumentException. A normal return reaches fail,
	 * and any other exception propagates and fails the test.
	 */
	private static void assertRejected(String field, DataType type, LogicComparatorType comp, Object... values) {
		try {
			solr(field, type, comp, values);
			fail(type + " " + comp + " must be rejected");
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * Helper for range facets; every range it builds asks for ALL outside counts, which is sent as
	 * facet.range.other=all.
	 */
	private static FacetField facet(String name, String start, String end, String gap) {
		FacetField f = new FacetField();
		f.setName(name);
		f.setRange(new FacetField.Range());
		f.getRange().setStart(start);
		f.getRange().setEnd(end);
		f.getRange().setGap(gap);
		f.getRange().setOther(FacetRangeOtherType.ALL);
		return f;
	}

	@Test
	public void searchBecomesSolrQueryWithFieldNamesSortPagingAndFacets() {
		SolrFacets facets = new SolrFacets();
		FacetField city = new FacetField();
		city.setName("address.city");
		city.setPrefix("北京");
		facets.getFields().add(city);
		facets.getFields().add(facet("logonTime", "2015-05-04T00:00:00Z", "2015-05-15T00:00:00Z", "+1DAY"));
		// Expected q: the full text becomes text:a\ b, with the escaped space, ANDed with the top
		// group. GE 17 on an INT gives the inclusive [17 TO *]. EQ on the multi-valued tags uses
		// df_tags_ss. LLK on name gives a trailing wildcard, 张*. name is not registered, so it
		// takes the STRING suffix _s.
		SolrQuery q = new Search().fullText("a b")
				.group(ConditionGroup.allOf().and("age", LogicComparatorType.GE, 17)
						.and(ConditionGroup.anyOf().or("tags", LogicComparatorType.EQ, "x")
								.or("name", LogicComparatorType.LLK, "张")))
				.types(FieldTypeMap.build().add("age", DataType.INT).add("tags", DataType.STRING, true)
						.add("logonTime", DataType.DATETIME))
				.orders(OrderBys.build().order("age", LogicOrderType.DESC)).facets(facets).page(40, 20)
				.toSolrQuery();
		assertEquals("text:a\\ b AND ( df_age_i:[17 TO *] AND ( df_tags_ss:x OR df_name_s:张* ) )", q.getQuery());
		assertEquals("df_age_i desc", q.getSortField());
		// page(40, 20) sets start to 40 and rows to 20, so the first argument is an offset, not a
		// page number.
		assertEquals(Integer.valueOf(40), q.getStart());
		assertEquals(Integer.valueOf(20), q.getRows());
		// The nested name address.city becomes df_address_city_s, and its prefix is sent as a
		// per-field parameter.
		assertEquals("df_address_city_s", q.getFacetFields()[0]);
		assertEquals("北京", q.get("f.df_address_city_s.facet.prefix"));
		assertEquals("df_logonTime_dt", q.get("facet.range"));
		// The start comes back with milliseconds, .000Z, so the date string is parsed and
		// formatted again rather than copied.
		assertEquals("2015-05-04T00:00:00.000Z", q.get("f.df_logonTime_dt.facet.range.start"));
		assertEquals("+1DAY", q.get("f.df_logonTime_dt.facet.range.gap"));
		assertEquals("all", q.get("f.df_logonTime_dt.facet.range.other"));
	}

	@Test
	public void eachDataTypeRendersItsComparators() {
		// NE on a BOOLEAN flips the value, so NE "true" becomes df_on_b:false. NE on a LONG
		// instead becomes the negated clause -df_n_l:5.
		assertEquals("df_on_b:false", solr("on", DataType.BOOLEAN, LogicComparatorType.NE, "true"));
		assertEquals("-df_n_l:5", solr("n", DataType.LONG, LogicComparatorType.NE, 5L));
		// LT and GT give exclusive braces, while GE and BTW give inclusive brackets; * marks an
		// open end.
		assertEquals("df_n_d:{* TO 1.5}", solr("n", DataType.DOUBLE, LogicComparatorType.LT, 1.5));
		assertEquals("df_n_i:[1 TO 9]", solr("n", DataType.INT, LogicComparatorType.BTW, 1, 9));
		// DATE and DATETIME share the _dt suffix, and both render dates with milliseconds.
		assertEquals("df_t_dt:[2015-05-04T08:00:00.000Z TO *]",
				solr("t", DataType.DATE, LogicComparatorType.GE, "2015-05-04T08:00:00Z"));
		assertEquals("df_t_dt:{2015-05-04T08:00:00.000Z TO *}",
				solr("t", DataType.DATETIME, LogicComparatorType.GT, "2015-05-04T08:00:00Z"));
		assertEquals("df_t_dt:{* TO 2015-05-04T08:00:00.000Z}",
				solr("t", DataType.DATE, LogicComparatorType.LT, "2015-05-04T08:00:00Z"));
		// On TEXT, LK puts a wildcard on both sides and RLK only in front, so *x matches values
		// that end in x.
		assertEquals("df_d_t:*x*", solr("d", DataType.TEXT, LogicComparatorType.LK, "x"));
		assertEquals("df_d_t:*x", solr("d", DataType.TEXT, LogicComparatorType.RLK, "x"));
		assertEquals("df_s_s:{a TO *}", solr("s", DataType.STRING, LogicComparatorType.GT, "a"));
		// The colon in a:b is escaped, so it is not read as a field separator.
		assertEquals("df_s_s:a\\:b", solr("s", DataType.STRING, LogicComparatorType.EQ, "a:b"));
		// ISNULL renders as the negated any-value range and NOTNULL as the plain one; neither
		// takes a value.
		assertEquals("-df_s_s:[* TO *]", solr("s", DataType.STRING, LogicComparatorType.ISNULL));
		assertEquals("df_n_i:[* TO *]", solr("n", DataType.INT, LogicComparatorType.NOTNULL));
		// Refused combinations: ordering on BOOLEAN, wildcard matching on INT and DATETIME, and EQ
		// on TEXT.
		assertRejected("on", DataType.BOOLEAN, LogicComparatorType.GT, true);
		assertRejected("n", DataType.INT, LogicComparatorType.LK, 1);
		assertRejected("t", DataType.DATETIME, LogicComparatorType.LLK, "2015-05-04T08:00:00Z");
		assertRejected("d", DataType.TEXT, LogicComparatorType.EQ, "x");
	}

	@Test
	public void inAndNinExpandIntoGroups() {
		// IN with one value collapses to a plain clause. With several values it becomes a
		// parenthesized OR group, and NIN becomes an AND group of negations. IN with no values is
		// refused.
		assertEquals("df_s_s:a", solr("s", DataType.STRING, LogicComparatorType.IN, "a"));
		assertEquals("( df_s_s:a\\ b OR df_s_s:c )", solr("s", DataType.STRING, LogicComparatorType.IN, "a b", "c"));
		assertEquals("-df_n_i:1", solr("n", DataType.INT, LogicComparatorType.NIN, 1));
		assertEquals("( -df_n_i:1 AND -df_n_i:2 )", solr("n", DataType.INT, LogicComparatorType.NIN, 1, 2));
		assertRejected("s", DataType.STRING, LogicComparatorType.IN);
	}

	@Test
	public void typeClausePagingAndRangeFacetTypes() {
		Search search = new Search().fullText("x");
		// Passing a class adds type:<canonical name>, which is the value UtilsTest shows SolrUtils
		// storing in the type field of indexed documents.
		assertEquals("text:x AND type:java.lang.String", search.toSolrQuery(null, String.class).getQuery());
		// An empty Search matches everything with *:* and leaves rows unset.
		assertEquals("*:*", new Search().toSolrQuery().getQuery());
		assertNull(new Search().toSolrQuery().getRows());
		// A negative limit is sent as the fixed large row count shown here, not as -1.
		assertEquals(Integer.valueOf(2147483630), new Search().page(5, -1).toSolrQuery().getRows());

		SolrFacets facets = new SolrFacets();
		facets.getFields().add(facet("n", "0", "100", "10"));
		facets.getFields().add(facet("l", "0", "100", "10"));
		facets.getFields().add(facet("d", "0", "1", "0.5"));
		// INT, LONG and DOUBLE fields each accept a range facet. They are listed in the order they
		// were added, and the gap text passes through unchanged.
		SolrQuery q = new Search().facets(facets).types(FieldTypeMap.build().add("n", DataType.INT)
				.add("l", DataType.LONG).add("d", DataType.DOUBLE)).toSolrQuery();
		assertEquals("[df_n_i, df_l_l, df_d_d]", java.util.Arrays.toString(q.getParams("facet.range")));
		assertEquals("0.5", q.get("f.df_d_d.facet.range.gap"));

		SolrFacets bad = new SolrFacets();
		// s is unregistered, so it counts as STRING, and the error message must name that type.
		bad.getFields().add(facet("s", "a", "z", "1"));
		try {
			new Search().facets(bad).toSolrQuery();
			fail("a STRING field cannot take a range facet");
		} catch (IllegalArgumentException expected) {
			assertTrue(expected.getMessage().contains("STRING"));
		}
	}

	@Test
	public void facetSettingsAreValidated() {
		SolrFacets facets = new SolrFacets();
		// Only the negative limit is reported; adding a FacetField with every field unset produces
		// no violation.
		facets.setLimit(-1);
		facets.getFields().add(new FacetField());
		Set<ConstraintViolation<SolrFacets>> violations = Validation.buildDefaultValidatorFactory().getValidator()
				.validate(facets);
		assertEquals(1, violations.size());
		assertEquals("limit", violations.iterator().next().getPropertyPath().toString());
	}

	@Test
	public void searchBecomesSqlWithPlaceholders() {
		// SQL form: the full text is dropped, the top anyOf joins with OR, and the nested allOf is
		// parenthesized. Each value becomes a ? placeholder, and ISNULL takes none. The name with
		// a space is backtick-quoted, the dotted order name becomes `address`.`city`, and page(10,
		// 5) renders as LIMIT 10,5. toString adds the bound values, each with its Java type, after
		// a newline and two tabs.
		SqlQuery sql = new Search().fullText("ignored")
				.group(ConditionGroup.anyOf().or("age", LogicComparatorType.BTW, 1, 9)
						.or(ConditionGroup.allOf().and("name", LogicComparatorType.IN, "a", "b")
								.and("memo", LogicComparatorType.ISNULL).and("job history", LogicComparatorType.EQ, "x")))
				.orders(OrderBys.build().order("address.city", LogicOrderType.ASC)).page(10, 5).toSqlQuery();
		assertEquals(" WHERE ( `age` BETWEEN ? AND ? OR ( `name` IN ( ? , ? ) AND `memo` IS NULL AND `job history` = ? ) )"
				+ " ORDER BY `address`.`city` ASC LIMIT 10,5\n\t\t(Integer)1, (Integer)9, (String)a, (String)b, (String)x",
				sql.toString());
	}

	@Test
	public void searchBecomesMongoQuery() {
		// Mongo form: the empty anyOf group is left out entirely, NIN wraps its single value in a
		// list, and EQ becomes a plain field: value pair.
		MongoQuery mq = new Search()
				.group(ConditionGroup.allOf().and("a", LogicComparatorType.EQ, 1)
						.and(ConditionGroup.anyOf().or("b", LogicComparatorType.GT, 2).or("c", LogicComparatorType.NIN, 3))
						.and(ConditionGroup.anyOf()))
				.orders(OrderBys.build().order("a", LogicOrderType.DESC)).page(3, 4).toMongoQuery();
		assertEquals("{\"$and\": [{\"a\": 1}, {\"$or\": [{\"b\": {\"$gt\": 2}}, {\"c\": {\"$nin\": [3]}}]}]}",
				mq.getQuery().getQueryObject().toString());
		assertEquals("a: DESC", mq.getSort().toString());
		assertEquals(3, mq.getStart());
		assertEquals(4, mq.getLimit());
		// A group with one condition is not wrapped in $or.
		assertEquals("{\"b\": \"x\"}", new Search().group(ConditionGroup.anyOf().or("b", LogicComparatorType.EQ, "x"))
				.toMongoQuery().getQuery().getQueryObject().toString());
		// Without orders the sort is null rather than an empty Sort.
		assertNull(new Search().toMongoQuery().getSort());

		// The default zone is switched to Asia/Shanghai and restored in finally. applyTime has no
		// registered type, yet its ISO string becomes a Date. 1430726400000 is exactly
		// 2015-05-04T08:00:00Z in epoch milliseconds, so the parsing must not depend on the local
		// zone.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			DBObject applyTime = (DBObject) new Search().group(ConditionGroup.allOf().and("applyTime",
					LogicComparatorType.GT, "2015-05-04T08:00:00.000Z")).toMongoQuery().getQuery().getQueryObject().get("applyTime");
			assertEquals(1430726400000L, ((Date) applyTime.get("$gt")).getTime());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void nsearchJsonBecomesSearch() throws Exception {
		// In NSearch JSON, each condition maps a field name to one comparator and that
		// comparator's list of values. Groups nest under anyOf or allOf keys, and ft holds the
		// full-text string.
		String json = "{\"ft\":\"f\",\"group\":{\"anyOf\":[{\"age\":{\"LT\":[3]}},{\"allOf\":[{\"n\":{\"EQ\":[\"x\"]}}]}]},"
				+ "\"orders\":[{\"age\":\"ASC\"}],\"types\":{\"age\":{\"type\":\"INT\"}},\"start\":2,\"limit\":3}";
		Search search = new ObjectMapper().readValue(json, NSearch.class).makeSearch();
		assertEquals(LogicOperatorType.anyOf, search.getGroup().getOperator());
		// The nested allOf with one condition is flattened into the outer group, in both the Solr
		// and the SQL output.
		assertEquals("text:f AND ( df_age_i:{* TO 3} OR df_n_s:x )", search.toSolrQuery().getQuery());
		// Values keep their JSON types: 3 binds as Integer and x as String.
		assertEquals(" WHERE ( `age` < ? OR `n` = ? ) ORDER BY `age` ASC LIMIT 2,3\n\t\t(Integer)3, (String)x",
				search.toSqlQuery().toString());
	}

	@Test
	public void nsearchMainPrintsEachForm() throws Exception {
		// System.out is replaced by a UTF-8 buffer and restored in finally, because the expected
		// output contains Chinese text.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			NSearch.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString("UTF-8");
		// Only the section headings and a few fragments are checked, so the rest of the printed
		// text is free to change.
		for (String head : new String[] { "JSON:", "NSearch:", "Search:", "SOLR:", "SQL:" })
			assertTrue(head, printed.contains(head));
		assertTrue(printed.contains("df_country_s:中国"));
		assertTrue(printed.contains("facet.range=df_logonTime_dt"));
		assertTrue(printed.contains("(String)中国, (String)male, (Integer)17"));
	}
}
