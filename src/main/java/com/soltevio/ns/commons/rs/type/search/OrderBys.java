/*
 * Builds an ordered list of sort fields, each an OrderBy map holding one entry from field name to
 * direction. Entries keep the order of the order() calls, so the first call gives the primary sort
 * key.
 */
package com.soltevio.ns.commons.rs.type.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OrderBys extends ArrayList<OrderBys.OrderBy> {

    private static final long serialVersionUID = 7185377547335199610L;

    public static OrderBys build() {
        return new OrderBys();
    }

    OrderBys() {
    }

    public OrderBys order(String field, LogicOrderType orderBy) {
        // Only ASC yields ascending; DESC or null both store descending.
        add(new OrderBy(field, LogicOrderType.ASC.equals(orderBy)));
        return this;
    }

    public static class OrderBy extends HashMap<String, LogicOrderType> {
        private static final long serialVersionUID = -7299384474739768943L;
        private String field;
        private boolean asc;
        public OrderBy(String field, boolean asc) {
            this.field = field;
            this.asc = asc;
            fillSelf();
        }
        public String getField() {
            return field;
        }
        public void setField(String field) {
            this.field = field;
            fillSelf();
        }
        public boolean isAsc() {
            return asc;
        }
        public void setAsc(boolean asc) {
            this.asc = asc;
            fillSelf();
        }
        /**
         * Rebuilds the single entry after any change to the field or direction, so the map matches
         * the fields; setField drops the old key instead of leaving two entries.
         */
        private void fillSelf() {
            clear();
            super.put(field, asc ? LogicOrderType.ASC : LogicOrderType.DESC);
        }
        @Override
        public LogicOrderType put(String key, LogicOrderType value) {
            throw new UnsupportedOperationException("这个方法不许用");
        }
        @Override
        public void putAll(Map<? extends String, ? extends LogicOrderType> m) {
            throw new UnsupportedOperationException("这个方法不许用");
        }
        @Override
        public LogicOrderType remove(Object key) {
            throw new UnsupportedOperationException("这个方法不许用");
        }
    }

}
