/*
 * A MongoDB repository base that adds projection, paging, counting and partial updates on top of
 * SimpleMongoRepository. Reads go through findAllRestrict, which ties each query to the entity
 * type and the collection named in the metadata, while fillIncludedFields turns key arrays into
 * field projections. Updates take a DataChange, convert it field by field into a Spring Data
 * Update in convertDataChange2Update, and apply it to the document whose id attribute equals the
 * change's id.
 */
package com.soltevio.ns.commons.repository;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.soltevio.ns.commons.rs.type.DataChange;
import com.soltevio.ns.commons.rs.type.QueryResult;
import com.mongodb.WriteResult;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Field;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.mongodb.core.query.Update.Modifier;
import org.springframework.data.mongodb.core.query.Update.Modifiers;
import org.springframework.data.mongodb.core.query.Update.Position;
import org.springframework.data.mongodb.repository.query.MongoEntityInformation;
import org.springframework.data.mongodb.repository.support.SimpleMongoRepository;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;

public class FusionBaseRepositoryImpl<T,ID extends Serializable> extends SimpleMongoRepository<T, ID> implements FusionBaseRepository<T,ID>{

	MongoEntityInformation<T, ID> metadata;
	MongoOperations mongoOperations;

	/**
	 * Builds the "$each" modifier that lets $addToSet and $push add several elements in one
	 * operation. Equality and hash code use the array's contents, so two modifiers holding equal
	 * values compare as equal.
	 */
	private final static class EachModifier implements Modifier {

		private Object[] values;

		public EachModifier(Object[] values) {
			this.values = extractValues(values);
		}

		@Override
		public boolean equals(Object that) {

			if (this == that) {
				return true;
			}

			if (that == null || getClass() != that.getClass()) {
				return false;
			}

			return ObjectUtils.nullSafeEquals(this.values, ((EachModifier) that).values);
		}

		/**
		 * A single Collection argument is flattened into its elements, so {[a, b]} becomes {a, b}.
		 * Any other non-empty array is copied, so later changes to the caller's array don't reach
		 * the modifier.
		 */
		private Object[] extractValues(Object[] values) {
			if (values == null || values.length == 0) {
				return values;
			}
			if (values.length == 1 && values[0] instanceof Collection) {
				return ((Collection<?>) values[0]).toArray();
			}
			return Arrays.copyOf(values, values.length);
		}

		@Override
		public String getKey() {
			return "$each";
		}

		@Override
		public Object getValue() {
			return this.values;
		}

		@Override
		public int hashCode() {
			return ObjectUtils.nullSafeHashCode(this.values);
		}
	}

	/**
	 * Used only as the initial capacity of a HashSet: null gives 0, a Collection gives its real
	 * size, and any other Iterable gets the given default.
	 */
	private static int tryDetermineRealSizeOrReturn(Iterable<?> iterable,int defaultSize) {
		return iterable == null ? 0 : (iterable instanceof Collection) ? ((Collection<?>) iterable).size() : defaultSize;
	}
	public FusionBaseRepositoryImpl(MongoEntityInformation<T, ID> metadata,MongoOperations mongoOperations) {
		super(metadata,mongoOperations);
		this.metadata = metadata;
		this.mongoOperations = mongoOperations;
	}

	@Override
	public long count() {
		return mongoOperations.count(new Query().restrict(metadata.getJavaType()),
				metadata.getCollectionName());
	}
	@Override
	public long count(Query query) {
		return mongoOperations.count(query.restrict(metadata.getJavaType()),
				metadata.getCollectionName());
	}

	@Override
	public void deleteAll() {
		mongoOperations.remove(new Query().restrict(metadata.getJavaType()), metadata.getCollectionName());
	}

	/**
	 * When keys is null or empty, no field is included, the projection stays empty and whole
	 * documents come back.
	 */
	private void fillIncludedFields(Field fields, String[] keys){
		if( keys != null && keys.length > 0){
			for(String k : keys){
				fields.include(k);
			}
		}
	}

	@Override
	public QueryResult<T> findAll(int start, int limit,
			String[] keys, Sort sort) {
		return find(null, start, limit, keys, sort);
	}

	@Override
	public Iterable<T> findAll(Iterable<ID> ids, String[] keys) {
		// Putting the ids into a set drops duplicates before they go into the $in criterion.
		Set<ID> parameters = new HashSet<ID>(tryDetermineRealSizeOrReturn(ids, 10));
		for (ID id : ids) {
			parameters.add(id);
		}
		Query qry = new Query(new Criteria(metadata.getIdAttribute()).in(parameters));


		fillIncludedFields(qry.fields(), keys);
		return findAllRestrict(qry);
	}

	/**
	 * A null query yields an empty list instead of reaching MongoDB.
	 */
	private List<T> findAllRestrict(Query query){
		if(query == null){
			return Collections.emptyList();
		}
		return mongoOperations.find(query.restrict(metadata.getJavaType()), 
				metadata.getJavaType(), metadata.getCollectionName());
	}

	@Override
	public List<T> findAll(String[] keys) {
		Query qry = new Query();
		fillIncludedFields(qry.fields(), keys);
		return findAllRestrict(qry);
	}

	@Override
	public T findOne(ID id, String[] keys) {
		Query qry = new Query(Criteria.where(metadata.getIdAttribute()).is(id));
		fillIncludedFields(qry.fields(), keys);
		return mongoOperations.findOne(qry, metadata.getJavaType());
	}

	@Override
	public List<T> find(Query query) {
		return findAllRestrict(query);
	}

