package com.soltevio.ns.commons.utils;

import java.util.UUID;

/**
 * Wraps a java.util.UUID and writes it as 32 lowercase hex digits with no dashes, and reads the
 * same form back; equality and hashing delegate to the wrapped UUID.
 */
public class UUID32 {
	
	private UUID _uuid;
	
	public static UUID32 randomUUID32(){
		return new UUID32(UUID.randomUUID());
	}
	
	public static UUID32 valueOf(String value){
		return new UUID32(value);
	}
	
	public UUID32(long mostSigBits,long leastSigBits){
		_uuid = new UUID(mostSigBits,leastSigBits);
	}
	
	public UUID32(String uuid32string){
		// Only null and length are checked here; parseUnsignedLong then throws
		// NumberFormatException on non-hex digits. Halves above Long.MAX_VALUE, such as
		// ffffffffffffffff, become negative longs.
		if(uuid32string==null || uuid32string.length()!=32)
			throw new IllegalArgumentException("非有效的32位编码的UUID字符串："+uuid32string);
		// two 16-digit hex halves, as written by toString()
		_uuid = new UUID(Long.parseUnsignedLong(uuid32string.substring(0, 16), 16),Long.parseUnsignedLong(uuid32string.substring(16, 32), 16));
	}
	
	public UUID32(UUID uuid){
		this._uuid = uuid;
	}
	
	public String toString(){
		// %016x zero-pads each half, so the output stays exactly 32 characters even when the high
		// bits are small; negative longs print as their unsigned hex.
		return String.format("%1$016x%2$016x", _uuid.getMostSignificantBits(),_uuid.getLeastSignificantBits());
	}
	
	public boolean equals(Object obj){
		if(!(obj instanceof UUID32))
			return false;
		return this._uuid.equals(((UUID32)obj)._uuid);
	}
	
	public int hashCode(){
		return _uuid.hashCode();
	}
	
	/**
	 * Prints the 32-digit form next to the standard UUID text with its dashes removed, and the two
	 * lines match.
	 */
	public static void main(String[] args){
		UUID32 id = UUID32.randomUUID32();
		System.out.println(id.toString());
		System.out.println(id._uuid.toString().replaceAll("-", ""));
	}
}
