/*
 * A HashMap from String keys to IOAdvanced values, marked @JsObject, adding no members.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsObject;

import java.util.HashMap;

@JsObject
public class IODetailMap extends HashMap<String, IOAdvanced> {
	
}
