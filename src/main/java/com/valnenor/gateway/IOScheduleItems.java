/*
 * A list of strings whose toText joins every entry in order, without separators; an empty list
 * gives an empty string.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsObject;

import java.util.ArrayList;

@JsObject
public class IOScheduleItems extends ArrayList<String>{
	public String toText () {
		String text="";
		for(String i : this) {
			text+=i;
		}
		return text;
	}
}
