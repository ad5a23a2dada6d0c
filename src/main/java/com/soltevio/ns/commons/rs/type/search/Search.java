/*
 * Holds one backend-neutral search: a full-text string, a condition group, sort orders, a field
 * type map, Solr facets, a paging offset and limit, and output fields. It is built through fluent
 * setters and turned into a Solr, SQL or MongoDB query by the three `to...Query` methods. The
 * `and`/`or` helpers fold new conditions into the current group, wrapping it in a new allOf or
 * anyOf group when its operator differs. Lazy getters create an empty group, empty orders and an
 * empty type map on first access, so the conversions never read null for these three. SQL and
 * MongoDB conversion log the full-text string and the facets as ignored and drop them.
 */
package com.soltevio.ns.commons.rs.type.search;

import com.soltevio.ns.commons.rs.type.DataType;
import com.soltevio.ns.commons.rs.type.search.mongodb.MongoQuery;
import com.soltevio.ns.commons.rs.type.search.solr.DefaultSolrFieldsHelper;
import com.soltevio.ns.commons.rs.type.search.solr.FacetField;
import com.soltevio.ns.commons.rs.type.search.solr.SolrFacets;
import com.soltevio.ns.commons.rs.type.search.solr.SolrFieldsHelper;
import com.soltevio.ns.commons.rs.type.search.sql.SqlQuery;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.validation.constraints.Size;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.params.FacetParams;
import org.apache.solr.common.util.DateUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

/**
 *
 * @category 综合检索对象
 *
 */
public class Search {

    /**
     * Used by the conversions to warn about parts they drop, and by `main` to print the generated
     * queries.
     */
    private static final Logger logger = LoggerFactory.getLogger(Search.class);

    /**
     * 全文检索字的符串
     */
    private String ft;

    /**
     * 条件组合
     */
    @Size(min = 0, max = 1)
    private ConditionGroup group;

    /**
     * 排序
     */
    @Size(min = 0, max = 10)
    private OrderBys orders;

    /**
     * 字段类型字典
     */
    private FieldTypeMap types;

    /**
     * 垂直检索
     */
    private SolrFacets facets;

    /**
     * 起始位置
     */
    private int start;

    /**
     * 页码大小
     */
    private int limit;

    /**
     * 指定需要输出的字段
     */
    private String[] fields;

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

    /**
     * Creates and keeps an empty group on first access, so `and`/`or` and every conversion can
     * call methods on the group without a null check.
     */
    public ConditionGroup getGroup() {
        if (this.group == null) {
            this.group = new ConditionGroup();
        }
        return group;
    }

    public void setGroup(ConditionGroup group) {
        this.group = group;
    }

    public OrderBys getOrders() {
        if (this.orders == null) {
            this.orders = new OrderBys();
        }
        return orders;
    }

    public void setOrders(OrderBys orders) {
        this.orders = orders;
    }

    /**
     * Builds an empty type map on first access. The default Solr helper is built from this map, so
     * any field missing from it falls back to whatever type that helper assumes.
     */
    public FieldTypeMap getTypes() {
        if (this.types == null) {
            this.types = FieldTypeMap.build();
        }
        return types;
    }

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

    public Search fullText(String fullText) {
        this.setFt(fullText);
        return this;
    }

    public Search fields(String[] fields) {
        this.setFields(fields);
        return this;
    }

    public Search group(ConditionGroup group) {
        this.setGroup(group);
        return this;
    }

    public Search orders(OrderBys orderBys) {
        this.setOrders(orderBys);
        return this;
    }

    /**
     * Merges the given entries into the existing map with `putAll` instead of replacing it, so
     * repeated calls accumulate types.
     */
    public Search types(FieldTypeMap types) {
        this.getTypes().putAll(types);
        return this;
    }

    public Search facets(SolrFacets facets) {
        this.setFacets(facets);
        return this;
    }

    public Search page(int start, int limit) {
        this.setStart(start);
        this.setLimit(limit);
        return this;
    }

