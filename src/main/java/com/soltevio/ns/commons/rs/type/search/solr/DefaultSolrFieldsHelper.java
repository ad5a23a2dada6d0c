/*
 * Maps plain field names to the dynamic Solr field names used in the index and back again, and
 * converts query values into the form Solr expects. The type and multi flag of each field come
 * from the FieldTypeMap given to the constructor, so resolveFieldName, reverseFieldName and
 * resolveFieldValue all depend on that one map. reverseFieldName first tries every registered
 * field through resolveFieldName, and only then strips the prefix and suffix for names the map
 * does not hold.
 */
package com.soltevio.ns.commons.rs.type.search.solr;

import com.soltevio.ns.commons.rs.type.DataType;
import com.soltevio.ns.commons.rs.type.search.FieldType;
import com.soltevio.ns.commons.rs.type.search.FieldTypeMap;

import javax.xml.bind.DatatypeConverter;

import org.apache.solr.client.solrj.util.ClientUtils;

/**
 * 按SolrUtils的索引规则转换字段名：字段f记为"df_f"加类型后缀（多值再加"s"），嵌套字段a.b记为"df_a_b"。
 * 字段类型取自检索对象的字段类型表，未登记的字段为单值STRING。
 */
public class DefaultSolrFieldsHelper implements SolrFieldsHelper {

	private static final String PREFIX = "df_";

	/** 后缀按长度从长到短排列，反查时先匹配多值后缀 */
	private static final String[] SUFFIXES = { "_dts", "_dt", "_is", "_ls", "_bs", "_ds", "_fs", "_ss", "_ts",
			"_i", "_l", "_b", "_d", "_f", "_s", "_t" };

	private final FieldTypeMap types;

	public DefaultSolrFieldsHelper(FieldTypeMap types) {
		this.types = types;
	}

	private static String suffix(DataType type) {
		switch (type) {
		case INT:
			return "_i";
		case LONG:
			return "_l";
		case BOOLEAN:
			return "_b";
		case DOUBLE:
			return "_d";
		case DATE:
		case DATETIME:
			return "_dt";
		case TEXT:
			return "_t";
		case STRING:
		default:
			return "_s";
		}
	}

	@Override
	public String resolveFieldName(String field) {
		FieldType ft = types.get(field);
		// Example: a single-valued STRING field address.city gives df_ + address_city + _s =
		// df_address_city_s, and a multi-valued STRING field tags gives df_tags_ss.
		return PREFIX + field.replace('.', '_') + suffix(ft.getType()) + (ft.isMulti() ? "s" : "");
	}

	@Override
	public String reverseFieldName(String solrField) {
		// Names without the df_ prefix give null, for example the facet names other and noise in
		// FacetQueryResultTest.
		if (solrField == null || !solrField.startsWith(PREFIX))
			return null;
		// 先在类型表中找，才能还原嵌套字段的"."
		for (String field : types.keySet()) {
			// Calls resolveFieldName once for each registered field, so the cost grows with the
			// map; a registered nested field such as address.city comes back with its dot
			// restored.
			if (resolveFieldName(field).equals(solrField))
				return field;
		}
		// Fallback for unregistered names: the first matching suffix in SUFFIXES is stripped, so
		// df_tags_ss loses _ss rather than _s. The length check stops an empty name from being
		// returned, so df__s gives null. A dot cannot be restored here, so df_a_b_s gives a_b.
		for (String sfx : SUFFIXES) {
			if (solrField.endsWith(sfx) && solrField.length() > PREFIX.length() + sfx.length())
				return solrField.substring(PREFIX.length(), solrField.length() - sfx.length());
		}
		return null;
	}

	@Override
	public Object resolveFieldValue(String sourceField, Object fieldValue) {
		if (fieldValue == null)
			return null;
		// Dispatches on the type of sourceField. The class comment says an unregistered field
		// counts as STRING, so its value is escaped.
		switch (retrieveDataType(sourceField)) {
		case DATE:
		case DATETIME:
			// A string is parsed as an xsd:dateTime into a java.util.Date, and a malformed string
			// throws IllegalArgumentException; a value that is already a Date passes through
			// unchanged.
			if (fieldValue instanceof String)
				return DatatypeConverter.parseDateTime((String) fieldValue).getTime();
			return fieldValue;
		case BOOLEAN:
			// Boolean.valueOf is true only for "true" in any case, so any other string, "yes"
			// included, becomes false.
			if (fieldValue instanceof String)
				return Boolean.valueOf((String) fieldValue);
			return fieldValue;
		case STRING:
		case TEXT:
			// The value is converted with toString and then escaped: a:b becomes a\:b, and a space
			// gets a backslash in front, as SearchTest expects.
			return escapeQueryChars(fieldValue.toString());
		default:
			return fieldValue;
		}
	}

	@Override
	public DataType retrieveDataType(String field) {
		return types.get(field).getType();
	}

	@Override
	public String escapeQueryChars(String value) {
		return ClientUtils.escapeQueryChars(value);
	}

	@Override
	public String getFullTextFieldName() {
		// Full-text queries go to the field text, which gives clauses such as text:a\ b in
		// SearchTest.
		return "text";
	}
}
