/*
 * Carries a search request as it arrives in JSON and converts it into a Search object through
 * makeSearch. The request holds a full-text keyword, a nested condition group, a sort list, field
 * types, facets, paging and returned fields. The group is read recursively: each map names an
 * allOf or anyOf list, and each entry in that list is either another such group or a condition of
 * the form field, comparator, values. Getters create empty collections when group, orders or types
 * are null, so the builders never see null there.
 */
package com.soltevio.ns.commons.rs.type;

import com.soltevio.ns.commons.rs.type.search.ConditionGroup;
import com.soltevio.ns.commons.rs.type.search.FieldType;
import com.soltevio.ns.commons.rs.type.search.FieldTypeMap;
import com.soltevio.ns.commons.rs.type.search.LogicComparatorType;
import com.soltevio.ns.commons.rs.type.search.LogicOperatorType;
import com.soltevio.ns.commons.rs.type.search.LogicOrderType;
import com.soltevio.ns.commons.rs.type.search.OrderBys;
import com.soltevio.ns.commons.rs.type.search.Search;
import com.soltevio.ns.commons.rs.type.search.solr.SolrFacets;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Size;

import org.springframework.util.Assert;

/**
 * RESTful的搜索条件
 * 
 * <p>Project: commons</p>
 * <p>File: NSearch.java</p>
 */
public class NSearch {
	
	/** 全文检索关键字 */
	private String ft;
	
	/** 搜索分组 */
	@Size(min=0, max=1)
	private Map<String, List<Object>> group;
	
	/** 排序条件 */
	@Size(min=0, max=10)
	private List<Map<String, LogicOrderType>> orders;
	
	/** 字段类型表 */
	private Map<String, FieldType> types;
	
	/** 统计分类 */
	private SolrFacets facets;
	
	/** 分页开始，默认为0 */
	private int start;
	
	/** 分页大小 */
	private int limit;

	/** 显示字段 */
	private String[] fields;
	
	public NSearch(){}
	
	public String getFt() {
		return ft;
	}

	public void setFt(String ft) {
		this.ft = ft;
	}

	public String[] getFields() {
		return fields;
	}

	public void setFields(String[] fields) {
		this.fields = fields;
	}

	public Map<String, List<Object>> getGroup() {
		if (this.group==null)
			this.group = new HashMap<String, List<Object>>();
		return group;
	}

	public void setGroup(Map<String, List<Object>> group) {
		this.group = group;
	}

	public List<Map<String, LogicOrderType>> getOrders() {
		if (this.orders==null)
			this.orders = new ArrayList<Map<String, LogicOrderType>>();
		return orders;
	}

	public void setOrders(List<Map<String, LogicOrderType>> orders) {
		this.orders = orders;
	}

	public Map<String, FieldType> getTypes() {
		if (this.types==null)
			this.types = new HashMap<String, FieldType>();
		return types;
	}

	/**
	 * Only a FieldTypeMap can be set here, though the field and its getter are typed as a plain
	 * map.
	 */
	public void setTypes(FieldTypeMap types) {
		this.types = types;
	}

	public SolrFacets getFacets() {
		return facets;
	}