    /**
     * If the current group is already allOf, the condition is prepended to it. Otherwise a new
     * allOf group is made with the condition first and the old group nested second, and it becomes
     * the group. Example: with group anyOf(a, b), `and("x", EQ, 1)` yields allOf(x=1, anyOf(a,
     * b)).
     */
    public ConditionGroup.NGroupAllOf and(String field, LogicComparatorType comp, Object... values) {
        ConditionGroup group = this.getGroup();
        if (LogicOperatorType.allOf.equals(group.getOperator())) {
            group.prepend(new Condition(field, comp, values));

        } else {
            ConditionGroup.NGroupAllOf groupNew = ConditionGroup.allOf();
            groupNew.append(new Condition(field, comp, values));
            groupNew.and(group);
            this.setGroup(groupNew);
        }
        // The cast assumes any group whose operator is allOf is an `NGroupAllOf`, which holds for
        // the branch above that builds one.
        return (ConditionGroup.NGroupAllOf) this.getGroup();
    }

    /**
     * Same merge as the field variant, but with a whole group: prepended when the current group is
     * allOf, else nested as allOf(cg, oldGroup).
     */
    public ConditionGroup.NGroupAllOf and(ConditionGroup cg) {
        ConditionGroup group = this.getGroup();
        if (LogicOperatorType.allOf.equals(group.getOperator())) {
            group.prepend(cg);

        } else {
            ConditionGroup.NGroupAllOf groupNew = ConditionGroup.allOf().and(cg).and(group);
            this.setGroup(groupNew);
        }
        return (ConditionGroup.NGroupAllOf) this.getGroup();
    }

    /**
     * Mirror of `and` for anyOf: prepend when the current operator is anyOf, otherwise wrap as
     * anyOf(newCondition, oldGroup) and replace the group.
     */
    public ConditionGroup.NGroupAnyOf or(String field, LogicComparatorType comp, Object... values) {
       ConditionGroup group = this.getGroup();
       if (LogicOperatorType.anyOf.equals(group.getOperator())) {
           group.prepend(new Condition(field, comp, values));
       } else {
           ConditionGroup.NGroupAnyOf groupNew = ConditionGroup.anyOf();
           groupNew.append(new Condition(field, comp, values));
           groupNew.or(group);
           this.setGroup(groupNew);
       }
       return (ConditionGroup.NGroupAnyOf) this.getGroup();
    }

    /**
     * Group variant of `or`; the cast on return likewise assumes an anyOf group is an
     * `NGroupAnyOf`.
     */
    public ConditionGroup.NGroupAnyOf or(ConditionGroup cg) {
        ConditionGroup group = this.getGroup();
        if (LogicOperatorType.anyOf.equals(group.getOperator())) {
            group.prepend(cg);
        } else {
            ConditionGroup.NGroupAnyOf groupNew = ConditionGroup.anyOf().or(cg).or(group);
            this.setGroup(groupNew);
        }
        return (ConditionGroup.NGroupAnyOf) this.getGroup();
    }

    /**
     *
     * @category 查询对象转换成Solr查询串
     */
    public SolrQuery toSolrQuery() {
        return this.toSolrQuery(null);
    }

    public SolrQuery toSolrQuery(SolrFieldsHelper sf) {
        return this.toSolrQuery(sf, null);
    }

