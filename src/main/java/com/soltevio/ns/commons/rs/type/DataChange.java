/*
 * Describes an update to one record, identified by a 32-character id, as a map from full field
 * path to a typed change item. Each chained builder method puts one item under its key and returns
 * the same object, so calls can be strung together starting from newChanages(id). Each call is a
 * plain map put, so a later call on the same key replaces the earlier item.
 */
package com.soltevio.ns.commons.rs.type;

import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * 表示数据更新操作
 * 
 * <p>Project: commons</p>
 * <p>File: DataChange.java</p>
 */
public class DataChange {
	
	public static enum DataChangeType{addToSet, inc, pop, pull, pullAll, push, rename, set, unset}
	
	public static enum PositionType{Last, First}
	
	/**
	 * 更新项
	 * <ul>支持的更新类型有：
	 * <li>addToSet = 添加元素到数组</li>
	 * <li>inc = 增加/减少数值</li>
	 * <li>pop = 移除数组尾元素/首元素</li>
	 * <li>pull = 移除数组中满足条件的元素</li>
	 * <li>pullAll = 移除数组中满足等值匹配的元素</li>
	 * <li>push = 添加元素到数组尾部</li>
	 * <li>rename = 字段改名</li>
	 * <li>set = 修改字段值</li>
	 * <li>unset = 删除字段 （null或"")</li>
	 * </ul>
	 */
	public static class ChangeItem{
		
		public ChangeItem(){}
		
		public ChangeItem(DataChangeType type, Object value){
			this.type = type;
			this.value = value;
		}
		
		/**
		 * Validation requires a type. The value may stay null, as it does for unset.
		 */
		@NotNull
		private DataChangeType type;
		
		/**
		 * 对于<b>inc</b>类型，value为Number数值
		 * <br>对于<b>pop</b>类型，value为PositionType.Last / PositionType.First 尾值、首值
		 * <br>对于<b>rename</b>类型，value为新名称
		 */
		private Object value;
		
		public DataChangeType getType() {
			return type;
		}
		public void setType(DataChangeType type) {
			this.type = type;
		}
		public Object getValue() {
			return value;
		}
		public void setValue(Object value) {
			this.value = value;
		}
	}
	
	/**
	 * Validation requires a non-null id of exactly 32 characters.
	 */
	@NotNull
	@Size(min=32, max=32)
	private String id;
	
	@Size(min=1)
	/**
	 * Key为字段的全名，如“user.name”
	 * Value为具体的更新项
	 */
	private Map<String, ChangeItem> items;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Creates an empty map on first access, so the builder methods also work after the no-argument
	 * constructor or after setItems(null).
	 */
	public Map<String, ChangeItem> getItems() {
		if (items == null)
			items = new HashMap<String, ChangeItem>();
		return items;
	}

	public void setItems(Map<String, ChangeItem> items) {
		this.items = items;
	}
	
	public DataChange(){}
	
	/**
	 * 创建新的修改对象
	 * @param id
	 */
	public DataChange(String id){
		this.id = id;
		// Starts with an empty map, unlike the no-argument constructor, which leaves the map null
		// until getItems is called.
		this.items = new HashMap<>();
	}
	
	/**
	 * 创建新的修改对象
	 * @param id
	 * @return
	 */
	public static DataChange newChanages(String id){
		return new DataChange(id);
	}
	
	/**
	 * Varargs arrive as one Object[], which is stored as the item value. For example,
	 * addToSet("tags", "a", "b") stores an array of two.
	 */
	public DataChange addToSet(String key, Object... values){
		this.getItems().put(key, new ChangeItem(DataChangeType.addToSet, values));
		return this;
	}
	
	public DataChange inc(String key, Number value){
		this.getItems().put(key, new ChangeItem(DataChangeType.inc, value));
		return this;
	}
	
	public DataChange pop(String key, PositionType pos){
		this.getItems().put(key, new ChangeItem(DataChangeType.pop, pos));
		return this;
	}
	
	public DataChange pull(String key, Object value){
		this.getItems().put(key, new ChangeItem(DataChangeType.pull, value));
		return this;
	}
	
	public DataChange pullAll(String key, Object... values){
		this.getItems().put(key, new ChangeItem(DataChangeType.pullAll, values));
		return this;
	}
	
	public DataChange push(String key, Object... values){
		this.getItems().put(key, new ChangeItem(DataChangeType.push, values));
		return this;
	}
	
	public DataChange rename(String key, String newKey){
		this.getItems().put(key, new ChangeItem(DataChangeType.rename, newKey));
		return this;
	}

	public DataChange set(String key, Object value){
		this.getItems().put(key, new ChangeItem(DataChangeType.set, value));
		return this;
	}
	
	public DataChange unset(String key){
		// unset needs no value, so the item holds null.
		this.getItems().put(key, new ChangeItem(DataChangeType.unset, null));
		return this;
	}
}
