/*
 * String helpers for version formatting, MD5 hex digests, padding, regular-expression searches,
 * formatting and random alphanumeric passwords; the methods are independent and keep no state.
 */
package com.rentalio.utils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * Splits the decimal digits into major, minor and patch, with the last two digits each forming
	 * one part: 5 pads to "005" and gives "0.0.5", and 1234 gives "12.3.4".
	 */
	public static String versionParse(int intVersion) {

		String strV = padLeft("" + intVersion, '0', 3);

		return strV.substring(0, strV.length() - 2) + "."
				+ strV.substring(strV.length() - 2, strV.length() - 1) + "."
				+ strV.substring(strV.length() - 1, strV.length());

	}

	/**
	 * Two lowercase hex digits per byte; negative bytes print unsigned, so -1 gives "ff".
	 */
	private static String byteArrayToHex(byte[] a) {
		StringBuilder sb = new StringBuilder(a.length * 2);
		for (byte b : a)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/**
	 * Hashes the bytes of source in the platform's default charset. If that fails, a random UUID
	 * without dashes is returned, also 32 hex characters but different on every call.
	 */
	public static String getMD5(String source) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = digest.digest(source.getBytes());
			return byteArrayToHex(buffer);
		} catch (Exception e) {

		}
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

	/**
	 * Adds pad characters in front until value reaches count; a value already that long is
	 * returned unchanged.
	 */
	public static String padLeft(String value, char pad,int count){
		StringBuilder sb = new StringBuilder();
		for(int index=count-value.length();index>0;index--){
			sb.append(pad);
		}
		return sb.append(value).toString();
	}

	/**
	 * Same as padLeft but the pad characters go after value.
	 */
	public static String padRight(String value, char pad,int count){
		StringBuilder sb = new StringBuilder();
		for(int index=count-value.length();index>0;index--){
			sb.append(pad);
		}
		sb.insert(0, value);
		return sb.toString();
	}
	
	/**
	 * Returns the text of every successive match found anywhere in value; the list is empty if
	 * there are none.
	 */
	public static List<String> regexFind(String expression, String value){
		Pattern pattern;
		Matcher matcher;
		pattern = Pattern.compile(expression);
		matcher = pattern.matcher(value);
		List<String> result=new ArrayList<String>();
		while(matcher.find())
			result.add(matcher.group());
		
		return result;
		
	}
	
	/**
	 * Requires the whole value to match and returns capture groups 1 to n in order, with null for
	 * a group that took no part; a non-matching value gives an empty list.
	 */
	public static List<String> regexMatch(String expression, String value){
		Pattern pattern;
		Matcher matcher;
		pattern = Pattern.compile(expression);
		matcher = pattern.matcher(value);
		List<String> result = new ArrayList<String>();
		if(matcher.matches())
			for(int index=0;index<matcher.groupCount();index++)
				result.add(matcher.group(index+1));
		
		return result;
	}
	
	/**
	 * Whole-string match, unlike regexFind, which searches for any occurrence.
	 */
	public static boolean regexIsMatch(String expression, String value){
		Pattern pattern;
		Matcher matcher;
		pattern = Pattern.compile(expression);
		matcher = pattern.matcher(value);
		return matcher.matches();
	}
	

	public static String format(String format,Locale locale,Object... args){
		Formatter formatter = new Formatter(locale);
		return formatter.format(format,args).toString();
	}
	

	/**
	 * Uses the default locale, so for example %.2f may print a comma as the decimal separator.
	 */
	public static String format(String format,Object... args){
		Formatter formatter = new Formatter();
		return formatter.format(format,args).toString();
	}
	
	
	/**
	 * Picks each character independently from the 62 digits and ASCII letters with SecureRandom; a
	 * zero or negative length gives an empty string.
	 */
	public static String generatePassword(int length){
		SecureRandom random = new SecureRandom();
		String pass = "";
		String chars= "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		for(int index=0;index<length;index++){
			pass+=chars.charAt(random.nextInt(chars.length()));
		}
		return pass;
	}
}