    /**
     * Only the `id` field is requested, regardless of `fields`. The query string is built from the
     * condition group, then prefixed with a type clause and then a full-text clause, each joined
     * by AND.
     */
    public SolrQuery toSolrQuery(SolrFieldsHelper sf, Class<?> clazz) {
        if (sf == null) {
            sf = new DefaultSolrFieldsHelper(this.getTypes());
        }
        SolrQuery query = new SolrQuery();

        //ID字段用来获取主键编号等基本字段
        query.setFields("id");

        /* 查询字段逻辑条件 */
        String q = this.getGroup().toSolr(sf);

        /* type */
        if (clazz != null) {
            // Adds the class restriction in front. Example: q = "a:1" with class com.x.Foo gives
            // "type:com.x.Foo AND a:1"; with an empty q it gives just "type:com.x.Foo".
            if (StringUtils.hasLength(q))
                q = " AND " + q;
            q = "type:" + clazz.getCanonicalName() + q;
        }

        /* ConditionGroup for full text */
        if (StringUtils.hasLength(this.ft)) {
            if (StringUtils.hasLength(q))
                q = " AND " + q;
            // Prepended after the type clause, so the final order is full text, type, conditions,
            // for example "ft:abc AND type:com.x.Foo AND a:1". The text is escaped by the helper
            // so Solr syntax characters in it are matched literally.
            q = sf.getFullTextFieldName() + ":" + sf.escapeQueryChars(this.ft) + q;
        }

        // With no conditions, class or full text, the query matches every document.
        query.setQuery(StringUtils.isEmpty(q) ? "*:*" : q);

        /* order by */
        for (OrderBys.OrderBy order : this.getOrders()) {
            // Sort fields go through the helper so logical names map to the Solr field names used
            // in the index.
            String fieldName = sf.resolveFieldName(order.getField());
            query.addSort(fieldName, order.isAsc() ? SolrQuery.ORDER.asc : SolrQuery.ORDER.desc);
        }

        /* limit & offset */
        if (this.getLimit() != 0) {
            // A limit of 0 leaves Solr's default start and rows untouched. A negative limit asks
            // for 2147483630 rows, in effect all matches.
            query.setStart(this.getStart());
            query.setRows(this.getLimit() <= 0 ? 2147483630 : this.getLimit());
        }

        /* facet */
        if (this.getFacets() != null) {
            query.setFacet(true);
            // Limit, minimum count and the missing flag are set once and apply to every facet
            // field below.
            query.setFacetLimit(this.facets.getLimit());
            query.setFacetMinCount(this.facets.getMinCount());
            query.setFacetMissing(this.facets.isMissing());

            for (FacetField fd : this.facets.getFields()) {
                String fn = sf.resolveFieldName(fd.getName());
                // A field without a range becomes a plain field facet. Its optional prefix is sent
                // as the per-field parameter f.<name>.facet.prefix.
                if (fd.getRange() == null) {
                    query.addFacetField(fn);

                    if (fd.getPrefix() != null) {
                        query.add(String.format(Locale.ROOT, "f.%s.%s", fn, FacetParams.FACET_PREFIX), fd.getPrefix());
                    }
                } else {

                    // range search
                    query.add(String.format(Locale.ROOT, "f.%s.%s", fn, FacetParams.FACET_RANGE_OTHER), fd.getRange().getOther().toString().toLowerCase());
                    // A range facet first sets f.<name>.facet.range.other from the lowercased enum
                    // name. The helper's data type for the logical name then decides how the
                    // start, end and gap strings are parsed. Example: INT with "0", "100", "10"
                    // gives ten integer buckets.
                    switch (sf.retrieveDataType(fd.getName())) {
                        case DATETIME:
                        case DATE:
                            try {

                                // Start and end are parsed with Solr's DateUtil and the gap is
                                // passed through as a string. A parse failure is rethrown
                                // unchecked, aborting the whole conversion.
                                query.addDateRangeFacet(fn, DateUtil.parseDate(fd.getRange().getStart()), //
                                        DateUtil.parseDate(fd.getRange().getEnd()), //
                                        fd.getRange().getGap());

                            } catch (ParseException e) {
                                throw new RuntimeException(e);
                            }
                            break;
                        case LONG:
                            query.addNumericRangeFacet(fn, Long.valueOf(fd.getRange().getStart()), //
                                    Long.valueOf(fd.getRange().getEnd()), //
                                    Long.valueOf(fd.getRange().getGap()));
                            break;

                        case INT:
                            query.addNumericRangeFacet(fn, Integer.valueOf(fd.getRange().getStart()), //
                                    Integer.valueOf(fd.getRange().getEnd()), //
                                    Integer.valueOf(fd.getRange().getGap()));
                            break;

                        case DOUBLE:
                            query.addNumericRangeFacet(fn, Double.valueOf(fd.getRange().getStart()), //
                                    Double.valueOf(fd.getRange().getEnd()), //
                                    Double.valueOf(fd.getRange().getGap()));
                            break;
                        // Any other type, for example a text field, is rejected with an
                        // IllegalArgumentException naming the field and its current type.
                        default:
                            String msg = String.format(Locale.ROOT, "字段%s目前的格式为%s，不能用在Facet range search，除非你设定其type为以下类型：INT、LONG、DOUBLE、DATETIME",//
                                    fd.getName(), sf.retrieveDataType(fd.getName()));
                            throw new IllegalArgumentException(msg);
                    }
                }
            }
        }

        return query;
    }

