/*
 * Holds one field, comparator and value list, and mirrors them as a single map entry of field to
 * {comparator to values}. The entry is rebuilt by fillSelf after each setter, and direct map edits
 * through put, putAll or remove throw. The same triple is rendered three ways: toSolr builds a
 * Solr query string through a SolrFieldsHelper and expands IN/NIN into ConditionGroup groups;
 * toSQL produces ordered SqlSegment pieces; toMongo builds a Spring Data Criteria. appendTo and
 * prependTo attach the condition to a ConditionGroup.
 */
package com.soltevio.ns.commons.rs.type.search;

import com.soltevio.ns.commons.rs.type.search.solr.SolrFieldsHelper;
import com.soltevio.ns.commons.rs.type.search.sql.SqlSegment;
import com.soltevio.ns.commons.utils.SolrUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.util.Assert;

/**
 * 单一条件
 * @note 该类保存一个条件表达式，作为一个基础的查询单元DIY查询表达式。
 */
public class Condition extends HashMap<String, HashMap<LogicComparatorType, List<Object>>>
		implements IConditionOrGroup
{
	private static final long serialVersionUID = -3917602371257299637L;

	/**
	 * Becomes the key of the single map entry; toSolr, toSQL and toMongo all assert it is
	 * non-null.
	 */
	@NotNull
	private String field;
	@NotNull
	private LogicComparatorType comp;
	/**
	 * Lists built by the varargs constructor come from Arrays.asList, so they are fixed-size and
	 * adding or removing elements through getValues throws UnsupportedOperationException.
	 */
	private List<Object> values;

	/***
	 * 空构造器
	 */
	Condition() {}

	/**
	 * Calling it with no values gives an empty list, which toSQL and toMongo reject for every
	 * comparator except ISNULL and NOTNULL.
	 */
	public Condition(String field, LogicComparatorType comp, Object ...values)
	{
		this.field = field;
		this.comp = comp;
		this.values = Arrays.asList(values);

		fillSelf();
	}

	public String getField()
	{
		return field;
	}

	public void setField(String f)
	{
		this.field = f;

		fillSelf();
	}

	public LogicComparatorType getComp()
	{
		return comp;
	}

	public void setComp(LogicComparatorType c)
	{
		this.comp = c;

		fillSelf();
	}

	public List<Object> getValues()
	{
		// A null list, as left by the no-arg constructor, is replaced through setValues so the map
		// entry is refreshed too.
		if (null == values)
			setValues(new ArrayList<>());

		return values;
	}

	public void setValues(List<Object> v)
	{
		this.values = v;

		fillSelf();
	}

	/**
	 * Rebuilds the map so it always holds exactly one entry matching the current fields; a null
	 * field or comp is stored as a null key, which HashMap permits.
	 */
	private void fillSelf()
	{
		// Clearing first drops the old key when setField renames the field; otherwise the map
		// would end up with two entries.
		this.clear();

		HashMap<LogicComparatorType, List<Object>> exp = new HashMap<>();
		exp.put(this.comp, this.values);
		// Goes through super.put because this class's own put always throws.
		super.put(this.field, exp);
	}

	/**
	 * Contents may change only through the setters, which keeps the map entry and the fields in
	 * step.
	 */
	@Override
	public HashMap<LogicComparatorType, List<Object>> put(String key, HashMap<LogicComparatorType, List<Object>> value)
	{
		throw new UnsupportedOperationException("这个方法不许用");
	}

	@Override
	public void putAll(Map<? extends String, ? extends HashMap<LogicComparatorType, List<Object>>> m)
	{
		throw new UnsupportedOperationException("这个方法不许用");
	}

	@Override
	public HashMap<LogicComparatorType, List<Object>> remove(Object key)
	{
		throw new UnsupportedOperationException("这个方法不许用");
	}


	/**
	 * 输出为solr的查询语法
	 */
	public String toSolr(SolrFieldsHelper sf)
	{
		Assert.notNull(this.field, "字段名不能为空");
		Assert.notNull(this.comp, "字段匹配表达式不能为空");

		// Name and values are resolved once for the text built below; the IN/NIN expansions pass
		// the raw values instead, and each nested condition resolves them again.
		String fn = sf.resolveFieldName(this.field);
		List<Object> vs = new ArrayList<>();
		for(Object value : this.getValues())
			vs.add(sf.resolveFieldValue(this.field, value));

		// First and second resolved values, null when absent; only BTW reads anotherValue.
		Object value = vs.size() < 1 ? null : vs.get(0);
		Object anotherValue = vs.size() < 2 ? null : vs.get(1);

		LogicComparatorType comp = this.getComp();
		switch(comp)
		{
			// A negated open range matches documents with no value in the field, e.g. a field
			// resolved to age gives "-age:[* TO *]".
			case ISNULL:
				return "-" + fn + ":[* TO *]";
			case NOTNULL:
				return fn + ":[* TO *]";
			case IN:
				if(1 > vs.size())
					throw new IllegalArgumentException("IN查询值不能少于1个");

				// A single IN value is rewritten as an EQ condition rather than a one-member
				// group.
				if(1 == vs.size())
					return new Condition(this.field, LogicComparatorType.EQ, this.getValues().get(0)).toSolr(sf);

				if(1 < vs.size())
				{
					// For IN a,b this builds an any-of group of EQ a and EQ b, and the group
					// renders the combined query.
					ConditionGroup.NGroupAnyOf group = ConditionGroup.anyOf();
					for(Object val : this.getValues())
						group.or(this.field, LogicComparatorType.EQ, val);
					return group.toSolr(sf);
				}
				break;
			case NIN:
				// NIN mirrors IN: one value becomes NE, several become an all-of group of NE
				// conditions.
				if(1 > vs.size())
					throw new IllegalArgumentException("NIN查询值不能少于1个");

				if(1 == vs.size())
					return new Condition(this.field, LogicComparatorType.NE, this.getValues().get(0)).toSolr(sf);

				if(1 < vs.size())
				{
					ConditionGroup.NGroupAllOf group = ConditionGroup.allOf();
					for(Object val : this.getValues())
						group.and(this.field, LogicComparatorType.NE, val);
					return group.toSolr(sf);
				}
			default:
				break;
		}

		// Every comparator except ISNULL and NOTNULL reaches this point, and the output is chosen
		// by the data type the helper reports for the field.
		switch(sf.retrieveDataType(this.field))
		{
			case BOOLEAN:
				switch(comp)
				{
					case EQ:
						// The resolved value must be a Boolean or the cast throws; NE negates it,
						// so NE true renders as "fn:false".
						return fn + ":" + Boolean.toString((boolean)value);
					case NE:
						return fn + ":" + Boolean.toString(!(boolean)value);
					case GT:
					case GE:
					case LT:
					case LE:
					case BTW:
					case LK:
					case LLK:
					case RLK:
						throw new IllegalArgumentException("Boolean 仅支持IsNull、NotNull、EQ、NEQ");
					default:
						throw new IllegalArgumentException(comp + "超出了枚举范围");
				}
			case INT:
			case LONG:
			case DOUBLE:
				switch(comp)
				{
					case EQ:
						return fn + ":" + value;
					case NE:
						return "-" + fn + ":" + value;
					case GT:
						// Braces make range ends exclusive and brackets inclusive, e.g. GT 5 gives
						// "price:{5 TO *}" and BTW 1,10 gives "price:[1 TO 10]".
						return fn + ":" + "{" + value + " TO *}";
					case GE:
						return fn + ":" + "[" + value + " TO *]";
					case LT:
						return fn + ":" + "{* TO " + value + "}";
					case LE:
						return fn + ":" + "[* TO " + value + "]";
					case BTW:
						return fn + ":" + "[" + value + " TO " + anotherValue + "]";
					case LK:
					case LLK:
					case RLK:
						throw new IllegalArgumentException("数字不支持Like、LikeLeft、LikeRight");
					default:
						throw new IllegalArgumentException(comp + "超出了枚举范围");
				}
			case DATE:
			case DATETIME:
				switch(comp)
				{
					case EQ:
						// Resolved values must be Date instances; SolrUtils.toString formats them
						// for the query.
						return fn + ":" + SolrUtils.toString((Date)value);
					case NE:
						return "-" + fn + ":" + SolrUtils.toString((Date)value);
					case GT:
						return fn + ":" + "{" + SolrUtils.toString((Date)value) + " TO *}";
					case GE:
						return fn + ":" + "[" + SolrUtils.toString((Date)value) + " TO *]";
					case LT:
						return fn + ":" + "{* TO " + SolrUtils.toString((Date)value) + "}";
					case LE:
						return fn + ":" + "[* TO " + SolrUtils.toString((Date)value) + "]";
					case BTW:
						return fn + ":" + "[" + SolrUtils.toString((Date)value) + " TO " + SolrUtils.toString((Date)anotherValue) + "]";
					case LK:
					case LLK:
					case RLK:
						throw new IllegalArgumentException("Date、DateTime不支持Like、LikeLeft、LikeRight");
					default:
						throw new IllegalArgumentException(comp + "超出了枚举范围");
				}
			case TEXT:
				switch(comp)
				{
					case EQ:
					case NE:
					case GT:
					case GE:
					case LT:
					case LE:
					case BTW:
						throw new IllegalArgumentException("Text不支持EQ、NEQ、GT、GE、LT、LE、BETWEEN");
					case LK:
						// LK wraps the value in wildcards, so "abc" gives "fn:*abc*"; LLK appends
						// one, matching prefixes, and RLK prepends one, matching suffixes.
						return fn + ":" + "*" + value + "*";
					case LLK:
						return fn + ":" + value + "*";
					case RLK:
						return fn + ":" + "*" + value;
					default:
						throw new IllegalArgumentException(comp + "超出了枚举范围");
				}
			case STRING:
				switch(comp)
				{
					case EQ:
						return fn + ":" + value;
					case NE:
						return "-" + fn + ":" + value;
					case GT:
						return fn + ":" + "{" + value + " TO *}";
					case GE:
						return fn + ":" + "[" + value + " TO *]";
					case LT:
						return fn + ":" + "{* TO " + value + "}";
					case LE:
						return fn + ":" + "[* TO " + value + "]";
					case BTW:
						return fn + ":" + "[" + value + " TO " + anotherValue + "]";
					case LK:
						return fn + ":" + "*" + value + "*";
					case LLK:
						return fn + ":" + value + "*";
					case RLK:
						return fn + ":" + "*" + value;
					default:
						throw new IllegalArgumentException(comp + "超出了枚举范围");
				}
			default:
				throw new IllegalArgumentException(sf.retrieveDataType(this.field) + "超出了枚举范围");
		}
	}

	/**
	 * 输出为关系型数据库的查询语法
	 */
	public List<SqlSegment> toSQL()
	{
		// Pieces tagged "SQL" carry fixed text or the quoted column name, and pieces tagged
		// "VALUE" carry the values, kept apart from the text. A null comp makes the switch throw
		// NullPointerException.
		Assert.notNull(this.field, "字段名不明确");
		List<SqlSegment> segs = new ArrayList<>();

		switch(this.comp)
		{
			case GT:
				Assert.isTrue(this.values.size() >= 1, "没有填写字段匹配值");
				segs.add(new SqlSegment("SQL", SqlSegment.quoteName(this.field)));
				segs.add(new SqlSegment("SQL", ">"));
				segs.add(new SqlSegment("VALUE", this.values.get(0)));
				break;
			case GE:
				Assert.isTrue(this.values.size() >= 1, "没有填写字段匹配值");
				segs.add(new SqlSegment("SQL", SqlSegment.quoteName(this.field)));
				segs.add(new SqlSegment("SQL", ">="));
				segs.add(new SqlSegment("VALUE", this.values.get(0)));
				break;
			case LT:
				Assert.isTrue(this.values.size() >= 1, "没有填写字段匹配值");
				segs.add(new SqlSegment("SQL", SqlSegment.quoteName(this.field)));
				segs.add(new SqlSegment("SQL", "<"));
				segs.add(new SqlSegment("VALUE", this.values.get(0)));
				break;
			case LE:
				Assert.isTrue(this.values.size() >= 1, "没有填写字段匹配值");
				segs.add(new SqlSegment("SQL", SqlSegment.quoteName(this.field)));
				segs.add(new SqlSegment("SQL", "<="));
				segs.add(new SqlSegment("VALUE", this.values.get(0)));
				break;
			case EQ:
				Assert.isTrue(this.values.size() >= 1, "没有填写字段匹配值");
				segs.add(new SqlSegment("SQL", SqlSegment.quoteName(this.field)));
				segs.add(new SqlSegment("SQL", "="));
				segs.add(new SqlSegment("VALUE", this.values.get(0)));
				break;
			case NE:
				Assert.isTrue(this.values.size() >= 1, "没有填写字段匹配值");
				segs.add(new SqlSegment("SQL", SqlSegment.quoteName(this.field)));
				segs.add(new SqlSegment("SQL", "<>"));
				segs.add(new SqlSegment("VALUE", this.values.get(0)));
				break;
			// Values 18 and 30 on age give the quoted name, BETWEEN, VALUE 18, AND, VALUE 30.
			case BTW:
				Assert.isTrue(this.values.size() >= 2, "没有填全字段匹配值");
				segs.add(new SqlSegment("SQL", SqlSegment.quoteName(this.field)));
				segs.add(new SqlSegment("SQL", "BETWEEN"));
				segs.add(new SqlSegment("VALUE", this.values.get(0)));
				segs.add(new SqlSegment("SQL", "AND"));
				segs.add(new SqlSegment("VALUE", this.values.get(1)));
				break;
			case IN:
				Assert.isTrue(this.values.size() >= 1, "没有填写字段匹配值");
				segs.add(new SqlSegment("SQL", SqlSegment.quoteName(this.field)));
				segs.add(new SqlSegment("SQL", "IN ("));
				// Commas go only between values, so IN 1,2,3 yields "IN (", 1, ",", 2, ",", 3,
				// ")".
				for(int i = 0; i < this.values.size(); i++)
				{
					if(i > 0)
						segs.add(new SqlSegment("SQL", ","));
					segs.add(new SqlSegment("VALUE", this.values.get(i)));
				}
				segs.add(new SqlSegment("SQL", ")"));
				break;
			case NIN:
				Assert.isTrue(this.values.size() >= 1, "没有填写字段匹配值");
				segs.add(new SqlSegment("SQL", SqlSegment.quoteName(this.field)));
				segs.add(new SqlSegment("SQL", "NOT IN ("));
				for(int i = 0; i < this.values.size(); i++)
				{
					if(i > 0)
						segs.add(new SqlSegment("SQL", ","));
					segs.add(new SqlSegment("VALUE", this.values.get(i)));
				}
				segs.add(new SqlSegment("SQL", ")"));
				break;
			case LK:
				Assert.isTrue(this.values.size() >= 1, "没有填写字段匹配值");
				segs.add(new SqlSegment("SQL", SqlSegment.quoteName(this.field)));
				segs.add(new SqlSegment("SQL", "LIKE"));
				// Wildcards are concatenated into the value itself: "abc" becomes "%abc%", while
				// LLK gives "abc%" and RLK "%abc".
				segs.add(new SqlSegment("VALUE", "%" + this.values.get(0) + "%"));
				break;
			case LLK:
				Assert.isTrue(this.values.size() >= 1, "没有填写字段匹配值");
				segs.add(new SqlSegment("SQL", SqlSegment.quoteName(this.field)));
				segs.add(new SqlSegment("SQL", "LIKE"));
				segs.add(new SqlSegment("VALUE", this.values.get(0) + "%"));
				break;
			case RLK:
				Assert.isTrue(this.values.size() >= 1, "没有填写字段匹配值");
				segs.add(new SqlSegment("SQL", SqlSegment.quoteName(this.field)));
				segs.add(new SqlSegment("SQL", "LIKE"));
				segs.add(new SqlSegment("VALUE", "%" + this.values.get(0)));
				break;
			// ISNULL and NOTNULL need no values and skip the size assertion.
			case ISNULL:
				segs.add(new SqlSegment("SQL", SqlSegment.quoteName(this.field)));
				segs.add(new SqlSegment("SQL", "IS NULL"));
				break;
			case NOTNULL:
				segs.add(new SqlSegment("SQL", SqlSegment.quoteName(this.field)));
				segs.add(new SqlSegment("SQL", "IS NOT NULL"));
				break;
			// An unmatched comparator yields an empty segment list instead of an error.
			default:
				break;
		}

		return segs;
	}

	/**
	 * 输出为Mongo的查询语法
	 */
	public Criteria toMongo()
	{
		Assert.notNull(this.field, "字段名不明确");

		switch(this.comp)
		{
			case GT:
				Assert.isTrue(this.values.size() >= 1, "没有填写字段匹配值");
				// Only the four range comparators pass the value through getDateValueByField; EQ,
				// NE and BTW compare the raw values.
				return Criteria.where(this.field).gt(getDateValueByField());
			case GE:
				Assert.isTrue(this.values.size() >= 1, "没有填写字段匹配值");
				return Criteria.where(this.field).gte(getDateValueByField());
			case LT:
				Assert.isTrue(this.values.size() >= 1, "没有填写字段匹配值");
				return Criteria.where(this.field).lt(getDateValueByField());
			case LE:
				Assert.isTrue(this.values.size() >= 1, "没有填写字段匹配值");
				return Criteria.where(this.field).lte(getDateValueByField());
			case EQ:
				Assert.isTrue(this.values.size() >= 1, "没有填写字段匹配值");
				return Criteria.where(this.field).is(this.values.get(0));
			case NE:
				Assert.isTrue(this.values.size() >= 1, "没有填写字段匹配值");
				// NE is expressed as nin over a single value.
				return Criteria.where(this.field).nin(this.values.get(0));
			case BTW:
				Assert.isTrue(this.values.size() >= 2, "没有填全字段匹配值");
				return Criteria.where(this.field).gte(this.values.get(0)).lte(this.values.get(1));
			case IN:
				Assert.isTrue(this.values.size() >= 1, "没有填写字段匹配值");
				return Criteria.where(this.field).in(this.values);
			case NIN:
				Assert.isTrue(this.values.size() >= 1, "没有填写字段匹配值");
				return Criteria.where(this.field).nin(this.values);
			case LK:
				Assert.isTrue(this.values.size() >= 1, "没有填写字段匹配值");
				// Pattern.quote makes regex metacharacters in the value literal. With MULTILINE, ^
				// and $ also match at line breaks, so any line of a multi-line value can satisfy
				// the pattern. LK tests for containment, LLK for a prefix and RLK for a suffix.
				return Criteria.where(this.field).regex(Pattern.compile("^.*" + Pattern.quote(String.valueOf(this.values.get(0))) + ".*$", Pattern.MULTILINE ));
			case LLK:
				Assert.isTrue(this.values.size() >= 1, "没有填写字段匹配值");
				return Criteria.where(this.field).regex(Pattern.compile("^" + Pattern.quote(String.valueOf(this.values.get(0))) + ".*$", Pattern.MULTILINE ));
			case RLK:
				Assert.isTrue(this.values.size() >= 1, "没有填写字段匹配值");
				return Criteria.where(this.field).regex(Pattern.compile("^.*" + Pattern.quote(String.valueOf(this.values.get(0))) + "$", Pattern.MULTILINE ));
			case ISNULL:
				// In MongoDB an equality test on null matches documents where the field is null or
				// absent.
				return Criteria.where(this.field).is(null);
			case NOTNULL:
				// Excluding null therefore matches only documents where the field exists with a
				// non-null value.
				return Criteria.where(this.field).nin(Arrays.asList(new Object[]{null}));
			default:
				throw new IllegalArgumentException(this.comp + "超出了枚举范围");
		}
	}

	// 几个时间字段的字符串值尝试解析为日期，解析失败则按原值比较
	private Object getDateValueByField(){
		// Only these four field names get date parsing; every other field passes its first value
		// through unchanged.
		if(field.equals("applyTime") || field.equals("finishTime")
			|| field.equals("operateTime") || field.equals("tradingTime")){
			try {
				// A new formatter is built on each call, since SimpleDateFormat keeps mutable
				// state. The 'Z' is a literal character, and the time is read as UTC through the
				// setTimeZone call.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				return format.parse((String) values.get(0));
			}catch(Throwable t){
				return values.get(0);
			}
		}else{
			return values.get(0);
		}
	}

	/**
	 * 将自身追加到组合条件里
	 */
	public Condition appendTo(ConditionGroup group)
	{
		// Returns this so further calls can be chained.
		group.append(this);
		return this;
	}

	/**
	 * 将自身前置到组合条件里
	 */
	public Condition prependTo(ConditionGroup group)
	{
		group.prepend(this);
		return this;
	}
}