	public void setFacets(SolrFacets facets) {
		this.facets = facets;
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
	
	/**
	 * Each call rebuilds the condition group, orders and type map from the current fields. Facets
	 * and fields are passed through unchanged, and start and limit go to page.
	 */
	public Search makeSearch(){
		return new Search()
					.fullText(this.getFt())
					.group(buildSearchGroup(this.getGroup()))
					.orders(buildOrders())
					.types(buildSolrDataTypes())
					.facets(getFacets())
					.page(start, limit)
					.fields(fields);
	}
	
	/**
	 * Reads only the first key as the operator, so a map with several keys uses whichever key its
	 * iterator yields first. An unknown operator name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private ConditionGroup buildSearchGroup(Map<String, List<Object>> group){
		
		if (group != null && group.size() > 0) {

			String operator = group.keySet().iterator().next();
			
			ConditionGroup gp;
			
			// 生成对应的分组对象
			switch (LogicOperatorType.valueOf(operator)){
			case anyOf:
				gp = new ConditionGroup.NGroupAnyOf();
				break;
			case allOf:
			default:
				gp = new ConditionGroup.NGroupAllOf();
				break;
			}
			
			// 提取分组内的条件
			List<Object> objs = group.get(operator);

    		// Spring Assert failures throw IllegalArgumentException, which ErrorHandler answers
    		// with 400 when unified errors are off.
    		Assert.notNull(objs, "条件分组不能为null，至少是一个空的Array");
			
			for (Object obj : objs){
				Assert.notNull(obj, "条件分组中的条件不能为null");
				
				@SuppressWarnings("unchecked")
				Map<String, Object> temp = (Map<String, Object>)obj;
				// An entry is a subgroup when it has an allOf key, or failing that an anyOf key,
				// whose value is a List. For example, the anyOf entry in the sample below becomes
				// a nested any-of group built by recursion.
				Object arr = temp.get(LogicOperatorType.allOf.toString());
				
				if (arr==null)
					arr = temp.get(LogicOperatorType.anyOf.toString());
				
				if (arr!=null && arr instanceof List){
					// 子分组
					
					@SuppressWarnings("unchecked")
					Map<String, List<Object>> subgroup = (Map<String, List<Object>>)obj;
					gp.append(buildSearchGroup(subgroup));
				} else {

					// Any other entry is a condition such as age mapped to GE mapped to [17]. The
					// first key is the field, the first key of its inner map is the comparator
					// name, and that key's list holds the values.
					@SuppressWarnings("unchecked")
					Map<String, Map<String, List<Object>>> condition = (Map<String, Map<String, List<Object>>>)obj;
					Assert.isTrue(condition.size()>0,"条件未指明字段名称");
					String field = condition.keySet().iterator().next();
					
					Map<String, List<Object>> expression = condition.get(field);
					Assert.isTrue(expression!=null && expression.size()>0, "条件未指明字段与值之间的逻辑匹配关系");
					String comp = expression.keySet().iterator().next(); // 逻辑匹配关系
					// The values list becomes an array, so NOTNULL with an empty list passes an
					// empty array. An unknown comparator name makes valueOf throw
					// IllegalArgumentException.
					gp.append(field, LogicComparatorType.valueOf(comp), expression.get(comp).toArray());
				}
			}
			
			return gp;
		}
		else {
			// A null or empty group yields an empty all-of group rather than null.
			return new ConditionGroup.NGroupAllOf();
		}
	}

	/**
	 * 组装排序指定
	 * @return
	 */
	private OrderBys buildOrders(){
		// Each map in the list gives one order from its first key, kept in list order, so age DESC
		// followed by username ASC sorts by age first, then by username.
		OrderBys orders = OrderBys.build();
		for (Map<String, LogicOrderType> order : this.getOrders()){			
			String field = order.keySet().iterator().next();
			orders.order(field, order.get(field));
		}
		return orders;
	}
	
	/**
	 * 组装字段类型表
	 * @return
	 */
	private FieldTypeMap buildSolrDataTypes(){
		// Copies every entry of the type table into a new FieldTypeMap. getTypes runs first, so
		// types is non-null when it is read directly.
		FieldTypeMap types = FieldTypeMap.build();
		Iterator<String> iter = this.getTypes().keySet().iterator();
		while (iter.hasNext()){
			String field = iter.next();
			types.put(field, this.types.get(field));
		}
		return types;
	}
	
	@Override
	public String toString(){
        try {
            return new ObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            return super.toString();
        }
	}
	
	/**
	 * Parses a sample request, writes it back as JSON, builds the Search and prints its Solr and
	 * SQL forms.
	 */
	public static void main(String[] args) throws IOException{
		
        ObjectMapper mp = new ObjectMapper();
		String s = "{\"ft\":\"全文条件\","
		        + "\"group\":{"
		        + "    \"allOf\":["
		        + "        {\"country\":{\"EQ\":[\"中国\"]}},"
		        + "        {\"gender\":{\"EQ\":[\"male\"]}},"
		        + "        {\"age\":{\"GE\":[17]}},"
		        + "        {\"anyOf\":["
		        + "            {\"programe_language\":{\"LK\":[\"java\"]}},"
		        + "            {\"project_experience\":{\"LK\":[\"engineer\"]}},"
		        + "            {\"job_history\":{\"LK\":[\"product design\"]}}"
		        + "        ]},"
		        + "        {\"editstatus\":{\"NOTNULL\":[]}}"
		        + "    ]},"
		        + "\"orders\":["
		        + "    {\"age\":\"DESC\"},"
		        + "    {\"username\":\"ASC\"}],"
		        + "\"types\":{"
		        + "    \"age\":{\"type\":\"INT\"},"
		        + "    \"editstatus\":{\"type\":\"INT\"},"
		        + "    \"deleteflag\":{\"type\":\"INT\"},"
		        + "    \"logonTime\":{\"type\":\"DATETIME\"},"
		        + "    \"friends\":{\"type\":\"STRING\", \"multi\": true}},"
		        + "\"facets\":{"
		        + "    \"limit\": 25,"
		        + "    \"minCount\": 2,"
		        + "    \"fields\":["
		        + "        {\"name\": \"userid\"},"
		        + "        {\"name\": \"username\"},"
		        + "        {\"name\": \"age\"},"
		        + "        {" 
		        + "             \"name\": \"location\"," 
		        + "             \"prefix\":\"北京市\"" 
		        + "        },"
		        + "        {"
		        + "            \"name\": \"logonTime\","
		        + "            \"range\": {"
                + "                \"start\": \"2015-05-04T00:00:00Z\","
                + "                \"end\": \"2015-05-15T00:00:00Z\","
                + "                \"gap\": \"+1DAY\","
                + "                \"other\": \"ALL\""
                + "            }"
		        + "        }"
		        + "    ]},"
		        + "\"start\":0,\"limit\":20}";
		// Spaces are stripped only from the printed copy, including spaces inside values. The
		// unchanged string is what gets parsed.
		System.out.println("JSON:\t\t" + s.replaceAll(" ", ""));

		NSearch nsearch = mp.readValue(s, NSearch.class);

		s = mp.writeValueAsString(nsearch);
        System.out.println("NSearch:\t" + s);
        
        
        Search search = nsearch.makeSearch();
        
        s = mp.writeValueAsString(search);
        System.out.println("Search:\t\t" + s);
        System.out.println("SOLR:\t\t" + search.toSolrQuery());
        
        System.out.println("SQL:\t\t" + search.toSqlQuery());
        
	}
}
