package com.soltevio.ns.commons.utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.domain.Sort.Order;

/**
 * Turns rows such as {"name","desc"} into a Spring Data Sort, with one Order per row.
 */
public class MongoDbUtils {
	
	public static Sort parseSortArrays(String[][] sorts){
		// Null or empty input returns null rather than an empty Sort. Zero-length rows are
		// skipped, one-element rows use the default direction, and an unrecognised direction
		// string makes fromString throw.
		if(sorts!=null && sorts.length>0){
			List<Order> orders = new ArrayList<Order>();
			for(String[] sort : sorts){
				if(sort.length>1){
					Direction di = Sort.Direction.fromString(sort[1]);
					orders.add(new Order(di,sort[0]));
				}else if(sort.length==1){
					orders.add(new Order(sort[0]));
				}
			}
			return new Sort(orders);
		}else{
			return null;
		}
	}

}
