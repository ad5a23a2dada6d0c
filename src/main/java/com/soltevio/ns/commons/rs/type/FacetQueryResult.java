/*
 * Holds search results plus facet counts taken from a Solr QueryResponse. parseFacets rebuilds the
 * facet list. Plain field facets and range facets each become a FacetResultField with one
 * FacetResultItem per value or bucket. The SolrFieldsHelper maps each Solr field name back to the
 * caller's name and, for ranges, supplies its DataType.
 */
package com.soltevio.ns.commons.rs.type;

import com.soltevio.ns.commons.rs.type.search.solr.FacetResultField;
import com.soltevio.ns.commons.rs.type.search.solr.FacetResultItem;
import com.soltevio.ns.commons.rs.type.search.solr.SolrFieldsHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.RangeFacet;

/**
 * <p>Project: commons</p>
 * <p>File: FacetQueryResult.java</p>
 */
public class FacetQueryResult<T> extends QueryResult<T> {
    
    /** 统计分类结果 */
    private List<FacetResultField> facets = new ArrayList<FacetResultField>();
    
    /**
     * Starts with a total of 0 and an empty item list.
     */
    public FacetQueryResult() {
        super(0L, new ArrayList<T>());
    }
    
    /**
     * 从搜索结果中提取关键详情
     * 如分类列表、数量列表、区间统计等
     */
    @SuppressWarnings("deprecation")
    public void parseFacets(QueryResponse resp, SolrFieldsHelper helper) {
        
        // Clearing first makes a second call replace the facets rather than append to them.
        this.facets.clear();
        
        if (resp.getFacetFields() != null) {
            for (FacetField ff : resp.getFacetFields()) {
                
                FacetResultField frf = new FacetResultField();
                String fieldName = helper.reverseFieldName(ff.getName());
                
                // Facets on fields the helper cannot map back are left out of the result.
                if (fieldName==null)
                	continue;
                
                frf.setFieldName(fieldName);
                List<FacetResultItem> fiList = frf.getFacetItemList();
                
                for (FacetField.Count c : ff.getValues()) {
                    // Values with a zero count are dropped, so a field facet with counts a=3 and
                    // b=0 yields only the item a with count 3. The range buckets below keep their
                    // zero counts.
                    if (c.getCount() <= 0)
                        continue;
                    FacetResultItem fi = new FacetResultItem();
                    fi.setValue(c.getName());
                    fi.setCount(c.getCount());
                    fiList.add(fi);
                }
                this.facets.add(frf);
            }
        }
        
        if (resp.getFacetRanges() != null) {
            for (RangeFacet<?, ?> ff : resp.getFacetRanges()) {
                FacetResultField frf = new FacetResultField();
                String fieldName = helper.reverseFieldName(ff.getName());
                
                if (fieldName==null)
                    continue;
                
                DataType dataType = helper.retrieveDataType(fieldName);
                
                // A range facet on a field with no known type is skipped entirely.
                if (dataType == null)
                	continue;
                
                // Only date and datetime ranges get start, end and gap, with start and end written
                // as ISO 8601 text. Numeric ranges carry only their counts and totals.
                if (DataType.DATE.equals(dataType) || DataType.DATETIME.equals(dataType)) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime((Date) ff.getEnd());
                    frf.setEnd(DatatypeConverter.printDateTime(cal));
                    frf.setGap(ff.getGap().toString());
                    cal.setTime((Date) ff.getStart());
                    frf.setStart(DatatypeConverter.printDateTime(cal));
                } 

                // After, before and between may each be absent from the response, so each is
                // copied only when it is not null.
                if (ff.getAfter()!=null)
                    frf.setAfter(ff.getAfter().longValue());
                if (ff.getBefore()!=null)
                    frf.setBefore(ff.getBefore().longValue());
                if (ff.getBetween()!=null)
                    frf.setBetween(ff.getBetween().longValue());
                frf.setFieldName(fieldName);
                
                List<FacetResultItem> fiList = frf.getFacetItemList();
                for (RangeFacet.Count c : ff.getCounts()) {
                    FacetResultItem fi = new FacetResultItem();
                    fi.setValue(c.getValue());
                    fi.setCount(c.getCount());
                    fiList.add(fi);
                }
                this.facets.add(frf);
            }
        }    
    }

    
    public List<FacetResultField> getFacets() {
        return facets;
    }
}
