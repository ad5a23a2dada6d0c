/*
 * Builds a tree of search conditions in which each group joins its children, which are Conditions
 * or nested groups, with one logic operator. It renders the tree as a Solr query string, a list of
 * SQL segments or a Mongo Criteria. Each render method walks the children in list order and
 * recurses into nested groups. It skips children that render empty and puts the operator only
 * between rendered children. When built with an operator, the group is also a HashMap whose single
 * entry maps that operator to the same list held in conds.
 */
package com.soltevio.ns.commons.rs.type.search;

import com.soltevio.ns.commons.rs.type.search.solr.SolrFieldsHelper;
import com.soltevio.ns.commons.rs.type.search.sql.SqlSegment;
import com.mongodb.BasicDBList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.util.StringUtils;

/**
 * 这个类用来解决多条件查询问题<br>
 * 它允许按照一定的逻辑将多个 Condition 与其他 ConditionGroup 链接, 形成最终可转储为 String 或 其他类型, 从而可参与查询的数据类型
 */
public class ConditionGroup extends HashMap<LogicOperatorType, List<IConditionOrGroup>> implements IConditionOrGroup {

    private static final long serialVersionUID = -4807488025640995430L;

    /**
     * A null operator makes toSolr, toSQL and toMongo return an empty string, an empty list and
     * null respectively.
     */
    @NotNull
    private LogicOperatorType operator;

    /**
     * The operator constructors set this to the list stored in the map entry. The no-arg
     * constructor leaves it null until getConditions creates a list, and that list is not put in
     * the map.
     */
    @NotNull @Size(min = 2)
    private List<IConditionOrGroup> conds;

    /**
     * Fluent subclass for AND groups: append returns this, so the cast hands back the same object
     * and a chain keeps the and() methods.
     */
    public static class NGroupAllOf extends ConditionGroup {
        private static final long serialVersionUID = 572298795645021336L;
        public NGroupAllOf() {
            super(LogicOperatorType.allOf);
        }
        public NGroupAllOf and(String field, LogicComparatorType comp, Object... values) {
            return (NGroupAllOf)append(field, comp, values);
        }
        public NGroupAllOf and(ConditionGroup another) {
            return (NGroupAllOf)append(another);
        }
    }

    /**
     * Same pattern as NGroupAllOf for OR groups, chaining with or().
     */
    public static class NGroupAnyOf extends ConditionGroup {
        private static final long serialVersionUID = -3527673065153232013L;
        public NGroupAnyOf() {
            super(LogicOperatorType.anyOf);
        }
        public NGroupAnyOf or(String field, LogicComparatorType comp, Object... values) {
            return (NGroupAnyOf)append(field, comp, values);
        }
        public NGroupAnyOf or(ConditionGroup another) {
            return (NGroupAnyOf)append(another);
        }
    }

    public static NGroupAllOf allOf() {
        return new NGroupAllOf();
    }

    public static NGroupAnyOf anyOf() {
        return new NGroupAnyOf();
    }

    /**
     * Leaves the operator null and the map empty, so such a group renders nothing until an
     * operator is given.
     */
    public ConditionGroup() {}

    public ConditionGroup(LogicOperatorType operator) {
        this(operator, new ArrayList<IConditionOrGroup>());
    }

    public ConditionGroup(LogicOperatorType operator, List<IConditionOrGroup> conds) {
        // The map entry and the field hold the same list object, so later appends through
        // getConditions also show up in the map view.
        super.put(operator, conds);
        this.operator = operator;
        this.conds = conds;
    }

    public LogicOperatorType getOperator() {
        return operator;
    }

    /**
     * 永不会为 null
     */
    public List<IConditionOrGroup> getConditions() {
        // Creates the list lazily so that the append and prepend methods can add without a null
        // check.
        if (conds == null) {
            conds = new ArrayList<IConditionOrGroup>();
        }
        return conds;
    }

    @Override
    public Set<java.util.Map.Entry<LogicOperatorType, List<IConditionOrGroup>>> entrySet() {
        return super.entrySet();
    }

    @Override
    public List<IConditionOrGroup> put(LogicOperatorType operator, List<IConditionOrGroup> conds) {
        // Blocked, as are putAll and remove, so the operator entry cannot be swapped out through
        // the map API.
        throw new UnsupportedOperationException("这个方法不许用");
    }

    @Override
    public void putAll(Map<? extends LogicOperatorType, ? extends List<IConditionOrGroup>> another) {
        throw new UnsupportedOperationException("这个方法不许用");
    }

    @Override
    public List<IConditionOrGroup> remove(Object operator) {
        throw new UnsupportedOperationException("这个方法不许用");
    }

