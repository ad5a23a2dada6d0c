package com.soltevio.ns.commons.rs.type.search.solr;

import com.soltevio.ns.commons.rs.type.DataType;

/**
 * Make solr resourceID/tag name become Java type name for Java reflect.
 */
public interface SolrFieldsHelper {
	
	/**
	 * resolveFieldName and reverseFieldName map in opposite directions between Java and Solr field
	 * names.
	 */
	String resolveFieldName(String field);
	
	String reverseFieldName(String solrField);
	
	Object resolveFieldValue(String sourceField,Object fieldValue);
	
	DataType retrieveDataType(String field);
	
	String escapeQueryChars(String value);
	
	String getFullTextFieldName();
	
}