    /**
     * Copies the group's SQL segments, the orders with unresolved field names, and start and limit
     * unchanged. Output fields are not passed.
     */
    public SqlQuery toSqlQuery() {
        SqlQuery query = new SqlQuery();

        if (StringUtils.hasLength(this.ft)) {
            logger.warn("关系数据库不支持全文检索，此条件将被忽略：fulltext:{}", this.ft);
        }

        query.setSegments(this.getGroup().toSQL());
        query.setOrderBys(this.getOrders());

        if (this.getFacets() != null) {
            logger.warn("关系数据库不支持垂直检索，此条件将被忽略：{}", this.getFacets());
        }

        query.setStart(this.getStart());
        query.setLimit(this.getLimit());

        return query;
    }

    /**
     * Passes start, limit and output fields straight through, with no special meaning given to a
     * zero or negative limit here.
     */
    public MongoQuery toMongoQuery() {

        if (StringUtils.hasLength(this.ft)) {
            logger.warn("MongoDB不支持全文检索，此条件将被忽略：fulltext:{}", this.ft);
        }

        if (this.getFacets() != null) {
            logger.warn("关系数据库不支持垂直检索，此条件将被忽略：{}", this.getFacets());
        }

        Criteria criteria = this.getGroup().toMongo();
        // A null criteria from the group yields an empty Query, which matches all documents.
        Query query = criteria != null ? Query.query(criteria) : new Query();

        List<Sort.Order> morders = new ArrayList<>();
        for (OrderBys.OrderBy order : this.getOrders()) {
            morders.add(new Sort.Order(order.isAsc() ? Sort.Direction.ASC : Sort.Direction.DESC, order.getField()));
        }

        // Field names are used as given, without resolution. When there are no orders, null is
        // passed instead of an empty Sort.
        return morders.size() > 0 ? new MongoQuery(query, this.start, this.limit, this.fields, new Sort(morders))
                : new MongoQuery(query, this.start, this.limit, this.fields, null);
    }



    /**
     *
     * @category 方法测试
     */
    public static void main(String[] args) throws IOException {
        // Builds a sample search with nested allOf/anyOf conditions, two orders, int types and a
        // first page of 20, then logs its Solr and SQL forms.
        Search search = new Search().fullText("全文条件")//
                .group(ConditionGroup.allOf()//
                        .and("country", LogicComparatorType.EQ, "中国") //
                        .and("gender", LogicComparatorType.EQ, "male") //
                        .and("age", LogicComparatorType.GE, 17) //
                        .and(ConditionGroup.anyOf() //
                                .or("programe language", LogicComparatorType.LK, "java") //
                                .or("project experience", LogicComparatorType.LK, "engineer") //
                                .or("job history", LogicComparatorType.LK, "product design")) //
                        .and("editstatus", LogicComparatorType.NOTNULL) //
                ) //
                .orders(OrderBys.build().order("age", LogicOrderType.DESC).order("username", LogicOrderType.ASC)) //
                .types(FieldTypeMap.build() //
                        .add("age", DataType.INT) //
                        .add("deleteflag", DataType.INT) //
                        .add("editstatus", DataType.INT) //
                ) //
                .page(0, 20);

        logger.debug("SOLR:\t{}", search.toSolrQuery());
        logger.debug("SQL :\t{}", search.toSqlQuery());

        ObjectMapper mp = new ObjectMapper();
        // Jackson serializes through the getters, so the lazy getters fill in the group, orders
        // and types before they are written.
        String s = mp.writeValueAsString(search);
        logger.debug("JSON:\t{}", s);
    }

}
