package com.soltevio.ns.commons.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import org.apache.solr.common.SolrInputDocument;
import org.springframework.util.ObjectUtils;

/**
 * Flattens a Java object graph into a Solr input document. Field names get dynamic-field suffixes
 * by type, such as _i, _s or _dt, with a trailing s added for values inside arrays or collections.
 * toSolrDocument sets id and type, then walks the object from the base name "df".
 * addToSolrDocument recurses into arrays, collections, maps and getter-exposed properties,
 * extending the name with _key or _property at each level. One shared UTC date formatter is used
 * only under a class lock.
 */
public class SolrUtils {
	
	/**
	 * "0" is not a recognised zone ID, so getTimeZone falls back to GMT, which matches the literal
	 * Z in the pattern.
	 */
	static final TimeZone timeZone = TimeZone.getTimeZone("0");
	static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	static{
		simpleDateFormat.setTimeZone(timeZone);
	}
	
	/**
	 * SimpleDateFormat is not thread-safe, so the shared instance is used only inside this
	 * synchronized method.
	 */
	public static synchronized String toString(Date value){
		return simpleDateFormat.format(value);
	}
	
	public static SolrInputDocument toSolrDocument(Object obj,String idValue) throws Exception{
		return toSolrDocument(obj,idValue,null);
	}
	
	public static SolrInputDocument toSolrDocument(Object obj,String idValue,String typeValue) throws Exception{
		SolrInputDocument doc = new SolrInputDocument(); 
		doc.addField("id", idValue);
		// Without an explicit type value, the class's canonical name is stored, for example
		// java.lang.Integer.
		doc.addField("type", typeValue!=null?typeValue:obj.getClass().getCanonicalName());
		addToSolrDocument("df", obj, obj.getClass(), false, doc);
		return doc;
	}
	
	/**
	 * Shifts the first byte from lowercase to uppercase by ASCII offset, so "name" gives "Name".
	 * An empty name throws ArrayIndexOutOfBoundsException.
	 */
	private static String getMethodName(String fieldName) throws Exception{
    	byte[] items = fieldName.getBytes();
    	items[0] = (byte)(items[0]-'a'+'A');
    	return new String(items);
    }
	
	public static void addToSolrDocument(String base,Object obj,Class<?> clazz,boolean isMulti,SolrInputDocument doc) throws Exception{
		if(obj==null){
			return ;
		}
		//逐个转换
		if(clazz.equals(int.class) || clazz.equals(Integer.class)|| clazz.equals(byte.class) || clazz.equals(Byte.class) || clazz.equals(short.class) || clazz.equals(Short.class)){
			// Byte and short values share the int suffix, and isMulti picks the plural form. For
			// example, an Integer at base df_age gives df_age_i, and inside a list gives
			// df_age_is.
			doc.addField(base+(isMulti?"_is":"_i"), obj);
		}else if(clazz.equals(long.class) || clazz.equals(Long.class)){
			doc.addField(base+(isMulti?"_ls":"_l"), obj);
		}else if(clazz.equals(boolean.class) || clazz.equals(Boolean.class)){
			doc.addField(base+(isMulti?"_bs":"_b"), obj);
		}else if(clazz.equals(double.class) || clazz.equals(Double.class)){
			doc.addField(base+(isMulti?"_ds":"_d"), obj);
		}else if(clazz.equals(float.class) || clazz.equals(Float.class)){
			doc.addField(base+(isMulti?"_fs":"_f"), obj);
		}else if(clazz.equals(char.class) || clazz.equals(Character.class) || clazz.equals(String.class)){
			doc.addField(base+(isMulti?"_ss":"_s"), obj);
		}else if(clazz.equals(Date.class) || clazz.equals(Timestamp.class) || clazz.equals(java.sql.Date.class)){
			doc.addField(base+(isMulti?"_dts":"_dt"), obj);
		}else if(clazz.isEnum()){
			// Enums are stored as strings through toString().
			doc.addField(base+(isMulti?"_ss":"_s"), obj.toString());
		}else{
			// Array and collection elements recurse with isMulti set to true, so scalars inside
			// them get plural suffixes. Null elements are skipped, and ObjectUtils also unpacks
			// primitive arrays.
			if(clazz.isArray()){
				for(Object o : ObjectUtils.toObjectArray(obj)){
					if(o!=null){
						addToSolrDocument(base, o, o.getClass(), true, doc);
					}
				}
			}else if(obj instanceof Collection){
				for(Object o : (Collection<?>)obj){
					if(o!=null){
						addToSolrDocument(base, o, o.getClass(), true, doc);
					}
				}
			}else if(obj instanceof Map){
				// Each map entry extends the name with its key's string, so base df and key color
				// give df_color_s for a String value. isMulti passes through unchanged, and null
				// keys or values are skipped.
				for(Entry<Object,Object> e : ((Map<Object,Object>)obj).entrySet()){
					if(e.getKey()!=null && e.getValue()!=null){
						addToSolrDocument(base+"_"+e.getKey().toString(), e.getValue(), e.getValue().getClass(), isMulti, doc);
					}
				}
			}else{
				// Getters are looked up by name among public methods, including inherited ones;
				// overloads with the same name overwrite each other in the map.
				Map<String,Method> mths = new HashMap<String, Method>();
				for(Method m : clazz.getMethods()){
					mths.put(m.getName(), m);
				}
				// Only fields declared at this class level are visited. For a field x, getX is
				// tried first, then isX, and static getters are ignored.
				for(Field fd : clazz.getDeclaredFields()){
					Method m = mths.get("get"+getMethodName(fd.getName()));
					if(m==null)
						m = mths.get("is"+getMethodName(fd.getName()));
					if(m!=null && (m.getModifiers() & Modifier.STATIC) == 0){
						Object o = m.invoke(obj);
						if(o!=null){
							addToSolrDocument(base+"_"+fd.getName(), o, o.getClass(), isMulti, doc);
						}
					}
				}
				// Superclass fields are added next under the same base by recursing with the
				// parent class and the same object; the walk stops at Object.
				Class<?> superClazz = clazz.getSuperclass();
				if(!superClazz.equals(Object.class)){
					addToSolrDocument(base, obj, superClazz, isMulti, doc);
				}
			}
		
		}
	}
	
	/**
	 * Prints the current UTC timestamp and a document for the Integer 123123, whose value lands in
	 * field df_i.
	 */
	public static void main(String[] args) throws Exception{
		System.out.println(toString(new Date(System.currentTimeMillis())));
		System.out.println(toSolrDocument(123123,"123123"));
	}
}
