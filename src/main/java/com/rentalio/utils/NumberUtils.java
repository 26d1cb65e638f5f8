/*
 * Number helpers: unsigned byte conversion, locale-aware and radix parsing, and convert, which
 * coerces a value into one of six boxed numeric types.
 */
package com.rentalio.utils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class NumberUtils {

	/**
	 * Reads the byte as unsigned, 0 to 255: -1 becomes 255 and -128 becomes 128.
	 */
	public static Integer convertInt(byte val){
		if(val < 0){
			return ((int)val) + 256;
		} else{
			return (int)val;
		}
	}
	
	/**
	 * NumberFormat parses from the start and may stop before the end, so with Locale.US "12abc"
	 * yields 12.
	 */
	public static Number parse(String number, Locale locale) throws ParseException {
		NumberFormat format = NumberFormat.getInstance(locale);
		return format.parse(number);
	}
	

	/**
	 * Radix 16, so "ff" gives 255; invalid text throws NumberFormatException.
	 */
	public static int parseHex(String number) {
		return Integer.parseInt(number, 16);
	}

	public static int parseDecimal(String number) {
		return Integer.parseInt(number, 10);
	}

	/**
	 * Numbers are narrowed with the Number accessors (300 as Byte gives 44), and Booleans become 1
	 * or 0. Anything else is parsed from its toString with French number format, so "3,5" as
	 * Integer gives 3. A target class other than the six handled ones ends in ParseException.
	 */
	public static Number convert(Object obj, Class<?> clazz) throws ParseException{
		if(obj instanceof Number){
			if(clazz == Float.class){
				return ((Number)obj).floatValue();
			} else if(clazz == Double.class){
				return ((Number)obj).doubleValue();
			} else if(clazz==Integer.class){
				return ((Number)obj).intValue();
			} else if(clazz == Long.class){
				return ((Number)obj).longValue();
			} else if(clazz == Byte.class){
				return ((Number)obj).byteValue();
			} else if(clazz == Short.class){
				return ((Number)obj).shortValue();
			}
		}
		else if (obj instanceof Boolean){
			Integer i = ((Boolean)obj).booleanValue() ? 1 : 0;
			if(clazz == Float.class){
				return ((Number)i).floatValue();
			} else if(clazz == Double.class){
				return ((Number)i).doubleValue();
			} else if(clazz==Integer.class){
				return ((Number)i).intValue();
			} else if(clazz == Long.class){
				return ((Number)i).longValue();
			} else if(clazz == Byte.class){
				return ((Number)i).byteValue();
			} else if(clazz == Short.class){
				return ((Number)i).shortValue();
			}
		} else{
			NumberFormat format = NumberFormat.getInstance(Locale.FRANCE);
			Number number = format.parse(obj.toString());
			if(clazz == Float.class){
				return number.floatValue();
			} else if(clazz == Double.class){
				return number.doubleValue();
			} else if(clazz==Integer.class){
				return number.intValue();
			} else if(clazz == Long.class){
				return number.longValue();
			} else if(clazz == Byte.class){
				return number.byteValue();
			} else if(clazz == Short.class){
				return number.shortValue();
			}
		}
		throw new ParseException("",0);
	}
	public static void main(String[] args) throws ParseException {
	}
}