    /**
     * Joins non-empty child strings with the operator keyword. For example, an allOf group whose
     * children render a:1 and b:2 gives "( a:1 AND b:2 )", while a single rendered child comes
     * back without parentheses.
     */
    public String toSolr(SolrFieldsHelper sf) {
        int conditionSize = 0;
        StringBuilder sbQry = new StringBuilder();

        if (getOperator() == null) {
            return sbQry.toString();
        }
        for (Object cond : getConditions()) {
            String s = null;
            if (cond instanceof ConditionGroup) {
                s = ((ConditionGroup)cond).toSolr(sf);
            } else if (cond instanceof Condition) {
                s = ((Condition)cond).toSolr(sf);
            }
            // Null or empty child output is skipped and not counted, so no dangling AND or OR is
            // written.
            if (StringUtils.hasLength(s)) {
                if (conditionSize > 0) {
                    sbQry.append(" ");
                    sbQry.append(resolveOperator());
                    sbQry.append(" ");
                }
                sbQry.append(s);
                conditionSize ++;
            }
        }
        return conditionSize > 1 ? "( " + sbQry.toString()  +" )" : sbQry.toString();
    }

    /**
     * Joins children the same way as toSolr but as segments. For example, children a and b under
     * anyOf give "(", a's segments, "OR", b's segments, ")".
     */
    public List<SqlSegment> toSQL() {
        List<SqlSegment> segs = new ArrayList<SqlSegment>();

        if (getOperator() == null)
            return segs;

        int conditionSize = 0;
        for (Object cond : getConditions()) {
            List<SqlSegment> sub = null;
            if (cond instanceof ConditionGroup) {
                sub = ((ConditionGroup)cond).toSQL();
            } else if (cond instanceof Condition) {
                sub = ((Condition)cond).toSQL();
            }
            if (sub.size() > 0) {
                if (conditionSize > 0) {
                    segs.add(new SqlSegment("SQL", resolveOperator()));
                }
                segs.addAll(sub);
                conditionSize ++;
            }
        }
        // Parentheses wrap only two or more rendered children; "(" is inserted at the front after
        // the loop has finished.
        if (conditionSize > 1) {
            segs.add(0, new SqlSegment("SQL", "("));
            segs.add(new SqlSegment("SQL", ")"));
        }
        return segs;
    }

    /**
     * Collects each child's Criteria and drops nulls. Two or more are wrapped as {$and: [...]} or
     * {$or: [...]} of their criteria objects, exactly one is returned unchanged, and none gives
     * null, so a parent group skips this group as well.
     */
    public Criteria toMongo() {
        if (getOperator() == null)
            return null;

        List<Criteria> criterias = new ArrayList<Criteria>();
        for (Object cond : getConditions()) {
            Criteria sub = null;
            if (cond instanceof ConditionGroup) {
                sub = ((ConditionGroup)cond).toMongo();
            } else if (cond instanceof Condition) {
                sub = ((Condition)cond).toMongo();
            }
            if (sub != null)
                criterias.add(sub);
        }

        if (criterias.size() > 1) {
            BasicDBList bsonList = new BasicDBList();
            for (Criteria c : criterias) {
                bsonList.add(c.getCriteriaObject());
            }
            if (LogicOperatorType.allOf.equals(operator)) {
                return new Criteria("$and").is(bsonList);
            } else if (LogicOperatorType.anyOf.equals(operator)) {
                return new Criteria("$or").is(bsonList);
            } else {
                throw new IllegalArgumentException("暂时只支持分组条件allOf、anyOf");
            }
        } else if (criterias.size() > 0) {
            return criterias.get(0);
        } else {
            return null;
        }
    }

    /**
     * Maps the operator to the AND or OR keyword that toSolr and toSQL place between children.
     */
    private String resolveOperator() {
        if (LogicOperatorType.allOf.equals(operator)) {
            return "AND";
        } else if (LogicOperatorType.anyOf.equals(operator)) {
            return "OR";
        } else {
            throw new IllegalArgumentException("暂时只支持分组条件allOf、anyOf");
        }
    }

    /**
     * Append adds at the end and prepend at index 0, so repeated prepends end up in reverse call
     * order. Each returns this group for chaining.
     */
    public ConditionGroup append(Condition cond) {
        getConditions().add(cond);
        return this;
    }

    public ConditionGroup prepend(Condition cond) {
        getConditions().add(0, cond);
        return this;
    }

    public ConditionGroup append(String field, LogicComparatorType comp, Object... values) {
        Condition cond = new Condition(field, comp, values);
        getConditions().add(cond);
        return this;
    }

    public ConditionGroup prepend(String field, LogicComparatorType comp, Object... values) {
        Condition cond = new Condition(field, comp, values);
        getConditions().add(0, cond);
        return this;
    }

    public ConditionGroup append(ConditionGroup group) {
        getConditions().add(group);
        return this;
    }

    public ConditionGroup prepend(ConditionGroup group) {
        getConditions().add(0, group);
        return this;
    }

    /**
     * Adds a new empty child group but returns this parent, not the child; the child can then be
     * reached only through getConditions.
     */
    public ConditionGroup append(LogicOperatorType operator) {
        return append(new ConditionGroup(operator));
    }

    public ConditionGroup prepend(LogicOperatorType operator) {
        return prepend(new ConditionGroup(operator));
    }

    /**
     * Adds this group into the given parent and returns this child, so a chain keeps building the
     * child.
     */
    public ConditionGroup appendTo(ConditionGroup group) {
        group.append(this);
        return this;
    }

    public ConditionGroup prependTo(ConditionGroup group) {
        group.prepend(this);
        return this;
    }

}
