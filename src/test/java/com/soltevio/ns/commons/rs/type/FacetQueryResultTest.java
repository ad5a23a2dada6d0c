/*
 * Checks that FacetQueryResult.parseFacets turns the facet_counts section of a raw Solr response
 * into FacetResultField entries named by plain field names. The response is built by hand from
 * NamedLists: one value-facet block and one range-facet block, each with an extra name that the
 * helper cannot map back. Expected results: unmapped names are dropped, and zero counts are
 * dropped from value facets but kept in range facets. Range gap, start and the before, after and
 * between totals are carried over, with the totals as Long.
 */
package com.soltevio.ns.commons.rs.type;

import static org.junit.Assert.assertEquals;

import com.soltevio.ns.commons.rs.type.search.FieldTypeMap;
import com.soltevio.ns.commons.rs.type.search.solr.DefaultSolrFieldsHelper;
import com.soltevio.ns.commons.rs.type.search.solr.FacetResultField;

import javax.xml.bind.DatatypeConverter;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;
import org.junit.Test;

public class FacetQueryResultTest {

	/**
	 * Builds a NamedList from alternating name and value arguments. An odd number of arguments
	 * throws ArrayIndexOutOfBoundsException, and a name that is not a String throws
	 * ClassCastException.
	 */
	private static NamedList<Object> counts(Object... pairs) {
		NamedList<Object> nl = new NamedList<Object>();
		for (int i = 0; i < pairs.length; i += 2)
			nl.add((String) pairs[i], pairs[i + 1]);
		return nl;
	}

	@Test
	public void parsesFieldAndRangeFacetsSkippingUnknownNames() {
		// df_city_s maps back to city through the suffix fallback; other has no df_ prefix, so it
		// gives null and is dropped.
		NamedList<Object> fields = counts("df_city_s", counts("北京", 3L, "上海", 0L), "other", counts("x", 1L));
		// The range counts are keyed by ISO bucket starts, start and end are Date objects, and
		// before, after and between are given as Integers, which the test expects back as Long.
		NamedList<Object> range = counts("counts", counts("2015-05-04T00:00:00Z", 2, "2015-05-05T00:00:00Z", 0),
				"gap", "+1DAY",
				"start", DatatypeConverter.parseDateTime("2015-05-04T00:00:00Z").getTime(),
				"end", DatatypeConverter.parseDateTime("2015-05-06T00:00:00Z").getTime(),
				"before", 1, "after", 4, "between", 2);
		NamedList<Object> facetCounts = new SimpleOrderedMap<Object>();
		facetCounts.add("facet_fields", fields);
		facetCounts.add("facet_ranges", counts("df_logonTime_dt", range, "noise", range));
		NamedList<Object> res = new NamedList<Object>();
		res.add("facet_counts", facetCounts);

		FacetQueryResult<Object> result = new FacetQueryResult<Object>();
		// logonTime is registered as DATETIME, so df_logonTime_dt maps back to it through the type
		// map; city is not registered and relies on the suffix fallback.
		result.parseFacets(new QueryResponse(res, null),
				new DefaultSolrFieldsHelper(FieldTypeMap.build().add("logonTime", DataType.DATETIME)));

		// Two of the four facet names remain, city and logonTime, in response order; other and
		// noise are gone.
		assertEquals(2, result.getFacets().size());
		FacetResultField city = result.getFacets().get(0);
		assertEquals("city", city.getFieldName());
		// Only 北京 remains, because the 0 count for 上海 is left out.
		assertEquals(1, city.getFacetItemList().size());
		assertEquals("北京", city.getFacetItemList().get(0).getValue());
		assertEquals(3L, city.getFacetItemList().get(0).getCount());

		FacetResultField logon = result.getFacets().get(1);
		assertEquals("logonTime", logon.getFieldName());
		assertEquals("+1DAY", logon.getGap());
		// Compared in epoch milliseconds, so only the instant has to match, not how the text is
		// laid out.
		assertEquals(DatatypeConverter.parseDateTime("2015-05-04T00:00:00Z").getTimeInMillis(),
				DatatypeConverter.parseDateTime(logon.getStart()).getTimeInMillis());
		assertEquals(Long.valueOf(1), logon.getBefore());
		assertEquals(Long.valueOf(4), logon.getAfter());
		assertEquals(Long.valueOf(2), logon.getBetween());
		// Both range buckets remain, the zero-count one included.
		assertEquals(2, logon.getFacetItemList().size());
		assertEquals(2L, logon.getFacetItemList().get(0).getCount());
	}
}
