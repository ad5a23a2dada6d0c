package com.soltevio.ns.commons.repository;

import com.soltevio.ns.commons.rs.type.DataChange;
import com.soltevio.ns.commons.rs.type.QueryResult;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * <p>
 * 功能： mongo repository的基接口<br>
 */
@NoRepositoryBean
public abstract interface FusionBaseRepository<T,ID extends Serializable> extends MongoRepository<T,ID>{



	/**
	 * 返回集合中所有满足查询条件的条数
	 * 
	 * @param query 任意查询条件
	 * @return 条数
	 */
	long count(Query query);

	/**
	 * 查询全表并分页返回
	 * 
	 * @param start 位置偏移
	 * @param limit 返回条数
	 * @param keys 返回的字段
	 * @param sort 排序
	 * @return 总条数及本页记录
	 */
	QueryResult<T> findAll(int start, int limit, String[] keys,
			Sort sort);

	/**
	 * 按照主键列表查询记录
	 * 
	 * @param ids 主键列表
	 * @return 查询到的记录列表
	 */
	Iterable<T> findAll(Iterable<ID> ids, String[] keys);

	/**
	 * 查询全表，返回记录列表
	 * 
	 * @return 记录列表
	 */
	List<T> findAll(String[] keys);

	/**
	 * 查询并且修改，此函数只能执行单条
	 * 
	 * @param change 修改数据
	 * @param keys 查询键
	 * @return null
	 */
	T findAndModify(DataChange change, String[] keys);

	/**
	 * 查询单条记录
	 * 
	 * @param id 主键id
	 * @return 查询到的记录
	 */
	T findOne(ID id, String[] keys);

	/**
	 * 任意条件查询
	 * 
	 * @param query 查询条件
	 * @return 查询结果列表
	 */
	List<T> find(Query query);

	/**
	 * 任意条件分页查询
	 * 
	 * @param query 查询条件
	 * @param start 位置偏移
	 * @param limit 返回条数
	 * @param keys 返回的字段
	 * @param sort 排序
	 * @return 总条数及本页记录
	 */
	QueryResult<T> find(Query query, int start, int limit,
			String[] keys, Sort sort);

	/**
	 * 任意条件查询并返回
	 * 
	 * @param query 查询条件
	 * @return 查询结果列表
	 */
	List<T> find(Query query, String[] keys);

	/**
	 * 按id修改单条数据
	 * 
	 * @param change 修改数据
	 * @return 修改条数
	 */
	int update(DataChange change);

	/**
	 * Applies the update to every document that matches the query and returns the matched count,
	 * or 0 when the write was not acknowledged.
	 */
	int updateMulti(Query query, Update update);

}//end interface