	/**
	 * Runs a page query and also returns the total number of matches.
	 */
	@Override
	public QueryResult<T> find(Query query,
			int start, int limit, String[] keys,
			Sort sort) {

		// A null query means all documents, which is how the paged findAll reaches this method.
		if(query == null ){
			query = new Query();
		}
		// The count is taken before projection, sort, limit and skip are added to the same query
		// object, so it covers every match rather than the page. For example, with 57 matches,
		// start 20 and limit 10, the count is 57 and the list holds up to 10 records, the 21st
		// through the 30th.
		Long count = count(query);

		if(keys != null ){
			fillIncludedFields(query.fields(), keys);
		}
		if( sort != null ){
			query.with(sort);
		}
		List<T> list =  findAllRestrict(query.limit(limit).skip(start));

		return new QueryResult<T>(count, list);
	}

	@Override
	public List<T> find(Query query, String[] keys) {
		fillIncludedFields(query.fields(), keys);
		return findAllRestrict(query); 
	}

	/**
	 * Each change item becomes one operator on its key. Items with a type not handled here add
	 * nothing.
	 */
	private Update convertDataChange2Update(DataChange change){
		Update update = new Update();
		Map<String, DataChange.ChangeItem> changeItems = change.getItems();
		// The id keys and Spring Data's "_class" type marker are taken out of the item map, so an
		// update never rewrites them.
		changeItems.remove("Id");
		changeItems.remove("_id");
		changeItems.remove("_class");
		for(Map.Entry<String, DataChange.ChangeItem> entry : changeItems.entrySet()){
			DataChange.ChangeItem ci = entry.getValue();
			switch(entry.getValue().getType()){
			case set : 
				update = update.set(entry.getKey(), ci.getValue());
				break;
			case addToSet :
				Assert.notNull(ci.getValue(), "To 'addToSet' mongodb, You can not input NULL value.");
				// An array or Collection value is wrapped in $each so that each element is added
				// separately. For example, [1, 2] gives {$addToSet: {key: {$each: [1, 2]}}}, while
				// a plain value adds just that value.
				if(ci.getValue().getClass().isArray() || ( ci.getValue() instanceof  Collection)){
					Modifiers modifiers = new Modifiers();
					modifiers.addModifier(new EachModifier(ci.getValue() instanceof Collection
							? ((Collection<?>) ci.getValue()).toArray() : ObjectUtils.toObjectArray(ci.getValue())));

					update.addToSet(entry.getKey(), modifiers);
                } else {
                    update = update.addToSet(entry.getKey()).value(ci.getValue());
                }
				break;
			case inc :
				Assert.notNull(ci.getValue(), "To 'inc' mongodb, You can not input NULL value.");
				if(ci.getValue() instanceof Number){
					update = update.inc(entry.getKey(), (Number)ci.getValue());
				}else{
					throw new IllegalArgumentException("To 'inc' mongodb NEED 'Number' type. The data you provided is "+ci.getValue().getClass().getName());
				}
				break;
			case pop :
				// Any position other than First removes the last element.
				update = update.pop(entry.getKey(),
									((DataChange.PositionType)ci.getValue() == DataChange.PositionType.First)? 
											Position.FIRST : Position.LAST);
				break;
			case pull :

				update = update.pull(entry.getKey(), ci.getValue());
				break;
			case pullAll :
				// The value must be an array, because a Collection is refused here.
				update = update.pullAll(entry.getKey(), ObjectUtils.toObjectArray(ci.getValue()));
				break;
			case push :
				Assert.notNull(ci.getValue(), "To 'push' mongodb, You can not input NULL value.");
				// Follows the same rule as addToSet: an array or Collection value pushes each
				// element through $each, and any other value is pushed as one element.
				if(ci.getValue().getClass().isArray() || ( ci.getValue() instanceof  Collection)){
					Modifiers modifiers = new Modifiers();
					modifiers.addModifier(new EachModifier(ci.getValue() instanceof Collection
							? ((Collection<?>) ci.getValue()).toArray() : ObjectUtils.toObjectArray(ci.getValue())));
					update.push(entry.getKey(), modifiers);
                } else {
                    update = update.push(entry.getKey()).value(ci.getValue());
                }
				break;
			case rename :
				Assert.notNull(ci.getValue(), "To 'rename' mongodb, You can not input NULL value.");
				if(ci.getValue() instanceof String){
					update = update.rename(entry.getKey(), (String)ci.getValue());
				}else{
					throw new IllegalArgumentException("To 'rename' mongodb NEED 'String' type. The data you provided is "+ci.getValue().getClass().getName());
				}
				break;
			case unset :
				update = update.unset(entry.getKey());
				break;
			default:
				break;
			}
		}

		return update;
	}


	@Override
	public int update(DataChange change) {
		Update update = convertDataChange2Update(change);
		// Only the first match is updated.
		WriteResult result = mongoOperations.updateFirst(query(where(metadata.getIdAttribute()).is(change.getId())), update,  metadata.getJavaType());
		// For an unacknowledged write the affected count is unknown, so 0 is returned. For an
		// acknowledged write the result is the matched count, which is at most 1 here.
		return result.wasAcknowledged() ? result.getN() : 0;
	}

	@Override
	public int updateMulti(Query query, Update update) {
		// Unlike update, this takes a raw query and Update and applies them to every matching
		// document.
		WriteResult result = mongoOperations.updateMulti(query, update,  metadata.getJavaType());
		return result.wasAcknowledged() ? result.getN() : 0;
	}

	@Override
	public T findAndModify(DataChange change, String[] keys) {
		Update update = convertDataChange2Update(change);
		// The query targets the single document whose id attribute equals the change's id, with
		// the projection built from keys.
		Query qry = new Query(new Criteria(metadata.getIdAttribute()).is(change.getId()));
		fillIncludedFields(qry.fields(), keys);
		mongoOperations.findAndModify(qry, update, metadata.getJavaType());
		return null;
	}
}//end class
